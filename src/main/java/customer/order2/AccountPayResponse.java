package customer.order2;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * The reply to paying from the account balance; code "insufficient_balance" comes with the missing amount.
 */
public class AccountPayResponse implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public int shortage_amount;

	public String getCode() {
		return code;
	}

	public String getError_message() {
		return error_message;
	}

	@Override
	public boolean isSuccess() {
		return "success".equalsIgnoreCase(code);
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
