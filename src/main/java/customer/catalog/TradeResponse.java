/*
 * Trade reply adding a business number to the status code and error text; isSuccess needs a
 * non-null code equal to "success" ignoring case.
 */
package customer.catalog;

import customer.parse.DataParser.JsonResult;
import java.io.Serializable;

public class TradeResponse implements JsonResult, Serializable {
	public String code;
	public String error_message;
	public String trade_biz_no;
	
	@Override
	public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
	}
	
	@Override
    public String getErrorMsg() {
        return error_message;
    }
}
