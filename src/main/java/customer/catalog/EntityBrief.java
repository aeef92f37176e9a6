/*
 * A plain serializable holder of one shop's details: ids, type, category, name, description,
 * address, images, tags, rating, follower count and distance, each with a getter and a setter that
 * do no checks or conversion. No serialVersionUID is declared, so Java derives one from the
 * class's shape, and adding or changing fields makes earlier serialized copies unreadable.
 */
package customer.catalog;

import java.io.Serializable;

/**
 * 店家信息
 */
public class EntityBrief implements Serializable {

	/**
	 * Every field starts as null until its setter runs; nothing here fills defaults, so readers
	 * must handle null.
	 */
	private String entity_id;
	private String entity_type;
    private String entity_category;
	private String entity_name;
	private String entity_desc;
	private String entity_address;
	/**
	 * Serializing an EntityBrief while this array is set also needs CommodityImage to be
	 * Serializable. Otherwise writing fails with NotSerializableException.
	 */
	private CommodityImage[] entity_images;
	private String entity_tags;
	/**
	 * Rating, follower count and distance are kept as text exactly as given, so any sorting or
	 * arithmetic must parse them first.
	 */
	private String entity_avg_stars;
	private String entity_follow_count;
	private String entity_distance;
	public String getEntity_id() {
		return entity_id;
	}
	public void setEntity_id(String entity_id) {
		this.entity_id = entity_id;
	}
	public String getEntity_type() {
		return entity_type;
	}
	public void setEntity_type(String entity_type) {
		this.entity_type = entity_type;
	}
	public String getEntity_category() {
		return entity_category;
	}
	public void setEntity_category(String entity_category) {
		this.entity_category = entity_category;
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
	public CommodityImage[] getEntity_images() {
		return entity_images;
	}
	/**
	 * The array reference is stored as passed and the getter returns that same array, so changing
	 * its elements afterwards changes this object too.
	 */
	public void setEntity_images(CommodityImage[] entity_images) {
		this.entity_images = entity_images;
	}
	public String getEntity_tags() {
		return entity_tags;
	}
	public void setEntity_tags(String entity_tags) {
		this.entity_tags = entity_tags;
	}
	public String getEntity_avg_stars() {
		return entity_avg_stars;
	}
	public void setEntity_avg_stars(String entity_avg_stars) {
		this.entity_avg_stars = entity_avg_stars;
	}
	public String getEntity_follow_count() {
		return entity_follow_count;
	}
	public void setEntity_follow_count(String entity_follow_count) {
		this.entity_follow_count = entity_follow_count;
	}
	public String getEntity_distance() {
		return entity_distance;
	}
	public void setEntity_distance(String entity_distance) {
		this.entity_distance = entity_distance;
	}
    
	
	
}
