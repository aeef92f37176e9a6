/*
 * Describes one product line of a trade inside notification content: its name, amount, type and
 * money amount, each a string stored exactly as set.
 */
package customer.notify;

import java.io.Serializable;

public class TradeProduct implements Serializable {

    private String trade_product_name;
    /**
     * Both amounts stay strings; a caller that sums lines must parse each one and handle a null or
     * non-numeric value itself, since nothing here parses them.
     */
    private String trade_product_amount;
    private String trade_product_type;
    private String trade_money_amount;

    public String getTrade_product_name() {
        return trade_product_name;
    }

    public void setTrade_product_name(String trade_product_name) {
        this.trade_product_name = trade_product_name;
    }

    public String getTrade_product_amount() {
        return trade_product_amount;
    }

    public void setTrade_product_amount(String trade_product_amount) {
        this.trade_product_amount = trade_product_amount;
    }

    public String getTrade_product_type() {
        return trade_product_type;
    }

    public void setTrade_product_type(String trade_product_type) {
        this.trade_product_type = trade_product_type;
    }

    public String getTrade_money_amount() {
        return trade_money_amount;
    }

    public void setTrade_money_amount(String trade_money_amount) {
        this.trade_money_amount = trade_money_amount;
    }
}
