/*
 * Holds the result of an answer update: the answer id and last update time, both kept as strings,
 * plus the status code and error text.
 */
package customer.help;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.Serializable;

public class AnswerUpdateResponse implements Serializable, DataParser.JsonResult {
    @FieldBinding(alias = "answer_id")
    public String answerID;
    @FieldBinding(alias = "answer_last_update_time")
    public String lastUpdateTime;
    public String code;
    public String error_message;


    @Override
    public boolean isSuccess() {
        // The comparison ignores case, so "SUCCESS" also passes; a null code counts as failure
        // instead of throwing.
        return code!=null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
