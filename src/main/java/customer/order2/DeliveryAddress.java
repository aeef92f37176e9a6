/*
 * Holds one delivery address as strings with getters and setters; has_shipping alone has only a
 * getter.
 */
package customer.order2;

import customer.autofill.FieldBinding;

import java.io.Serializable;

/**
 * A delivery address of the user (seckill/querydeliveryaddr); also the address of an order
 * (trade_delivery_addr), where has_shipping is "1" when the order is delivered.
 */
public class DeliveryAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each of the first five fields carries a FieldBinding alias with the server's delivery_* key,
	 * while the Java field names are shorter.
	 */
	@FieldBinding(alias = "delivery_addr_id")
	private String id;
	@FieldBinding(alias = "delivery_consignee")
	private String consignee;
	@FieldBinding(alias = "delivery_contact")
	private String phone;
	@FieldBinding(alias = "delivery_full_addr")
	private String address;
	/**
	 * Kept as a string rather than a boolean, so callers compare its text.
	 */
	@FieldBinding(alias = "delivery_is_default")
	private String isDefault;
	/**
	 * Has no FieldBinding alias and no setter; its name already matches the server's key spelling.
	 */
	private String has_shipping;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(String isDefault) {
		this.isDefault = isDefault;
	}

	public String getHas_shipping() {
		return has_shipping;
	}

}
