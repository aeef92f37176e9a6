/*
 * Wraps a reply listing BankInfo entries; callers check isSuccess before reading banks, which
 * stays null if nothing assigns it.
 */
package customer.account;

import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class BankListResponse implements JsonResult, Serializable {

	private String code;
	public BankInfo[] banks;

	private String errMsg;


	/************************************************************************/
	/* Methods */
	/************************************************************************/

	@Override
	public boolean isSuccess() {
		// True only for a non-null code equal to "success" in any letter case.
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return errMsg;
	}

}
