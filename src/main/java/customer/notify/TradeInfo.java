/*
 * Gathers the trade content carried inside a Notification: title and description, amounts and
 * flags as strings, the product lines and a delivery address. Every field is a plain property with
 * no checks, so values arrive and leave exactly as set.
 */
package customer.notify;

import customer.order.DeliveryAddress;

import java.io.Serializable;

public class TradeInfo implements Serializable {

    /**
     * Amounts are strings here, so any arithmetic needs parsing by the caller; nothing in this
     * class converts them.
     */
    private String trade_delivery_charge_amount;
    /**
     * TradeProduct here is customer.notify.TradeProduct, the type in this same package.
     */
    private TradeProduct[] trade_products;
    /**
     * Refers to the DeliveryAddress type in customer.order.
     */
    private DeliveryAddress trade_delivery_addr;
    private String trade_title;//标题
    private String trade_desc;//描述
    private String trade_currency_flag;
    /**
     * Two separate amount fields; setting one never updates the other.
     */
    private String trade_amount;//订单金额
    private String trade_money_amount;//订单金额
    private String trade_show_flag;

    public String getTrade_desc() {
        return trade_desc;
    }

    public void setTrade_desc(String trade_desc) {
        this.trade_desc = trade_desc;
    }

    public String getTrade_show_flag() {
        return trade_show_flag;
    }

    public void setTrade_show_flag(String trade_show_flag) {
        this.trade_show_flag = trade_show_flag;
    }

    public String getTrade_title() {
        return trade_title;
    }

    public void setTrade_title(String trade_title) {
        this.trade_title = trade_title;
    }

    public String getTrade_currency_flag() {
        return trade_currency_flag;
    }

    public void setTrade_currency_flag(String trade_currency_flag) {
        this.trade_currency_flag = trade_currency_flag;
    }

    public String getTrade_amount() {
        return trade_amount;
    }

    public void setTrade_amount(String trade_amount) {
        this.trade_amount = trade_amount;
    }

    public String getTrade_money_amount() {
        return trade_money_amount;
    }

    public void setTrade_money_amount(String trade_money_amount) {
        this.trade_money_amount = trade_money_amount;
    }

    public String getTrade_delivery_charge_amount() {
        return trade_delivery_charge_amount;
    }

    public void setTrade_delivery_charge_amount(String trade_delivery_charge_amount) {
        this.trade_delivery_charge_amount = trade_delivery_charge_amount;
    }

    /**
     * Returns the held array itself, so changes to its elements are seen by every holder of this
     * object.
     */
    public TradeProduct[] getTrade_products() {
        return trade_products;
    }

    public void setTrade_products(TradeProduct[] trade_products) {
        this.trade_products = trade_products;
    }

    public DeliveryAddress getTrade_delivery_addr() {
        return trade_delivery_addr;
    }

    public void setTrade_delivery_addr(DeliveryAddress trade_delivery_addr) {
        this.trade_delivery_addr = trade_delivery_addr;
    }
}
