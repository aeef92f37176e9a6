/*
 * Stores favorite messages in the SQLite table wn_saved_message through one shared instance, which
 * keeps a writable database from DatabaseHelper. Rows are keyed locally by _id, which is copied
 * into FavoriteMessage.saved_message_id on read and is the key that save and delete match on.
 * getMessage instead looks a row up by wn_ent_msg_id within the session account, and queryMessages
 * pages through the account's rows by descending _id.
 */
package customer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import customer.account.AppSession;
import customer.message.FavoriteMessage;
import customer.state.DatabaseHelper;

import java.util.ArrayList;

// class to fetch data from sqlite and save them to sqlite
// for saved messages
public class SavedMessageDao {
	
	private static SavedMessageDao instance = null;

	private SQLiteDatabase database;
	
	public static synchronized SavedMessageDao getInstance() {
		if (instance == null) {
			instance = new SavedMessageDao();
		}
		
		return instance;
	}
	
	public SavedMessageDao() {
		database = DatabaseHelper.getInstance().getWritableDatabase();
	}
	
	/**
	 * Upsert keyed on _id only, not on the account. When saved_message_id matches no row, the
	 * update changes nothing and the values are inserted as a new row.
	 */
	public void save(FavoriteMessage savedMessage) {
		ContentValues values = savedMessage.toContentValues();
		int rows = database.update("wn_saved_message", values, "_id = ?", new String[]{"" + savedMessage.saved_message_id});
		if (rows == 0) {
			database.insert("wn_saved_message", null, values);
		}
	}
	
	/**
	 * Returns true when at least one row with this _id was removed, and false when none existed.
	 */
	public boolean delete(int savedMessageId) {
		int rows = database.delete("wn_saved_message", "_id = ?", new String[]{"" + savedMessageId});
		return rows > 0;
	}
	
	/**
	 * Matches wn_ent_msg_id, not _id, so this messageId is a different number from the one that
	 * save and delete take. Returns null when the session account has no such row; otherwise the
	 * result carries the _id needed to delete it.
	 */
	public FavoriteMessage getMessage(int messageId) {
		FavoriteMessage favMessage = null;
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		String sql = "SELECT * FROM " + "'wn_saved_message'" + " WHERE wn_local_acct_id = " + accountId + " AND wn_ent_msg_id = " + messageId ;
		Cursor cursor = database.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			favMessage = new FavoriteMessage();
			favMessage.saved_message_id = cursor.getInt(cursor.getColumnIndex("_id"));
			favMessage.message_id = cursor.getInt(cursor.getColumnIndex("wn_ent_msg_id"));
			favMessage.entity_id = cursor.getInt(cursor.getColumnIndex("wn_ent_id"));
			favMessage.message_content = cursor.getString(cursor.getColumnIndex("wn_msg_cnt"));
			favMessage.message_update_time = cursor.getInt(cursor.getColumnIndex("wn_msg_updatetime"));
			favMessage.message_type = cursor.getString(cursor.getColumnIndex("wn_msg_type"));
			favMessage.message_create_date = cursor.getInt(cursor.getColumnIndex("wn_msg_create_date"));
			favMessage.account_id = cursor.getInt(cursor.getColumnIndex("wn_acct_id"));
			favMessage.message_from = cursor.getInt(cursor.getColumnIndex("wn_msg_from"));
		}
		cursor.close();
		return favMessage;
	}
	
	/**
	 * Pages through the session account's rows in descending _id order. A from above zero is an
	 * exclusive bound: after a page ending at _id 31, passing 31 with count 10 gives up to ten
	 * rows with _id 30 or lower. A from of zero or less starts at the newest row, and an empty
	 * result gives an empty list.
	 */
	public ArrayList<FavoriteMessage> queryMessages(long from, int count){
		
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		
		String sql;
		
		if(from > 0){
	        sql = "SELECT * FROM " + "'wn_saved_message'" +  " WHERE wn_local_acct_id = " + accountId + " AND _id < " + from + " ORDER BY _id DESC LIMIT " + count; 
	    }
	    else{
	    	sql = "SELECT * FROM " + "'wn_saved_message'" +  " WHERE wn_local_acct_id = " + accountId + "  ORDER BY _id DESC LIMIT " + count;
	    }
		Log.d("WNSavedMessageAdaptor", "sql " + sql);
		Cursor cursor = database.rawQuery(sql, null);
		
		ArrayList<FavoriteMessage> result = new ArrayList<FavoriteMessage>();
		cursor.moveToFirst();
		while(cursor.isAfterLast() == false) {
			FavoriteMessage message = new FavoriteMessage();
			message.saved_message_id = cursor.getInt(cursor.getColumnIndex("_id"));
			message.message_id = cursor.getInt(cursor.getColumnIndex("wn_ent_msg_id"));
			message.entity_id = cursor.getInt(cursor.getColumnIndex("wn_ent_id"));
			message.message_content = cursor.getString(cursor.getColumnIndex("wn_msg_cnt"));
			message.message_update_time = cursor.getInt(cursor.getColumnIndex("wn_msg_updatetime"));
			message.message_type = cursor.getString(cursor.getColumnIndex("wn_msg_type"));
			message.message_create_date = cursor.getInt(cursor.getColumnIndex("wn_msg_create_date"));
			message.account_id = cursor.getInt(cursor.getColumnIndex("wn_acct_id"));
			message.message_from = cursor.getInt(cursor.getColumnIndex("wn_msg_from"));
			result.add(message);
			
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Column name and SQLite type pairs for wn_saved_message, where _id is the INTEGER PRIMARY KEY
	 * used by save, delete and queryMessages.
	 */
	public static final String[][] columns = new String[][]{
			{"_id", "INTEGER PRIMARY KEY"},
			{"wn_local_acct_id", "INTEGER"},
			{"wn_msg_from", "INTEGER"},
			{"wn_acct_id", "INTEGER"},
			{"wn_ent_msg_id", "INTEGER"},
			{"wn_ent_id", "INTEGER"},
			{"wn_msg_updatetime", "INTEGER"},
			{"wn_msg_type", "TEXT"},
			{"wn_msg_cnt", "TEXT"},
			{"wn_msg_create_date", "INTEGER"},	
	};

}
