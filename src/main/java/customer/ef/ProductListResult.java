package customer.ef;

import customer.catalog.ProductInfo;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Response model holding an array of ProductInfo; isSuccess compares code with "success" ignoring
 * case and getErrorMsg returns error_message.
 */
public class ProductListResult implements DataParser.JsonResult, Serializable {

    public String code;
    public String error_message;
    public ProductInfo[] product;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
