/*
 * Holds one seckill comment as strings only, including numeric-looking values such as the star
 * rating, useful count and create date, which are stored unparsed. Each field is public and also
 * has a getter and setter, so both routes read and write the same storage, and no setter checks
 * its value.
 */
package customer.order2;

import java.io.Serializable;

public class SeckillComment implements Serializable{
	//评论ID
	public String seckill_comment_id;
	//商品ID
	public String seckill_comm_id;
	//商家ID
	public String seckill_entity_id;
	//评分
	public String comment_star;
	//content
	public String comment_content;
	//赞的个数
	public String comment_useful_count;
	//commit date
	public String comment_create_date;
	//下单用户名
	public String comment_user_name;
	/**
	 * Starts null, like every other field, until it is set directly or through setComment_type.
	 */
	public String comment_type;

	
	public String getSeckill_comment_id() {
		return seckill_comment_id;
	}
	public void setSeckill_comment_id(String seckill_comment_id) {
		this.seckill_comment_id = seckill_comment_id;
	}
	public String getSeckill_comm_id() {
		return seckill_comm_id;
	}
	public void setSeckill_comm_id(String seckill_comm_id) {
		this.seckill_comm_id = seckill_comm_id;
	}
	
	public String getSeckill_entity_id() {
		return seckill_entity_id;
	}
	public void setSeckill_entity_id(String seckill_entity_id) {
		this.seckill_entity_id = seckill_entity_id;
	}
	/**
	 * The star rating comes back as the stored text, so callers must parse it themselves, e.g. "4"
	 * to 4. A non-numeric value is not rejected here.
	 */
	public String getComment_star() {
		return comment_star;
	}
	public void setComment_star(String comment_star) {
		this.comment_star = comment_star;
	}
	public String getComment_content() {
		return comment_content;
	}
	public void setComment_content(String comment_content) {
		this.comment_content = comment_content;
	}
	public String getComment_useful_count() {
		return comment_useful_count;
	}
	public void setComment_useful_count(String comment_useful_count) {
		this.comment_useful_count = comment_useful_count;
	}
	public String getComment_create_date() {
		return comment_create_date;
	}
	public void setComment_create_date(String comment_create_date) {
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
	/**
	 * Like the other setters, it replaces the value with whatever is passed, null included.
	 */
	public void setComment_type(String comment_type) {
		this.comment_type = comment_type;
	}	
}
