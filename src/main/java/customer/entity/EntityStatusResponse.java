/*
 * Parses a status reply for an entity and its moments record. On a success code it reads six
 * required keys; otherwise it reads only error_message. isSuccess and getErrorMsg then report from
 * those fields.
 */
package customer.entity;

import java.io.Serializable;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser.StringResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EntityStatusResponse implements StringResult, Serializable {
	public String code;
	public String mErrorMessage;
	public String mEntityID;
	public String mMomentID;
	public int mPublicAccountStatus;
	public int mStatus;
	public String mEntityBaseInfoVersion;
	public String mMomentBaseInfoVersion;
	
	@Override
	public void parse(String response) throws AppException, AppDataException {
		JSONTokener tokener = new JSONTokener(response);
		try {
			JSONObject jsonObject = (JSONObject) tokener.nextValue();
			code = jsonObject.getString("code");
			if (code != null && code.equalsIgnoreCase("success")) {
				mEntityID = jsonObject.getString("entity_id");
				mMomentID = jsonObject.getString("moments_id");
				mPublicAccountStatus = jsonObject.getInt("entity_public_account_status");
				mStatus = jsonObject.getInt("entity_status");
				mEntityBaseInfoVersion = jsonObject.getString("entity_baseinfo_version_no");
				mMomentBaseInfoVersion = jsonObject.getString("moments_baseinfo_version_no");
			} else {
				mErrorMessage = jsonObject.getString("error_message");
			}
			
		} catch (JSONException e) {
			// The exception is only printed and not rethrown, so parse returns normally with
			// whatever fields were set before the failing key. For example, a success reply
			// missing moments_id leaves code "success" and mEntityID set, but mMomentID null and
			// both int fields at 0.
			e.printStackTrace();
		}
	}


	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}


	@Override
	public String getErrorMsg() {
		return mErrorMessage;
	}
}
