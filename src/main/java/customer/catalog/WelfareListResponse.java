/*
 * Welfare list reply whose entries reuse ProductDetail; a null code fails isSuccess, while
 * "Success" or "SUCCESS" pass since case is ignored.
 */
package customer.catalog;

import customer.parse.DataParser.JsonResult;
import java.io.Serializable;

public class WelfareListResponse implements JsonResult, Serializable {
    public String code;
    public String error_message;
    public ProductDetail[] public_welfares;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }
    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
