package customer.message;

import android.content.ContentValues;

import customer.account.AppSession;

import java.io.Serializable;

/**
 * A shop message the user saved, one row of wn_saved_message.
 */
public class FavoriteMessage extends MessageBase implements Serializable {

	private static final long serialVersionUID = 1L;

	// Local row id (_id); 0 until the row is stored.
	public int saved_message_id;
	// The account that sent the message.
	public int account_id;
	public int message_from;

	public int getSaved_message_id() {
		return saved_message_id;
	}

	public int getAccount_id() {
		return account_id;
	}

	public int getMessage_from() {
		return message_from;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("wn_local_acct_id", Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId()));
		values.put("wn_msg_from", message_from);
		values.put("wn_acct_id", account_id);
		values.put("wn_ent_msg_id", message_id);
		values.put("wn_ent_id", entity_id);
		values.put("wn_msg_updatetime", message_update_time);
		values.put("wn_msg_type", message_type);
		values.put("wn_msg_cnt", message_content);
		values.put("wn_msg_create_date", message_create_date);
		return values;
	}
}
