/*
 * Holds a reply listing HelpEntry items in my_helps, with the status code and error text reported
 * by isSuccess and getErrorMsg.
 */
package customer.response;

import com.wn.wnbase.managers.paihuo.entry.HelpEntry;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * The tasks the user applied for (help/searchmygrab).
 */
public class MyGrabResponse implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public HelpEntry[] my_helps;

	public String getCode() {
		return code;
	}

	public String getError_message() {
		return error_message;
	}

	@Override
	public boolean isSuccess() {
		// A null code gives false, since equalsIgnoreCase returns false for null; the match
		// ignores case.
		return "success".equalsIgnoreCase(code);
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
