/*
 * Holds one entry of the latest feed as plain string fields, filled through its setters by
 * LatestMessagesResponse.parse. An entry is either a seckill commodity, which sets the name,
 * price, count, time window and special seckill fields, or a public message, which sets
 * message_type and publicMessage. Both kinds set id and type. The code and error_message pair
 * backs the DataParser.JsonResult checks, where only a case-insensitive "success" counts.
 */
package customer.latest;

import java.io.Serializable;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

public class LatestItem implements DataParser.JsonResult,Serializable {

	/**
	 * Server status text; isSuccess compares it to "success" ignoring case.
	 * LatestMessagesResponse.parse does not set it on items.
	 */
	public String code;

	/**
	 * Returned unchanged by getErrorMsg, so it may be null.
	 */
	public String error_message;


	/**
	 * 最新信息类型（秒杀商品为 seckill）
	 */
	private String type;
	
	/**
	 * Copied from seckill_commodity.name; public message entries leave it null.
	 */
	private String name;
	/**
	 * 秒杀商品或普通消息 id
	 */
	private String id;
	/**
	 * 秒杀价格
	 */
	private String present_price;
	/**
	 * 原始价格
	 */
	private String cost_price;
	
	/**
	 * Kept as the raw JSON string with no date parsing here, like the time fields below.
	 */
	private String deadline;
	/**
	 * 商品图片链接，可能有多个图片
	 */
	private String[] images;
	/**
	 * 商品总数
	 */
	private String total_count;
	/**
	 * 购买商品总数
	 */
	private String purchase_count;
	/**
	 * 秒杀开始时间
	 */
	private String start_time ;
	/**
	 * 秒杀结束时间
	 */
	private String end_time ;
	/**
	 * 秒杀开始购买时间
	 */
	private String purchase_start_time ;
	/**
	 * 秒杀结束购买时间
	 */
	private String purchase_end_time ;
	/**
	 * 消息类型
	 */
	private String message_type;
	
	
	/**
	 * The alias names message_content as this field's JSON key, but LatestMessagesResponse.parse
	 * builds the PublicMessage by hand from the nested message_content text.
	 */
	@FieldBinding(alias="message_content")
	private PublicMessage publicMessage; 
	
	/**
	 * Delivery flag kept as the string the server sent; only seckill entries set it.
	 */
	private String is_delivery;
	
	private String entity_id;

	/**
	 * These three special seckill values are copied verbatim as strings from seckill_commodity.
	 * All three keys must be present, or LatestMessagesResponse.parse stops at this entry with an
	 * error.
	 */
	private String seckill_comm_is_special_seckill;
	private String seckill_comm_special_seckill_price;
	private String account_has_special_seckill;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSeckill_comm_is_special_seckill() {
		return seckill_comm_is_special_seckill;
	}

	public void setSeckill_comm_is_special_seckill(
			String seckill_comm_is_special_seckill) {
		this.seckill_comm_is_special_seckill = seckill_comm_is_special_seckill;
	}

	public String getSeckill_comm_special_seckill_price() {
		return seckill_comm_special_seckill_price;
	}

	public void setSeckill_comm_special_seckill_price(
			String seckill_comm_special_seckill_price) {
		this.seckill_comm_special_seckill_price = seckill_comm_special_seckill_price;
	}

	public String getAccount_has_special_seckill() {
		return account_has_special_seckill;
	}

	public void setAccount_has_special_seckill(String account_has_special_seckill) {
		this.account_has_special_seckill = account_has_special_seckill;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPresent_price() {
		return present_price;
	}

	public void setPresent_price(String present_price) {
		this.present_price = present_price;
	}

	public String getCost_price() {
		return cost_price;
	}

	public void setCost_price(String cost_price) {
		this.cost_price = cost_price;
	}

	public String getDeadline() {
		return deadline;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to it show up in this item.
	 */
	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

	public String getTotal_count() {
		return total_count;
	}

	public void setTotal_count(String total_count) {
		this.total_count = total_count;
	}

	public String getPurchase_count() {
		return purchase_count;
	}

	public void setPurchase_count(String purchase_count) {
		this.purchase_count = purchase_count;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getPurchase_start_time() {
		return purchase_start_time;
	}

	public void setPurchase_start_time(String purchase_start_time) {
		this.purchase_start_time = purchase_start_time;
	}

	public String getPurchase_end_time() {
		return purchase_end_time;
	}

	public void setPurchase_end_time(String purchase_end_time) {
		this.purchase_end_time = purchase_end_time;
	}

	public String getMessage_type() {
		return message_type;
	}

	public void setMessage_type(String message_type) {
		this.message_type = message_type;
	}

	public PublicMessage getPublicMessage() {
		return publicMessage;
	}

	public void setPublicMessage(PublicMessage publicMessage) {
		this.publicMessage = publicMessage;
	}

	public String getIs_delivery() {
		return is_delivery;
	}

	public void setIs_delivery(String is_delivery) {
		this.is_delivery = is_delivery;
	}

	public String getEntity_id() {
		return entity_id;
	}

	public void setEntity_id(String entity_id) {
		this.entity_id = entity_id;
	}

	/**
	 * A null code gives false; "SUCCESS" or "Success" give true, because the match ignores case.
	 */
	@Override
	public boolean isSuccess(){
		return (code != null && code.equalsIgnoreCase("success")); //$NON-NLS-1$
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
