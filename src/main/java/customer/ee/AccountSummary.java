package customer.ee;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Response model with the account's balance, gold, help and order totals as strings; success
 * requires a non-null code equal to "success" in any case, and getErrorMsg returns errMsg.
 */
public class AccountSummary implements DataParser.JsonResult, Serializable {

    private String code;
    private String errMsg;

    public String account_balance_total;
    public String account_gold_total;
    public String account_help_total;
    public String account_order_total;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return errMsg;
    }
}
