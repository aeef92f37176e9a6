/*
 * Minimal JsonResult with only a code and error text; isSuccess is true only for a non-null code
 * equal to "success", ignoring case.
 */
package customer.account;

import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class SimpleResponse implements JsonResult, Serializable {
	
	public String code;
	public String error_message;

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}
	
	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
