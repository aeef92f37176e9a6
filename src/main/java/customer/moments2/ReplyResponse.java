package customer.moments2;

import java.io.Serializable;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReplyResponse implements DataParser.Result, Serializable {
	public String code;
	public String errorMessage;

	@Override
	public void parse(String arg) throws AppException, AppDataException {
		JSONTokener jsonTokener = new JSONTokener(arg);
		try {
			JSONObject json = (JSONObject) jsonTokener.nextValue();
			code = json.getString("code");
			if (code != null && code.equalsIgnoreCase("success")) {

				// On success only these two keys are read, both kept as text. timeStamp is not
				// converted to a long or a Date as in ThreadReply.
				replyID = json.getString("reply_id");
				timeStamp = json.getString("reply_baseinfo_version_no");

			} else {
				errorMessage = json.getString("error_message");
			}

		} catch (JSONException e) {
			// Swallowed. On failure replyID and timeStamp may stay null.
			e.printStackTrace();
		}
	}

	public String replyID;
	public String timeStamp;

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return errorMessage;
	}

}
