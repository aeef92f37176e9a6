package customer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wn.wnbase.util.DateUtil;

import customer.chat.ChatSession;
import customer.state.DatabaseHelper;

import java.util.ArrayList;

/**
 * Data access for the wn_chat_session table, one row per session keyed by the session id in _id.
 * Reads copy every column back onto ChatSession fields and turn stored millisecond times into
 * dates through DateUtil.
 */
public class ChatSessionDao {

	private static ChatSessionDao instance = null;

	private SQLiteDatabase database;

	/**
	 * Column name and SQL type pairs. The index comments give each pair's position, so new columns
	 * go at the end to keep that numbering.
	 */
	public final static String[][] COLUMNS = {
	/* 0 */{ "_id", "INTEGER PRIMARY KEY" }, // wnsession id
			/* 1 */{ "wn_cs_local_acct_id", "INTEGER" }, // local account id
			/* 2 */{ "wn_cs_last_msg_time", "INTEGER" }, // last message time
			/* 3 */{ "wn_cs_type", "TEXT" }, // session type: private, public
			/* 4 */{ "wn_cs_remote_acct_id", "INTEGER" }, // remote user
														// account id
			/* 5 */{ "wn_cs_remote_user_type", "TEXT" }, // remote user type:
														// customer, entity
			/* 6 */{ "wn_cs_remote_entity_id", "INTEGER" }, // remote entity
															// id
			/* 7 */{ "wn_cs_create_date", "INTEGER" }, // session create time
			/* 8 */{ "wn_cs_last_msg_id", "INTEGER" }, // last message id
			/* 9 */{ "wn_cs_last_msg_cnt", "TEXT" }, // last message content
			/* 10 */{ "wn_cs_new_msg_count", "INTEGER" } };// number of new
															// message

	public static synchronized ChatSessionDao getInstance() {
		// Synchronized so concurrent first calls share one instance and one database handle.
		if (instance == null) {
			instance = new ChatSessionDao();

		}

		return instance;
	}

	/**
	 * Opens the writable database through DatabaseHelper, so the first call may create or upgrade
	 * it.
	 */
	public ChatSessionDao() {
		database = DatabaseHelper.getInstance().getWritableDatabase();
	}

	public void save(ChatSession chatSession) {
		ContentValues values = chatSession.toContentValues();
		// Upsert keyed on the session id: update first, and insert only when no row has that _id.
		// Both writes use the same values, so toContentValues decides which columns change.
		if (database.update("wn_chat_session", values, "_id = ?", new String[] { "" + chatSession.mSessionId }) == 0) {
			long result = database.insert("wn_chat_session", null, values);
			// insert returns the new row id, or -1 when the insert fails.
			Log.d("WNChatSessionAdaptor", "insert record " + result);
		}
	}
	
	/**
	 * The id is taken as text because it is bound as a parameter. Returns true only when at least
	 * one row was removed.
	 */
	public boolean deleteById(String id) {
		return database.delete("wn_chat_session", "_id = ?", new String[] { id }) > 0;
	}

	public ChatSession getById(int id) {
		ChatSession chatSession = null;
		// _id is the primary key, so at most one row matches. Returns null when none does.
		Cursor cursor = database.rawQuery("SELECT * FROM 'wn_chat_session' WHERE " + "_id = " + id, null);
		if (cursor.moveToFirst()) {
			chatSession = new ChatSession();
			chatSession.mSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
			chatSession.mSessionCreateDate = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cs_create_date")));
			chatSession.mSessionLastMsgCnt = cursor.getString(cursor.getColumnIndex("wn_cs_last_msg_cnt"));
			chatSession.mSessionLastMsgId = cursor.getInt(cursor.getColumnIndex("wn_cs_last_msg_id"));
			chatSession.mSessionLastMsgTime = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cs_last_msg_time")));
			chatSession.mSessionLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_local_acct_id"));
			chatSession.mSessionNewMsgCount = cursor.getInt(cursor.getColumnIndex("wn_cs_new_msg_count"));
			chatSession.mSessionRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_acct_id"));
			chatSession.mSessionRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_entity_id"));
			chatSession.mSessionType = cursor.getString(cursor.getColumnIndex("wn_cs_type"));
			chatSession.mSessionRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cs_remote_user_type"));
		}
		cursor.close();

		return chatSession;
	}

