/*
 * Carries a generic result's code and error text; a code such as "Success" passes isSuccess, while
 * null or any other text fails.
 */
package customer.response;

import customer.parse.DataParser;

import java.io.Serializable;

public class ResultResponse implements DataParser.JsonResult, Serializable {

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
