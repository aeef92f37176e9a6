package customer.pay;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * The trade opened at the payment service for an order (pay/wxpayforcash, pay/alipayforcash, pay/...): out_trade_no, and prepay_id for WeChat Pay.
 */
public class OrderPayInfo implements DataParser.JsonResult, Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String error_message;

	public String out_trade_no;
	public String prepay_id;

	public String getCode() {
		return code;
	}

	public String getError_message() {
		return error_message;
	}

	@Override
	public boolean isSuccess() {
		return "success".equalsIgnoreCase(code);
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
