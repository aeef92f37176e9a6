/*
 * Stores and reads entity member rows in the wn_entity_member table, scoped to the account of the
 * current AppSession. Each of the three data methods reads the account id from the session and
 * parses it as an int, so they need a signed-in session with a numeric id. One lazily created
 * instance holds the writable database from DatabaseHelper. save writes a member,
 * getMaxEntityMemberId reads the highest stored member id, and getAllEntityMembers turns each row
 * back into an EntityMember.
 */
package customer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wn.wnbase.util.DateUtil;

import customer.account.AppSession;
import customer.member.EntityMember;
import customer.state.DatabaseHelper;

import java.util.ArrayList;

public class EntityMemberAdapter {

	private static EntityMemberAdapter instance;

	/**
	 * Pairs of column name and SQL type for the table; _id is the local primary key, and
	 * wn_local_acct_id ties each row to the session account that stored it.
	 */
	public static final String[][] columns = { { "_id", "INTEGER PRIMARY KEY" }, { "wn_local_acct_id", "INTEGER" }, { "wn_entity_member_id", "INTEGER" }, { "wn_entity_member_account_id", "INTEGER" },
			{ "wn_entity_member_user_name", "STRING" }, { "wn_entity_member_avatar", "STRING" }, { "wn_entity_member_join_date", "INTEGER" }, { "wn_entity_member_status", "INTEGER" }, { "wn_entity_member_update_date", "INTEGER" } };

	private SQLiteDatabase database;

	/**
	 * Construct an EntityMemberAdapter object.
	 */
	public EntityMemberAdapter() {
		this.database = DatabaseHelper.getInstance().getWritableDatabase();
	}

	/**
	 * Synchronized so two threads asking at once cannot each create an instance; every later call
	 * returns the same object and so shares one database handle.
	 */
	public static synchronized EntityMemberAdapter getInstance() {
		if (EntityMemberAdapter.instance == null) {
			EntityMemberAdapter.instance = new EntityMemberAdapter();
		}
		return EntityMemberAdapter.instance;
	}

	public int getMaxEntityMemberId() {
		int entityMemberId = 0;
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		String sql = "SELECT MAX(wn_entity_member_id) AS max_member_id FROM 'wn_entity_member' WHERE wn_local_acct_id = " + accountId;
		Cursor cursor = this.database.rawQuery(sql, null);
		// An aggregate without GROUP BY yields one row even when the account has no members, its
		// value NULL; this branch only covers a cursor with no row at all.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return entityMemberId;
		}
		entityMemberId = cursor.getInt(cursor.getColumnIndex("max_member_id"));
		cursor.close();
		return entityMemberId;
	}

	public void save(EntityMember entityMember) {
		ContentValues values = entityMember.toContentValues();
		// Tries an update keyed by member id and current account first. It inserts only when no row
		// matched, so a member is written once rather than duplicated.
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		long result = this.database.update("wn_entity_member", values, "wn_entity_member_id = ? AND wn_local_acct_id = ?", new String[] { "" + entityMember.entityMemberID, "" + accountId });
		if (result == 0) {
			this.database.insert("wn_entity_member", null, values);
		}
	}

	public ArrayList<EntityMember> getAllEntityMembers() {
		String sql = "SELECT * FROM 'wn_entity_member' WHERE wn_local_acct_id = " + Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		Log.d("WNEntityMemberAdapter", "sql " + sql);
		Cursor cursor = this.database.rawQuery(sql, null);
		ArrayList<EntityMember> entityMemberList = new ArrayList<EntityMember>();
		// On an empty result the cursor already reports isAfterLast, so the loop body never runs
		// and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EntityMember entityMember = new EntityMember();
			entityMember.entityMemberID = cursor.getInt(cursor.getColumnIndex("wn_entity_member_id"));
			entityMember.entityMemberAccountID = cursor.getInt(cursor.getColumnIndex("wn_entity_member_account_id"));
			entityMember.entityMemberUserName = cursor.getString(cursor.getColumnIndex("wn_entity_member_user_name"));
			entityMember.entityMemberAvatar = cursor.getString(cursor.getColumnIndex("wn_entity_member_avatar"));
			long joinDateMillis = cursor.getLong(cursor.getColumnIndex("wn_entity_member_join_date"));
			// The stored value is multiplied by 1000 before conversion, so it is treated as
			// seconds: a stored 1500 becomes 1,500,000 milliseconds. The update date below uses
			// the same scaling.
			entityMember.entityMemberJoinDate = DateUtil.millisToDate(joinDateMillis * 1000);
			entityMember.entityMemberStatus = cursor.getInt(cursor.getColumnIndex("wn_entity_member_status"));
			long updateDateMillis = cursor.getLong(cursor.getColumnIndex("wn_entity_member_update_date"));
			entityMember.entityMemberUpdateDate = DateUtil.millisToDate(updateDateMillis * 1000);
			entityMemberList.add(entityMember);
			cursor.moveToNext();
		}
		cursor.close();
		return entityMemberList;
	}

}
