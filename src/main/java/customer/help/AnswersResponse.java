/*
 * Holds a list of AnswerInfo records. isSuccess needs a non-null code equal to "success" in any
 * case; otherwise error_message gives the failure text.
 */
package customer.help;

import customer.parse.DataParser;

import java.io.Serializable;

public class AnswersResponse implements Serializable, DataParser.JsonResult {
    public String code;
    public String error_message;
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
