package customer.help;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Holds paging metadata: a count, a hasNext flag, the max_id value and the number returned in this
 * page. Like other nested records, it always reports success with an empty message.
 */
public class PagingInfo implements DataParser.JsonResult, Serializable, Cloneable {
    @FieldBinding(alias = "count")
    public int count;

    @FieldBinding(alias = "has_next")
    public boolean hasNext;

    @FieldBinding(alias = "max_id")
    public int maxID;

    @FieldBinding(alias = "returned")
    public int returned;

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }
}
