package customer.moments2;

import android.content.ContentValues;

import customer.account.AppSession;
import customer.message.MessageBase;
import customer.parse.DataParser;

public class MomentMessage extends MessageBase implements DataParser.JsonResult, java.io.Serializable {

	private static final String TAG = "WNMomentsMessage";

	/**
	 * A new row for this message starts its count at 1.
	 */
	public ContentValues toContentValues() {

		// The session account id must parse as an int, or NumberFormatException is thrown. A
		// logged-in session is required.
		int localAcctID = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		ContentValues value = new ContentValues();
		value.put("wn_local_acct_id", Integer.valueOf(localAcctID));
		value.put("wn_entity_id", Integer.valueOf(entity_id));
		value.put("wn_moments_id", Integer.valueOf(moments_id));
		value.put("wn_moments_msg_type", "moments");
		value.put("wn_moments_msg_count", Integer.valueOf(1));

		return value;
	}

	/**
	 * Ids come from m, not this. The count is m's current count plus one, e.g. 4 becomes 5.
	 */
	public ContentValues toUpdateContentValues(MomentMessage m) {

		int localAcctID = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		ContentValues value = new ContentValues();
		value.put("wn_local_acct_id", Integer.valueOf(localAcctID));
		value.put("wn_entity_id", Integer.valueOf(m.entity_id));
		value.put("wn_moments_id", Integer.valueOf(m.moments_id));
		value.put("wn_moments_msg_type", "moments");
		value.put("wn_moments_msg_count", Integer.valueOf(m.moments_msg_count + 1));

		return value;
	}

	/**
	 * Same identity columns as the other builders, with the count reset to 0.
	 */
	public ContentValues toUpdateContentValuesToZero(MomentMessage m) {

		int localAcctID = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		ContentValues value = new ContentValues();
		value.put("wn_local_acct_id", Integer.valueOf(localAcctID));
		value.put("wn_entity_id", Integer.valueOf(m.entity_id));
		value.put("wn_moments_id", Integer.valueOf(m.moments_id));
		value.put("wn_moments_msg_type", "moments");
		value.put("wn_moments_msg_count", Integer.valueOf(0));

		return value;
	}

}
