/*
 * Holds one catalog entity as a serializable value object: identity, address, location, contact
 * and rating fields, plus images, coupons, products, reservations and other offer arrays. Shop and
 * commodity images arrive as arrays and are merged into their matching lists by the list getter on
 * first read, which then drops the array. clone() gives the copy its own image lists, and
 * deepClone() copies the whole object graph by serializing it to bytes and reading it back.
 * getCommodityID() reduces the offer arrays to one id by checking them in a fixed priority order.
 */
package customer.catalog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import customer.autofill.FieldBinding;
import customer.message.MessageBase;
import customer.coupon.model2.Product;
import customer.catalog.ProductInfo;

public class Entity2 implements Serializable, Cloneable {

	/**
	 * Codes for entity_type, spaced by 100. Nothing in this class checks entity_type against them.
	 */
	public static final int ENTITY_TYPE_SHOP     = 100;
	public static final int ENTITY_TYPE_GROUP    = 200;
	public static final int ENTITY_TYPE_ACTIVITY = 300;
	
	/**
	 * Fixes the serialized form's version, which deepClone() and any stored copies depend on.
	 * Changing it makes older serialized instances unreadable.
	 */
	private static final long serialVersionUID = -496556783028471871L;

	private int entity_id;
	private int entity_type;
	/**
	 * Stays -1 until a category is set, so -1 means "no category" rather than a real id.
	 */
	private int entity_category = -1; // default value=-1
	private String entity_name;
	private String entity_desc;
	private String entity_city;
	private String entity_address;
	/**
	 * lng and lat share the binding path "entity_location". Both default to 0 when no location is
	 * bound.
	 */
	@FieldBinding(path = "entity_location")
	private double lng = 0;
	@FieldBinding(path = "entity_location")
	private double lat = 0;
	private String entity_phone_no;
	private String entity_web;
	private int entity_account_id;
	private int entity_public_account;
	private String entity_tags;
	private int entity_status;
	private String entity_baseinfo_version_no;

	/**
	 * Distance, stars and popularity are kept as strings, so no numeric parsing happens here.
	 */
	private String entity_distance;
	private String entity_stars;
	private String entity_popularity;
	@FieldBinding(alias = "commodity_info")
	private CommodityImage[] commodityImagesArray;
	/**
	 * Starts empty, not null, so addCommodityImage() works before any getter or setter call.
	 */
	private ArrayList<CommodityImage> commodityImages = new ArrayList<CommodityImage>();
	@FieldBinding(alias = "entity_images")
	private CommodityImage[] shopImagesArray;
	private ArrayList<CommodityImage> shopImages = new ArrayList<CommodityImage>();
	@FieldBinding(alias = "coupons")
	public CouponDetail[] wNcoupons;
	@FieldBinding(alias = "products")
	public Product[] wnProducts;
	@FieldBinding(alias = "booking_products")
	public customer.model.ProductInfo[] wnReservations;
	/**
	 * public_welfare_products and spot_products carry no FieldBinding annotation, unlike the
	 * arrays above them.
	 */
	public ProductDetail[] public_welfare_products;
	public ProductInfo[] spot_products;

	private String entity_country;

	private int entity_is_fixed = 0;
	private int entity_is_service ;
	private int entity_twice_price_flag ;
	private String entity_hours;
	
	/**
	 * @return the spot_products
	 */
	public ProductInfo[] getSpot_products() {
		return spot_products;
	}

	/**
	 * @param spot_products the spot_products to set
	 */
	public void setSpot_products(ProductInfo[] spot_products) {
		this.spot_products = spot_products;
	}

	public String getEntity_hours() {
		return entity_hours;
	}

	public void setEntity_hours(String entity_hours) {
		this.entity_hours = entity_hours;
	}

	/**
	 * Returns the raw int flag rather than a boolean. It is 0 until set.
	 */
	public int isEntity_is_fixed() {
		return entity_is_fixed;
	}

	public void setEntity_is_fixed(int entity_is_fixed) {
		this.entity_is_fixed = entity_is_fixed;
	}

	public int getEntity_id() {
		return entity_id;
	}

	public void setEntity_id(int entity_id) {
		this.entity_id = entity_id;
	}

	public int getEntity_type() {
		return entity_type;
	}

	public void setEntity_type(int entity_type) {
		this.entity_type = entity_type;
	}

	public int getEntity_category() {
		return entity_category;
	}

	public void setEntity_category(int entity_category) {
		this.entity_category = entity_category;
	}

	public String getEntity_country() {
		// Only a null field is replaced by "CN". An empty string is returned as it is.
		return entity_country == null ? "CN" : entity_country;
	}

