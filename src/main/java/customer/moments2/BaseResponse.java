package customer.moments2;

import java.io.Serializable;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shared reply for calls whose body carries only a status: "code", plus "error_message" when the
 * status is not success.
 */
public class BaseResponse implements DataParser.Result, Serializable {

	public String code;
	public String errorMessage;

	@Override
	public void parse(String arg) throws AppException, AppDataException {
		JSONTokener jsonTokener = new JSONTokener(arg);
		try {
			JSONObject json = (JSONObject) jsonTokener.nextValue();
			code = json.getString("code");
			// Any casing of "success" counts. Any other code needs an "error_message" key.
			if (code != null && code.equalsIgnoreCase("success")) {
			} else {
				errorMessage = json.getString("error_message");
			}

		} catch (JSONException e) {
			// The exception is only printed, so parse returns normally and isSuccess stays false.
			e.printStackTrace();
		}
	}

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return errorMessage;
	}

}
