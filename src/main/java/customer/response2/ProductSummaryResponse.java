/*
 * Product summary reply with id and last-update time as strings; isSuccess treats a null code as
 * failure and otherwise compares it to success ignoring case.
 */
package customer.response2;

import java.io.Serializable;

import customer.parse.DataParser;

public class ProductSummaryResponse implements DataParser.JsonResult, Serializable {
	public String code;
	public String error_message;
	public String product_id;
	public String product_last_update_time;

	@Override
	public boolean isSuccess() {
		return (code != null && code.equalsIgnoreCase("success"));
	}

	@Override
	public String getErrorMsg() {
		return this.error_message;
	}
}
