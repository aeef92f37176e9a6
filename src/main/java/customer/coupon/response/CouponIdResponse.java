/*
 * Wraps a reply carrying one coupon id in public fields; isSuccess holds only when code is
 * non-null and equals "success" ignoring case, else error_message explains.
 */
package customer.coupon.response;

import customer.parse.DataParser.JsonResult;
import java.io.Serializable;

public class CouponIdResponse implements JsonResult, Serializable {
	public String code;
	public String coupon_id;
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
