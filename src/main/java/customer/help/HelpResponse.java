package customer.help;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Wraps a single HelpInfo. The code must be non-null and equal "success" in any case; otherwise
 * error_message is the failure text.
 */
public class HelpResponse implements Serializable, DataParser.JsonResult{
    public String code;
    public String error_message;
    public HelpInfo help;


    @Override
    public boolean isSuccess() {
        return code!=null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
