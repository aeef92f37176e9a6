package customer.ef;

import customer.catalog.ProductInfo;
import customer.parse.DataParser;
import customer.autofill.FieldBinding;

import java.io.Serializable;

/**
 * Response model for a single product: success requires code to equal "success" in any case,
 * error_message holds the failure text, and product carries a ProductInfo marked with a
 * FieldBinding alias of "product".
 */
public class ProductDetailResult implements DataParser.JsonResult, Serializable {

    public String code;
    public String error_message;

    @FieldBinding(alias = "product")
    public ProductInfo product;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }

}
