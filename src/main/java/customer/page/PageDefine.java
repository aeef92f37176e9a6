package customer.page;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * One module of a page (navigation tiles, service booking, nearby life): {code, error_message, datas:[NavigationItem]}.
 */
public class PageDefine implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public NavigationItem[] datas;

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
