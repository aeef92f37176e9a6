package customer.help;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Holds a list of HelpInfo records. A null code counts as failure, and "success" is accepted in
 * any letter case.
 */
public class HelpsResponse implements Serializable, DataParser.JsonResult {
    public String code;
    public String error_message;
    public HelpInfo[] helps;


    @Override
    public boolean isSuccess() {
        return code!=null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
