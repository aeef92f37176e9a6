/*
 * Stores conversation rows per account and entity in the wn_entity_public_message_session table
 * and maps them into ConversationRow objects. Unlike the session-scoped adapters, each method
 * takes the account id as a parameter instead of reading AppSession. The row's _id travels in
 * ConversationRow.localAccountId: every getter fills it from _id, and save updates by it,
 * inserting when nothing matches. getSessions orders by last message time, and
 * getNewMessageSessionCount counts rows with a positive new-message flag.
 */
package customer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import customer.message2.ConversationRow;
import customer.state.DatabaseHelper;

import java.util.ArrayList;

public class PublicMessageSessionAdapter {

	private static PublicMessageSessionAdapter instance;
	private SQLiteDatabase database;

	/**
	 * The getters rely on these indexes: 0 _id, 1 account, 2 entity, 3 create date, 4 to 6 the
	 * last message id, time and cnt fields, 7 the new-message flag.
	 */
	public static final String[][] columns = {
		// [0] field name, [1] data type and property
		{ "_id", "INTEGER PRIMARY KEY" }, { "wn_account_id", "INTEGER" },
		{ "wn_entity_id", "INTEGER" }, { "wn_epms_create_date", "INTEGER" },
		{ "wn_epms_last_msg_id", "INTEGER" },
		{ "wn_epms_last_msg_time", "INTEGER" },
		{ "wn_epms_last_msg_cnt", "TEXT" },
		{ "wn_epms_new_msg_flag", "INTEGER" } };

	/**
	 * Construct a PublicMessageSessionAdapter object
	 */
	public PublicMessageSessionAdapter() {
		this.database = DatabaseHelper.getInstance().getWritableDatabase();
	}

	public static synchronized PublicMessageSessionAdapter getInstance() {
		if (PublicMessageSessionAdapter.instance == null) {
			PublicMessageSessionAdapter.instance = new PublicMessageSessionAdapter();
		}
		return PublicMessageSessionAdapter.instance;
	}

	public void save(ConversationRow conversation) {
		ContentValues values = conversation.toContentValues();
		// Matches _id against localAccountId, which the getters fill from _id, so a row read and
		// saved back is updated in place; a value matching no _id leads to an insert instead.
		long affectedRows = this.database.update(
				"wn_entity_public_message_session", values, "_id = ?",
				new String[] { "" + conversation.localAccountId });

		if (affectedRows == 0) {
			this.database.insert("wn_entity_public_message_session", null,
					values);
		}
	}

	/**
	 * Removes every session row for this account and entity pair and returns true if at least one
	 * existed.
	 */
	public boolean deleteSession(int accountId, int entityId) {
		int rowsAffected = this.database.delete(
				"wn_entity_public_message_session",
				"wn_account_id = ? AND wn_entity_id = ? ", new String[] {
						"" + accountId, "" + entityId });
		return rowsAffected > 0;
	}

	public ConversationRow getSessionById(int pmsId) {
		ConversationRow message = null;
		String sql = "SELECT * FROM 'wn_entity_public_message_session' WHERE _id = "
				+ pmsId;
		Cursor cursor = this.database.rawQuery(sql, null);
		// Only the first row is read; null means no row with this _id.
		if (cursor.moveToFirst()) {
			message = new ConversationRow();

			message.localAccountId = cursor.getInt(cursor
					.getColumnIndex(columns[0][0]));
			message.accountId = cursor.getInt(cursor
					.getColumnIndex(columns[1][0]));
			message.entityId = cursor.getInt(cursor
					.getColumnIndex(columns[2][0]));
			message.lastMsgCount = cursor.getString(cursor
					.getColumnIndex(columns[6][0]));
			message.lastMsgId = cursor.getInt(cursor
					.getColumnIndex(columns[4][0]));
			message.lastMsgTime = cursor.getLong(cursor
					.getColumnIndex(columns[5][0]));

			message.createDate = cursor.getInt(cursor
					.getColumnIndex(columns[3][0]));
			message.newMsgFlag = cursor.getInt(cursor
					.getColumnIndex(columns[7][0]));
		}
		cursor.close();
		return message;
	}

