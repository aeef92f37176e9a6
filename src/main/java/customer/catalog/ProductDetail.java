/*
 * Plain bean describing one product, filled through paired getters and setters, with no logic of
 * its own. Prices, gold, counts and amounts are kept as strings, while the start and end times are
 * longs and the star average an int, so those default to 0 when never set. It also nests the
 * owning entity as an EntityInfo and is Serializable, so serializing succeeds only if that nested
 * object can be serialized too.
 */
package customer.catalog;

import java.io.Serializable;

public class ProductDetail implements Serializable{

	private String product_id;
	private String product_name;
	private String product_desc;
	/**
	 * Price and gold are text; callers must parse them before doing arithmetic, and nothing here
	 * keeps them numeric.
	 */
	private String product_price;
	private String product_gold;
	/**
	 * Amount, purchased amount and personal amount are also text, so comparing them as strings
	 * would order "9" after "10".
	 */
	private String product_amount;
	private String product_purchased_amount;
	private String product_personal_amount;
	/**
	 * Times are primitive longs: a product with no times set reports 0 for both, not null.
	 */
	private long product_start_time;
	private long product_end_time;
	private String product_status;
	private String product_category_code;
	/**
	 * The getter returns this very array, not a copy, so changes to its elements alter the
	 * product.
	 */
	private String[] product_images;
	private String product_keywords;
	private String product_note;
	private String product_comment_count;
	private EntityInfo product_entity;
	/**
	 * Primitive int, so an unset star average reads as 0 and cannot be told apart from a real
	 * zero.
	 */
	private int product_avg_stars;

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

	public String getProduct_gold() {
		return product_gold;
	}

	public void setProduct_gold(String product_gold) {
		this.product_gold = product_gold;
	}

	public String getProduct_amount() {
		return product_amount;
	}

	public void setProduct_amount(String product_amount) {
		this.product_amount = product_amount;
	}

	public String getProduct_purchased_amount() {
		return product_purchased_amount;
	}

	public void setProduct_purchased_amount(String product_purchased_amount) {
		this.product_purchased_amount = product_purchased_amount;
	}

	public String getProduct_personal_amount() {
		return product_personal_amount;
	}

	public void setProduct_personal_amount(String product_personal_amount) {
		this.product_personal_amount = product_personal_amount;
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

	public String getProduct_status() {
		return product_status;
	}

	public void setProduct_status(String product_status) {
		this.product_status = product_status;
	}

	public String getProduct_category_code() {
		return product_category_code;
	}

	public void setProduct_category_code(String product_category_code) {
		this.product_category_code = product_category_code;
	}

	public String[] getProduct_images() {
		return product_images;
	}

	public void setProduct_images(String[] product_images) {
		this.product_images = product_images;
	}

	public String getProduct_keywords() {
		return product_keywords;
	}

	public void setProduct_keywords(String product_keywords) {
		this.product_keywords = product_keywords;
	}

	public String getProduct_note() {
		return product_note;
	}

	public void setProduct_note(String product_note) {
		this.product_note = product_note;
	}

	public String getProduct_comment_count() {
		return product_comment_count;
	}

	public void setProduct_comment_count(String product_comment_count) {
		this.product_comment_count = product_comment_count;
	}

	public int getProduct_avg_stars() {
		return product_avg_stars;
	}

	public void setProduct_avg_stars(int product_avg_stars) {
		this.product_avg_stars = product_avg_stars;
	}

	public EntityInfo getProduct_entity() {
		return product_entity;
	}

	/**
	 * Stores the reference as given; later changes to that EntityInfo show through this product.
	 */
	public void setProduct_entity(EntityInfo product_entity) {
		this.product_entity = product_entity;
	}

}
