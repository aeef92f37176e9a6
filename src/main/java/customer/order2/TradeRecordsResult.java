/*
 * Pairs a status code and error message with an array of TradeRecord entries held under a
 * FieldBinding alias of trade_order. Success means the code equals success, ignoring case.
 */
package customer.order2;

import java.io.Serializable;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

public class TradeRecordsResult implements DataParser.JsonResult, Serializable{
	//result
	private String code;
	private String errMsg;
	
	//交易记录列表
	@FieldBinding(alias="trade_order")
	private TradeRecord[] tradeRecords;
	
	@Override
	public boolean isSuccess(){
		return code!=null&&code.equalsIgnoreCase("success");
	}
	@Override
	public String getErrorMsg() {
		return errMsg;
	}
	/**
	 * Returns the stored array itself, or null if none was set.
	 */
	public TradeRecord[] getTradeRecords() {
		return tradeRecords;
	}
	public void setTradeRecords(TradeRecord[] tradeRecords) {
		this.tradeRecords = tradeRecords;
	}	
}
