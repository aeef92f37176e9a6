package customer.help;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Holds the same help and answer lists as AnswersAndHelpsResponse. Success requires a non-null
 * code equal to "success" ignoring case; otherwise error_message is returned.
 */
public class HelpsAndAnswersResponse implements Serializable, DataParser.JsonResult {
    public String code;
    public String error_message;
    public HelpInfo[] helps;
    public AnswerInfo[] answers;

    @Override
    public boolean isSuccess() {
        return code!=null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
