/*
 * Serializable holder for one delivery destination: an int shipping indicator plus consignee,
 * contact and full-address strings. Each is read and written through a plain getter and setter
 * with no checks.
 */
package customer.model;

import java.io.Serializable;

public class DeliveryInfo implements Serializable {

	/**
	 * Plain int that defaults to 0; nothing here ties its value to whether the address fields are
	 * filled.
	 */
	private int has_shipping;
	private String delivery_consignee;
	private String delivery_contact;
	private String delivery_full_addr;

	public int getHas_shipping() {
		return has_shipping;
	}

	public void setHas_shipping(int has_shipping) {
		this.has_shipping = has_shipping;
	}

	public String getDelivery_consignee() {
		return delivery_consignee;
	}

	public void setDelivery_consignee(String delivery_consignee) {
		this.delivery_consignee = delivery_consignee;
	}

	public String getDelivery_contact() {
		return delivery_contact;
	}

	public void setDelivery_contact(String delivery_contact) {
		this.delivery_contact = delivery_contact;
	}

	public String getDelivery_full_addr() {
		return delivery_full_addr;
	}

	public void setDelivery_full_addr(String delivery_full_addr) {
		this.delivery_full_addr = delivery_full_addr;
	}
}
