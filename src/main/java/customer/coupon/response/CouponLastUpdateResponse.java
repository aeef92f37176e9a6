/*
 * Wraps the reply giving a coupon's last update time; success means a non-null code equal to
 * "success" in any case.
 */
package customer.coupon.response;

import customer.parse.DataParser.JsonResult;
import java.io.Serializable;

/**查询优惠券最新信息时间，所得结果*/
public class CouponLastUpdateResponse implements JsonResult, Serializable {
	public String code;
	public long coupon_last_update_time;
	public int coupon_id;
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
