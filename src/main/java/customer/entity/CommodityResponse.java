/*
 * Response holder whose public fields are set by whatever fills it; isSuccess matches code against
 * "success" ignoring case, and a null code counts as failure.
 */
package customer.entity;

import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class CommodityResponse implements JsonResult, Serializable {
	
	public String code;
	public String error_message;
	public int commodity_id;
	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}

}
