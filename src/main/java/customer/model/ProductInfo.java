/*
 * Serializable product record with private fields behind plain getters and setters and no logic of
 * its own. Identity, text, price, amount, rating and distance are strings, product start and end
 * times are long, booking times are strings, and location is a nullable Double. The owning entity
 * is a nested EntityInfo read from the product_entity key. Serializing a product therefore also
 * serializes that entity and its images.
 */
package customer.model;

import java.io.Serializable;

import customer.autofill.FieldBinding;

public class ProductInfo implements Serializable {

	private String product_id;
	private String product_name;
	private String product_desc;
	/**
	 * Price and amount stay strings; no numeric parsing or rounding happens in this class.
	 */
	private String product_price;
	private String product_amount;
	/**
	 * Product times are long while the booking times below are strings; this class fixes no unit
	 * or format and converts neither.
	 */
	private long product_start_time;
	private long product_end_time;
	/**
	 * Plain int id of the owning entity, kept apart from reservationEntityInfo; nothing here keeps
	 * the two in step.
	 */
	private int product_entity_id;
	private int product_category_code; // 类别code
	/**
	 * Stored as int, not boolean, so any integer is accepted; 0 is the default.
	 */
	private int product_is_home_service;
	private String product_note;
	private String[] product_images;
	private String product_keywords;
	private String booking_start_time;
	private String booking_end_time;
	private String booking_service_start_time;
	private String booking_service_end_time;
	/**
	 * Int flag whose values are not checked or interpreted here.
	 */
	private int booking_service_time_flag;

	private int product_status;
	/**
	 * Boxed so an absent coordinate stays null; unboxing a null value to double throws
	 * NullPointerException.
	 */
	private Double product_lon;
	private Double product_lat;

	private String distance;

	private String product_comment_count;
	private String product_avg_stars;

	/**
	 * The JSON key product_entity is mapped onto this field through the alias, since the key and
	 * the field name differ.
	 */
	@FieldBinding(alias = "product_entity")
	private EntityInfo reservationEntityInfo;

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getProduct_desc() {
		return product_desc;
	}

	public void setProduct_desc(String product_desc) {
		this.product_desc = product_desc;
	}

	public String getProduct_price() {
		return product_price;
	}

	public void setProduct_price(String product_price) {
		this.product_price = product_price;
	}

	public String getProduct_amount() {
		return product_amount;
	}

	public void setProduct_amount(String product_amount) {
		this.product_amount = product_amount;
	}

	public long getProduct_start_time() {
		return product_start_time;
	}

	public void setProduct_start_time(long product_start_time) {
		this.product_start_time = product_start_time;
	}

	public long getProduct_end_time() {
		return product_end_time;
	}

	public void setProduct_end_time(long product_end_time) {
		this.product_end_time = product_end_time;
	}

	public int getProduct_entity_id() {
		return product_entity_id;
	}

	public void setProduct_entity_id(int product_entity_id) {
		this.product_entity_id = product_entity_id;
	}

	public int getProduct_category_code() {
		return product_category_code;
	}

	public void setProduct_category_code(int product_category_code) {
		this.product_category_code = product_category_code;
	}

	public int getProduct_is_home_service() {
		return product_is_home_service;
	}

	public void setProduct_is_home_service(int product_is_home_service) {
		this.product_is_home_service = product_is_home_service;
	}

	public String getProduct_note() {
		return product_note;
	}

	public void setProduct_note(String product_note) {
		this.product_note = product_note;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes this product.
	 */
	public String[] getProduct_images() {
		return product_images;
	}

	/**
	 * Keeps the caller's array rather than a copy.
	 */
	public void setProduct_images(String[] product_images) {
		this.product_images = product_images;
	}

	public String getProduct_keywords() {
		return product_keywords;
	}

	public void setProduct_keywords(String product_keywords) {
		this.product_keywords = product_keywords;
	}

	public String getBooking_start_time() {
		return booking_start_time;
	}

	public void setBooking_start_time(String booking_start_time) {
		this.booking_start_time = booking_start_time;
	}

	public String getBooking_end_time() {
		return booking_end_time;
	}

	public void setBooking_end_time(String booking_end_time) {
		this.booking_end_time = booking_end_time;
	}

	public String getBooking_service_start_time() {
		return booking_service_start_time;
	}

	public void setBooking_service_start_time(String booking_service_start_time) {
		this.booking_service_start_time = booking_service_start_time;
	}

	public String getBooking_service_end_time() {
		return booking_service_end_time;
	}

	public void setBooking_service_end_time(String booking_service_end_time) {
		this.booking_service_end_time = booking_service_end_time;
	}

	public int getBooking_service_time_flag() {
		return booking_service_time_flag;
	}

	public void setBooking_service_time_flag(int booking_service_time_flag) {
		this.booking_service_time_flag = booking_service_time_flag;
	}

	public int getProduct_status() {
		return product_status;
	}

	public void setProduct_status(int product_status) {
		this.product_status = product_status;
	}

	/**
	 * May return null when no longitude was set.
	 */
	public Double getProduct_lon() {
		return product_lon;
	}

	public void setProduct_lon(Double product_lon) {
		this.product_lon = product_lon;
	}

	public Double getProduct_lat() {
		return product_lat;
	}

	public void setProduct_lat(Double product_lat) {
		this.product_lat = product_lat;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getProduct_comment_count() {
		return product_comment_count;
	}

	public void setProduct_comment_count(String product_comment_count) {
		this.product_comment_count = product_comment_count;
	}

	public String getProduct_avg_stars() {
		return product_avg_stars;
	}

	public void setProduct_avg_stars(String product_avg_stars) {
		this.product_avg_stars = product_avg_stars;
	}

	/**
	 * Returns the nested entity itself; calling its getEntityImageList changes that same object.
	 */
	public EntityInfo getReservationEntityInfo() {
		return reservationEntityInfo;
	}

	public void setReservationEntityInfo(EntityInfo reservationEntityInfo) {
		this.reservationEntityInfo = reservationEntityInfo;
	}
}
