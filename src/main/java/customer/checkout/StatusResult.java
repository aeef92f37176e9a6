/*
 * Minimal parsed reply with only a code, counted as success when it equals "success" in any letter
 * case, and an error message.
 */
package customer.checkout;

import customer.parse.DataParser;

import java.io.Serializable;

public class StatusResult implements DataParser.JsonResult, Serializable
{
    public String code;
    public String error_message;

    @Override public boolean isSuccess()
    {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override public String getErrorMsg()
    {
        return error_message;
    }
}
