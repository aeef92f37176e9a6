/*
 * Holds a trade's status reply. The code and error message are read only through isSuccess and
 * getErrorMsg, while the trade number, last update time and payment deadline are kept as strings
 * with getters and setters.
 */
package customer.order2;

import java.io.Serializable;

import customer.parse.DataParser;

public class TradeStatusResult implements DataParser.JsonResult, Serializable {
	private String code;
	private String error_message;
	private String trade_no;
	private String trade_last_update_time;
	private String payment_deadline;

	public String getTrade_no() {
		return trade_no;
	}

	public void setTrade_no(String trade_no) {
		this.trade_no = trade_no;
	}

	public String getTrade_last_update_time() {
		return trade_last_update_time;
	}

	public void setTrade_last_update_time(String trade_last_update_time) {
		this.trade_last_update_time = trade_last_update_time;
	}

	/**
	 * The deadline is returned as stored text and is never parsed into a time here.
	 */
	public String getPayment_deadline() {
		return payment_deadline;
	}

	public void setPayment_deadline(String payment_deadline) {
		this.payment_deadline = payment_deadline;
	}

	/**
	 * 返回操作是否成功,根据返回的code是否为success
	 * 
	 * @return true代表操作成功
	 */
	@Override
	public boolean isSuccess() {
		// For example, "SUCCESS" gives true and null gives false.
		return code != null && code.equalsIgnoreCase("success");
	}

	/**
	 * 获取操作失败的错误提示
	 * 
	 * @return 错误消息
	 */
	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
