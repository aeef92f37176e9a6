/*
 * Wraps a coupon-list reply; isSuccess checks only code against "success", ignoring case, never
 * coupons, which may still be null.
 */
package customer.coupon.response;

import customer.coupon.model2.Coupon;
import customer.parse.DataParser.JsonResult;
import java.io.Serializable;

public class CouponListResponse implements JsonResult, Serializable {
	public String code;
	public Coupon[] coupons;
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
