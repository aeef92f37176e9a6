/*
 * Holds one coupon record as raw strings, with coordinates, images and a linked EntityDetail, and
 * offers shallow and serialization-based deep copies. Image URLs arrive in the coupon_images array
 * and are moved into couponList on the first getCouponList call. The array is then cleared so
 * later calls do not append the same URLs again. clone runs that merge before copying, so both
 * copies share the merged list. isSuccess and getErrorMsg always report success with an empty
 * message.
 */
package customer.catalog;

import customer.autofill.FieldBinding;
import customer.parse.DataParser.JsonResult;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Coupon implements JsonResult, Serializable, Cloneable {
    private String coupon_comment_id;
    /**
     * All of these stay as raw strings. Nothing here parses prices, amounts, limits, times or star
     * counts, so callers must convert them and handle null or malformed text themselves.
     */
    private String coupon_id, coupon_name, coupon_desc, coupon_status, coupon_gold, coupon_cost_price, coupon_present_price,
            coupon_amount, coupon_purchased_amount,
            coupon_personal_purchased_amount,coupon_limit,coupon_start_time, coupon_end_time, distance, coupon_category_code,coupon_note,coupon_comment_count,coupon_avg_stars;
    /**
     * Its FieldBinding alias, coupon_entity, differs from the field name, and its accessors are
     * spelled getWnCouponsEntityInfo and setWnCouponsEntityInfo.
     */
    @FieldBinding(alias="coupon_entity") private EntityDetail WNCouponsEntityInfo;
    /**
     * Starts as null. Until a list is supplied through setCoudistancePonList, getCouponList
     * returns null and leaves coupon_images untouched.
     */
    private ArrayList<String> couponList;
    public String coupon_is_voucher;
    public String voupon_total_price;

    public String getCoupon_comment_id() {
        return coupon_comment_id;
    }

    public void setCoupon_comment_id(String coupon_comment_id) {
        this.coupon_comment_id = coupon_comment_id;
    }

    public String getVoupon_total_price() {
        return voupon_total_price;
    }

    public void setVoupon_total_price(String voupon_total_price) {
        this.voupon_total_price = voupon_total_price;
    }

    /**
     * Boxed Double, so it returns null rather than 0 when no longitude was set.
     */
    public Double getCoupon_lon() {
        return coupon_lon;
    }

    public void setCoupon_lon(Double coupon_lon) {
        this.coupon_lon = coupon_lon;
    }

    public Double getCoupon_lat() {
        return coupon_lat;
    }

    public void setCoupon_lat(Double coupon_lat) {
        this.coupon_lat = coupon_lat;
    }

    private Double coupon_lon;
    private Double coupon_lat;

    /**
     * Appends every element of images to image_urls in array order, without filtering duplicates,
     * and returns true. If either argument is null it changes nothing and returns false, which
     * tells the caller to keep the array.
     */
    private boolean parseImageUrls(ArrayList<String> image_urls, String[] images){
        boolean success = false;
        if(image_urls != null && images != null) {
            Collections.addAll(image_urls, images);
            success = true;
        }
        return success;
    }

    @FieldBinding(alias = "coupon_images")
    private String[] coupon_images;

    public String[] getCoupon_images() {
        return coupon_images;
    }

    public void setCoupon_images(String[] coupon_images) {
        this.coupon_images = coupon_images;
    }

    public ArrayList<String> getCouponList() {
        // Merges, then clears. With images [a, b] and an empty list, the first call yields [a, b]
        // and nulls the array. A second call then finds no array and returns [a, b] rather than
        // [a, b, a, b].
        if(parseImageUrls(couponList, coupon_images)) {
            coupon_images = null;
        }
        return couponList;
    }

    /**
     * Dropping the pending array first stops a later getCouponList from appending old array
     * entries onto the newly supplied list.
     */
    public void setCoudistancePonList(ArrayList<String> couponList) {
        coupon_images = null;
        this.couponList = couponList;
    }

    public String getCoupon_id() {
        return coupon_id;
    }

    public void setCoupon_id(String coupon_id) {
        this.coupon_id = coupon_id;
    }

    public String getCoupon_name() {
        return coupon_name;
    }

    public void setCoupon_name(String coupon_name) {
        this.coupon_name = coupon_name;
    }

    public String getCoupon_desc() {
        return coupon_desc;
    }

    public void setCoupon_desc(String coupon_desc) {
        this.coupon_desc = coupon_desc;
    }

    public String getCoupon_status() {
        return coupon_status;
    }

    public void setCoupon_status(String coupon_status) {
        this.coupon_status = coupon_status;
    }

    public String getCoupon_gold() {
        return coupon_gold;
    }

    public void setCoupon_gold(String coupon_gold) {
        this.coupon_gold = coupon_gold;
    }

    public String getCoupon_cost_price() {
        return coupon_cost_price;
    }

    public void setCoupon_cost_price(String coupon_cost_price) {
        this.coupon_cost_price = coupon_cost_price;
    }

    public String getCoupon_present_price() {
        return coupon_present_price;
    }

    public void setCoupon_present_price(String coupon_present_price) {
        this.coupon_present_price = coupon_present_price;
    }

    public String getCoupon_amount() {
        return coupon_amount;
    }

    public void setCoupon_amount(String coupon_amount) {
        this.coupon_amount = coupon_amount;
    }

    public String getCoupon_purchased_amount() {
        return coupon_purchased_amount;
    }

    public void setCoupon_purchased_amount(String coupon_purchased_amount) {
        this.coupon_purchased_amount = coupon_purchased_amount;
    }

    public String getCoupon_start_time() {
        return coupon_start_time;
    }

    public void setCoupon_start_time(String coupon_start_time) {
        this.coupon_start_time = coupon_start_time;
    }

    public String getCoupon_end_time() {
        return coupon_end_time;
    }

    public void setCoupon_end_time(String coupon_end_time) {
        this.coupon_end_time = coupon_end_time;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getCoupon_category_code() {
        return coupon_category_code;
    }

    public void setCoupon_category_code(String coupon_category_code) {
        this.coupon_category_code = coupon_category_code;
    }

    public String getCoupon_note() {
        return coupon_note;
    }

    public void setCoupon_note(String coupon_note) {
        this.coupon_note = coupon_note;
    }

    public String getCoupon_comment_count() {
        return coupon_comment_count;
    }

    public void setCoupon_comment_count(String coupon_comment_count) {
        this.coupon_comment_count = coupon_comment_count;
    }

    public String getCoupon_avg_stars() {
        return coupon_avg_stars;
    }

    public void setCoupon_avg_stars(String coupon_avg_stars) {
        this.coupon_avg_stars = coupon_avg_stars;
    }

    public EntityDetail getWnCouponsEntityInfo() {
        return WNCouponsEntityInfo;
    }

    public void setWnCouponsEntityInfo(
            EntityDetail WNCouponsEntityInfo) {
        this.WNCouponsEntityInfo = WNCouponsEntityInfo;
    }

    @Override
    public Coupon clone() {
        Coupon coupon = null;
        // Merging first means the copy does not also carry the array, so neither object can later
        // append it a second time to the list they share.
        getCouponList();
        try {
            // Object.clone copies field by field, so couponList, coupon_images and
            // WNCouponsEntityInfo are the same objects in the original and the copy.
            coupon = (Coupon) super.clone();
        } catch (CloneNotSupportedException e) {
            // cannot happen, this class is Cloneable
        }
        return coupon;
    }

    /**
     * Round-trips the whole object graph through Java serialization into a byte array, giving a
     * copy with its own list, array and entity; the image array is not merged first. If a
     * reachable object is not Serializable, the NotSerializableException is an IOException, so the
     * method returns null, as it does on ClassNotFoundException.
     */
    public Coupon deepClone() {
        Coupon coupon = null;
        try {
            //将对象写入到流中
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bao);
            oos.writeObject(this);
            //将对象从流中读取出来
            ByteArrayInputStream bis = new ByteArrayInputStream(bao.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            coupon = (Coupon) ois.readObject();
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return coupon;
    }

    public String getCoupon_personal_purchased_amount() {
        return coupon_personal_purchased_amount;
    }

    public void setCoupon_personal_purchased_amount(String coupon_personal_purchased_amount) {
        this.coupon_personal_purchased_amount = coupon_personal_purchased_amount;
    }

    public String getCoupon_limit() {
        return coupon_limit;
    }

    public void setCoupon_limit(String coupon_limit) {
        this.coupon_limit = coupon_limit;
    }

    /**
     * A Coupon never reports failure, and getErrorMsg below returns an empty string rather than
     * null.
     */
    @Override public boolean isSuccess() {
        return true;
    }

    @Override public String getErrorMsg() {
        return "";
    }
}
