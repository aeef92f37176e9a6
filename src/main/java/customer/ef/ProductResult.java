package customer.ef;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Response model with only a status code and error message, succeeding when code equals "success"
 * ignoring case.
 */
public class ProductResult implements DataParser.JsonResult, Serializable {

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
