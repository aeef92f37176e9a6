/*
 * Wraps a single-coupon reply; success needs a non-null code equal to "success" ignoring case, and
 * coupon is not checked for null.
 */
package customer.coupon.response;

import customer.coupon.model2.Coupon;
import customer.parse.DataParser.JsonResult;
import java.io.Serializable;

/**单张优惠券接口请求所得结果*/
public class CouponResponse implements JsonResult, Serializable {
	public String code;
	public Coupon coupon;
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
