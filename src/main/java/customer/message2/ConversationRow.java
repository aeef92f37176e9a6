/*
 * Holds one conversation summary and turns it into Android ContentValues keyed by table column
 * names.
 */
package customer.message2;

import android.content.ContentValues;

public class ConversationRow {

    public int entityId;
    public long createDate;
    public int lastMsgId;
    public long lastMsgTime;
    public String lastMsgCount;
    public int newMsgFlag;
    public int accountId;
    public int localAccountId;

    /**
     * Builds a new map on each call; lastMsgCount goes in as text while the other values go in as
     * numbers.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("wn_entity_id", entityId);
        cv.put("wn_account_id", accountId);
        cv.put("wn_epms_create_date", createDate);
        cv.put("wn_epms_last_msg_id", lastMsgId);
        cv.put("wn_epms_last_msg_time", lastMsgTime);
        cv.put("wn_epms_last_msg_cnt", lastMsgCount);
        cv.put("wn_epms_new_msg_flag", newMsgFlag);

        return cv;
    }
}
