/*
 * Holds the reply that opens a trade: its number, a deadline kept as a long, gold and price
 * figures kept as strings, and the status code and error text.
 */
package customer.response;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * The trade opened to pay a task reward (help/assign).
 */
public class PaymentResult implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public String trade_no;
	public long payment_deadline;
	public String account_gold_total;
	public String transaction_gold;
	public String transaction_price;

	public String getCode() {
		return code;
	}

	public String getError_message() {
		return error_message;
	}

	@Override
	public boolean isSuccess() {
		// A null code counts as failure, and the match ignores case, so "SUCCESS" passes too.
		return "success".equalsIgnoreCase(code);
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
