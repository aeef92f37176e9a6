/*
 * Reads a homepage reply. isSuccess is true only for a non-null code equal to success in any case,
 * and getErrorMsg returns error_message as stored, possibly null.
 */
package customer.homepage;

import customer.parse.DataParser.JsonResult;
import java.io.Serializable;

public class HomepageResponse implements JsonResult, Serializable {
    public String code;
    public String error_message;
    public HomepageCategory[] homepage_categories;
    @Override public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override public String getErrorMsg() {
        return error_message;
    }
}
