/*
 * Holds one order entry of an order list result, a narrower form of TradeDetail: numbers, amounts,
 * delivery charges, dates, payer and merchant fields and product lines, without the delivery
 * address or merchant contact data. Each field is only stored and returned, with no derived values
 * or checks.
 */
package customer.order;

import java.io.Serializable;

public class TradeOrder implements Serializable {

    private String trade_no;//交易号
    private String trade_biz_no;//订单号
    /**
     * Amounts and delivery charges are strings kept as set; any sum must be parsed by the caller.
     */
    private String trade_amount;//普通总额
    private String trade_gold_amount;//金仓总额
    private String trade_cash_amount;//现金总额
    private String trade_delivery_charge_cash;//运费现金
    private String trade_delivery_charge_gold;//运费金仓
    private String trade_total_gold;
    /**
     * The cash total alone is a double reading 0.0 until set, while the gold total next to it is a
     * string; an unset cash total cannot be told apart from zero.
     */
    private double trade_total_cash;
    /**
     * Both dates are primitive longs that read 0 until set; the class does not relate the payment
     * deadline to the order date.
     */
    private long trade_date;//下单日期/时间
    private long trade_payment_deadline;
    private String  trade_to_account_id;
    /**
     * Only the to-entity id exists here, whereas TradeDetail also has a separate trade_entity_id.
     */
    private String  trade_to_entity_id;//商家id
    private String  trade_note_type;//交易方式
    private String  trade_pay_flag;//支付类型
    private String  trade_to_cell_phone;
    private String  trade_to_user_name;
    /**
     * TradeProduct resolves to customer.order.TradeProduct because there is no import; it is not
     * the notify type of that name.
     */
    private TradeProduct[]  trade_products;

    public String getTrade_no() {
        return trade_no;
    }

    public void setTrade_no(String trade_no) {
        this.trade_no = trade_no;
    }

    public String getTrade_biz_no() {
        return trade_biz_no;
    }

    public void setTrade_biz_no(String trade_biz_no) {
        this.trade_biz_no = trade_biz_no;
    }

    public String getTrade_amount() {
        return trade_amount;
    }

    public void setTrade_amount(String trade_amount) {
        this.trade_amount = trade_amount;
    }

    public String getTrade_gold_amount() {
        return trade_gold_amount;
    }

    public void setTrade_gold_amount(String trade_gold_amount) {
        this.trade_gold_amount = trade_gold_amount;
    }

    public String getTrade_cash_amount() {
        return trade_cash_amount;
    }

    public void setTrade_cash_amount(String trade_cash_amount) {
        this.trade_cash_amount = trade_cash_amount;
    }

    public String getTrade_delivery_charge_cash() {
        return trade_delivery_charge_cash;
    }

    public void setTrade_delivery_charge_cash(String trade_delivery_charge_cash) {
        this.trade_delivery_charge_cash = trade_delivery_charge_cash;
    }

    public String getTrade_delivery_charge_gold() {
        return trade_delivery_charge_gold;
    }

    public void setTrade_delivery_charge_gold(String trade_delivery_charge_gold) {
        this.trade_delivery_charge_gold = trade_delivery_charge_gold;
    }

    public String getTrade_total_gold() {
        return trade_total_gold;
    }

    public void setTrade_total_gold(String trade_total_gold) {
        this.trade_total_gold = trade_total_gold;
    }

    /**
     * Returns 0.0 rather than null when the value was never supplied.
     */
    public double getTrade_total_cash() {
        return trade_total_cash;
    }

    public void setTrade_total_cash(double trade_total_cash) {
        this.trade_total_cash = trade_total_cash;
    }

    /**
     * Returns 0 when unset, so a 0 here means either no value was set or 0 was set.
     */
    public long getTrade_date() {
        return trade_date;
    }

    public void setTrade_date(long trade_date) {
        this.trade_date = trade_date;
    }

    public long getTrade_payment_deadline() {
        return trade_payment_deadline;
    }

    public void setTrade_payment_deadline(long trade_payment_deadline) {
        this.trade_payment_deadline = trade_payment_deadline;
    }

    public String getTrade_to_account_id() {
        return trade_to_account_id;
    }

    public void setTrade_to_account_id(String trade_to_account_id) {
        this.trade_to_account_id = trade_to_account_id;
    }

    public String getTrade_to_entity_id() {
        return trade_to_entity_id;
    }

    public void setTrade_to_entity_id(String trade_to_entity_id) {
        this.trade_to_entity_id = trade_to_entity_id;
    }

    public String getTrade_note_type() {
        return trade_note_type;
    }

    public void setTrade_note_type(String trade_note_type) {
        this.trade_note_type = trade_note_type;
    }

    /**
     * The pay flag is a plain string; the class assigns no meaning to its values.
     */
    public String getTrade_pay_flag() {
        return trade_pay_flag;
    }

    public void setTrade_pay_flag(String trade_pay_flag) {
        this.trade_pay_flag = trade_pay_flag;
    }

    public String getTrade_to_cell_phone() {
        return trade_to_cell_phone;
    }

    public void setTrade_to_cell_phone(String trade_to_cell_phone) {
        this.trade_to_cell_phone = trade_to_cell_phone;
    }

    public String getTrade_to_user_name() {
        return trade_to_user_name;
    }

    public void setTrade_to_user_name(String trade_to_user_name) {
        this.trade_to_user_name = trade_to_user_name;
    }

    /**
     * Returns the stored array itself: null when no product lines were given, and edits to it
     * reach this order.
     */
    public TradeProduct[] getTrade_products() {
        return trade_products;
    }

    public void setTrade_products(TradeProduct[] trade_products) {
        this.trade_products = trade_products;
    }
}