	public ChatSession getPublicSession(int localAccountId) {
		ChatSession chatSession = null;
		// Returns the account's public session, or null when none exists. With no ORDER BY, if
		// several public rows exist the one read is whichever SQLite yields first.
		Cursor cursor = database.rawQuery("SELECT * FROM 'wn_chat_session' "
				+ "WHERE wn_cs_type = 'public' AND wn_cs_local_acct_id = " + localAccountId, null);
		if (cursor.moveToFirst()) {
			chatSession = new ChatSession();
			chatSession.mSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
			chatSession.mSessionCreateDate = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cs_create_date")));
			chatSession.mSessionLastMsgCnt = cursor.getString(cursor.getColumnIndex("wn_cs_last_msg_cnt"));
			chatSession.mSessionLastMsgId = cursor.getInt(cursor.getColumnIndex("wn_cs_last_msg_id"));
			chatSession.mSessionLastMsgTime = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cs_last_msg_time")));
			chatSession.mSessionLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_local_acct_id"));
			chatSession.mSessionNewMsgCount = cursor.getInt(cursor.getColumnIndex("wn_cs_new_msg_count"));
			chatSession.mSessionRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_acct_id"));
			chatSession.mSessionRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_entity_id"));
			chatSession.mSessionType = cursor.getString(cursor.getColumnIndex("wn_cs_type"));
			chatSession.mSessionRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cs_remote_user_type"));
		}
		cursor.close();

		return chatSession;
	}

