/*
 * Stores and loads chat messages in the wn_chat_messages table. saveMessage updates the row whose
 * _id equals the message id and inserts one when none matched. getMessages reads one conversation
 * newest first, optionally before a given time; getMessage loads a single row by id;
 * getTextMessages reads one conversation oldest first with a type filter. All three readers copy
 * columns into ChatMessage fields the same way, turning the stored millisecond create date into a
 * date with DateUtil.millisToDate.
 */
package customer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import com.wn.wnbase.util.DateUtil;
import customer.chat.ChatMessage;
import customer.state.DatabaseHelper;

public class ChatMessageAdapter {
	public static final String[][] CHAT_MESSAGE_COLUMNS = {
		{"_id", "INTEGER PRIMARY KEY"},
		{"wn_cm_local_acct_id", "INTEGER"},
		{"wn_cm_create_date", "INTEGER"},
		{"wn_cm_remote_acct_id", "INTEGER"},
		{"wn_cm_remote_user_type", "TEXT"},
		{"wn_cms_remote_entity_id", "INTEGER"},
		{"wn_cm_msg_type", "TEXT"},
		{"wn_cm_direction", "INTEGER"},
		{"wn_cm_msg_cnt", "TEXT"},
	};
	
	private static ChatMessageAdapter instance;
	
	private SQLiteDatabase database;
	
	/**
	 * Synchronized lazy creation, so concurrent first calls share one adapter and one database
	 * handle.
	 */
	public static synchronized ChatMessageAdapter getInstance() {
		if(instance == null) {
			instance = new ChatMessageAdapter();
		}
		return instance;
	}
	
	public ChatMessageAdapter() {
		database = DatabaseHelper.getInstance().getWritableDatabase();
	}
	
	/**
	 * Returns 0 when an existing row was updated; otherwise it returns the value from
	 * SQLiteDatabase.insert, which is the new row id, or -1 if the insert fails.
	 */
	public long saveMessage(ChatMessage message) {
		long result = 0;
		
		ContentValues values = message.toContentValues();
		
		String whereClause = "_id = ?";
		
		// The int message id is turned into a String bind argument, e.g. 17 gives "17".
		String[] whereArgs = {"" + message.mMessageId};
		
		int count = database.update("wn_chat_messages", values, whereClause, whereArgs);
		if(count == 0) {
			result = database.insert("wn_chat_messages", null, values);
		}
		
		return result;
	}
	
	/**
	 * A conversation is identified by the local account, the remote account and the remote entity
	 * together; count caps the number of rows returned.
	 */
	public ArrayList<ChatMessage> getMessages(int localAccountId, int remoteAccountId, int remoteEntityId, long dateMiliseconds, int count) {
		
		String sql = "";
		
		// A positive dateMiliseconds pages backwards: only messages created strictly before it are
		// returned. For example, passing the oldest create time of a 20-row page with count 20
		// yields the next 20 older messages. Zero or a negative value returns the newest messages.
		if(dateMiliseconds > 0) {
			sql = "SELECT * FROM 'wn_chat_messages' WHERE wn_cm_local_acct_id = " + localAccountId + " AND wn_cm_remote_acct_id = " + remoteAccountId + " AND wn_cms_remote_entity_id = " + remoteEntityId + " AND wn_cm_create_date < " + dateMiliseconds + " ORDER BY wn_cm_create_date DESC LIMIT " + count ;
		} else {
			sql = "SELECT * FROM 'wn_chat_messages' WHERE wn_cm_local_acct_id = " + localAccountId + " AND wn_cm_remote_acct_id = " + remoteAccountId + " AND wn_cms_remote_entity_id = " + remoteEntityId + " ORDER BY wn_cm_create_date DESC LIMIT " + count ;
		}
		
		Cursor cursor = database.rawQuery(sql, null);
		
		Log.d("WNChatMessagesAdaptor", "sql = " + sql);
		
		ArrayList<ChatMessage> results = new ArrayList<ChatMessage>();
		
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			ChatMessage cm = new ChatMessage();
			cm.mMessageId = cursor.getInt(cursor.getColumnIndex("_id"));
			cm.mMessageContent = cursor.getString(cursor.getColumnIndex("wn_cm_msg_cnt"));
			// The create date is stored as epoch milliseconds in an INTEGER column and read back
			// with getLong.
			cm.mMessageCreateDate = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cm_create_date")));
			cm.mMessageDirection = cursor.getInt(cursor.getColumnIndex("wn_cm_direction"));
			cm.mMessageLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cm_local_acct_id"));
			cm.mMessageRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cm_remote_acct_id"));
			cm.mMessageRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cms_remote_entity_id"));
			cm.mMessageRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cm_remote_user_type"));
			cm.mMessageType = cursor.getString(cursor.getColumnIndex("wn_cm_msg_type"));
			
			results.add(cm);
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return results;
	}
	
