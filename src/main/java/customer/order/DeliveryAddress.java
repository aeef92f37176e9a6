/*
 * Holds where and to whom a trade is delivered, as used by TradeInfo and TradeDetail: consignee,
 * contact, full address text and the shipping flag.
 */
package customer.order;

import java.io.Serializable;

public class DeliveryAddress implements Serializable {

    private String delivery_consignee; //收货人姓名
    private String delivery_contact; //联系电话
    private String delivery_full_addr; //全地址
    /**
     * The shipping need is a string, not a boolean, so callers compare its text; it is null until
     * set.
     */
    private String has_shipping; //是否需要物流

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

    public String getHas_shipping() {
        return has_shipping;
    }

    public void setHas_shipping(String has_shipping) {
        this.has_shipping = has_shipping;
    }
}