	public void setEntity_country(String entity_country) {
		this.entity_country = entity_country;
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

	public String getEntity_city() {
		return entity_city;
	}

	public void setEntity_city(String entity_city) {
		this.entity_city = entity_city;
	}

	public String getEntity_address() {
		return entity_address;
	}

	public void setEntity_address(String entity_address) {
		this.entity_address = entity_address;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public String getEntity_phone_no() {
		return entity_phone_no;
	}

	public void setEntity_phone_no(String entity_phone_no) {
		this.entity_phone_no = entity_phone_no;
	}

	public String getEntity_web() {
		return entity_web;
	}

	public void setEntity_web(String entity_web) {
		this.entity_web = entity_web;
	}

	public int getEntity_account_id() {
		return entity_account_id;
	}

	public void setEntity_account_id(int entity_account_id) {
		this.entity_account_id = entity_account_id;
	}

	public int getEntity_public_account() {
		return entity_public_account;
	}

	public void setEntity_public_account(int entity_public_account) {
		this.entity_public_account = entity_public_account;
	}

	public String getEntity_tags() {
		return entity_tags;
	}

	public void setEntity_tags(String entity_tags) {
		this.entity_tags = entity_tags;
	}

	public int getEntity_status() {
		return entity_status;
	}

	public void setEntity_status(int entity_status) {
		this.entity_status = entity_status;
	}

	public String getEntity_baseinfo_version_no() {
		return entity_baseinfo_version_no;
	}

	public void setEntity_baseinfo_version_no(String entity_baseinfo_version_no) {
		this.entity_baseinfo_version_no = entity_baseinfo_version_no;
	}

	public String getEntity_distance() {
		return entity_distance;
	}

	public void setEntity_distance(String entity_distance) {
		this.entity_distance = entity_distance;
	}

	/**
	 * Merges lazily. If the bound array and the list are both non-null, the array's elements are
	 * appended after any images already in the list, and the array is nulled so a second call does
	 * not append them again. Example: the list holds one added image and the array holds two, so
	 * the first call returns three and later calls still return three.
	 */
	public ArrayList<CommodityImage> getShopImages() {
		if (parseImages(shopImages, shopImagesArray)) {
			shopImagesArray = null;
		}
		return shopImages;
	}

	public void setShopImages(ArrayList<CommodityImage> shopImages) {
		// Drops any unmerged array so its images never leak into the replacement list. Passing
		// null leaves later getters and add/remove calls with a null list.
		shopImagesArray = null;
		this.shopImages = shopImages;
	}

	public void addShopImage(CommodityImage commodity_image) {
		// Works on the list directly and does not merge a pending array first.
		shopImages.add(commodity_image);
	}

	public void removeShopImage(int index) {
		// Removes by position, not by object. The index must lie within the list's current size,
		// which does not count images still waiting in the unmerged array.
		shopImages.remove(index);
	}

	public ArrayList<CommodityImage> getCommodityImages() {
		if (parseImages(commodityImages, commodityImagesArray)) {
			commodityImagesArray = null;
		}
		return commodityImages;
	}

	public void setCommodityImages(ArrayList<CommodityImage> commodityImages) {
		commodityImagesArray = null;
		this.commodityImages = commodityImages;
	}

	public void addCommodityImage(CommodityImage commodity_image) {
		commodityImages.add(commodity_image);
	}

	public void removeCommodityImage(int index) {
		commodityImages.remove(index);
	}

	public String getEntity_popularity() {
		return entity_popularity;
	}

	public void setEntity_popularity(String entity_popularity) {
		this.entity_popularity = entity_popularity;
	}

	public String getEntity_stars() {
		return entity_stars;
	}

	public void setEntity_stars(String entity_stars) {
		this.entity_stars = entity_stars;
	}

	// @field_value == CommodityImage[] array
	private boolean parseImages(ArrayList<CommodityImage> destList, CommodityImage[] commodityImages) {
		if (commodityImages != null && destList != null) {
			Collections.addAll(destList, commodityImages);
			return true;
		}
		return false;
	}
	
	// @field_value == SeckillCommodity array
	@FieldBinding(alias = "seckill_commodities")
	public SeckillCommodity2 [] seckillCommodities;;
	private boolean parseSeckillCommdities( ArrayList<SeckillCommodity2> destlist , SeckillCommodity2[] seckill_commodities){
		
		if (seckill_commodities != null && destlist != null) {
			Collections.addAll(destlist, seckill_commodities);
			return true;
		}
		return false;
	}
	
	// @field_value == CouponDetail or called Voucher Commodity, array
	private boolean parseVoucherCommdities( ArrayList<CouponDetail> destlist , CouponDetail[] voucher_commodities){
		
		if (voucher_commodities != null && destlist != null) {
			Collections.addAll(destlist, voucher_commodities);
			return true;
		}
		return false;
	}
	
	private boolean parseProducts(ArrayList<Product> destlist, Product[] products){
		if (products != null && destlist != null) {
			Collections.addAll(destlist, products);
			return true;
		}
		return false;
	}
	
	private boolean parseReservation(ArrayList<customer.model.ProductInfo> destlist, customer.model.ProductInfo[] reservations){
		if (reservations != null && destlist != null) {
			Collections.addAll(destlist, reservations);
			return true;
		}
		return false;
	}

	/**
	 * super.clone() copies fields shallowly, so the copy gets fresh image lists, letting add and
	 * remove on either object stay independent. The CommodityImage elements, pending arrays and
	 * offer arrays are still shared. The catch leaves the result null.
	 */
	@Override
	public Entity2 clone() {
		Entity2 entity = null;
		try {
			entity = (Entity2) super.clone();
			if (commodityImages != null) {
				entity.commodityImages = new ArrayList<CommodityImage>(commodityImages);
			}
			if (shopImages != null) {
				entity.shopImages = new ArrayList<CommodityImage>(shopImages);
			}
		}
		catch (CloneNotSupportedException e) {
		}
		return entity;
	}

	// The object must be implements Serializable.
	public Entity2 deepClone() {
		Entity2 object = null;

		try {
			// Write the object out to a byte array
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(this);

			// Make an input stream from the byte array and read a copy of object back in.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			object = (Entity2) in.readObject();
		}
		catch (IOException e) {
		}
		catch (ClassNotFoundException cnfe) {
		}
		return object;
	}

	/**
	 * Takes the id of element 0 from the first non-empty array in this order: seckill, coupons,
	 * products, reservations, public welfare, spot. Example: seckillCommodities is null, wNcoupons
	 * has length 0, and wnProducts has two entries, so the id of wnProducts[0] is returned. If
	 * every array is null or empty, the result is -1.
	 */
	public int getCommodityID(){
		int commodityID = -1;
		if(this.hasSeckillCommodity()){
			commodityID = Integer.valueOf(seckillCommodities[0].getSeckill_comm_id()).intValue();
		}else if(this.hasVoucherCommodity()){
			commodityID = Integer.valueOf(wNcoupons[0].getCoupon_id()).intValue();
		}else if(this.hasProducts()){
			commodityID = Integer.valueOf(wnProducts[0].getProduct_id()).intValue();
		}else if(this.hasReservation()){
			commodityID = Integer.valueOf(wnReservations[0].getProduct_id()).intValue();
		}else if(this.hasPublicWelfare()){
			commodityID = Integer.valueOf(public_welfare_products[0].getProduct_id()).intValue();
		}else if(this.hasSpotProducts()){
			commodityID = Integer.valueOf(spot_products[0].getProduct_id()).intValue();
		}
		
		return commodityID;
	}
	
	/**
	 * The has* checks each treat a null array and an empty array alike, returning true only when
	 * there is at least one element.
	 */
	public boolean hasSeckillCommodity(){
		if(seckillCommodities != null && seckillCommodities.length > 0){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean hasVoucherCommodity(){
		if(wNcoupons != null && wNcoupons.length > 0){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean hasProducts(){
		if(wnProducts != null && wnProducts.length > 0){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean hasReservation(){
		if(wnReservations != null && wnReservations.length > 0){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean hasSpotProducts(){
		if (spot_products != null && spot_products.length > 0)
			return true;
		return false;
	}
	
	public boolean hasPublicWelfare(){
		if(public_welfare_products != null && public_welfare_products.length >0){
			return true;
		}else{
			return false;
		}
		
	}

	/**
	 * @return the entity_delivery_charge
	 */
	public String getEntity_delivery_charge() {
		return entity_delivery_charge;
	}

	/**
	 * @param entity_delivery_charge the entity_delivery_charge to set
	 */
	public void setEntity_delivery_charge(String entity_delivery_charge) {
		this.entity_delivery_charge = entity_delivery_charge;
	}

	/**
	 * @return the entity_delivery_charge_threshold
	 */
	public String getEntity_delivery_charge_threshold() {
		return entity_delivery_charge_threshold;
	}

	/**
	 * @param entity_delivery_charge_threshold the entity_delivery_charge_threshold to set
	 */
	public void setEntity_delivery_charge_threshold(
			String entity_delivery_charge_threshold) {
		this.entity_delivery_charge_threshold = entity_delivery_charge_threshold;
	}

	/**
	 * @return the entity_delivery_range
	 */
	public String getEntity_delivery_range() {
		return entity_delivery_range;
	}

	/**
	 * @param entity_delivery_range the entity_delivery_range to set
	 */
	public void setEntity_delivery_range(String entity_delivery_range) {
		this.entity_delivery_range = entity_delivery_range;
	}

	private String entity_delivery_charge;
	private String entity_delivery_charge_threshold;
	private String entity_delivery_range;

	/**
	 * @return the entity_is_service
	 */
	public int getEntity_is_service() {
		return entity_is_service;
	}

	/**
	 * @param entity_is_service the entity_is_service to set
	 */
	public void setEntity_is_service(int entity_is_service) {
		this.entity_is_service = entity_is_service;
	}
	/**
	 * @return the entity_twice_price_flag
	 */
	public int getEntity_twice_price_flag() {
		return entity_twice_price_flag;
	}

	/**
	 * @param entity_twice_price_flag the entity_twice_price_flag to set
	 */
	public void setEntity_twice_price_flag(int entity_twice_price_flag) {
		this.entity_twice_price_flag = entity_twice_price_flag;
	}
	
	/**
	 * Public, unbound string read and written directly, with no accessors.
	 */
	public String entity_is_special_seckill;
	
	/**
	 * Bound under the alias "entity_public_msg_info".
	 */
	@FieldBinding(alias = "entity_public_msg_info")
	public MessageBase lastPublicMessage;
}
