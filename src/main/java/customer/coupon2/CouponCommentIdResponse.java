/*
 * Parsed reply carrying a coupon comment ID and its last update time; success needs code equal to
 * "success" ignoring case, and a null code counts as failure.
 */
package customer.coupon2;

import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class CouponCommentIdResponse implements JsonResult, Serializable {

	public String code;
	public String error_message;
	public int coupon_comment_id;
	public long coupon_comment_last_update_time;

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}

}
