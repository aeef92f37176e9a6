/*
 * Holds one coupon as the server sends it: a serializable bean of private fields with paired
 * getters and setters and no logic, so every value is stored and returned just as given. Coupons
 * travel inside CouponResponse and CouponListResponse. Each coupon may carry a nested Entity for
 * the business it belongs to. Only coupon_notice carries a FieldBinding alias that differs from
 * its own name. Nothing here checks ranges, order or consistency between fields, so any such rule
 * must be kept by whoever fills or reads the bean.
 */
package customer.coupon.model2;

import customer.autofill.FieldBinding;
import java.io.Serializable;

/** 与服务器约定的优惠券POJO实体类 */
public class Coupon implements Serializable {
	
	private String coupon_id; // 优惠券ID
	private String coupon_name; // 优惠券名称
	private String coupon_desc; // 优惠券描述
	private int coupon_status; // 优惠券当前状态
	/**
	 * Both prices and the member amount are held as text, so any comparison or sum needs a parse
	 * first; the bean itself never converts or checks them.
	 */
	private String coupon_cost_price; // 优惠券成本价
	private String coupon_present_price; // 优惠券售价
	private String coupon_gold; // 优惠券所需普通会员金额
	/**
	 * The FieldBinding alias is coupon_note while the field is coupon_notice; it is the only field
	 * here whose alias differs, so keep the two in step when renaming either.
	 */
	@FieldBinding(alias="coupon_note")
	private String coupon_notice; // 优惠券使用须知
	/**
	 * Nothing ties the three counts together: no setter checks that the purchased or personal
	 * count stays within the total, and all three default to 0.
	 */
	private int coupon_amount; // 优惠券总量
	private int coupon_purchased_amount; // 优惠券已购买量
	private int coupon_personal_amount; // 个人优惠券购买量
	/**
	 * Start and end are plain longs with no check that start precedes end; both read 0 until set.
	 */
	private long coupon_start_time; // 优惠券有效起始时间
	private long coupon_end_time; // 优惠券有效结束时间
	private String coupon_entity_id; // 优惠券所属实体
	/**
	 * Coordinates default to 0.0, so an unset position cannot be told apart from a real point at
	 * latitude and longitude zero.
	 */
	private double coupon_lon; // 优惠券经度
	private double coupon_lat; // 优惠券纬度
	private String coupon_images[]; // 优惠券在服务器上的图片地址
	private int coupon_category_code; // 优惠券类别代码
	private int coupon_comment_count; // 优惠券的评论条数
	private double coupon_avg_stars; // 优惠券平均评分
	private String distance; // 当前坐标到商品坐标的远近
	/**
	 * May be null; because Entity is Serializable, serializing a Coupon carries the nested entity
	 * along with it.
	 */
	private Entity coupon_entity; // 新获取优惠券图片接口与服务器
																				// 约定的coupon_entity
																				// 实体类型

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

	public int getCoupon_status() {
		return coupon_status;
	}

	public void setCoupon_status(int coupon_status) {
		this.coupon_status = coupon_status;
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

	public String getCoupon_gold() {
		return coupon_gold;
	}

	public void setCoupon_gold(String coupon_gold) {
		this.coupon_gold = coupon_gold;
	}

	public String getCoupon_notice() {
		return coupon_notice;
	}

	public void setCoupon_notice(String coupon_notice) {
		this.coupon_notice = coupon_notice;
	}

	public int getCoupon_amount() {
		return coupon_amount;
	}

	public void setCoupon_amount(int coupon_amount) {
		this.coupon_amount = coupon_amount;
	}

	public int getCoupon_purchased_amount() {
		return coupon_purchased_amount;
	}

	public void setCoupon_purchased_amount(int coupon_purchased_amount) {
		this.coupon_purchased_amount = coupon_purchased_amount;
	}

	public int getCoupon_personal_amount() {
		return coupon_personal_amount;
	}

	public void setCoupon_personal_amount(int coupon_personal_amount) {
		this.coupon_personal_amount = coupon_personal_amount;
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

	public String getCoupon_entity_id() {
		return coupon_entity_id;
	}

	public void setCoupon_entity_id(String coupon_entity_id) {
		this.coupon_entity_id = coupon_entity_id;
	}

	public double getCoupon_lon() {
		return coupon_lon;
	}

	public void setCoupon_lon(double coupon_lon) {
		this.coupon_lon = coupon_lon;
	}

	public double getCoupon_lat() {
		return coupon_lat;
	}

	public void setCoupon_lat(double coupon_lat) {
		this.coupon_lat = coupon_lat;
	}

	/**
	 * Returns the stored array itself, not a copy, so writes into it change this coupon.
	 */
	public String[] getCoupon_images() {
		return coupon_images;
	}

	/**
	 * Keeps the caller's array by reference; passing null clears the images.
	 */
	public void setCoupon_images(String[] coupon_images) {
		this.coupon_images = coupon_images;
	}

	public int getCoupon_category_code() {
		return coupon_category_code;
	}

	public void setCoupon_category_code(int coupon_category_code) {
		this.coupon_category_code = coupon_category_code;
	}

	public int getCoupon_comment_count() {
		return coupon_comment_count;
	}

	public void setCoupon_comment_count(int coupon_comment_count) {
		this.coupon_comment_count = coupon_comment_count;
	}
	
	public double getCoupon_avg_stars() {
		return coupon_avg_stars;
	}

	public void setCoupon_avg_stars(double coupon_avg_stars) {
		this.coupon_avg_stars = coupon_avg_stars;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public Entity getCoupon_entity() {
		return coupon_entity;
	}

	public void setCoupon_entity(Entity coupon_entity) {
		this.coupon_entity = coupon_entity;
	}

}
