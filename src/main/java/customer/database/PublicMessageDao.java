/*
 * Reads and writes public messages in the SQLite table wn_public_message, and filters every query
 * by the account id taken from the current AppSession. getInstance hands out one shared instance,
 * which holds a writable database obtained once from DatabaseHelper. Reads build raw SQL and copy
 * each cursor row into a PublicMessage field by field, while save upserts through
 * update-then-insert. queryMessages pages backward through an entity's messages by message id,
 * newest first, and hasMessageBefore reports whether any older message exists.
 */
package customer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import customer.account.AppSession;
import customer.message2.PublicMessage;
import customer.state.DatabaseHelper;

import java.util.ArrayList;

public class PublicMessageDao {
	
	private static PublicMessageDao instance = null;

	private SQLiteDatabase database;
	
	/**
	 * Lazily creates the shared instance, and is synchronized so that concurrent first calls
	 * cannot build two objects. The constructor is public, so code that calls it directly gets a
	 * separate instance.
	 */
	public static synchronized PublicMessageDao getInstance() {
		if (instance == null) {
			instance = new PublicMessageDao();
		}
		
		return instance;
	}
	
	public PublicMessageDao() {
		database = DatabaseHelper.getInstance().getWritableDatabase();
	}
	
	/**
	 * Returns the stored message with this id for the session account, or null when no row
	 * matches. The account id must parse as an int, or Integer.parseInt throws
	 * NumberFormatException.
	 */
	public PublicMessage getMessage(int messageId) {
		PublicMessage message = null;
		
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		String sql = "SELECT * FROM " + "'wn_public_message'" + " WHERE wn_local_acct_id = " + accountId + " AND wn_ent_public_msg_id = " + messageId ;
		Cursor cursor = database.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			message = new PublicMessage();
			message.message_id = cursor.getInt(cursor.getColumnIndex("wn_ent_public_msg_id"));
			message.entity_id = cursor.getInt(cursor.getColumnIndex("wn_ent_id"));
			message.message_content = cursor.getString(cursor.getColumnIndex("wn_ent_public_msg_cnt"));
			message.message_update_time = cursor.getInt(cursor.getColumnIndex("wn_ent_public_msg_updatetime"));
			message.message_type = cursor.getString(cursor.getColumnIndex("wn_ent_public_msg_type"));
			message.message_create_date = cursor.getInt(cursor.getColumnIndex("wn_ent_public_msg_create_date"));
			message.message_status = cursor.getInt(cursor.getColumnIndex("wn_ent_public_msg_status"));
			message.pre_message_id = cursor.getInt(cursor.getColumnIndex("wn_ent_pre_msg_id"));
		}
		cursor.close();
		return message;
	}
	
	/**
	 * True when the session account holds at least one message of this entity with an id strictly
	 * below message_id. For example, stored ids 3 and 7 give true for message_id 8 and false for
	 * message_id 3.
	 */
	public boolean hasMessageBefore(int entity_id, int message_id){
		boolean result = false;
		
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		String sql = "SELECT * FROM " + "'wn_public_message'" + " WHERE wn_local_acct_id = " + accountId + " AND wn_ent_id= " + entity_id +" AND wn_ent_public_msg_id < " + message_id ;
		Log.d("WNPublicMessageAdaptor", "sql " + sql);
		Cursor cursor = database.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			result = true;
			cursor.close();
		}else{
			cursor.close();
		}
		return result;
	}

	public void save(PublicMessage message) {
		ContentValues values = message.toContentValues();
		// Upsert. The row is matched on the session account id and message id, and a new row is
		// inserted only when the update changed nothing.
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		int rows = database.update("wn_public_message", values, "wn_local_acct_id = ? AND wn_ent_public_msg_id = ?", new String[]{"" + accountId, "" + message.message_id});
		if (rows == 0) {
			database.insert("wn_public_message", null, values);
		}
	}

	

	/**
	 * Returns up to count messages of one entity for the session account, in descending message id
	 * order, and only rows with status 1 when send is true. A from above zero is an exclusive
	 * upper bound on the id: from 50 with count 20 yields at most 20 rows with ids 49 and below. A
	 * from of zero or less starts at the newest message.
	 */
	public ArrayList<PublicMessage> queryMessages(int entityId, boolean send, long from, int count){
		
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		
		String sql;
		
		if(send){
		    if(from > 0){
		        sql = "SELECT * FROM " + "'wn_public_message'" +  " WHERE wn_ent_public_msg_status = 1 AND wn_local_acct_id = " + accountId + " AND wn_ent_id = " + entityId + " AND wn_ent_public_msg_id < " + from + " ORDER BY wn_ent_public_msg_id DESC LIMIT " + count; 
		    }
		    else{
		    	sql = "SELECT * FROM " + "'wn_public_message'" +  " WHERE wn_ent_public_msg_status = 1 AND wn_local_acct_id = " + accountId + " AND wn_ent_id = " + entityId + "  ORDER BY wn_ent_public_msg_id DESC LIMIT " + count;
		    }
		}
		else{
			if(from > 0) {
		        sql = "SELECT * FROM " + "'wn_public_message'" +  " WHERE wn_local_acct_id = " + accountId + " AND wn_ent_id = " + entityId +" AND wn_ent_public_msg_id < " + from + " ORDER BY wn_ent_public_msg_id DESC LIMIT " + count;
		    }
			else{
				sql = "SELECT * FROM " + "'wn_public_message'" +  " WHERE wn_local_acct_id = " + accountId + " AND wn_ent_id = " + entityId + "  ORDER BY wn_ent_public_msg_id DESC LIMIT " + count;
			}
		}
		Log.d("WNPublicMessageAdaptor", "sql " + sql);
		Cursor cursor = database.rawQuery(sql, null);
		
		ArrayList<PublicMessage> result = new ArrayList<PublicMessage>();
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list, not null, is returned.
		cursor.moveToFirst();
		while(cursor.isAfterLast() == false) {
			PublicMessage message = new PublicMessage();
			message.message_id = cursor.getInt(cursor.getColumnIndex("wn_ent_public_msg_id"));
			message.entity_id = cursor.getInt(cursor.getColumnIndex("wn_ent_id"));
			message.message_content = cursor.getString(cursor.getColumnIndex("wn_ent_public_msg_cnt"));
			message.message_update_time = cursor.getInt(cursor.getColumnIndex("wn_ent_public_msg_updatetime"));
			message.message_type = cursor.getString(cursor.getColumnIndex("wn_ent_public_msg_type"));
			message.message_create_date = cursor.getInt(cursor.getColumnIndex("wn_ent_public_msg_create_date"));
			message.message_status = cursor.getInt(cursor.getColumnIndex("wn_ent_public_msg_status"));
			message.pre_message_id = cursor.getInt(cursor.getColumnIndex("wn_ent_pre_msg_id"));
			result.add(message);
			
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}


	/**
	 * Column name and SQLite type pairs for wn_public_message. The names must match the strings
	 * used in the queries and cursor reads above.
	 */
	public static final String[][] columns = new String[][]{
			{"_id", "INTEGER PRIMARY KEY"},
			{"wn_local_acct_id", "INTEGER"},
			{"wn_ent_id", "INTEGER"},
			{"wn_ent_public_msg_updatetime", "INTEGER"},
			{"wn_ent_public_msg_id", "INTEGER"},
			{"wn_ent_public_msg_type", "TEXT"},
			{"wn_ent_public_msg_cnt", "TEXT"},
			{"wn_ent_public_msg_create_date", "INTEGER"},
			{"wn_ent_public_msg_status", "INTEGER"},
			{"wn_ent_pre_msg_id", "INTEGER"},
	};
}
