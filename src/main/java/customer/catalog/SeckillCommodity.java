/*
 * Holds one flash-sale commodity's data: prices, amounts, times, location, images, shipping,
 * ratings, a nested Entity and a process state. Several fields take their values from differently
 * named keys through FieldBinding aliases. Image URLs arrive as an array and are moved into a list
 * the first time the list is read; the array is then cleared so they are not copied twice. clone
 * makes a shallow copy after that move. deepClone copies the whole object through serialization.
 * isSuccess and getErrorMsg always report success.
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
import customer.parse.DataParser;

public class SeckillCommodity implements DataParser.JsonResult, Serializable, Cloneable {
    /**
     * These constants are not used inside this class; processState is a plain int that
     * setProcessState stores without checking it against them.
     */
    public static final int PROCESS_WAITING = 0;
    public static final int PROCESS_PROCESS = 1;
    public static final int PROCESS_ENDING = 2;
    /**
     * These are ints, while seckill_comm_status is a String, so comparing the two needs a
     * conversion.
     */
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_DISABLE = 0;
    /**
     * These three are public and are read and written directly, with no accessors.
     */
    public String account_has_special_seckill;
    public String seckill_comm_is_special_seckill;
    public String seckill_comm_special_seckill_price;
    /**
     * Boxed Double, so the coordinates stay null when they were never set, rather than becoming
     * 0.0.
     */
    private Double seckill_comm_lon;
    private Double seckill_comm_lat;
    private String seckill_total_price;
    private String seckill_comm_id;
    private String seckill_comm_name;
    private String seckill_comm_purchase_start_time;
    private String seckill_comm_purchase_end_time;
    private String seckill_comm_desc;
    /**
     * The aliases bind keys to fields with other names: present price to current price, cost price
     * to old price, purchased amount to sold amount, shipping to pickup way, and seckill_entity to
     * the entity field.
     */
    @FieldBinding(alias = "seckill_comm_present_price")
    private String seckill_comm_current_price;
    @FieldBinding(alias = "seckill_comm_cost_price")
    private String seckill_comm_old_price;
    @FieldBinding(alias = "seckill_comm_amount")
    private String seckill_comm_amount;
    @FieldBinding(alias = "seckill_comm_purchased_amount")
    private String seckill_comm_sold_amount;
    private String seckill_comm_start_time;
    private String seckill_comm_end_time;
    private String distance;
    private String seckill_comm_category_code;
    @FieldBinding(alias = "seckill_comm_images")
    private String[] seckill_comm_image_urls;
    @FieldBinding(alias = "seckill_comm_shipping")
    private String seckill_comm_pickup_way;
    private String seckill_comm_note;
    private String seckill_comm_comment_count;
    private String seckill_comm_avg_stars;
    @FieldBinding(alias = "seckill_entity")
    private Entity WNSeckillEntityInfo;
    private String seckill_comm_gold;
    // 秒杀商品状态
    private String seckill_comm_status;
    /**
     * Set only through setProcessState, with no range check.
     */
    private int processState;

    private String seckill_comm_personal_purchased_amount;
    private String seckill_comm_limit;
    private String seckill_comm_twice_price;
    
    public Double getSeckill_comm_lon() {
        return seckill_comm_lon;
    }

    public void setSeckill_comm_lon(Double seckill_comm_lon) {
        this.seckill_comm_lon = seckill_comm_lon;
    }

    public Double getSeckill_comm_lat() {
        return seckill_comm_lat;
    }

    public void setSeckill_comm_lat(Double seckill_comm_lat) {
        this.seckill_comm_lat = seckill_comm_lat;
    }

    public String getSeckill_total_price() {
        return seckill_total_price;
    }

    public void setSeckill_total_price(String seckill_total_price) {
        this.seckill_total_price = seckill_total_price;
    }

    public String getSeckill_comm_id() {
        return seckill_comm_id;
    }

    public void setSeckill_comm_id(String seckill_comm_id) {
        this.seckill_comm_id = seckill_comm_id;
    }

    public String getSeckill_comm_name() {
        return seckill_comm_name;
    }

    public void setSeckill_comm_name(String seckill_comm_name) {
        this.seckill_comm_name = seckill_comm_name;
    }

    public String getSeckill_comm_purchase_start_time() {
        return seckill_comm_purchase_start_time;
    }

    public void setSeckill_comm_purchase_start_time(String seckill_comm_purchase_start_time) {
        this.seckill_comm_purchase_start_time = seckill_comm_purchase_start_time;
    }

    public String getSeckill_comm_purchase_end_time() {
        return seckill_comm_purchase_end_time;
    }

    public void setSeckill_comm_purchase_end_time(String seckill_comm_purchase_end_time) {
        this.seckill_comm_purchase_end_time = seckill_comm_purchase_end_time;
    }

    public String getSeckill_comm_desc() {
        return seckill_comm_desc;
    }

    public void setSeckill_comm_desc(String seckill_comm_desc) {
        this.seckill_comm_desc = seckill_comm_desc;
    }

    public String getSeckill_comm_status() {
        return seckill_comm_status;
    }

    public void setSeckill_comm_status(String seckill_comm_status) {
        this.seckill_comm_status = seckill_comm_status;
    }

    public String getSeckill_comm_gold() {
        return seckill_comm_gold;
    }

    public void setSeckill_comm_gold(String seckill_comm_gold) {
        this.seckill_comm_gold = seckill_comm_gold;
    }

    public String getSeckill_comm_current_price() {
        return seckill_comm_current_price;
    }

    public void setSeckill_comm_current_price(String seckill_comm_current_price) {
        this.seckill_comm_current_price = seckill_comm_current_price;
    }

    public String getSeckill_comm_old_price() {
        return seckill_comm_old_price;
    }

    public void setSeckill_comm_old_price(String seckill_comm_old_price) {
        this.seckill_comm_old_price = seckill_comm_old_price;
    }

    public String getSeckill_comm_amount() {
        return seckill_comm_amount;
    }

    public void setSeckill_comm_amount(String seckill_comm_amount) {
        this.seckill_comm_amount = seckill_comm_amount;
    }

    public String getSeckill_comm_sold_amount() {
        return seckill_comm_sold_amount;
    }

    public void setSeckill_comm_sold_amount(String seckill_comm_sold_amount) {
        this.seckill_comm_sold_amount = seckill_comm_sold_amount;
    }

    public String getSeckill_comm_start_time() {
        return seckill_comm_start_time;
    }

    public void setSeckill_comm_start_time(String seckill_comm_start_time) {
        this.seckill_comm_start_time = seckill_comm_start_time;
    }

    public String getSeckill_comm_end_time() {
        return seckill_comm_end_time;
    }

    public void setSeckill_comm_end_time(String seckill_comm_end_time) {
        this.seckill_comm_end_time = seckill_comm_end_time;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getSeckill_comm_category_code() {
        return seckill_comm_category_code;
    }

    public void setSeckill_comm_category_code(String seckill_comm_category_code) {
        this.seckill_comm_category_code = seckill_comm_category_code;
    }

    public String getSeckill_comm_pickup_way() {
        return seckill_comm_pickup_way;
    }

    public void setSeckill_comm_pickup_way(String seckill_comm_pickup_way) {
        this.seckill_comm_pickup_way = seckill_comm_pickup_way;
    }

    public String getSeckill_comm_note() {
        return seckill_comm_note;
    }

    public void setSeckill_comm_note(String seckill_comm_note) {
        this.seckill_comm_note = seckill_comm_note;
    }

    public String getSeckill_comm_comment_count() {
        return seckill_comm_comment_count;
    }

    public void setSeckill_comm_comment_count(String seckill_comm_comment_count) {
        this.seckill_comm_comment_count = seckill_comm_comment_count;
    }

    public String getSeckill_comm_avg_stars() {
        return seckill_comm_avg_stars;
    }

    public void setSeckill_comm_avg_stars(String seckill_comm_avg_stars) {
        this.seckill_comm_avg_stars = seckill_comm_avg_stars;
    }

    public Entity getWNSeckillEntityInfo() {
        return WNSeckillEntityInfo;
    }

    public void setWNSeckillEntityInfo(Entity entity) {
        this.WNSeckillEntityInfo = entity;
    }

    public void setSeckill_comm_image_urls(String[] seckill_comm_image_urls) {
        this.seckill_comm_image_urls = seckill_comm_image_urls;
    }

    /**
     * Starts as an empty list, so reading it with no images gives an empty list, not null.
     */
    private ArrayList<String> seckill_comm_image_list = new ArrayList<String>();

    /**
     * Appends rather than replaces: a list ["a"] with urls {"b"} becomes ["a","b"]. Returns false,
     * adding nothing, when either argument is null.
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
     * Returns the live list, not a copy. Nulling the array after a copy keeps a second call from
     * adding the same URLs again.
     */
    public ArrayList<String> getSeckill_comm_image_list() {
        if (parseImageUrls(this.seckill_comm_image_list, this.seckill_comm_image_urls)) {
            this.seckill_comm_image_urls = null;
        }
        return seckill_comm_image_list;
    }

    public void setSeckill_comm_image_list(ArrayList<String> seckill_comm_image_list) {
        // The array is cleared so that pending URLs are not appended later to the list passed in.
        // Passing null makes the getter return null.
        this.seckill_comm_image_urls = null;
        this.seckill_comm_image_list = seckill_comm_image_list;
    }

    public String getSeckill_comm_limit() {
        return seckill_comm_limit;
    }

    public void setSeckill_comm_limit(String seckill_comm_limit) {
        this.seckill_comm_limit = seckill_comm_limit;
    }

    public String getSeckill_comm_twice_price() {
        return seckill_comm_twice_price;
    }

    public void setSeckill_comm_twice_price(String seckill_comm_twice_price) {
        this.seckill_comm_twice_price = seckill_comm_twice_price;
    }

    public String getSeckill_comm_personal_purchased_amount() {
        return seckill_comm_personal_purchased_amount;
    }

    public void setSeckill_comm_personal_purchased_amount(String seckill_comm_personal_purchased_amount) {
        this.seckill_comm_personal_purchased_amount = seckill_comm_personal_purchased_amount;
    }

    @Override
    public SeckillCommodity clone() {
        SeckillCommodity commodity = null;
        // Moves any pending URLs into the list and nulls the array before copying, so neither
        // object holds an array that would later be appended to the shared list a second time.
        getSeckill_comm_image_list();
        try {
            // This class implements Cloneable, so the catch is not reached and the result is
            // non-null.
            commodity = (SeckillCommodity) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return commodity;
    }

    // Copies the whole object graph through Java serialization
    public SeckillCommodity deepClone() {
        SeckillCommodity commodity = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(this);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            commodity = (SeckillCommodity) objectInputStream.readObject();
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return commodity;
    }

    public int getProcessState() {
        return processState;
    }

    public void setProcessState(int processState) {
        this.processState = processState;
    }

    @Override
    public boolean isSuccess() {
        // Always true and getErrorMsg always returns "", so this object never reports a parse
        // failure itself.
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }
}
