/*
 * Reads and writes rows of the wn_account table through one writable SQLite database, which
 * DatabaseHelper supplies when the adapter is built. saveAccount updates the row whose wn_acct_id
 * matches and inserts one only when no row changed. setCurrentAccount clears wn_acct_current on
 * every row before setting it on one account, and getCurrentAccount finds the account by that
 * flag.
 */
package customer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import customer.entity.AccountInfo;
import customer.state.DatabaseHelper;

public class AccountAdapter {
	/**
	 * Each entry pairs a wn_account column name with its SQLite type; getCurrentAccount reads its
	 * values by these same names.
	 */
	public static final String[][] ACCOUNT_COLUMNS = {
		{"_id", "INTEGER PRIMARY KEY"},
		{"wn_acct_id", "INTEGER"},
		{"wn_avatar_path", "TEXT"},
		{"wn_acct_cellphone", "TEXT"},
		{"wn_acct_current", "INTEGER"},
		{"wn_acct_email", "TEXT"},
		{"wn_acct_gender", "TEXT"},
		{"wn_acct_token", "TEXT"},
		{"wn_acct_last_updatetime", "INTEGER"},
		{"wn_country", "TEXT"},
		{"wn_moment_ID", "TEXT"},
		{"wn_acct_user_name", "TEXT"},
	};
	
	private static AccountAdapter instance;
	
	private SQLiteDatabase database;
	
	/**
	 * Synchronized lazy creation, so concurrent first calls get one shared adapter; the
	 * constructor is public, so direct construction also works.
	 */
	public static synchronized AccountAdapter getInstance() {
		if(instance == null) {
			instance = new AccountAdapter();
		}
		return instance;
	}
	
	public AccountAdapter() {
		// DatabaseHelper's instance must be usable before the first adapter is created, since the
		// database is opened here.
		database = DatabaseHelper.getInstance().getWritableDatabase();
	}
	
	/**
	 * Returns null when no row has the flag set to 1; if several rows have it, only the first row
	 * the cursor returns is used.
	 */
	public AccountInfo getCurrentAccount() {
		AccountInfo result = null;
		String sql = "SELECT * FROM 'wn_account' WHERE wn_acct_current = 1";
		
		Cursor cursor = database.rawQuery(sql, null);

		if (cursor.moveToFirst()) {
			result = new AccountInfo();
			// The integer id becomes a String by concatenation, e.g. 42 gives "42", matching the
			// String id that saveAccount binds.
			result.setAccountId(cursor.getInt(cursor.getColumnIndex("wn_acct_id")) + "");

			result.setAvatarName(cursor.getString(cursor.getColumnIndex("wn_avatar_path")));
			
			result.setCountry(cursor.getString(cursor.getColumnIndex("wn_country")));
			
			result.setEmail(cursor.getString(cursor.getColumnIndex("wn_acct_email")));
			
			result.setGender(cursor.getString(cursor.getColumnIndex("wn_acct_gender")));
			
			result.setNickname(cursor.getString(cursor.getColumnIndex("wn_acct_user_name")));
			
			result.setPhone_number(cursor.getString(cursor
					.getColumnIndex("wn_acct_cellphone")));
			// Nickname and user name are both filled from wn_acct_user_name.
			result.setUserName(cursor
					.getString(cursor.getColumnIndex("wn_acct_user_name")));
			
			result.setToken(cursor.getString(cursor
					.getColumnIndex("wn_acct_token")));
			result.setVersion(cursor.getInt(cursor.getColumnIndex("wn_acct_last_updatetime")));
			result.setMomentID(cursor.getString(cursor.getColumnIndex("wn_moment_ID")));
			result.currentFlag = cursor.getInt(cursor.getColumnIndex("wn_acct_current"));
			
		}
		
		// Closed on both the found and the not-found path, before logging and returning.
		cursor.close();
		
		if(result != null) {
			Log.d("WNAccountAdapter", "get current account success");
		} else {
			Log.d("WNAccountAdapter", "get current account failure");
		}
		
		return result;
	}
	
	public void saveAccount(AccountInfo account) {
		//先更新, 如果更新不成功则插入
		ContentValues values = account.toContentValues();
		String[] params = {account.getAccountId()};
		int count = database.update("wn_account", values, "wn_acct_id = ?", params);
		if(count == 0) {
			database.insert("wn_account", null, values);
		}
	}
	
	public void setCurrentAccount(String accountId) {
		// Clearing first leaves at most one flagged row; if accountId matches no row, every row
		// ends up at 0 and getCurrentAccount returns null.
		clearCurrentFlag();
		ContentValues values = new ContentValues();
		values.put("wn_acct_current", 1);
		
		String whereClause = "wn_acct_id = ?";
		
		String[] whereArgs = {accountId};
		
		int count = database.update("wn_account", values, whereClause, whereArgs);
		
		Log.d("WNAccountAdapter", "set current flag to 1, record count = " + count);
	}
	
	public void clearCurrentFlag() {
		ContentValues values = new ContentValues();
		values.put("wn_acct_current", 0);
		
		// A null where clause updates every row in the table.
		int count = database.update("wn_account", values, null, null);
		
		Log.d("WNAccountAdapter", "set current flag to 0, record count = " + count);
	}
}
