/*
 * Holds a status code, an error message and a trade_pay_flag string; the flag is kept as text and
 * not checked here.
 */
package customer.order2;

import java.io.Serializable;

import customer.parse.DataParser;

public class TradePayResult implements DataParser.JsonResult, Serializable{
	//result
	private String code;
	private String errMsg;
	
	//支付结果状态
	public String trade_pay_flag;
	
	@Override
	public boolean isSuccess(){
		return code!=null&&code.equalsIgnoreCase("success");
	}
	@Override
	public String getErrorMsg() {
		return errMsg;
	}
}
