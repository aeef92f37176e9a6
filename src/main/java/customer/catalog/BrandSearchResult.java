/*
 * Result of a brand search: a status code, an error message and the brands found, with success
 * judged from the code alone.
 */
package customer.catalog;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Brands near the user (entity/searchbrand, entity/searchbrandglobal).
 */
public class BrandSearchResult implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public BrandEntity[] entities;

	public BrandEntity[] getEntities() {
		return entities;
	}

	public String getCode() {
		return code;
	}

	public String getError_message() {
		return error_message;
	}

	@Override
	public boolean isSuccess() {
		// Case is ignored, so "SUCCESS" counts too; a null code gives false.
		return "success".equalsIgnoreCase(code);
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
