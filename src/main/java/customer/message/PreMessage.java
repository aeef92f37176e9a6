package customer.message;

import android.content.ContentValues;

import customer.account.AppSession;
import customer.parse.DataParser;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A message a shop prepared in advance (image-text, cash, coupon or recommendation), kept in the
 * wn_pre_message table and sent as a card in chats.
 */
public class PreMessage extends MessageBase implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	/** The row of wn_pre_message, tagged with the signed-in account. */
	public ContentValues toContentValues() {
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		ContentValues values = new ContentValues();
		values.put("wn_local_acct_id", accountId);
		values.put("wn_ent_id", entity_id);
		values.put("wn_ent_pre_msg_id", message_id);
		values.put("wn_ent_pre_msg_updatetime", message_update_time);
		values.put("wn_ent_pre_msg_type", message_type);
		values.put("wn_ent_pre_msg_cnt", message_content);
		values.put("wn_ent_pre_msg_create_date", message_create_date);
		values.put("wn_ent_pre_msg_status", message_status);
		return values;
	}

	/** The chat body of this message as a card (read back by ChatMessage); "" if it can't be built. */
	public String toJSONString() {
		try {
			JSONObject json = new JSONObject();
			json.put("message_type", message_type == null ? "" : message_type);
			json.put("message_id", message_id);
			json.put("entity_id", entity_id);
			json.put("message_content", message_content == null ? "" : message_content);
			return json.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public String getReferantRightAmount() {
		return getContentString("referant_right_amount");
	}

	public int getReferantRightMessageId() {
		return getContentJson().optInt("referant_right_message_id", 0);
	}

	public String getRefereeRightAmount() {
		return getContentString("referee_right_amount");
	}

	public int getRefereeRightMessageId() {
		return getContentJson().optInt("referee_right_message_id", 0);
	}
}
