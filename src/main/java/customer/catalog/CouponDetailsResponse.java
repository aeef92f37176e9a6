/*
 * Response for a single coupon: the code string decides success, the coupon object sits under the
 * binding alias coupon, and error_message is returned as the error text.
 */
package customer.catalog;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * 用户代金券
 */
public class CouponDetailsResponse implements DataParser.JsonResult,Serializable{

	//请求响应码
	private String code;
	
	@FieldBinding(alias="coupon")
	private Coupon couponDetailsInfo;
	
	private String error_message;

	@Override
	public boolean isSuccess() {
		// Case-insensitive, so SUCCESS also passes; a null code counts as failure.
		return (code != null && code.equalsIgnoreCase("success"));
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}

	public Coupon getCouponDetailsInfo() {
		return couponDetailsInfo;
	}

	public void setCouponDetailsInfo(Coupon couponDetailsInfo) {
		this.couponDetailsInfo = couponDetailsInfo;
	}
	
	
}
