/*
 * Carries an order list result: a code, error text and the TradeOrder array. Success means the
 * code equals "success" ignoring case, and a null code counts as failure.
 */
package customer.response;

import customer.order.TradeOrder;
import customer.parse.DataParser;

import java.io.Serializable;

public class OrderListResponse implements DataParser.JsonResult, Serializable {

    public String code;
    public String error_message;
    public TradeOrder[] trade_order;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
