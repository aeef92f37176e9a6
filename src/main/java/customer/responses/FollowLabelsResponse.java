/*
 * Holds a reply listing the followed labels as LabelTag items, with the status code and error text
 * that isSuccess and getErrorMsg expose through DataParser.JsonResult.
 */
package customer.responses;

import com.wn.wnbase.managers.paihuo.entry.LabelTag;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * The task labels the user follows (help/myfollowtag).
 */
public class FollowLabelsResponse implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public LabelTag[] my_follow_tags;

	public String getCode() {
		return code;
	}

	public String getError_message() {
		return error_message;
	}

	@Override
	public boolean isSuccess() {
		// A null code gives false, since equalsIgnoreCase returns false for null; any casing of
		// "success" passes.
		return "success".equalsIgnoreCase(code);
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
