/*
 * Response type for calls whose reply carries only a status code and error text.
 */
package customer.response3;

import java.io.Serializable;

import customer.parse.DataParser;

/**
 * 一些返回结果简单的返回数据使用该实体
 *
 */
public class SimpleResponse implements Serializable,DataParser.JsonResult{
	public String code;//返回请求状态 ，成功是success
	public String error_message;//错误信息
	@Override
	public boolean isSuccess() {
		// A null code reads as failure; the comparison ignores case.
		return code != null && code.equalsIgnoreCase("success");
	}
	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
