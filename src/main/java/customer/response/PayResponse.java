/*
 * Carries a payment result: code, error text and a pay flag string. isSuccess is true only when
 * code is non-null and equals "success" ignoring case.
 */
package customer.response;

import customer.parse.DataParser;

import java.io.Serializable;

public class PayResponse implements DataParser.JsonResult, Serializable {

    public String code;
    public String error_message;
    public String trade_pay_flag;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
