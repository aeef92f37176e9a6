/*
 * Keeps one wn_account_follow row per account and entity pair and mirrors each follow change into
 * public message sessions through PublicMessageSessionAdapter. getFollowingList returns an
 * account's rows whose status is 1, and getFollow loads a single pair. getLatestVersionNo gives
 * the highest stored version number for an account. saveFollow updates or inserts the pair, then
 * either saves a fresh session row for it or deletes that session.
 */
package customer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import customer.entity.AccountFollow;
import customer.message2.ConversationRow;
import customer.state.DatabaseHelper;

public class FollowAdapter {
	public static final String[][] FOLLOW_COLUMNS = {
		{"_id", "INTEGER PRIMARY KEY"},
		{"wn_acct_id", "INTEGER"},
		{"wn_entity_id", "INTEGER"},
		{"wn_acct_follow_create_date", "INTEGER"},
		{"wn_acct_follow_ent_status", "INTEGER"},
		{"wn_acct_follow_ent_version_no", "INTEGER"},
	};
	private SQLiteDatabase database;
	private static FollowAdapter instance;
	/**
	 * Private, so getInstance is the only way to obtain an adapter.
	 */
	private FollowAdapter() {
		database = DatabaseHelper.getInstance().getWritableDatabase();
	}
	
	/**
	 * Creates the adapter on first use and returns the same one afterwards.
	 */
	public static FollowAdapter getInstance() {
		if(instance == null) {
			instance = new FollowAdapter();
		}
		return instance;
	}
	
	public ArrayList<AccountFollow> getFollowingList(int accountId) {
		// Only rows whose status is 1 are listed; saveFollow treats status 0 as the case that
		// removes the pair's session.
		String sqlString = "SELECT * FROM 'wn_account_follow' WHERE wn_acct_id = " + accountId + " AND wn_acct_follow_ent_status = 1 ";
		
		Cursor cursor = database.rawQuery(sqlString, null);
		
		ArrayList<AccountFollow> results = new ArrayList<AccountFollow>();
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			AccountFollow af = new AccountFollow();
			af.accountId = cursor.getInt(cursor.getColumnIndex("wn_acct_id"));
			af.entityId = cursor.getInt(cursor.getColumnIndex("wn_entity_id"));
			// The create timestamp is read as an int.
			af.createTimestamp = cursor.getInt(cursor.getColumnIndex("wn_acct_follow_create_date"));
			af.followStatus = cursor.getInt(cursor.getColumnIndex("wn_acct_follow_ent_status"));
			af.versionNo = cursor.getInt(cursor.getColumnIndex("wn_acct_follow_ent_version_no"));
			
			results.add(af);
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return results;
	}
	
	/**
	 * Returns null when the pair has no row; if several rows match, only the first is used.
	 */
	public AccountFollow getFollow(int accountId, int entityId) {
		AccountFollow result = null;
		String sqlString = "SELECT * FROM 'wn_account_follow' WHERE wn_acct_id = " + accountId + " AND wn_entity_id = " + entityId;
		
		Cursor cursor = database.rawQuery(sqlString, null);
		
		if(cursor.moveToFirst()) {
			result = new AccountFollow();
			result.accountId = cursor.getInt(cursor.getColumnIndex("wn_acct_id"));
			result.entityId = cursor.getInt(cursor.getColumnIndex("wn_entity_id"));
			result.createTimestamp = cursor.getInt(cursor.getColumnIndex("wn_acct_follow_create_date"));
			result.followStatus = cursor.getInt(cursor.getColumnIndex("wn_acct_follow_ent_status"));
			result.versionNo = cursor.getInt(cursor.getColumnIndex("wn_acct_follow_ent_version_no"));
		}
		
		cursor.close();
		
		return result;
	}
	
	public int getLatestVersionNo(String accountId) {
		// An aggregate with no GROUP BY yields one row even when nothing matches, so moveToFirst
		// succeeds; with stored versions 3, 7 and 5 the result is 7.
		String sqlString = "SELECT MAX(wn_acct_follow_ent_version_no) FROM 'wn_account_follow' WHERE wn_acct_id = ?";
		int result = 0;
		
		Cursor cursor = database.rawQuery(sqlString, new String[]{String.valueOf(accountId)});
		
		if(cursor.moveToFirst()) {
			AccountFollow af = new AccountFollow();
			result = cursor.getInt(0);
		}
		
		cursor.close();
		
		return result;
	}
	
	
	public void saveFollow(AccountFollow follow) {
		ContentValues values = follow.toContentValues();
		String[] params = {"" + follow.accountId, "" + follow.entityId};
		// The account and entity ids together select the row, so updating an existing follow never
		// adds a second row for the pair.
		int count = database.update("wn_account_follow", values, "wn_acct_id = ? AND wn_entity_id = ? ", params);
		
		// A new follow is inserted, and a session row is saved with an empty last message, id 0,
		// no new-message flag and last time equal to the follow timestamp; this happens whatever
		// followStatus holds.
		if(count == 0) {
			database.insert("wn_account_follow", null, values);
			ConversationRow cr = new ConversationRow();
			cr.accountId = follow.accountId;
			cr.createDate = follow.createTimestamp;
			cr.entityId = follow.entityId;
			cr.lastMsgCount = "";
			cr.lastMsgId = 0;
			cr.lastMsgTime = follow.createTimestamp;
			cr.newMsgFlag = 0;
			PublicMessageSessionAdapter.getInstance().save(cr);
		} else {
			// For an existing pair, status 0 deletes the pair's session; any other status saves a
			// session with the same reset fields as in the insert branch.
			if(follow.followStatus == 0) {
				PublicMessageSessionAdapter.getInstance().deleteSession(follow.accountId, follow.entityId);
			} else {
				ConversationRow cr = new ConversationRow();
				cr.accountId = follow.accountId;
				cr.createDate = follow.createTimestamp;
				cr.entityId = follow.entityId;
				cr.lastMsgCount = "";
				cr.lastMsgId = 0;
				cr.lastMsgTime = follow.createTimestamp;
				cr.newMsgFlag = 0;
				PublicMessageSessionAdapter.getInstance().save(cr);
			}
			
		}
		
		
	}
}
