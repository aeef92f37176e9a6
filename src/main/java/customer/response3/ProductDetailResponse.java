/*
 * Holds a product-detail reply: status code, error text and product id, with success read from the
 * code.
 */
package customer.response3;

import java.io.Serializable;

import customer.parse.DataParser;

/**
 * 产品详情返回数据实体
 *
 */
public class ProductDetailResponse implements DataParser.JsonResult, Serializable{

	public String code;//返回请求状态 ，成功是success
	public String error_message;//错误信息
	public String product_id;//产品id，
	@Override
	public boolean isSuccess() {
		// Case-insensitive check; a null code is failure.
		return code != null && code.equalsIgnoreCase("success");
	}
	@Override
	public String getErrorMsg() {
		return error_message;
	}

}