	/**
	 * Returns null when no row has this _id.
	 */
	public ChatMessage getMessage(long messageId) {
		ChatMessage result = null;
		
		String sql = "";
		
		sql = "SELECT * FROM 'wn_chat_messages' WHERE _id = " + messageId;
		
		Cursor cursor = database.rawQuery(sql, null);
		
		ArrayList<ChatMessage> results = new ArrayList<ChatMessage>();
		
		if(cursor.moveToFirst()) {
			result = new ChatMessage();
			result.mMessageId = cursor.getInt(cursor.getColumnIndex("_id"));
			result.mMessageContent = cursor.getString(cursor.getColumnIndex("wn_cm_msg_cnt"));
			result.mMessageCreateDate = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cm_create_date")));
			result.mMessageDirection = cursor.getInt(cursor.getColumnIndex("wn_cm_direction"));
			result.mMessageLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cm_local_acct_id"));
			result.mMessageRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cm_remote_acct_id"));
			result.mMessageRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cms_remote_entity_id"));
			result.mMessageRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cm_remote_user_type"));
			result.mMessageType = cursor.getString(cursor.getColumnIndex("wn_cm_msg_type"));
		}
		
		cursor.close();
		
		return result;
	}
	
	public ArrayList<ChatMessage> getTextMessages(int localAccountId, int remoteAccountId, int remoteEntityId, int count) {
		
		String sql = "";
		
		// Sorted ascending by create date, so the oldest message comes first.
		sql = "SELECT * FROM 'wn_chat_messages' WHERE wn_cm_local_acct_id = " + localAccountId + " AND wn_cm_remote_acct_id = " + remoteAccountId + " AND wn_cms_remote_entity_id = " + remoteEntityId + " AND wn_cm_msg_type = 'text'  ORDER BY wn_cm_create_date";
		
		Cursor cursor = database.rawQuery(sql, null);
		
		Log.d("WNChatMessagesAdaptor", "sql = " + sql);
		
		ArrayList<ChatMessage> results = new ArrayList<ChatMessage>();
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			ChatMessage cm = new ChatMessage();
			cm.mMessageId = cursor.getInt(cursor.getColumnIndex("_id"));
			cm.mMessageContent = cursor.getString(cursor.getColumnIndex("wn_cm_msg_cnt"));
			cm.mMessageCreateDate = DateUtil.millisToDate(cursor.getLong(cursor.getColumnIndex("wn_cm_create_date")));
			cm.mMessageDirection = cursor.getInt(cursor.getColumnIndex("wn_cm_direction"));
			cm.mMessageLocalAccountId = cursor.getInt(cursor.getColumnIndex("wn_cm_local_acct_id"));
			cm.mMessageRemoteAccountId = cursor.getInt(cursor.getColumnIndex("wn_cm_remote_acct_id"));
			cm.mMessageRemoteEntityId = cursor.getInt(cursor.getColumnIndex("wn_cms_remote_entity_id"));
			cm.mMessageRemoteUserType = cursor.getString(cursor.getColumnIndex("wn_cm_remote_user_type"));
			cm.mMessageType = cursor.getString(cursor.getColumnIndex("wn_cm_msg_type"));
			
			// A row must pass both the SQL filter on the 'text' type column and this check that
			// getMessageType() returns 2 before it is added.
			if(cm.getMessageType() == 2) {
				results.add(cm);
			}
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return results;
	}
}
