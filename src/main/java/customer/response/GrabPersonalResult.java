/*
 * Holds a reply carrying one worker profile as an Applicant, with the status code and error text
 * reported by isSuccess and getErrorMsg.
 */
package customer.response;

import com.wn.wnbase.managers.paihuo.entry.Applicant;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * The profile of a worker, seen from a task poster.
 */
public class GrabPersonalResult implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public Applicant grab_personal;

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
