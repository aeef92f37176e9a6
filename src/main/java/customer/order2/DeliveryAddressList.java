/*
 * Holds a reply with a status code, an error message, an array of delivery addresses and one
 * address id. Success is judged from the code alone, and the array and id go through plain
 * accessors.
 */
package customer.order2;

import java.io.Serializable;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

public class DeliveryAddressList implements DataParser.JsonResult, Serializable{
	private String code;
	private String errMsg;
	
	private DeliveryAddress[] delivery_addrs;
	@FieldBinding(alias="delivery_addr_id")
	private String id;
	
	@Override
	public boolean isSuccess(){
		// Case is ignored, so "SUCCESS" counts; a null code gives false.
		return code!=null&&code.equalsIgnoreCase("success");
	}
	@Override
	public String getErrorMsg() {
		return errMsg;
	}
	public DeliveryAddress[] getDelivery_addrs() {
		return delivery_addrs;
	}
	
	public void setDelivery_addrs(DeliveryAddress[] delivery_addrs) {
		this.delivery_addrs = delivery_addrs;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}	
}
