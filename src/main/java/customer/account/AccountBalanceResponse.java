/*
 * Holds an account balance reply, with the totals as strings and a commission rate, plus a code
 * that JsonResult consumers read through isSuccess and getErrorMsg.
 */
package customer.account;

import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class AccountBalanceResponse implements JsonResult, Serializable {

	private String code;
	public String account_balance_total;
	public String account_gold_total;
	private String errMsg;
	public double commission_charge_rate;


	/************************************************************************/
	/* Methods */
	/************************************************************************/

	@Override
	public boolean isSuccess() {
		// A null code means failure, while "SUCCESS" and "success" both pass.
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return errMsg;
	}

}
