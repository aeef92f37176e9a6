package customer.chat;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.Date;

/**
 * One conversation with a customer or a shop, a row of wn_chat_session. Serializable because
 * XMPPChatManager keeps its open sessions in the saved instance state.
 */
public class ChatSession implements Serializable {

	private static final long serialVersionUID = 1L;

	public int mSessionId;
	// "private" or "public".
	public String mSessionType;
	public int mSessionLocalAccountId;
	public int mSessionRemoteAccountId;
	public int mSessionRemoteEntityId;
	// "customer" or "entity".
	public String mSessionRemoteUserType;
	public Date mSessionCreateDate;
	public Date mSessionLastMsgTime;
	public long mSessionLastMsgId;
	public String mSessionLastMsgCnt;
	public int mSessionNewMsgCount;
	// Not stored: whether a chat is open for it in this run, and whether to reopen it on login.
	public boolean mSessionIsActive;
	public boolean mAutoConnect;

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("wn_cs_local_acct_id", mSessionLocalAccountId);
		values.put("wn_cs_last_msg_time", mSessionLastMsgTime == null ? 0 : mSessionLastMsgTime.getTime());
		values.put("wn_cs_type", mSessionType);
		values.put("wn_cs_remote_acct_id", mSessionRemoteAccountId);
		values.put("wn_cs_remote_user_type", mSessionRemoteUserType);
		values.put("wn_cs_remote_entity_id", mSessionRemoteEntityId);
		values.put("wn_cs_create_date", mSessionCreateDate == null ? 0 : mSessionCreateDate.getTime());
		values.put("wn_cs_last_msg_id", mSessionLastMsgId);
		values.put("wn_cs_last_msg_cnt", mSessionLastMsgCnt);
		values.put("wn_cs_new_msg_count", mSessionNewMsgCount);
		return values;
	}
}
