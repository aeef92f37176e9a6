package customer.ef;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Response model with a product id and last update time; a non-null code equal to "success" in any
 * case marks success, otherwise error_message explains.
 */
public class ProductUpdate implements DataParser.JsonResult, Serializable {

    public String code;
    public String error_message;
    public String product_id;
    public String product_last_update_time;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
