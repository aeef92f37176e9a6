/*
 * Holds one trade record as private fields, each with a getter and setter, and does nothing beyond
 * storing and returning values. Amounts, prices, dates and the deadline are plain strings that are
 * never parsed or checked, while order_Type and timeout are primitives that default to 0 and
 * false. The delivery address is the only field with a FieldBinding alias, trade_delivery_addr,
 * and its field name differs from that alias.
 */
package customer.order2;

import java.io.Serializable;

import customer.autofill.FieldBinding;

public  class  TradeRecord implements Serializable{
	//订单号  
	private String trade_no;
	//业务订单号 
	private String trade_biz_no;
	//订单状态 
	private String trade_note_type;
	//商品名称 
	private String trade_comm_name;	
	//商家标识
	private String trade_to_entity;
	//商家名称
	private String trade_to_user_name;
	/**
	 * Separate from trade_entity_name further down; setting one never changes the other.
	 */
	private String trade_to_entity_name;
	//总价
	private String trade_amount;
	//金币数额
	private String trade_gold_amount;
	//商品ID
	private String trade_comm_id;
	//商品描述
	private String trade_comm_desc;
	//下单日期
	private String trade_date;
	//支付结束时间
	private String payment_deadline;
	//商品图片
	private String[] trade_comm_images;
	//交易类型
	private int order_Type;
	//是否超时
	private boolean timeout;
	//商品单价
	private String trade_unit_price;
	//商家名
	private String trade_entity_name;
	//商家id
	private String trade_to_entity_id;
	
	//服务开始时间
	private String trade_service_start_time;
	//服务结束时间
	private String trade_service_end_time;

	/**
	 * Because the record is Serializable, serializing one with a non-null address needs
	 * DeliveryAddress to be Serializable too, or writing throws NotSerializableException.
	 */
	@FieldBinding(alias="trade_delivery_addr")
	private DeliveryAddress deliveryAddress;
	//收件通知Id
	private String notifica_id ;
	//充值账号
	private String trade_to_account;
	
	/**
	 * Kept apart from trade_unit_price; each has its own setter and getter.
	 */
	private String trade_price;
	
	public String getTrade_service_start_time() {
		return trade_service_start_time;
	}
	public void setTrade_service_start_time(String trade_service_start_time) {
		this.trade_service_start_time = trade_service_start_time;
	}
	public String getTrade_service_end_time() {
		return trade_service_end_time;
	}
	public void setTrade_service_end_time(String trade_service_end_time) {
		this.trade_service_end_time = trade_service_end_time;
	}
	/**
	 * Stored apart from trade_to_entity, so the two ids can differ.
	 */
	public String getTrade_to_entity_id() {
		return trade_to_entity_id;
	}
	public void setTrade_to_entity_id(String trade_to_entity_id) {
		this.trade_to_entity_id = trade_to_entity_id;
	}
	public String getTrade_entity_name() {
		return trade_entity_name;
	}
	public void setTrade_entity_name(String trade_entity_name) {
		this.trade_entity_name = trade_entity_name;
	}
	public String getTrade_unit_price() {
		return trade_unit_price;
	}
	public void setTrade_unit_price(String trade_unit_price) {
		this.trade_unit_price = trade_unit_price;
	}
	/**
	 * Stays false until setTimeout is called; nothing here compares payment_deadline with the
	 * clock.
	 */
	public boolean isTimeout() {
		return timeout;
	}
	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}
	/**
	 * Defaults to 0 when never set, and its values are not checked here.
	 */
	public int getOrder_Type() {
		return order_Type;
	}
	public void setOrder_Type(int order_Type) {
		this.order_Type = order_Type;
	}
	/**
	 * Returns the stored array itself, not a copy, so a caller that changes its elements changes
	 * this record.
	 */
	public String[] getTrade_comm_images() {
		return trade_comm_images;
	}
	/**
	 * Keeps the caller's array by reference, so later edits by the caller show through the getter.
	 */
	public void setTrade_comm_images(String[] trade_comm_images) {
		this.trade_comm_images = trade_comm_images;
	}
	
	public String getTrade_note_type() {
		return trade_note_type;
	}
	public void setTrade_note_type(String trade_note_type) {
		this.trade_note_type = trade_note_type;
	}
	public String getTrade_to_entity() {
		return trade_to_entity;
	}
	public void setTrade_to_entity(String trade_to_entity) {
		this.trade_to_entity = trade_to_entity;
	}
	public String getTrade_to_user_name() {
		return trade_to_user_name;
	}
	public void setTrade_to_user_name(String trade_to_user_name) {
		this.trade_to_user_name = trade_to_user_name;
	}
	public String getTrade_to_entity_name() {
		return trade_to_entity_name;
	}
	public void setTrade_to_entity_name(String trade_to_entity_name) {
		this.trade_to_entity_name = trade_to_entity_name;
	}
	public String getTrade_gold_amount() {
		return trade_gold_amount;
	}
	public void setTrade_gold_amount(String trade_gold_amount) {
		this.trade_gold_amount = trade_gold_amount;
	}
	public String getTrade_comm_desc() {
		return trade_comm_desc;
	}
	public void setTrade_comm_desc(String trade_comm_desc) {
		this.trade_comm_desc = trade_comm_desc;
	}
	public String getPayment_deadline() {
		return payment_deadline;
	}
	public void setPayment_deadline(String payment_deadline) {
		this.payment_deadline = payment_deadline;
	}
	public String getTrade_comm_name() {
		return trade_comm_name;
	}
	public void setTrade_comm_name(String trade_comm_name) {
		this.trade_comm_name = trade_comm_name;
	}
	/**
	 * The date comes back as the stored text, in whatever format was set.
	 */
	public String getTrade_date() {
		return trade_date;
	}
	public void setTrade_date(String trade_date) {
		this.trade_date = trade_date;
	}
	/**
	 * The amount is text, e.g. "12.50" stays a string, so callers doing arithmetic must parse it.
	 */
	public String getTrade_amount() {
		return trade_amount;
	}
	public void setTrade_amount(String trade_amount) {
		this.trade_amount = trade_amount;
	}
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
	/**
	 * Returns the stored DeliveryAddress, or null if none was set.
	 */
	public DeliveryAddress getDeliveryAddress() {
		return deliveryAddress;
	}
	public void setDeliveryAddress(DeliveryAddress deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}
	public String getNotifica_id() {
		return notifica_id;
	}
	public void setNotifica_id(String notifica_id) {
		this.notifica_id = notifica_id;
	}
	public String getTrade_to_account() {
		return trade_to_account;
	}
	public void setTrade_to_account(String trade_to_account) {
		this.trade_to_account = trade_to_account;
	}
	public String getTrade_comm_id() {
		return trade_comm_id;
	}
	public void setTrade_comm_id(String trade_comm_id) {
		this.trade_comm_id = trade_comm_id;
	}
	/**
	 * Like the other accessors, it passes values through unchanged, null included.
	 */
	public String getTrade_price() {
		return trade_price;
	}
	public void setTrade_price(String trade_price) {
		this.trade_price = trade_price;
	}
	
	
}
