/*
 * Holds the account-info reply: status code, error text, the user's avatar and name, account id
 * and trade totals. Success is judged from the code alone.
 */
package customer.entity;

import java.io.Serializable;

import customer.parse.DataParser;
import customer.autofill.FieldBinding;

/**
 * 请求账户信息返回数据实体
 *
 */
public class AccountInfoResponse implements Serializable, DataParser.JsonResult{

	public String code;//返回请求状态代码
	public String error_message;//错误信息
	

	@FieldBinding(alias="avatar_name")
	public String avatarName; // 头像地址
	
	@FieldBinding(alias="user_name")
	public String userName; // 用户名
	
	@FieldBinding(alias="account_id")
	public int accountId; // 账号id

	@FieldBinding(alias="total_trade_amount")
	public String totalTradeAmount;
	@FieldBinding(alias="total_trade_count")
	public String totalTradeCount;

	@Override
	public boolean isSuccess() {
		// A null code counts as failure; the match ignores case, so "SUCCESS" also passes.
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}

	
}
