/*
 * Parsed payment reply with trade numbers and a deadline held as long; success requires a non-null
 * code matching "success" case-insensitively, and getErrorMsg returns error_message.
 */
package customer.checkout;

import customer.parse.DataParser;

import java.io.Serializable;

public class PaymentResult implements DataParser.JsonResult, Serializable
{
    public String code;
    public String[] trade_nos;
    public long payment_deadline;
    public String error_message;

    @Override public boolean isSuccess()
    {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override public String getErrorMsg()
    {
        return error_message;
    }
}
