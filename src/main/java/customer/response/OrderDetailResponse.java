/*
 * Carries an order detail result with its code, error text and two TradeDetail fields.
 */
package customer.response;

import customer.order.TradeDetail;
import customer.parse.DataParser;

import java.io.Serializable;

public class OrderDetailResponse implements DataParser.JsonResult, Serializable {

    public String code;
    public String error_message;

    public TradeDetail trade_detail;
    public TradeDetail trade_order;

    @Override
    public boolean isSuccess() {
        // True only for a non-null code equal to "success" ignoring case; the detail fields are
        // not inspected.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
