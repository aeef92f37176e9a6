/*
 * Parses JSON text that may be wrapped in a script-style assignment, turning parse failures into
 * AppDataException.
 */
package customer.parse;

import org.json.JSONException;
import org.json.JSONObject;

import customer.exception.AppDataException;

public class JsonUtils {

	public static JSONObject toJsonObject(String jsonString) throws AppDataException {
		try {
			return new JSONObject(extractJsonBody(jsonString));
		} catch (JSONException e) {
			throw new AppDataException(e);
		}
	}

	public static String extractJsonBody(String jsonString) throws AppDataException {
		if (jsonString == null) throw new AppDataException("JSON data cannot be null.");
		jsonString = jsonString.trim();
		int length = jsonString.length();
		if (length > 0) {
			// 只有在引号或'{'之前出现'='时，才取'='之后的内容
			int startIndex = -1;
			for (int i = 0; i < length; i++) {
				char ch = jsonString.charAt(i);
				if (ch == '=') {
					startIndex = i;
					break;
				}
				if (ch == '"' || ch == '\'' || ch == '{') {
					break;
				}
			}
			if (startIndex >= 0) {
				jsonString = jsonString.substring(startIndex + 1).trim();
				if (jsonString.endsWith(";")) jsonString = jsonString.substring(0, jsonString.length() - 1).trim();
				if (jsonString.length() >= 0) return jsonString;
			}
			return jsonString;
		}
		// Reached only for input that is empty after trimming.
		throw new AppDataException("JSON data cannot be empty.");
	}
}
