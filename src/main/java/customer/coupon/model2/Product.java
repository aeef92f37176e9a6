/*
 * Holds one product from a product-list reply and doubles as a JsonResult that always reports
 * success. Almost every field is text that passes through plain getters and setters; the image
 * URLs are the exception. Raw URLs arrive in the product_images array and are moved into
 * product_images_list the first time getProduct_images_list is called, after which the array is
 * dropped. The constructor's empty list and the setter's clearing of the array keep that hand-over
 * from running twice or into the wrong list.
 */
package customer.coupon.model2;

import customer.parse.DataParser.JsonResult;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/** 查询商品列表接口获取的商品实体bean */
public class Product implements JsonResult, Serializable , Cloneable {
	/**
	 * Three states, 0 to 2, named for the processState field; this class never reads them or
	 * checks processState against them, so any int set is kept.
	 */
	public static final int PROCESS_WAITING = 0;
	public static final int PROCESS_PROCESS = 1;
	public static final int PROCESS_ENDING = 2;

	private String product_id; // 当前商品id
	private String product_entity_id; // 商品所属实体id
	private String product_name; // 商品名称
	private String product_desc; // 商品描述
	private String product_price; // 商品价格
	private String product_gold; // 达人要求的会员金额
	private String product_amount; // 商品总量
	private String product_purchased_amount; // 商品已经购买的数量
	/**
	 * Flags, counts, times and prices alike are kept as strings, so their format is whatever the
	 * server sent and callers must parse them.
	 */
	private String product_is_shipping; // 商品是否需要送货
	private String product_end_time; // 商品购买结束时间
	private String product_start_time; // 商品购买开始时间
	private String product_book_start_time; // 商品订购开始时间
	private String product_book_end_time; // 商品订购结束时间
	private String product_status; // 商品当前状态
	private String product_category_code; // 商品当前类别
	private String product_keywords; // 商品搜索关键字
	private String product_is_book; // 商品是否需要提前订购
	private String product_delivery_charge; // 商品配送费
	private String product_delivery_range; // 商品配送范围
	private String product_receive_start_time;// 商品上门服务开始有效时间
	private String product_receive_end_time; // 商品上门服务结束有效时间
	private String product_receive_time_flag; //上门服务时间段标识
	private String product_delivery_charge_threshold;// 达到免配送费商品数量
	private String product_images[]; // 商品图片的url地址，解析后置空
	private ArrayList<String> product_images_list;// 已解析的商品图片集合

	/**
	 * Kept apart from product_status: nothing here derives one from the other.
	 */
	private int processState;//商品当前状态

	public String getProduct_entity_id() {
		return product_entity_id;
	}

	public void setProduct_entity_id(String product_entity_id) {
		this.product_entity_id = product_entity_id;
	}

	public String getProduct_start_time() {
		return product_start_time;
	}

	public void setProduct_start_time(String product_start_time) {
		this.product_start_time = product_start_time;
	}

	public String getProduct_book_start_time() {
		return product_book_start_time;
	}

	public void setProduct_book_start_time(String product_book_start_time) {
		this.product_book_start_time = product_book_start_time;
	}

	public String getProduct_book_end_time() {
		return product_book_end_time;
	}

	public void setProduct_book_end_time(String product_book_end_time) {
		this.product_book_end_time = product_book_end_time;
	}

	public String getProduct_receive_time_flag() {
		return product_receive_time_flag;
	}

	public void setProduct_receive_time_flag(String product_receive_time_flag) {
		this.product_receive_time_flag = product_receive_time_flag;
	}

	public String getProduct_delivery_charge_threshold() {
		return product_delivery_charge_threshold;
	}

	public void setProduct_delivery_charge_threshold(
			String product_delivery_charge_threshold) {
		this.product_delivery_charge_threshold = product_delivery_charge_threshold;
	}

	public int getProcessState() {
		return processState;
	}

	public void setProcessState(int processState) {
		this.processState = processState;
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

	public String getProduct_is_shipping() {
		return product_is_shipping;
	}

	public void setProduct_is_shipping(String product_is_shipping) {
		this.product_is_shipping = product_is_shipping;
	}

	public String getProduct_end_time() {
		return product_end_time;
	}

	public void setProduct_end_time(String product_end_time) {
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

	public String getProduct_keywords() {
		return product_keywords;
	}

	public void setProduct_keywords(String product_keywords) {
		this.product_keywords = product_keywords;
	}

	public String getProduct_is_book() {
		return product_is_book;
	}

	public void setProduct_is_book(String product_is_book) {
		this.product_is_book = product_is_book;
	}

	public String getProduct_delivery_charge() {
		return product_delivery_charge;
	}

	public void setProduct_delivery_charge(String product_delivery_charge) {
		this.product_delivery_charge = product_delivery_charge;
	}

	public String getProduct_delivery_range() {
		return product_delivery_range;
	}

	public void setProduct_delivery_range(String product_delivery_range) {
		this.product_delivery_range = product_delivery_range;
	}

	public String getProduct_receive_start_time() {
		return product_receive_start_time;
	}

	public void setProduct_receive_start_time(String product_receive_start_time) {
		this.product_receive_start_time = product_receive_start_time;
	}

	public String getProduct_receive_end_time() {
		return product_receive_end_time;
	}

	public void setProduct_receive_end_time(String product_receive_end_time) {
		this.product_receive_end_time = product_receive_end_time;
	}

	/**
	 * Appends every raw URL to the list and returns true only when both the list and the array are
	 * non-null; otherwise it leaves the list untouched and returns false. Entries go after any the
	 * list already holds, in array order, duplicates included.
	 */
	private boolean parseImageUrls(ArrayList<String> imagesUrlList,
			String[] originImageUrls) {
		boolean result = false;
		if (null != imagesUrlList && null != originImageUrls) {
			result = true;
			Collections.addAll(imagesUrlList, originImageUrls);
		}

		return result;
	}

	public ArrayList<String> getProduct_images_list() {
		// Merge, then drop the array so repeat calls add nothing more. Example: product_images {a,
		// b} with an empty list gives [a, b] and a null array; a second call sees the null array,
		// parseImageUrls returns false, and the list stays [a, b]. Without the nulling each call
		// would append a and b again.
		if (parseImageUrls(product_images_list, product_images)) {
			product_images = null;
		}
		// Returns the live list rather than a copy, and null if the setter stored null.
		return product_images_list;
	}

	public void setProduct_images_list(ArrayList<String> product_images_list) {
		// Clearing the raw array first means a later getter call cannot merge stale URLs into the
		// newly supplied list.
		this.product_images = null;
		this.product_images_list = product_images_list;
	}

	public Product() {
		super();
		// Starts with an empty list so the first getter call has somewhere to merge the raw URLs;
		// were it null, parseImageUrls would return false and the array would never be moved.
		product_images_list = new ArrayList<String>();
	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	/**
	 * A bare Product is always treated as a successful result, with an empty error message below,
	 * since it carries no status code of its own.
	 */
	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getErrorMsg() {
		return "";
	}

}
