/*
 * Parses a follow reply: code first, then error_message on failure or account_follow_version_no on
 * success.
 */
package customer.entity;

import java.io.Serializable;

import customer.exception.AppDataException;
import customer.parse.DataParser.StringResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FollowResponse implements StringResult, Serializable {
	public String code;
	public String errorMsg;
	public String accountFollowVersionNo;

	public FollowResponse() {
	}

	@Override
	public void parse(String response) throws AppDataException {
		JSONTokener tokener = new JSONTokener(response);
		// Any JSONException is dropped silently, so parse never throws. If code is missing it
		// stays null and isSuccess returns false; if the second key is missing, that field stays
		// null.
		try {
			JSONObject jsonObject = (JSONObject) tokener.nextValue();
			code = jsonObject.getString("code");
			if (code != null) {
				if (!code.equalsIgnoreCase("success")) {
					errorMsg = jsonObject.getString("error_message");
				} else {
					accountFollowVersionNo = jsonObject
							.getString("account_follow_version_no");
				}
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return errorMsg;
	}
}
