/*
 * Holds one member of an entity and turns it into a ContentValues row tagged with the signed-in
 * account's id.
 */
package customer.member;

import android.content.ContentValues;

import com.wn.wnbase.util.DateUtil;

import customer.account.AppSession;

import java.io.Serializable;
import java.util.Date;

public class EntityMember implements Serializable {
	public int  entityMemberID;		//实体用户ID
	public int  entityMemberAccountID;		//实体用户内部账号ID
	public Date  entityMemberJoinDate;		//加入时间
	public Date  entityMemberUpdateDate;		//更新时间
	public int   entityMemberStatus;	//状态
	
	public String  entityMemberUserName;		//用户名
	public String  entityMemberAvatar;		//实体用户头像
	
	public ContentValues toContentValues(){
		// The session account id must be numeric text, or parseInt throws NumberFormatException.
		int nLocalAccountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		ContentValues cv = new ContentValues();
		
		cv.put("wn_local_acct_id",  nLocalAccountId);
		cv.put("wn_entity_member_id",  entityMemberID);
		cv.put("wn_entity_member_account_id",  entityMemberAccountID);
		cv.put("wn_entity_member_user_name",  entityMemberUserName);
		cv.put("wn_entity_member_avatar",  entityMemberAvatar);
		// Stored in seconds: milliseconds are divided by 1000 and truncated, so 1,500,999 ms
		// becomes 1500. The update date is not written.
		cv.put("wn_entity_member_join_date",  DateUtil.toMillis(entityMemberJoinDate) / 1000L);
		cv.put("wn_entity_member_status",  entityMemberStatus);
		
		return cv;
	}
}
