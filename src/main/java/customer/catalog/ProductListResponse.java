/*
 * Carries a product list reply with summaries and ads; isSuccess holds only for a non-null code
 * like "success" or "SUCCESS".
 */
package customer.catalog;

import customer.parse.DataParser.JsonResult;
import java.io.Serializable;

public class ProductListResponse implements JsonResult, Serializable {

	public String code;
	public String error_message;

	public ProductSummary[] products;
	public EntityAd[] entity_ads;

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