	/**
	 * If more than one row matches the account and entity, the first row the cursor returns is
	 * used; none gives null.
	 */
	public ConversationRow getSessionByAccountAndEntity(int accountId,
			int entityId) {
		ConversationRow message = null;
		String sql = "SELECT * FROM 'wn_entity_public_message_session' WHERE wn_account_id = "
				+ accountId + " AND  wn_entity_id = " + entityId;
		Cursor cursor = this.database.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			message = new ConversationRow();
			message.localAccountId = cursor.getInt(cursor
					.getColumnIndex(columns[0][0]));
			message.accountId = cursor.getInt(cursor
					.getColumnIndex(columns[1][0]));
			message.entityId = cursor.getInt(cursor
					.getColumnIndex(columns[2][0]));
			message.lastMsgCount = cursor.getString(cursor
					.getColumnIndex(columns[6][0]));
			message.lastMsgId = cursor.getInt(cursor
					.getColumnIndex(columns[4][0]));
			// lastMsgTime is read as a long, while the other numeric fields are read as int.
			message.lastMsgTime = cursor.getLong(cursor
					.getColumnIndex(columns[5][0]));

			message.createDate = cursor.getInt(cursor
					.getColumnIndex(columns[3][0]));
			message.newMsgFlag = cursor.getInt(cursor
					.getColumnIndex(columns[7][0]));
		}
		cursor.close();
		return message;
	}

	/**
	 * Returns all sessions of the account, latest last message time first; an empty cursor gives
	 * an empty list because isAfterLast is true at once.
	 */
	public ArrayList<ConversationRow> getSessions(int accountId) {
		String sql = "SELECT * FROM 'wn_entity_public_message_session' WHERE "
				+ columns[1][0] + " = " + accountId + " ORDER BY "
				+ columns[5][0] + " DESC";
		Cursor cursor = this.database.rawQuery(sql, null);
		ArrayList<ConversationRow> pmsList = new ArrayList<ConversationRow>();
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			ConversationRow message = new ConversationRow();

			message.localAccountId = cursor.getInt(cursor
					.getColumnIndex(columns[0][0]));
			message.accountId = cursor.getInt(cursor
					.getColumnIndex(columns[1][0]));
			message.entityId = cursor.getInt(cursor
					.getColumnIndex(columns[2][0]));
			message.lastMsgCount = cursor.getString(cursor
					.getColumnIndex(columns[6][0]));
			message.lastMsgId = cursor.getInt(cursor
					.getColumnIndex(columns[4][0]));
			message.lastMsgTime = cursor.getLong(cursor
					.getColumnIndex(columns[5][0]));

			message.createDate = cursor.getInt(cursor
					.getColumnIndex(columns[3][0]));
			message.newMsgFlag = cursor.getInt(cursor
					.getColumnIndex(columns[7][0]));

			pmsList.add(message);
			cursor.moveToNext();
		}
		cursor.close();
		return pmsList;
	}

	// 根据新消息标识，获取有新消息的会话数量
	public int getNewMessageSessionCount(int accountId) {
		int count = 0;
		// COUNT without GROUP BY yields one row even with no match, so the result is 0 rather than
		// missing; three flagged sessions give 3.
		String sql = "SELECT COUNT(" + columns[1][0] + ") NEW_MESSAGE_SESSION_COUNT FROM "
				+ "'wn_entity_public_message_session' WHERE " + columns[1][0]
				+ " = " + accountId + " AND " + columns[7][0] + " > 0 ";
		Cursor cursor = this.database.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			count = cursor.getInt(cursor
					.getColumnIndex("NEW_MESSAGE_SESSION_COUNT"));
		}
		cursor.close();
		return count;
	}
}
