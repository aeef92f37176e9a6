/*
 * Parses a server JSON reply that lists public messages into PublicMessage objects. parse fills
 * mCode, then either mMessageArrayList on success or mErrorMsg otherwise. Callers check isSuccess
 * before reading getMessageList or getErrorMsg. Parsing failures are caught and recorded, not
 * thrown.
 */
package customer.message2;

import android.util.Log;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PublicMessageList implements DataParser.StringResult, Serializable {
    private static final String TAG = "WNPublicMessageList";
    public String mCode;
    public ArrayList<PublicMessage> mMessageArrayList;
    public String mErrorMsg;

    public String getCode() {
        return mCode;
    }

    public ArrayList<PublicMessage> getMessageList() {
        return mMessageArrayList;
    }

    @Override
    public void parse(String data) throws AppException, AppDataException {
        JSONTokener jsonParser = new JSONTokener(data);
        try {
            // JSONTokener will parse the string to the JSON objects
            JSONObject jsonResult = (JSONObject) jsonParser.nextValue();
            // getString throws if "code" is absent, so a missing code ends in the catch with mCode
            // null.
            mCode = jsonResult.getString("code");
            if (mCode != null) {
                if (mCode.equalsIgnoreCase("success")) {
                    JSONArray msgListArray = jsonResult.getJSONArray("messages");
                    // If an entry fails partway through the loop, this partly filled list stays
                    // while mCode is cleared.
                    mMessageArrayList = new ArrayList<PublicMessage>();

                    for (int i = 0; i < msgListArray.length(); ++i) {
                        JSONObject msgInfo = msgListArray.getJSONObject(i);

                        PublicMessage pubMessage = new PublicMessage();

                        // Each key is required; a missing key or a non-numeric value for a numeric
                        // field aborts the whole parse.
                        pubMessage.message_id = msgInfo.getInt("message_id");
                        pubMessage.message_content = msgInfo.getString("message_content");
                        pubMessage.message_create_date = msgInfo.getInt("message_create_date");
                        pubMessage.message_status = msgInfo.getInt("message_status");
                        pubMessage.message_type = msgInfo.getString("message_type");
                        pubMessage.message_update_time = msgInfo.getLong("message_update_time");
                        pubMessage.pre_message_id = msgInfo.getInt("pre_message_id");
                        pubMessage.entity_id = msgInfo.getInt("entity_id");

                        mMessageArrayList.add(pubMessage);
                    }
                } else {
                    // Error occurred
                    mErrorMsg = jsonResult.getString("error_message");

                    Log.e(TAG, "Get data error " + mErrorMsg);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

            mCode = null;

            mErrorMsg = e.toString();

            Log.e(TAG, "Get data error " + mErrorMsg);
        } catch (Exception e) {
            e.printStackTrace();

            mCode = null;

            mErrorMsg = e.toString();

            Log.e(TAG, "Get data error " + mErrorMsg);
        }

    }

    @Override
    public boolean isSuccess() {
        // Case-insensitive, so "SUCCESS" counts too; false before parse runs or after any caught
        // failure.
        return mCode != null && mCode.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return mErrorMsg;
    }

}