	public ArrayList<ChatSession> getPrivateSessions(int localAccountId, String remoteUserType, int begin, int number) {
		// Only private sessions of the given remote user type, newest last message first. At most
		// number rows come back, and SQLite treats a negative LIMIT as no limit.
		String sql = "SELECT * FROM 'wn_chat_session' WHERE " + "wn_cs_local_acct_id = " + localAccountId
				+ " AND " + "wn_cs_remote_user_type = ?" + " AND " + "wn_cs_type = " + "'private'"
				+ " ORDER BY wn_cs_last_msg_time" + " DESC" + " LIMIT " + number;
		Log.d("WNChatSessionAdaptor", "sql = " + sql);

		// remote user type is bound as a parameter instead of being concatenated
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(remoteUserType) });
		ArrayList<ChatSession> chatSessions = new ArrayList<ChatSession>();
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChatSession chatSession = new ChatSession();
			chatSession.mSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
			chatSession.mSessionCreateDate = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cs_create_date")));
			chatSession.mSessionLastMsgCnt = cursor.getString(cursor.getColumnIndex("wn_cs_last_msg_cnt"));
			chatSession.mSessionLastMsgId = cursor.getInt(cursor.getColumnIndex("wn_cs_last_msg_id"));
			chatSession.mSessionLastMsgTime = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cs_last_msg_time")));
			chatSession.mSessionLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_local_acct_id"));
			chatSession.mSessionNewMsgCount = cursor.getInt(cursor.getColumnIndex("wn_cs_new_msg_count"));
			chatSession.mSessionRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_acct_id"));
			chatSession.mSessionRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_entity_id"));
			chatSession.mSessionType = cursor.getString(cursor.getColumnIndex("wn_cs_type"));
			chatSession.mSessionRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cs_remote_user_type"));
			chatSessions.add(chatSession);
			cursor.moveToNext();
		}

		cursor.close();

		return chatSessions;
	}

	/**
	 * All sessions of the account, public and private, in no set order.
	 */
	public ArrayList<ChatSession> getSessionsByAccount(int localAccountId) {
		Cursor cursor = database.rawQuery("SELECT * FROM 'wn_chat_session' WHERE " + "wn_cs_local_acct_id = " + localAccountId, null);
		ArrayList<ChatSession> chatSessions = new ArrayList<ChatSession>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChatSession chatSession = new ChatSession();
			chatSession.mSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
			chatSession.mSessionCreateDate = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cs_create_date")));
			chatSession.mSessionLastMsgCnt = cursor.getString(cursor.getColumnIndex("wn_cs_last_msg_cnt"));
			chatSession.mSessionLastMsgId = cursor.getInt(cursor.getColumnIndex("wn_cs_last_msg_id"));
			chatSession.mSessionLastMsgTime = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cs_last_msg_time")));
			chatSession.mSessionLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_local_acct_id"));
			chatSession.mSessionNewMsgCount = cursor.getInt(cursor.getColumnIndex("wn_cs_new_msg_count"));
			chatSession.mSessionRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_acct_id"));
			chatSession.mSessionRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_entity_id"));
			chatSession.mSessionType = cursor.getString(cursor.getColumnIndex("wn_cs_type"));
			chatSession.mSessionRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cs_remote_user_type"));
			chatSessions.add(chatSession);
			cursor.moveToNext();
		}
		
		cursor.close();

		return chatSessions;
	}
	
	public ChatSession getSessionByRemote(int localAccountId, int remoteAccountId, int remoteEntityId) {
		ChatSession session = null;
		// All three ids must match, and only the first matching row is read.
		String sql = "SELECT * FROM 'wn_chat_session' WHERE " + "wn_cs_local_acct_id = " + localAccountId + " AND wn_cs_remote_acct_id = " + remoteAccountId + " AND wn_cs_remote_entity_id = " + remoteEntityId;
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			session = new ChatSession();
			session.mSessionId = cursor.getInt(cursor.getColumnIndex("_id"));
			session.mSessionCreateDate = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cs_create_date")));
			session.mSessionLastMsgCnt = cursor.getString(cursor.getColumnIndex("wn_cs_last_msg_cnt"));
			session.mSessionLastMsgId = cursor.getInt(cursor.getColumnIndex("wn_cs_last_msg_id"));
			session.mSessionLastMsgTime = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cs_last_msg_time")));
			session.mSessionLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_local_acct_id"));
			session.mSessionNewMsgCount = cursor.getInt(cursor.getColumnIndex("wn_cs_new_msg_count"));
			session.mSessionRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_acct_id"));
			session.mSessionRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cs_remote_entity_id"));
			session.mSessionType = cursor.getString(cursor.getColumnIndex("wn_cs_type"));
			session.mSessionRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cs_remote_user_type"));
		}
		cursor.close();
		
		return session;
	}

	public int getTotalNewMsgCount(int localAccountId) {
		// Sums unread counts over the account's private sessions only, so public sessions never
		// add to it. Rows holding 2 and 3 new messages give 5. SUM over no matching rows still
		// returns one row, holding NULL rather than 0.
		Cursor cursor = database.rawQuery("SELECT SUM(wn_cs_new_msg_count) AS TOTAL_NEW_MSG_COUNT FROM 'wn_chat_session' WHERE " + "wn_cs_local_acct_id = " + localAccountId + " AND wn_cs_type = 'private'", null);
		ArrayList<ChatSession> chatSessions = new ArrayList<ChatSession>();
		if (cursor.moveToFirst()) {
			int count = cursor.getInt(cursor.getColumnIndex("TOTAL_NEW_MSG_COUNT"));
			cursor.close();

			return count;
		} else {
			cursor.close();

			return 0;
		}
	}

	public int getEntityNewMsgCount(int localAccountId) {
		// Same sum, restricted to sessions whose remote user is an entity.
		Cursor cursor = database.rawQuery("SELECT SUM(wn_cs_new_msg_count) AS TOTAL_NEW_MSG_COUNT FROM 'wn_chat_session' WHERE " + "wn_cs_local_acct_id = " + localAccountId + " AND wn_cs_remote_user_type = 'entity' AND wn_cs_type = 'private'", null);
		ArrayList<ChatSession> chatSessions = new ArrayList<ChatSession>();
		if (cursor.moveToFirst()) {
			int count = cursor.getInt(cursor.getColumnIndex("TOTAL_NEW_MSG_COUNT"));
			cursor.close();

			return count;
		} else {
			cursor.close();

			return 0;
		}
	}

	public int getCustomerNewMsgCount(int localAccountId) {

		// Same sum, restricted to sessions whose remote user is a customer. Together with the
		// entity sum it equals the total only when every private session has one of these two
		// types.
		Cursor cursor = database.rawQuery("SELECT SUM(wn_cs_new_msg_count) AS TOTAL_NEW_MSG_COUNT FROM 'wn_chat_session' WHERE " + "wn_cs_local_acct_id = " + localAccountId + " AND wn_cs_remote_user_type = 'customer' AND wn_cs_type = 'private'", null);
		ArrayList<ChatSession> chatSessions = new ArrayList<ChatSession>();
		if (cursor.moveToFirst()) {
			int count = cursor.getInt(cursor.getColumnIndex("TOTAL_NEW_MSG_COUNT"));
			cursor.close();

			return count;
		} else {
			cursor.close();

			return 0;
		}
	}

}
