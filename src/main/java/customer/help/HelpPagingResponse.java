package customer.help;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Holds a page of help records plus paging metadata bound to the paging key. Success requires a
 * non-null code equal to "success" in any letter case.
 */
public class HelpPagingResponse implements Serializable, DataParser.JsonResult {
    public String code;
    public String error_message;

    /**
     * See PagingInfo for the count, hasNext, maxID and returned values carried here.
     */
    @FieldBinding(alias = "paging")
    public PagingInfo helpPagingInfo;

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
