/*
 * Holds a product-list reply as an array of product entries, along with the status code and error
 * text.
 */
package customer.response3;

import java.io.Serializable;

import customer.parse.DataParser;
import customer.catalog.ProductInfo;

/**
 * 产品列表返回实体
 *
 */
public class ProductListResponse implements DataParser.JsonResult, Serializable{
	public String code;//返回请求状态 ，成功是success
	public String error_message;//错误信息
	public  ProductInfo[] product;//产品集合
	@Override
	public boolean isSuccess() {
		// Success needs a non-null code equal to success in any case.
		return code != null && code.equalsIgnoreCase("success");
	}
	@Override
	public String getErrorMsg() {
		return error_message;
	}

}
