/*
 * Reads and updates per-helper message counters in the wn_helper_message table for the current
 * session account. Queries name their columns through the columns array by index: 1 is the
 * account, 3 the helper id and 5 the count. The two lookups map a matching row into a
 * HelperMessage, updateMessageCountToZero rewrites one helper's row, and getNewHelperMessageCount
 * sums the positive counts into one total.
 */
package customer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import customer.account.AppSession;
import customer.help.HelperMessage;
import customer.state.DatabaseHelper;

public class HelperMessageAdapter {

	private static HelperMessageAdapter instance;
	private SQLiteDatabase database;

	/**
	 * Order matters: the methods pick columns by position, so reordering entries would make the
	 * queries filter on and read the wrong fields.
	 */
	public static final String[][] columns = { { "_id", "INTEGER PRIMARY KEY" }, { "wn_local_acct_id", "INTEGER" },
			{ "wn_entity_id", "INTEGER" }, { "wn_helper_id", "INTEGER" }, { "wn_helper_msg_type", "TEXT" }, { "wn_helper_msg_count", "INTEGER" } };

	/**
	 * Construct a HelperMessageAdapter object.
	 */
	public HelperMessageAdapter() {
		this.database = DatabaseHelper.getInstance().getWritableDatabase();
	}

	public static synchronized HelperMessageAdapter getInstance() {
		if (HelperMessageAdapter.instance == null) {
			HelperMessageAdapter.instance = new HelperMessageAdapter();
		}
		return HelperMessageAdapter.instance;
	}

	public HelperMessage getHelperMessage(int helperId) {		
		HelperMessage message = null;
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		String sql = "SELECT * FROM 'wn_helper_message' WHERE "
				+ columns[1][0] + " = " + accountId
				+ " AND " + columns[3][0] + " = " + helperId;
		Cursor cursor = this.database.rawQuery(sql, null);
		// Only the first matching row is mapped; other rows with the same account and helper id
		// are ignored, and no match returns null.
		if (cursor.moveToFirst()) {
			message = new HelperMessage();

			message.entity_id = cursor.getInt(cursor
					.getColumnIndex(columns[2][0]));
			message.helper_id = cursor.getInt(cursor
					.getColumnIndex(columns[3][0]));
			message.message_type = cursor.getString(cursor
					.getColumnIndex(columns[4][0]));
			message.helper_msg_count = cursor.getInt(cursor
					.getColumnIndex(columns[5][0]));
		}
		cursor.close();		
		return message;
	}
	
	/**
	 * Same lookup as getHelperMessage plus a count above zero, so it returns null both when no row
	 * exists and when the stored count is zero or negative.
	 */
	public HelperMessage getNewHelperMessage(int helperId) {		
		HelperMessage message = null;
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		String sql = "SELECT * FROM 'wn_helper_message' WHERE "
				+ columns[1][0] + " = " + accountId
				+ " AND " + columns[3][0] + " = " + helperId
				+ " AND " + columns[5][0] + " > 0 ";
		Cursor cursor = this.database.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			message = new HelperMessage();

			message.entity_id = cursor.getInt(cursor
					.getColumnIndex(columns[2][0]));
			message.helper_id = cursor.getInt(cursor
					.getColumnIndex(columns[3][0]));
			message.message_type = cursor.getString(cursor
					.getColumnIndex(columns[4][0]));
			message.helper_msg_count = cursor.getInt(cursor
					.getColumnIndex(columns[5][0]));
		}
		cursor.close();		
		return message;
	}

	public void updateMessageCountToZero(HelperMessage message) {
		ContentValues values = message.toUpdateContentValuesToZero(message);
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		// Rows are matched by helper id and account, so the same helper stored under another
		// account keeps its count.
		this.database.update("wn_helper_message", values, columns[3][0]
				+ " = ? AND " + columns[1][0] + " = ?", new String[] { ""
				+ message.helper_id, "" + accountId});
	}

	public int getNewHelperMessageCount() {
		int count = 0;
		// Without account info the method returns 0 and runs no query.
		if (AppSession.getInstance().getAccountInfo() != null) {
			int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
			String sql = "SELECT SUM(" + columns[5][0] + ") NEW_HELPER_MESSAGE_COUNT FROM "
					+ "'wn_helper_message' WHERE " + columns[1][0]
					+ " = " + accountId 
					+ " AND " + columns[5][0] + " > 0 GROUP BY " + columns[1][0];
					
			Cursor cursor = this.database.rawQuery(sql, null);
			// With GROUP BY, no row with a positive count means no result row, so moveToFirst
			// fails and count stays 0; counts of 2 and 3 for the account give 5.
			if (cursor.moveToFirst()) {
				count = cursor.getInt(cursor
						.getColumnIndex("NEW_HELPER_MESSAGE_COUNT"));
			}
			cursor.close();
		}
		return count;
	}
}
