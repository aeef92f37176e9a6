package customer.account;

import java.io.Serializable;

/**
 * A bank the user can withdraw to (cash/bank).
 */
public class BankInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

}
