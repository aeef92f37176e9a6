/*
 * Carries a list of TradeComment entries with the shared code and error pair; comments is
 * meaningful only when isSuccess finds a "success" code in any case.
 */
package customer.account;

import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class CommentListResponse implements JsonResult, Serializable {
	public String code;
	public String error_message;
	public TradeComment[] comments;
	
	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}
	
	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
