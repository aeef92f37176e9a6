/*
 * Banner reply with a status code, error text and banner list; success is a case-insensitive match
 * of the code against "success".
 */
package customer.page;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * The banners of a page: {code, error_message, page_ads:[{title, action_image, action_path}]}.
 */
public class AdResult implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public PageAd[] page_ads;

	public PageAd[] getPageAds() {
		// Never returns null: a reply without page_ads gives an empty array, so callers can loop
		// over it without a check.
		return page_ads == null ? new PageAd[0] : page_ads;
	}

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
