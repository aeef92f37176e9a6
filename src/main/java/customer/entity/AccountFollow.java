/*
 * Holds one account-to-entity follow record as five int fields, and copies them into a
 * ContentValues map with one put per field under wn_acct_* column names.
 */
package customer.entity;

import android.content.ContentValues;

import java.io.Serializable;

public class AccountFollow implements Serializable{

	public int accountId;
	public int entityId;
	public int followStatus;
	public int createTimestamp;
	public int versionNo;

	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		v.put("wn_acct_id", accountId);
		v.put("wn_entity_id", entityId);
		v.put("wn_acct_follow_create_date", createTimestamp);
		v.put("wn_acct_follow_ent_version_no", versionNo);
		v.put("wn_acct_follow_ent_status", followStatus);
		return v;
	}

}
