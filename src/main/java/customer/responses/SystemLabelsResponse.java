/*
 * Holds a reply listing the offered labels as LabelTag items in categories, with the status code
 * and error text reported by isSuccess and getErrorMsg.
 */
package customer.responses;

import com.wn.wnbase.managers.paihuo.entry.LabelTag;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * The task labels the server offers (help/category).
 */
public class SystemLabelsResponse implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public LabelTag[] categories;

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
