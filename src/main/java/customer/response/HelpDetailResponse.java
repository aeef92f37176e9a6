/*
 * Holds a reply carrying a single HelpEntry, with the status code and error text that isSuccess
 * and getErrorMsg expose through DataParser.JsonResult.
 */
package customer.response;

import com.wn.wnbase.managers.paihuo.entry.HelpEntry;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * One task with its detail (help/querygrabandassigndetail, help/queryhelpdetail).
 */
public class HelpDetailResponse implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public HelpEntry help;

	public String getCode() {
		return code;
	}

	public String getError_message() {
		return error_message;
	}

	@Override
	public boolean isSuccess() {
		// A missing code counts as failure; "Success" or "SUCCESS" pass as well.
		return "success".equalsIgnoreCase(code);
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
