/*
 * Holds one coupon's details as plain strings plus its image URLs. isSuccess and getErrorMsg
 * always report success, so any failure has to be detected elsewhere. The image URLs arrive as a
 * raw array. On first read they are moved into a list, and the array is then cleared so they are
 * never copied twice.
 */
package customer.catalog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

public class CouponDetail implements DataParser.JsonResult, Serializable, Cloneable {
    private String coupon_id;
    private String coupon_entity_id;
    private String coupon_name;
    private String coupon_desc;
    private String coupon_cost_price;
    private String coupon_present_price;
    private String coupon_gold;
    /**
     * The alias is the same as the field name.
     */
    @FieldBinding(alias = "coupon_amount")
    private String coupon_amount;
    private String coupon_purchased_amount;
    private String coupon_start_time;
    private String coupon_end_time;
    private String coupon_category_code;
    /**
     * Pending image URLs; getCoupon_images_list empties them into coupon_images_list and then sets
     * this to null.
     */
    private String[] coupon_images;

    public String getCoupon_entity_id() {
        return coupon_entity_id;
    }

    public void setCoupon_entity_id(String coupon_entity_id) {
        this.coupon_entity_id = coupon_entity_id;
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

    public String getCoupon_gold() {
        return coupon_gold;
    }

    public void setCoupon_gold(String coupon_gold) {
        this.coupon_gold = coupon_gold;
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

    public String getCoupon_category_code() {
        return coupon_category_code;
    }

    public void setCoupon_category_code(String coupon_category_code) {
        this.coupon_category_code = coupon_category_code;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }

    /**
     * Starts as an empty list, so reading it with no images returns an empty list, not null.
     */
    private ArrayList<String> coupon_images_list = new ArrayList<String>();

    /**
     * Appends rather than replaces: a list ["a"] with urls {"b","c"} becomes ["a","b","c"].
     * Returns false, adding nothing, when either argument is null.
     */
    private boolean parseImageUrls(ArrayList<String> list, String[] img_urls) {
        boolean isCopied = false;
        if (list == null || img_urls == null) {
            return isCopied;
        }
        Collections.addAll(list, img_urls);
        isCopied = true;
        return isCopied;
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes show up in this object.
     */
    public ArrayList<String> getCoupon_images_list() {
        // The array is nulled after a copy; without that, a second call would add the same URLs
        // again, giving {"x"} then ["x","x"].
        if (parseImageUrls(this.coupon_images_list, this.coupon_images)) {
            this.coupon_images = null;
        }
        return coupon_images_list;
    }

    public void setCoupon_images_list(ArrayList<String> coupon_images_list) {
        // The array is cleared so that pending URLs are not later appended to the list passed in.
        // If that list is null, the getter returns null.
        coupon_images = null;
        this.coupon_images_list = coupon_images_list;
    }

    public String getCoupon_id() {
        return coupon_id;
    }

    public void setCoupon_id(String coupon_id) {
        this.coupon_id = coupon_id;
    }
}
