/*
 * Serializable product record with string ids, prices, stock counts, times and delivery terms,
 * boxed Double coordinates and an array of image URLs. The owning shop is held twice, as an
 * EntityInfo and as an EntityDetail, and both fields carry the product_entity binding alias.
 * Alongside these sit per-product cart values: a total count, a BigDecimal total price and a
 * processState that takes the three PROCESS_ constants. clone copies field references only,
 * deepClone copies the whole graph through serialization, and isSuccess is always true.
 */
package customer.catalog;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 产品信息
 *
 */
public class ProductInfo implements DataParser.JsonResult, Serializable,Cloneable{
	
	//商品id
	private String product_id;

	//商品名称
	private String product_name;
	
	//商品备注
	private String product_note;

	//商品图片
	@FieldBinding(alias="product_images")
	private String[] product_images;

	//店家信息
	@FieldBinding(alias="product_entity")
	private EntityInfo wnProductEntityInfo;

	// The same shop, as the spot-product screens read it.
	@FieldBinding(alias="product_entity")
	private EntityDetail cashCommodityEntityInfo;

	// Price of a spot product.
	private String product_special_price;

	/**
	 * A primitive int, so it reads 0 when never set, unlike the String ids that read null.
	 */
	private int product_entity_id;
	
	//商品描述
	private String product_desc;

	//商品价格
	private String product_price;	
    
    //剩余库存
	private String product_amount;
	
	//商品类目 Code
	private String product_category_code;
	
	//已售倍数
	private String product_purchased_amount;

	//商品状态
	private String product_status;

	//商品结束时间
	private String product_end_time;
	
	//商品开始时间
	private String product_start_time;
	
	//商品开始预定时间
	private String product_book_start_time;
	
	//商品结束预定时间
	private String product_book_end_time;

	//商品收货时间标识
	private String product_receive_time_flag;
	
	//商品开始收货时间
	private String product_receive_start_time;

	//商品结束收货时间
	private String product_receive_end_time;
	
	//商品配送金额起点
	private String product_delivery_charge_threshold;
	
	//商品配送费用
	private String product_delivery_charge;
	
	//商品配送范围
	private String product_delivery_range;

	//商品平均星级
	private String product_avg_stars;
	
	//该商品的星评数量
	private String product_comment_count;
	
	//与当前用户距离
	private String distance;
	
	//买多少倍
	private int product_total_count;
	
	//当前购物车总价格
	private BigDecimal product_total_price;
    
	//用于标志当前是否处于处理中状态 
	private int processState;

	//定金支付
	private String product_gold;
	
	//是否预定
	private String product_is_book;
	
	//经度
	private Double product_lon;
	
	//纬度
	private Double product_lat;
	
	//关键词
	private String product_keywords;
	
	//是否包邮
	private String product_is_shipping;
	
	/**
	 * Values for processState; a new object starts at 0, which is PROCESS_WAITING, and
	 * setProcessState accepts any int without checking it against these three.
	 */
	public final static int PROCESS_WAITING  = 0;
	public final static int PROCESS_PROCESS  = 1;
	public final static int PROCESS_ENDING   = 2;
	
	/**
	 * Primitive, so 0 until set; nothing here checks it against product_amount.
	 */
	public int getProduct_total_count() {
		return product_total_count;
	}

	public void setProduct_total_count(int product_total_count) {
		this.product_total_count = product_total_count;
	}
	
	/**
	 * Null until set, so callers adding to it must check first.
	 */
	public BigDecimal getProduct_total_price() {
		return product_total_price;
	}

	/**
	 * Stored as given; this class never derives it from product_price and product_total_count, so
	 * any link between them is up to the caller.
	 */
	public void setProduct_total_price(BigDecimal product_total_price) {
		this.product_total_price = product_total_price;
	}

	
	public int getProcessState() {
		return processState;
	}

	public void setProcessState(int processState) {
		this.processState = processState;
	}

	/**
	 * Times are plain strings; no format is parsed or checked here.
	 */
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

	public void setProduct_delivery_charge_threshold(String product_delivery_charge_threshold) {
		this.product_delivery_charge_threshold = product_delivery_charge_threshold;
	}



	/**
	 * Boxed, so null when absent; unboxing a null into a double throws NullPointerException.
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

	/**
	 * Returns the stored array itself, so writing into it changes this object and any shallow
	 * clone.
	 */
	public String[] getProduct_images() {
		return product_images;
	}

