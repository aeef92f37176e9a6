/*
 * Holds one comment on either a product or a coupon. It has a separate set of IDs for each kind,
 * plus shared content, star score, useful count, creation time, author name and a type string, all
 * read and written through bean accessors.
 */
package customer.account;

import java.io.Serializable;

public class TradeComment implements Serializable {
	
	/**
	 * The product and coupon ID fields are independent, and nothing here decides which set carries
	 * values; unset int IDs read as 0.
	 */
	private int product_comment_id; //商品评论id
	private int product_id;			//对应的商品id	
	private String product_entity_id;//对应的商品的实体id
	private int coupon_comment_id;	//优惠券评论的id
	private int coupon_id;			//对应的优惠券id
	private String coupon_entity_id;//对应的优惠券的实体id
	/**
	 * Content text as stored, with no length or null checks applied.
	 */
	private String comment_content;
	/**
	 * Stored as a double, so fractional scores such as 4.5 are kept exactly as set.
	 */
	private double comment_star;
	/**
	 * Held as a String, so it must be parsed before any arithmetic or numeric sorting.
	 */
	private String comment_useful_count;
	/**
	 * A long passed through unchanged, with no unit conversion here.
	 */
	private long comment_create_date;
	private String comment_user_name;
	private String comment_type; //评论类型
	
	public int getCoupon_comment_id() {
		return coupon_comment_id;
	}
	public void setCoupon_comment_id(int coupon_comment_id) {
		this.coupon_comment_id = coupon_comment_id;
	}
	public int getCoupon_id() {
		return coupon_id;
	}
	public void setCoupon_id(int coupon_id) {
		this.coupon_id = coupon_id;
	}
	public String getCoupon_entity_id() {
		return coupon_entity_id;
	}
	public void setCoupon_entity_id(String coupon_entity_id) {
		this.coupon_entity_id = coupon_entity_id;
	}
	public String getComment_content() {
		return comment_content;
	}
	public void setComment_content(String comment_content) {
		this.comment_content = comment_content;
	}
	public double getComment_star() {
		return comment_star;
	}
	public void setComment_star(double comment_star) {
		this.comment_star = comment_star;
	}
	public String getComment_useful_count() {
		return comment_useful_count;
	}
	public void setComment_useful_count(String comment_useful_count) {
		this.comment_useful_count = comment_useful_count;
	}
	public long getComment_create_date() {
		return comment_create_date;
	}
	public void setComment_create_date(long comment_create_date) {
		this.comment_create_date = comment_create_date;
	}
	public String getComment_user_name() {
		return comment_user_name;
	}
	public void setComment_user_name(String comment_user_name) {
		this.comment_user_name = comment_user_name;
	}
	public String getComment_type() {
		return comment_type;
	}
	public void setComment_type(String comment_type) {
		this.comment_type = comment_type;
	}
	public int getProduct_comment_id() {
		return product_comment_id;
	}
	public void setProduct_comment_id(int product_comment_id) {
		this.product_comment_id = product_comment_id;
	}
	public int getProduct_id() {
		return product_id;
	}
	public void setProduct_id(int product_id) {
		this.product_id = product_id;
	}
	public String getProduct_entity_id() {
		return product_entity_id;
	}
	public void setProduct_entity_id(String product_entity_id) {
		this.product_entity_id = product_entity_id;
	}
}
