/*
 * Represents one public message of an entity and converts it to ContentValues for storage, tagging
 * the row with the current session's account. Its fields come from MessageBase and are filled by
 * PublicMessageList's parser.
 */
package customer.message2;

import android.content.ContentValues;

import customer.account.AppSession;
import customer.message.MessageBase;
import customer.parse.DataParser;

import java.io.Serializable;

public class PublicMessage extends MessageBase implements DataParser.JsonResult,
        Serializable {

    private static final String TAG = "WNPublicMessage";

    public PublicMessage() {
    }

    public ContentValues toContentValues() {
        // The session account ID is held as a string and parsed to an int here, so a non-numeric
        // ID throws NumberFormatException and no row is built.
        int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
        ContentValues cv = new ContentValues();
        cv.put("wn_local_acct_id", accountId);
        cv.put("wn_ent_public_msg_id", message_id);
        cv.put("wn_ent_public_msg_type", message_type);
        cv.put("wn_ent_public_msg_cnt", message_content);
        cv.put("wn_ent_public_msg_status", message_status);
        cv.put("wn_ent_public_msg_create_date", message_create_date);
        cv.put("wn_ent_public_msg_updatetime", message_update_time);
        cv.put("wn_ent_pre_msg_id", pre_message_id);
        cv.put("wn_ent_id", entity_id);
        return cv;
    }
}
