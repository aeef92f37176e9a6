/*
 * Plain data holder for one comment on a coupon, used as the element type of
 * CouponCommentsResponse.comments. Every field has a getter and setter that store and return the
 * value with no checks.
 */
package customer.coupon.model;

import java.io.Serializable;

public class CouponComment implements Serializable {

	private int coupon_comment_id;
	private int coupon_id;
	/**
	 * Entity ID is kept as a String here, while coupon_id and the comment ID are ints.
	 */
	private String coupon_entity_id;
	private String comment_content;
	/**
	 * A double, so a fractional rating such as 4.5 is kept as given.
	 */
	private double comment_star;
	/**
	 * Text rather than a number, so parse it before any arithmetic; it is null when unset, whereas
	 * the primitive fields read 0.
	 */
	private String comment_useful_count;
	/**
	 * Creation time as a long; it reads 0 when never set.
	 */
	private long comment_create_date;
	private String comment_user_name;
	private String comment_type;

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
}
