/*
 * Keeps per-moment message counters in the wn_moments_message table, scoped to the current session
 * account. getMomentsMessage finds a row by moments id, and save uses that lookup to choose
 * between updating the stored row and inserting a new one. updateCountToZero rewrites a row with
 * values built by MomentMessage, and getNewMomentsMessageCount sums the positive counts for the
 * account. Columns are addressed by index in the columns array, so its order is part of every
 * query.
 */
package customer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import customer.account.AppSession;
import customer.moments2.MomentMessage;
import customer.state.DatabaseHelper;

public class MomentsMessageAdapter {

	private static MomentsMessageAdapter instance;
	private SQLiteDatabase database;

	public static final String[][] columns = { { "_id", "INTEGER PRIMARY KEY" }, { "wn_local_acct_id", "INTEGER" },
			{ "wn_entity_id", "INTEGER" }, { "wn_moments_id", "INTEGER" }, { "wn_moments_msg_type", "TEXT" }, { "wn_moments_msg_count", "INTEGER" } };

	/**
	 * Construct a MomentsMessageAdapter object.
	 */
	public MomentsMessageAdapter() {
		this.database = DatabaseHelper.getInstance().getWritableDatabase();
	}

	/**
	 * Synchronized lazy creation keeps a single instance sharing the writable database for all
	 * callers of getInstance.
	 */
	public static synchronized MomentsMessageAdapter getInstance() {
		if (MomentsMessageAdapter.instance == null) {
			MomentsMessageAdapter.instance = new MomentsMessageAdapter();
		}
		return MomentsMessageAdapter.instance;
	}

	public MomentMessage getMomentsMessage(int momentsId) {		
		MomentMessage message = null;
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		String sql = "SELECT * FROM 'wn_moments_message' WHERE "
				+ columns[1][0] + " = " + accountId
				+ " AND " + columns[3][0] + " = " + momentsId;
		Cursor cursor = this.database.rawQuery(sql, null);
		// Only the first row is mapped; null means no row for this account and moments id.
		if (cursor.moveToFirst()) {
			message = new MomentMessage();

			message.entity_id = cursor.getInt(cursor
					.getColumnIndex(columns[2][0]));
			message.moments_id = cursor.getInt(cursor
					.getColumnIndex(columns[3][0]));
			message.message_type = cursor.getString(cursor
					.getColumnIndex(columns[4][0]));
			message.moments_msg_count = cursor.getInt(cursor
					.getColumnIndex(columns[5][0]));
		}
		cursor.close();		
		return message;
	}
	
	/**
	 * Adds count > 0 to the lookup, so a row whose count is zero or less yields null just as a
	 * missing row does.
	 */
	public MomentMessage getNewMomentsMessage(int momentsId) {		
		MomentMessage message = null;
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		String sql = "SELECT * FROM 'wn_moments_message' WHERE "
				+ columns[1][0] + " = " + accountId
				+ " AND " + columns[3][0] + " = " + momentsId
				+ " AND " + columns[5][0] + " > 0 ";
		Cursor cursor = this.database.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			message = new MomentMessage();

			message.entity_id = cursor.getInt(cursor
					.getColumnIndex(columns[2][0]));
			message.moments_id = cursor.getInt(cursor
					.getColumnIndex(columns[3][0]));
			message.message_type = cursor.getString(cursor
					.getColumnIndex(columns[4][0]));
			message.moments_msg_count = cursor.getInt(cursor
					.getColumnIndex(columns[5][0]));
		}
		cursor.close();		
		return message;
	}

	public void save(MomentMessage message) {
		// The lookup picks the branch: an existing row is updated with values MomentMessage builds
		// from both the incoming and the stored message, while a missing row is inserted from the
		// incoming message alone.
		MomentMessage existMsg = getMomentsMessage(message.getMoments_id());
		if (existMsg != null) {
			int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
			ContentValues values = message.toUpdateContentValues(existMsg);
			// The update matches moments id plus account, the same keys as the lookup, so only
			// this account's row changes.
			this.database.update("wn_moments_message", values, columns[3][0]
					+ " = ? AND " + columns[1][0] + " = ?", new String[] { ""
					+ message.moments_id, "" + accountId});
		} else {
			ContentValues values = message.toContentValues();
			database.insert("wn_moments_message", null, values);
		}
	}

	public void updateCountToZero(MomentMessage message) {
		ContentValues values = message.toUpdateContentValuesToZero(message);
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		this.database.update("wn_moments_message", values, columns[3][0]
				+ " = ? AND " + columns[1][0] + " = ?", new String[] { ""
				+ message.moments_id, "" + accountId});
	}
	
	public int getNewMomentsMessageCount() {
		int count = 0;
		// Both the account info and its id must be present, or the method returns 0 without
		// querying; parseInt still throws NumberFormatException if the id is not numeric.
		if (AppSession.getInstance().getAccountInfo() != null &&
				AppSession.getInstance().getAccountInfo().getAccountId() != null) {
			int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
			String sql = "SELECT SUM(" + columns[5][0] + ") NEW_MOMENTS_MESSAGE_COUNT FROM "
					+ "'wn_moments_message' WHERE " + columns[1][0]
					+ " = " + accountId 
					+ " AND " + columns[5][0] + " > 0 GROUP BY " + columns[1][0];
					
			Cursor cursor = this.database.rawQuery(sql, null);
			// GROUP BY on the account means no positive counts leaves the cursor empty and count
			// at 0; counts of 4 and 1 give 5.
			if (cursor.moveToFirst()) {
				count = cursor.getInt(cursor
						.getColumnIndex("NEW_MOMENTS_MESSAGE_COUNT"));
			}
			cursor.close();
		}
		return count;
	}
}
