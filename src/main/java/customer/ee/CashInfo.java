package customer.ee;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * Response model for a set of cash records: an id, an update time and an array of CashRecord
 * history entries, each reached through a getter and setter. isSuccess requires code to equal
 * "success" ignoring case, so a missing code counts as failure, and getErrorMsg reads
 * error_message instead of a field named errMsg.
 */
public class CashInfo implements DataParser.JsonResult, Serializable {

    private String code;
    private String error_message;

    private String cash_id;
    private String cash_updateTime;
    private CashRecord[] cash_history;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }

    public String getCash_id() {
        return cash_id;
    }

    public void setCash_id(String cash_id) {
        this.cash_id = cash_id;
    }

    public CashRecord[] getCash_history() {
        return cash_history;
    }

    public void setCash_history(CashRecord[] cash_history) {
        this.cash_history = cash_history;
    }

    public String getCash_updateTime() {
        return cash_updateTime;
    }

    public void setCash_updateTime(String cash_updateTime) {
        this.cash_updateTime = cash_updateTime;
    }
}
