package customer.ee;

import java.io.Serializable;

/**
 * One entry of the account history (trade_billings): a top-up, withdrawal or payment.
 */
public class CashBillingItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String trade_no;
	private String trade_type;
	private String trade_amount;
	private String trade_desc;
	private long trade_time;
	private String payment_method;
	private String user_name;

	public String getTrade_no() {
		return trade_no;
	}

	public String getTrade_type() {
		return trade_type;
	}

	public String getTrade_amount() {
		return trade_amount;
	}

	public String getTrade_desc() {
		return trade_desc;
	}

	public long getTrade_time() {
		return trade_time;
	}

	public String getPayment_method() {
		return payment_method;
	}

	public String getUser_name() {
		return user_name;
	}

}
