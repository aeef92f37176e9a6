/*
 * Holds the full detail of one order as carried by an order detail result: numbers, amounts in
 * plain, gold and cash, delivery charges, dates, payer and merchant contact data, delivery address
 * and product lines. Each field has just a getter and setter. Nothing here computes totals or
 * checks one value against another, so derived figures are only as consistent as whatever fills
 * them.
 */
package customer.order;

import java.io.Serializable;

public class TradeDetail implements Serializable {

    private String trade_no;//交易号
    private String trade_biz_no;//订单号
    /**
     * Most amounts are strings while the cash totals are doubles; the two kinds are never
     * converted into one another here.
     */
    private String trade_amount;//普通总额
    private String trade_gold_amount;//金仓总额
    private String trade_cash_amount;//现金总额
    private String trade_delivery_charge_cash;//运费现金
    private String trade_delivery_charge_gold;//运费金仓
    /**
     * trade_total_gold is a string but trade_total_cash is a double reading 0.0 until set, so an
     * unset cash total cannot be told apart from a real zero.
     */
    private String trade_total_gold;
    private double trade_total_cash;
    /**
     * Dates are primitive longs, so an unset date reads as 0 rather than null; the unit is
     * whatever the source supplies.
     */
    private long trade_date;//下单日期/时间
    /**
     * Also a long reading 0 until set; nothing here compares it with trade_date.
     */
    private long trade_payment_deadline;
    private String  trade_to_account_id;
    /**
     * trade_to_entity_id and trade_entity_id further down are separate fields; setting one leaves
     * the other as it was, so read the one the source fills.
     */
    private String  trade_to_entity_id;//商家id
    private String  trade_note_type;//交易方式
    private String  trade_pay_flag;//支付类型
    private String  trade_to_user_name;
    private String  trade_to_cell_phone;
    private String  trade_entity_name;
    private String  trade_entity_cellphone;
    private String  trade_entity_address;
    /**
     * An int flag reading 0 until set; the class gives no meaning to its values.
     */
    private int     trade_is_delivery;
    /**
     * The threshold is kept as a string, and nothing here compares it with any amount to decide a
     * delivery charge.
     */
    private String  trade_delivery_charge_threshold;
    private DeliveryAddress  trade_delivery_addr;
    /**
     * With no import for it, TradeProduct resolves to customer.order.TradeProduct, not the notify
     * type of the same name, so the two arrays are not interchangeable.
     */
    private TradeProduct[] trade_products;
    private String trade_type;
    private String  trade_entity_id;
    /**
     * trade_cash, trade_gold and trade_delivery_charge are kept apart from the per-currency amount
     * and charge fields above; no setter copies between them.
     */
    private String trade_cash;
    private String trade_gold;
    private String trade_delivery_charge;
    /**
     * These two mirror trade_total_gold and trade_total_cash with the words swapped, but they are
     * separate storage with their own accessors.
     */
    private String trade_gold_total;
    private double trade_cash_total;
    /**
     * A further long timestamp reading 0 until set, independent of trade_date.
     */
    private long trade_purchase_date;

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

    public String getTrade_amount() { return trade_amount; }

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

    public double getTrade_total_cash() {
        return trade_total_cash;
    }

    /**
     * Stores a double, so fractional cash such as 12.5 is kept, subject to binary floating-point
     * rounding (0.1 is not exact).
     */
    public void setTrade_total_cash(double trade_total_cash) {
        this.trade_total_cash = trade_total_cash;
    }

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

    public String getTrade_pay_flag() {
        return trade_pay_flag;
    }

    public void setTrade_pay_flag(String trade_pay_flag) {
        this.trade_pay_flag = trade_pay_flag;
    }

    public String getTrade_to_user_name() {
        return trade_to_user_name;
    }

    public void setTrade_to_user_name(String trade_to_user_name) {
        this.trade_to_user_name = trade_to_user_name;
    }

    public String getTrade_to_cell_phone() {
        return trade_to_cell_phone;
    }

    public void setTrade_to_cell_phone(String trade_to_cell_phone) {
        this.trade_to_cell_phone = trade_to_cell_phone;
    }

    public String getTrade_entity_name() {
        return trade_entity_name;
    }

    public void setTrade_entity_name(String trade_entity_name) {
        this.trade_entity_name = trade_entity_name;
    }

    public String getTrade_entity_cellphone() {
        return trade_entity_cellphone;
    }

    public void setTrade_entity_cellphone(String trade_entity_cellphone) {
        this.trade_entity_cellphone = trade_entity_cellphone;
    }

    public String getTrade_entity_address() {
        return trade_entity_address;
    }

    public void setTrade_entity_address(String trade_entity_address) {
        this.trade_entity_address = trade_entity_address;
    }

    /**
     * Returns the raw int; callers decide which values mean delivery.
     */
    public int getTrade_is_delivery() {
        return trade_is_delivery;
    }

    public void setTrade_is_delivery(int trade_is_delivery) {
        this.trade_is_delivery = trade_is_delivery;
    }

    public String getTrade_delivery_charge_threshold() {
        return trade_delivery_charge_threshold;
    }

    public void setTrade_delivery_charge_threshold(String trade_delivery_charge_threshold) {
        this.trade_delivery_charge_threshold = trade_delivery_charge_threshold;
    }

    /**
     * Returns the held address object itself, so edits made through it change this detail too.
     */
    public DeliveryAddress getTrade_delivery_addr() {
        return trade_delivery_addr;
    }

    public void setTrade_delivery_addr(DeliveryAddress trade_delivery_addr) {
        this.trade_delivery_addr = trade_delivery_addr;
    }

    /**
     * Returns the stored array, not a copy; it is null if the source gave no products.
     */
    public TradeProduct[] getTrade_products() {
        return trade_products;
    }

    public void setTrade_products(TradeProduct[] trade_products) {
        this.trade_products = trade_products;
    }

    public String getTrade_type() {
        return trade_type;
    }

    public void setTrade_type(String trade_type) {
        this.trade_type = trade_type;
    }

    public String getTrade_entity_id() {
        return trade_entity_id;
    }

    public void setTrade_entity_id(String trade_entity_id) {
        this.trade_entity_id = trade_entity_id;
    }

    public String getTrade_cash() {
        return trade_cash;
    }

    public void setTrade_cash(String trade_cash) {
        this.trade_cash = trade_cash;
    }

    public String getTrade_gold() {
        return trade_gold;
    }

    public void setTrade_gold(String trade_gold) {
        this.trade_gold = trade_gold;
    }

    public String getTrade_delivery_charge() {
        return trade_delivery_charge;
    }

    public void setTrade_delivery_charge(String trade_delivery_charge) {
        this.trade_delivery_charge = trade_delivery_charge;
    }

    /**
     * Reads trade_cash_total, not trade_total_cash, so the two getters can return different
     * numbers.
     */
    public double getTrade_cash_total() {
        return trade_cash_total;
    }

    public void setTrade_cash_total(double trade_cash_total) {
        this.trade_cash_total = trade_cash_total;
    }

    public String getTrade_gold_total() {
        return trade_gold_total;
    }

    public void setTrade_gold_total(String trade_gold_total) {
        this.trade_gold_total = trade_gold_total;
    }

    public long getTrade_purchase_date() {
        return trade_purchase_date;
    }

    public void setTrade_purchase_date(long trade_purchase_date) {
        this.trade_purchase_date = trade_purchase_date;
    }

}
