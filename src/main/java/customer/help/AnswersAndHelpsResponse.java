/*
 * Carries both answer and help lists. Success means code equals "success" in any letter case;
 * otherwise getErrorMsg returns error_message, which may be null.
 */
package customer.help;

import customer.parse.DataParser;

import java.io.Serializable;

public class AnswersAndHelpsResponse implements Serializable, DataParser.JsonResult {
    public String code;
    public String error_message;
    public AnswerInfo[] answers;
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
