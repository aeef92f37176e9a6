/*
 * Holds the business entity nested in a coupon reply: a serializable bean whose private fields are
 * stored and returned unchanged through paired getters and setters, with no validation.
 */
package customer.coupon.model2;

import customer.catalog.CommodityImage;
import java.io.Serializable;

/** 获取优惠券图片接口获取的新实体类型 */
public class Entity implements Serializable {
	
	private int entity_category_code; // 实体类型
	/**
	 * An int here, whereas Coupon keeps coupon_entity_id as a String, so matching the two needs a
	 * conversion.
	 */
	private int entity_id; // 实体id
	private String entity_name; // 实体名称
	private String entity_desc; // 实体描述
	private String entity_address; // 实体地址
	private String entity_cellphone; // 实体电话
	/**
	 * Serializing an Entity that holds images succeeds only if CommodityImage is itself
	 * Serializable; the array is stored and returned by reference.
	 */
	private CommodityImage[] entity_images; // 实体图片
	/**
	 * Defaults to 0.0, which reads the same as a real zero rating.
	 */
	private double entity_avg_stars; // 实体平均评分
	private String entity_account_id; //实体所属帐号id
	private String entity_country;	//实体所在国家

	public int getEntity_category_code() {
		return entity_category_code;
	}

	public void setEntity_category_code(int entity_category_code) {
		this.entity_category_code = entity_category_code;
	}

	public int getEntity_id() {
		return entity_id;
	}

	public void setEntity_id(int entity_id) {
		this.entity_id = entity_id;
	}

	public String getEntity_name() {
		return entity_name;
	}

	public void setEntity_name(String entity_name) {
		this.entity_name = entity_name;
	}

	public String getEntity_desc() {
		return entity_desc;
	}

	public void setEntity_desc(String entity_desc) {
		this.entity_desc = entity_desc;
	}

	public String getEntity_address() {
		return entity_address;
	}

	public void setEntity_address(String entity_address) {
		this.entity_address = entity_address;
	}

	public String getEntity_cellphone() {
		return entity_cellphone;
	}

	public void setEntity_cellphone(String entity_cellphone) {
		this.entity_cellphone = entity_cellphone;
	}

	public CommodityImage[] getEntity_images() {
		return entity_images;
	}

	public void setEntity_images(CommodityImage[] entity_images) {
		this.entity_images = entity_images;
	}

	public double getEntity_avg_stars() {
		return entity_avg_stars;
	}

	public void setEntity_avg_stars(double entity_avg_stars) {
		this.entity_avg_stars = entity_avg_stars;
	}
	public String getEntity_account_id() {
		return entity_account_id;
	}
	public void setEntity_account_id(String entity_account_id) {
		this.entity_account_id = entity_account_id;
	}
	public String getEntity_country() {
		return entity_country;
	}
	public void setEntity_country(String entity_country) {
		this.entity_country = entity_country;
	}
	
}
