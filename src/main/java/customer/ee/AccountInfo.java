/*
 * Response model for account data: isSuccess holds only when code equals "success" ignoring case,
 * so a null code fails, and the public fields carry balance totals as strings.
 */
package customer.ee;

import customer.parse.DataParser;

import java.io.Serializable;

public class AccountInfo implements DataParser.JsonResult, Serializable {

    private String code;
    private String errMsg;

    public String account_balance_total;
    public String account_freeze_balance_total;
    public CashBillingItem[] trade_billings; // 账单记录

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return errMsg;
    }
}
