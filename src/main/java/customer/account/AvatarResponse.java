/*
 * Carries an avatar reply whose entity_avatar string is meaningful only when isSuccess is true;
 * otherwise error_message gives the reason.
 */
package customer.account;

import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class AvatarResponse implements JsonResult, Serializable {

	public String code;
	public String entity_avatar;
	public String error_message;

	/************************************************************************/
	/* Methods */
	/************************************************************************/

	@Override
	public boolean isSuccess() {
		// The match ignores case, and a missing code counts as failure.
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
