/*
 * Caches messages in the wn_pre_message table per session account and entity, filtered by message
 * type. save upserts one message keyed by message id and account, deleteMessage removes by message
 * id, hasPreMessageBefore tests whether an older message exists, and getPreMessages pages through
 * them newest first. The type is bound as a ? argument while account, entity and time bounds are
 * written into the SQL text. Columns are picked by index, so the array order fixes which field
 * each clause uses.
 */
package customer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import customer.account.AppSession;
import customer.message.PreMessage;
import customer.state.DatabaseHelper;

import java.util.ArrayList;

public class PreMessageAdapter {

	private static PreMessageAdapter instance;
	private SQLiteDatabase database;

	/**
	 * Index 4 is the update time used for ordering and paging, 5 the type, 6 the content, 7 the
	 * create date and 8 the status.
	 */
	public static final String[][] columns = { { "_id", "INTEGER PRIMARY KEY" }, { "wn_local_acct_id", "INTEGER" },
			{ "wn_ent_id", "INTEGER" }, { "wn_ent_pre_msg_id", "INTEGER" }, { "wn_ent_pre_msg_updatetime", "INTEGER" },
			{ "wn_ent_pre_msg_type", "TEXT" }, { "wn_ent_pre_msg_cnt", "TEXT" }, { "wn_ent_pre_msg_create_date", "INTEGER" }, { "wn_ent_pre_msg_status", "INTEGER" } };

	/**
	 * Construct a PreMessageAdapter object.
	 */
	public PreMessageAdapter() {
		this.database = DatabaseHelper.getInstance().getWritableDatabase();
	}

	public static synchronized PreMessageAdapter getInstance() {
		if (PreMessageAdapter.instance == null) {
			PreMessageAdapter.instance = new PreMessageAdapter();
		}
		return PreMessageAdapter.instance;
	}

	/**
	 * True when this account and entity hold any message of the type whose update time column is
	 * below messageId, the same bound getPreMessages applies when paging.
	 */
	public boolean hasPreMessageBefore(int entityId, String messageType, long messageId) {
		String sql = "SELECT * FROM 'wn_pre_message' WHERE " + PreMessageAdapter.columns[5][0] + "= ? AND "
				+ PreMessageAdapter.columns[1][0] + " = " + Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId()) + " AND " + PreMessageAdapter.columns[2][0] + "= "
				+ entityId + " AND " + PreMessageAdapter.columns[4][0] + " < " + messageId;
		Log.d("WNPreMessageAdapter", "sql " + sql);
		// String.valueOf on a null type yields the text "null", which then has to match the type
		// column literally.
		Cursor cursor = this.database.rawQuery(sql, new String[] { String.valueOf(messageType) });
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}

	}

	public void save(PreMessage preMessage) {
		ContentValues values = preMessage.toContentValues();
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		long result = this.database.update("wn_pre_message", values, PreMessageAdapter.columns[3][0] + " = ? AND " + PreMessageAdapter.columns[1][0] + " = ?", new String[] { "" + preMessage.message_id, "" + accountId });
		// Zero rows updated means this message id is new for the account, so the same values are
		// inserted instead.
		if (result == 0) {
			this.database.insert("wn_pre_message", null, values);
		}
	}

	public boolean deleteMessage(int mid) {
		// No account filter: every row with this message id is deleted, whichever account stored
		// it; true if at least one row went.
		int numberOfRowsAffected = this.database.delete("wn_pre_message", PreMessageAdapter.columns[3][0] + " = ?", new String[] { "" + mid });
		return numberOfRowsAffected > 0 ? true : false;
	}

	public ArrayList<PreMessage> getPreMessages(int entityId, boolean onlyPublished, String messageType, long messageId, int maxMessageCount) {
		String sql;

		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		// Four variants: onlyPublished adds status = 1, and a messageId above 0 adds update time <
		// messageId. All sort by update time descending and stop at maxMessageCount rows. With
		// messageId 0 and maxMessageCount 20 the newest 20 come back; passing the smallest update
		// time of that page as messageId gives the next 20 older ones.
		if (onlyPublished) {
			if (messageId > 0) {
				sql = "SELECT * FROM 'wn_pre_message' WHERE " + PreMessageAdapter.columns[5][0] + "= ? AND "
						+ PreMessageAdapter.columns[8][0] + " = 1 AND " + PreMessageAdapter.columns[1][0] + " = " + accountId + " AND " + PreMessageAdapter.columns[2][0] + " = " + entityId
						+ " AND " + PreMessageAdapter.columns[4][0] + " < " + messageId + " ORDER BY " + PreMessageAdapter.columns[4][0] + " DESC LIMIT " + maxMessageCount;
			} else {
				sql = "SELECT * FROM 'wn_pre_message' WHERE " + PreMessageAdapter.columns[5][0] + "= ? AND "
						+ PreMessageAdapter.columns[8][0] + " = 1 AND " + PreMessageAdapter.columns[1][0] + " = " + accountId + " AND " + PreMessageAdapter.columns[2][0] + " = " + entityId
						+ "  ORDER BY " + PreMessageAdapter.columns[4][0] + " DESC LIMIT " + maxMessageCount;
			}
		} else {
			if (messageId > 0) {
				sql = "SELECT * FROM 'wn_pre_message' WHERE " + PreMessageAdapter.columns[5][0] + "= ? AND "
						+ PreMessageAdapter.columns[1][0] + " = " + accountId + " AND " + PreMessageAdapter.columns[2][0] + " = " + entityId
						+ " AND " + PreMessageAdapter.columns[4][0] + " < " + messageId + " ORDER BY " + PreMessageAdapter.columns[4][0] + " DESC LIMIT " + maxMessageCount;
			} else {
				sql = "SELECT * FROM 'wn_pre_message' WHERE " + PreMessageAdapter.columns[5][0] + "= ? AND "
						+ PreMessageAdapter.columns[1][0] + " = " + accountId + " AND " + PreMessageAdapter.columns[2][0] + " = " + entityId
						+ "  ORDER BY " + PreMessageAdapter.columns[4][0] + " DESC LIMIT " + maxMessageCount;
			}
		}
		Log.d("WNPreMessageAdapter", "sql " + sql);
		Cursor cursor = this.database.rawQuery(sql, new String[] { String.valueOf(messageType) });
		ArrayList<PreMessage> messageList = new ArrayList<PreMessage>();
		
		// An empty result leaves isAfterLast true, so the loop is skipped and an empty list comes
		// back.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PreMessage message = new PreMessage();
			message.message_id = cursor.getInt(cursor.getColumnIndex(PreMessageAdapter.columns[3][0]));
			message.entity_id = cursor.getInt(cursor.getColumnIndex(PreMessageAdapter.columns[2][0]));
			message.message_content = cursor.getString(cursor.getColumnIndex(PreMessageAdapter.columns[6][0]));
			message.message_update_time = cursor.getInt(cursor.getColumnIndex(PreMessageAdapter.columns[4][0]));
			message.message_type = cursor.getString(cursor.getColumnIndex(PreMessageAdapter.columns[5][0]));
			message.message_create_date = cursor.getInt(cursor.getColumnIndex(PreMessageAdapter.columns[7][0]));
			message.message_status = cursor.getInt(cursor.getColumnIndex(PreMessageAdapter.columns[8][0]));
			messageList.add(message);
			cursor.moveToNext();
		}
		cursor.close();
		return messageList;
	}
}
