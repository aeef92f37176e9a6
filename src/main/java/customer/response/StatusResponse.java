/*
 * Carries a status result's code and error text; isSuccess compares code with "success"
 * case-insensitively and returns false when code is null.
 */
package customer.response;

import customer.parse.DataParser;

import java.io.Serializable;

public class StatusResponse implements DataParser.JsonResult, Serializable {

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