	public void setProduct_images(String[] product_images) {
		this.product_images = product_images;
	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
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

	public String getProduct_status() {
		return product_status;
	}

	public void setProduct_status(String product_status) {
		this.product_status = product_status;
	}

	public String getProduct_gold() {
		return product_gold;
	}

	public void setProduct_gold(String product_gold) {
		this.product_gold = product_gold;
	}

	/**
	 * Kept as a String, so arithmetic needs a conversion such as new
	 * BigDecimal(getProduct_price()), which throws NumberFormatException for text that is not a
	 * number.
	 */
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

	public String getProduct_purchased_amount() {
		return product_purchased_amount;
	}

	public void setProduct_purchased_amount(String product_purchased_amount) {
		this.product_purchased_amount = product_purchased_amount;
	}

	public String getProduct_end_time() {
		return product_end_time;
	}

	public void setProduct_end_time(String product_end_time) {
		this.product_end_time = product_end_time;
	}

	public String getProduct_category_code() {
		return product_category_code;
	}

	public void setProduct_category_code(String product_category_code) {
		this.product_category_code = product_category_code;
	}

	/**
	 * Kept as the string received; this class computes no distance from product_lat and
	 * product_lon.
	 */
	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getProduct_note() {
		return product_note;
	}

	public void setProduct_note(String product_note) {
		this.product_note = product_note;
	}
	
    /**
     * Appends values to urls and returns true only when both are non-null; an empty array still
     * returns true.
     */
    private boolean parseImageUrls(ArrayList<String> urls, String[] values) {
		boolean isSuccess = false;
		if (urls != null && values != null) {
			Collections.addAll(urls, values);
			isSuccess = true;
		}
		return isSuccess;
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
	 * Returned as raw text; no boolean conversion happens here.
	 */
	public String getProduct_is_book() {
		return product_is_book;
	}

	public void setProduct_is_book(String product_is_book) {
		this.product_is_book = product_is_book;
	}

	/**
	 * Writes wnProductEntityInfo, the field getWnProductEntityInfo reads, although the setter name
	 * differs.
	 */
	public void setWnCouponsEntityInfo(EntityInfo wnProductEntityInfo) {
		this.wnProductEntityInfo = wnProductEntityInfo;
	}

	public EntityInfo getWnProductEntityInfo() {
		return wnProductEntityInfo;
	}

	/**
	 * Has no setter here; it shares the product_entity alias with wnProductEntityInfo.
	 */
	public EntityDetail getCashCommodityEntityInfo() {
		return cashCommodityEntityInfo;
	}

	/**
	 * Kept apart from product_price; neither getter falls back to the other when one is null.
	 */
	public String getProduct_special_price() {
		return product_special_price;
	}

	public void setProduct_special_price(String product_special_price) {
		this.product_special_price = product_special_price;
	}

	/**
	 * Independent of the shop objects; nothing here keeps it equal to their entity_id strings.
	 */
	public int getProduct_entity_id() {
		return product_entity_id;
	}

	public void setProduct_entity_id(int product_entity_id) {
		this.product_entity_id = product_entity_id;
	}

    /**
     * Shallow: the copy shares product_images and both shop objects with the original, so editing
     * a shared shop or writing into the image array through one shows in the other; the BigDecimal
     * and Strings it also shares are immutable.
     */
    @Override
	public ProductInfo clone() {
		ProductInfo stu = null;
		try {
			stu = (ProductInfo) super.clone();
		} catch (CloneNotSupportedException e) {

		}
		return stu;
	}

	/**
	 * Serializes this object, both shop objects and their images into a byte array and reads them
	 * back, so nothing is shared with the original; if any part fails to serialize, writeObject
	 * throws, the error is swallowed and null is returned.
	 */
	public ProductInfo deepClone() {
		ProductInfo stu = null;
		try {

			// 将对象写到流里
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(this);

			// 从流里读出来
			ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
			ObjectInputStream oi = new ObjectInputStream(bi);
			stu = (ProductInfo) (oi.readObject());

		} catch (IOException e) {

		} catch (ClassNotFoundException e) {

		}
		return stu;
	}


	public String getProduct_is_shipping() {
		return product_is_shipping;
	}

	public void setProduct_is_shipping(String product_is_shipping) {
		this.product_is_shipping = product_is_shipping;
	}

	public String getProduct_keywords() {
		return product_keywords;
	}

	public void setProduct_keywords(String product_keywords) {
		this.product_keywords = product_keywords;
	}

	/**
	 * No status field is kept, so the result always reports success with an empty message.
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
