package customer.coupon;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.message.PreMessage;
import customer.parse.DataParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The reply of the pre-message query: {code, error_message, messages:[{message_id, message_type,
 * message_content, message_status, message_create_date, message_update_time, entity_id}]}.
 */
public class CouponMessageResponse implements DataParser.StringResult, Serializable {

    public String mCode;
    public ArrayList<PreMessage> mMessageArrayList;
    public String mErrorMsg;

    public String getCode() {
        return mCode;
    }

    public ArrayList<PreMessage> getMessageList() {
        return mMessageArrayList;
    }

    @Override
    public void parse(String data) throws AppException, AppDataException {
        try {
            JSONObject json = new JSONObject(data);
            mCode = json.optString("code", null);
            if (isSuccess()) {
                mMessageArrayList = new ArrayList<PreMessage>();
                JSONArray list = json.optJSONArray("messages");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    PreMessage message = new PreMessage();
                    message.message_id = item.optInt("message_id");
                    message.message_type = item.optString("message_type", null);
                    message.message_content = item.optString("message_content", null);
                    message.message_status = item.optInt("message_status");
                    message.message_create_date = item.optLong("message_create_date");
                    message.message_update_time = item.optLong("message_update_time");
                    message.entity_id = item.optInt("entity_id");
                    mMessageArrayList.add(message);
                }
            } else {
                mErrorMsg = json.optString("error_message", null);
            }
        } catch (Exception e) {
            mErrorMsg = e.toString();
        }
    }

    @Override
    public boolean isSuccess() {
        return mCode != null && mCode.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return mErrorMsg;
    }
}
