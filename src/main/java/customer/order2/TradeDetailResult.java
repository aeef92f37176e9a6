/*
 * Pairs a status code and error message with one TradeDetail held under a FieldBinding alias of
 * trade_detail. isSuccess compares the code to success, ignoring case.
 */
package customer.order2;

import java.io.Serializable;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

public class TradeDetailResult implements DataParser.JsonResult, Serializable{
	//result
	private String code;
	private String errMsg;
	//trade_detail
	@FieldBinding(alias="trade_detail")
	private TradeDetail tradeDetial;
	
	@Override
	public boolean isSuccess(){
		return code!=null&&code.equalsIgnoreCase("success");
	}
	@Override
	public String getErrorMsg() {
		return errMsg;
	}
	/**
	 * Returns null until a detail is set.
	 */
	public TradeDetail getTradeDetial() {
		return tradeDetial;
	}
	public void setTradeDetial(TradeDetail tradeDetial) {
		this.tradeDetial = tradeDetial;
	}
		
}
