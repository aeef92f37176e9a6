package customer.help;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Holds the reply to a help status change: the new status, the help id, the update time and
 * shortage_amount, alongside the code and error text.
 */
public class HelperStatusResponse implements DataParser.JsonResult, Serializable {
    public String code;
    public String error_message;
    @FieldBinding(alias = "help_status")
    public int helpStatus;

    @FieldBinding(alias = "help_id")
    public int helperID;

    @FieldBinding(alias = "help_last_update_time")
    public long helpLastUpdateTime;

    /**
     * shortage_amount has no FieldBinding alias and keeps a snake_case field name, like code and
     * error_message.
     */
    public int shortage_amount;

    @Override
    public boolean isSuccess() {
        return code!=null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
