/*
 * Reply holding customer and shop counts around a place, plus the status code and error text used
 * by the result check.
 */
package customer.model;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * How many users and shops are around a place (help/searchrounduser).
 */
public class NearbyUsersResult implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	/**
	 * Both counts start at 0 and keep that value unless set.
	 */
	public int customer_count;
	public int merchant_count;

	public String getCode() {
		return code;
	}

	public String getError_message() {
		return error_message;
	}

	@Override
	public boolean isSuccess() {
		return "success".equalsIgnoreCase(code);
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
