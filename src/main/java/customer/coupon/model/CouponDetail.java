/*
 * Holds one coupon trade record together with the entity and entity account it belongs to. It is
 * the type of MyCouponDetailResponse.my_coupon_detail and of each element of
 * MyCouponsResponse.my_coupon. Each field has a plain getter and setter with no validation or
 * conversion. Prices, counts, totals and the purchase time are Strings, the validity window uses
 * longs, and the entity and account IDs use ints, so callers must convert before comparing across
 * these groups.
 */
package customer.coupon.model;

import java.io.Serializable;

public class CouponDetail implements Serializable {

	/**
	 * Trade identifiers are text, so leading zeros or non-digit characters pass through unchanged.
	 */
	private String coupon_trade_detail_id;
	private String coupon_trade_no;
	/**
	 * Status and type are free strings; this class checks them against no set of allowed values.
	 */
	private String coupon_status;
	private String coupon_type;
	// 美券id
	private String coupon_id;
	private String coupon_name;
	private String coupon_desc;
	private String coupon_count;
	/**
	 * Face value and the prices are strings, so they must be parsed before comparing or summing; a
	 * plain string comparison orders "10" before "9".
	 */
	private String coupon_face_value;
	private String coupon_cost_price;
	private String coupon_present_price;
	// 当前美券是否支持支付
	private String coupon_pay_flag;
	/**
	 * Gold and cash totals are text as well, and nothing here ties them to the purchase amount.
	 */
	private String coupon_gold_total;
	private String coupon_cash_total;
	private String coupon_purchase_amount;
	/**
	 * Purchase time is a String while the start and end times below are longs, so the two kinds of
	 * time need different handling.
	 */
	private String coupon_purchase_time;
	/**
	 * Start and end default to 0 when not filled in, and this class does not check that start
	 * precedes end.
	 */
	private long coupon_start_time;
	private long coupon_end_time;
	/**
	 * The setter stores the given array itself and the getter returns it, so later changes to that
	 * array are seen through this object; it is null when never set.
	 */
	private String[] coupon_images;
	
	/**
	 * Entity ID is an int here but a String in CouponComment, so matching the two needs a
	 * conversion.
	 */
	private int coupon_entity_id;
	private String coupon_entity_name;
	private String coupon_entity_phone;
	private int coupon_entity_account_id;
	private String coupon_entity_account_username;
	
	/**
	 * Like coupon_images, this array is stored and returned by reference and stays null until set.
	 */
	private String[] coupon_biz_no;

	public String getCoupon_trade_detail_id() {
		return coupon_trade_detail_id;
	}
	
	public void setCoupon_trade_detail_id(String coupon_trade_detail_id) {
		this.coupon_trade_detail_id = coupon_trade_detail_id;
	}

	public String getCoupon_trade_no() {
		return coupon_trade_no;
	}
	
	public void setCoupon_trade_no(String coupon_trade_no) {
		this.coupon_trade_no = coupon_trade_no;
	}

	public String getCoupon_status() {
		return coupon_status;
	}

	public void setCoupon_status(String coupon_status) {
		this.coupon_status = coupon_status;
	}

	public String getCoupon_type() {
		return coupon_type;
	}

	public void setCoupon_type(String coupon_type) {
		this.coupon_type = coupon_type;
	}

	public String getCoupon_id() {
		return coupon_id;
	}

	public void setCoupon_id(String coupon_id) {
		this.coupon_id = coupon_id;
	}

	public String getCoupon_name() {
		return coupon_name;
	}

	public void setCoupon_name(String coupon_name) {
		this.coupon_name = coupon_name;
	}

	public String getCoupon_desc() {
		return coupon_desc;
	}

	public void setCoupon_desc(String coupon_desc) {
		this.coupon_desc = coupon_desc;
	}

	public String getCoupon_count() {
		return coupon_count;
	}

	public void setCoupon_count(String coupon_count) {
		this.coupon_count = coupon_count;
	}

	public String getCoupon_face_value() {
		return coupon_face_value;
	}

	public void setCoupon_face_value(String coupon_face_value) {
		this.coupon_face_value = coupon_face_value;
	}

	public String getCoupon_cost_price() {
		return coupon_cost_price;
	}

	public void setCoupon_cost_price(String coupon_cost_price) {
		this.coupon_cost_price = coupon_cost_price;
	}

	public String getCoupon_present_price() {
		return coupon_present_price;
	}

	public void setCoupon_present_price(String coupon_present_price) {
		this.coupon_present_price = coupon_present_price;
	}

	public String getCoupon_pay_flag() {
		return coupon_pay_flag;
	}

	public void setCoupon_pay_flag(String coupon_pay_flag) {
		this.coupon_pay_flag = coupon_pay_flag;
	}

	public String getCoupon_gold_total() {
		return coupon_gold_total;
	}

	public void setCoupon_gold_total(String coupon_gold_total) {
		this.coupon_gold_total = coupon_gold_total;
	}

	public String getCoupon_cash_total() {
		return coupon_cash_total;
	}

	public void setCoupon_cash_total(String coupon_cash_total) {
		this.coupon_cash_total = coupon_cash_total;
	}

	public String getCoupon_purchase_amount() {
		return coupon_purchase_amount;
	}

	public void setCoupon_purchase_amount(String coupon_purchase_amount) {
		this.coupon_purchase_amount = coupon_purchase_amount;
	}

	public String getCoupon_purchase_time() {
		return coupon_purchase_time;
	}

	public void setCoupon_purchase_time(String coupon_purchase_time) {
		this.coupon_purchase_time = coupon_purchase_time;
	}

	public long getCoupon_start_time() {
		return coupon_start_time;
	}

	public void setCoupon_start_time(long coupon_start_time) {
		this.coupon_start_time = coupon_start_time;
	}

	public long getCoupon_end_time() {
		return coupon_end_time;
	}

	public void setCoupon_end_time(long coupon_end_time) {
		this.coupon_end_time = coupon_end_time;
	}

	public String[] getCoupon_images() {
		return coupon_images;
	}

	public void setCoupon_images(String[] coupon_images) {
		this.coupon_images = coupon_images;
	}

	public int getCoupon_entity_id() {
		return coupon_entity_id;
	}
	
	public void setCoupon_entity_id(int coupon_entity_id) {
		this.coupon_entity_id = coupon_entity_id;
	}
	
	public String getCoupon_entity_name() {
		return coupon_entity_name;
	}
	
	public void setCoupon_entity_name(String coupon_entity_name) {
		this.coupon_entity_name = coupon_entity_name;
	}
	
	public String getCoupon_entity_phone() {
		return coupon_entity_phone;
	}
	
	public void setCoupon_entity_phone(String coupon_entity_phone) {
		this.coupon_entity_phone = coupon_entity_phone;
	}
	
	public int getCoupon_entity_account_id() {
		return coupon_entity_account_id;
	}
	
	public void setCoupon_entity_account_id(int coupon_entity_account_id) {
		this.coupon_entity_account_id = coupon_entity_account_id;
	}
	
	public String getCoupon_entity_account_username() {
		return coupon_entity_account_username;
	}
	
	public void setCoupon_entity_account_username(
			String coupon_entity_account_username) {
		this.coupon_entity_account_username = coupon_entity_account_username;
	}

	public String[] getCoupon_biz_no() {
		return coupon_biz_no;
	}

	public void setCoupon_biz_no(String[] coupon_biz_no) {
		this.coupon_biz_no = coupon_biz_no;
	}
	
	

}
