package customer.response;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * The reply to posting a task (help/create); code "insufficient_balance" when the reward can't be paid.
 */
public class CreateHelpResponse implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public String help_id;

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
