package customer.help;

import android.content.ContentValues;

import customer.account.AppSession;
import customer.data.HelperMessageData;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Builds Android ContentValues rows for helper messages, each tagged with the signed-in account id
 * read from AppSession. toContentValues builds a row from this object's own fields with a count of
 * 1. toUpdateContentValues builds the same columns from another message, with that message's count
 * plus one. toUpdateContentValuesToZero resets the count to 0. The message type column is always
 * the literal "helper".
 */
public class HelperMessage extends HelperMessageData implements DataParser.JsonResult, Serializable {

    private static final String TAG = "WNMomentsMessage";

    public ContentValues toContentValues() {
        // The account id arrives as a string and is parsed here, so a non-numeric id throws
        // NumberFormatException. Each method reads the session again on every call.
        int local_acct_id = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
        ContentValues values = new ContentValues();
        values.put("wn_local_acct_id", local_acct_id);
        values.put("wn_entity_id", entity_id);
        values.put("wn_helper_id", helper_id);
        values.put("wn_helper_msg_type", "helper");
        values.put("wn_helper_msg_count", 1);
        return values;
    }
    public ContentValues toUpdateContentValues(HelperMessage helperMsg) {
        int local_acct_id = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
        ContentValues values = new ContentValues();
        values.put("wn_local_acct_id", local_acct_id);
        values.put("wn_entity_id", helperMsg.entity_id);
        values.put("wn_helper_id", helperMsg.helper_id);
        values.put("wn_helper_msg_type", "helper");
        // The values come from the argument, not from this object: a stored count of 4 is written
        // as 5.
        values.put("wn_helper_msg_count", helperMsg.helper_msg_count+1);
        return values;
    }

    public ContentValues toUpdateContentValuesToZero(HelperMessage helperMsg) {
        int local_acct_id = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
        ContentValues values = new ContentValues();
        values.put("wn_local_acct_id", local_acct_id);
        values.put("wn_entity_id", helperMsg.entity_id);
        values.put("wn_helper_id", helperMsg.helper_id);
        values.put("wn_helper_msg_type", "helper");
        values.put("wn_helper_msg_count", 0);
        return values;
    }
}
