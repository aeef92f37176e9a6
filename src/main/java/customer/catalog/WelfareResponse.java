/*
 * Single welfare reply holding one ProductDetail with the status code and error text; isSuccess is
 * false for null and true for any case of "success".
 */
package customer.catalog;

import customer.parse.DataParser.JsonResult;
import java.io.Serializable;

public class WelfareResponse implements JsonResult, Serializable {
    public ProductDetail public_welfare;

    public String code;
    public String error_message;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }

}
