/*
 * Holds a branch list reply: status code, error text, branch entries and ads; success means a
 * non-null code matching "success" ignoring case.
 */
package customer.catalog;

import customer.parse.DataParser.JsonResult;
import java.io.Serializable;

public class BranchListResponse implements JsonResult, Serializable {

    public String code;
    public String error_message;

    public EntityBrief[] branch_entities;
    public EntityAd[] entity_ads;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
