/*
 * Carries the parsed reply to a coupon confirmation; success means a non-null code equal to
 * "success" in any case, and a null code counts as failure.
 */
package customer.coupon2;

import customer.coupon.model.ConfirmCoupon;
import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class ConfirmCouponResponse implements JsonResult, Serializable{
	
	public String code;
	public String error_message;
	
	public ConfirmCoupon confirm_coupon;
	
	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}

}
