/*
 * Holds the parsed result of an account request: a status code, an error message, and account,
 * entity, moment and pay-key data. FieldBinding aliases map JSON keys such as account_infos onto
 * differently named fields. isSuccess is true only when code is non-null and equals "success" in
 * any case, and getErrorMsg returns error_message unchanged. getAccountInfo is not a plain getter:
 * each call merges momentInfos into the held AccountInfo, so it changes that object.
 */
package customer.account2;

import customer.account.PayKeys;
import customer.autofill.FieldBinding;
import customer.catalog.Entity2;
import customer.entity.AccountInfo;
import customer.moments2.Moment;
import customer.parse.DataParser.JsonResult;

import java.io.Serializable;

public class AccountResponse implements JsonResult, Serializable{
	private static final long serialVersionUID = 5324358826326861081L;
	
	private String code;
	
	private String error_message;
	
	@FieldBinding(alias="account_infos")
	private AccountInfo accountInfo;
	
	@FieldBinding(alias="entity_infos")
	private Entity2[] entities;
	
	@FieldBinding(alias="moments_infos")
	private Moment[] momentInfos;
	
	@FieldBinding(alias="pay_keys")
	private PayKeys payKeys;
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getError_message() {
		return error_message;
	}

	public void setError_message(String error_message) {
		this.error_message = error_message;
	}

	/**
	 * Adds to accountInfo each moment it does not hold yet and leaves its moment ID at the last
	 * moment's. accountInfo must be set whenever moment infos are present.
	 */
	public AccountInfo getAccountInfo() {
		if(null != momentInfos) {
			for(Moment moment : momentInfos) {
				if(!accountInfo.momentInfos.contains(moment)) {
					accountInfo.momentInfos.add(moment);
				}
				// Runs for every moment, even one already held, so with moments A then B the
				// account ends with B's ID.
				accountInfo.setMomentID(moment.getMomentID());
			}
		}
		return accountInfo;
	}

	public void setAccountInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}
	
	public Entity2[] getEntities() {
		return entities;
	}

	public Moment[] getMomentInfos() {
		return momentInfos;
	}

	public PayKeys getPayKeys() {
		return payKeys;
	}

	public void setPayKeys(PayKeys payKeys) {
		this.payKeys = payKeys;
	}

	@Override
	public boolean isSuccess() {
		return (null != code && code.equalsIgnoreCase("success"));
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
