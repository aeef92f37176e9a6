/*
 * Holds a user-name reply with its status code and error text, exposed through getters and
 * setters.
 */
package customer.entity;

import java.io.Serializable;

import customer.parse.DataParser;

/**
 * 
 * 用户名返回数据实体对象
 *
 */
public class UserInfoResponse implements Serializable, DataParser.JsonResult{


	/**
	 * Fixed so that serialized instances stay readable after the class changes.
	 */
	private static final long serialVersionUID = -299630396395310413L;
	 String code;
	 String error_message;
	 String user_name;

	public void setCode(String code) {
		this.code = code;
	}
	public String getCode() {

		return code;
	}
	public void setError_message(String error_message) {
		this.error_message = error_message;
	}
	public String getError_message() {
		return error_message;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getUser_name() {
		return user_name;
	}
	@Override
	public boolean isSuccess() {
		// A null code means failure; the comparison ignores case.
		return code != null && code.equalsIgnoreCase("success");
	}
	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
