/*
 * Data bean for one seckill commodity, holding text, times, prices, images and int codes. As a
 * JsonResult it always reports success with an empty message. Prices, times and the personal
 * amount are strings, while category, entity id, amount, shipping, shipping charge and the
 * special-seckill value are ints that read 0 when never set. Ten setters return the value just
 * assigned and the other seven return void.
 */
package customer.seckill;

import customer.parse.DataParser.JsonResult;
import java.io.Serializable;
import java.util.ArrayList;

public class SeckillCommodity implements JsonResult, Serializable {
    private String seckill_comm_twice_price;
    private String seckill_comm_note;
    private String seckill_comm_desc;
    /**
     * Stored and returned as the same list object with no copy, and null until set.
     */
    private ArrayList<String> seckill_comm_images;
    /**
     * All four times are raw text. Nothing here parses or compares them, so the order of start,
     * end and the purchase window is not checked.
     */
    private String seckill_comm_start_time;
    /**
     * 秒杀结束时间
     */
    private String seckill_comm_end_time;
    /**
     * 秒杀开始购买时间
     */
    private String seckill_comm_purchase_start_time;
    /**
     * 秒杀结束购买时间
     */
    private String seckill_comm_purchase_end_time;
    /**
     * Primitive ints, so an unset value reads as 0, which cannot be told apart from an explicit 0.
     */
    private int seckill_comm_category_code;
    private int seckill_comm_entity_id;
    private int seckill_comm_amount;
    private String seckill_comm_present_price;
    private String seckill_comm_cost_price;
    private String seckill_comm_name;
    private String seckill_comm_personal_amount;
    private int seckill_comm_shipping_charge;
    private int seckill_comm_shipping;
    /**
     * Public fields with no accessors, read and written directly. The int reads 0 and the price
     * null until assigned.
     */
    public int seckill_comm_is_special_seckill;
    public String seckill_comm_special_seckill_price;

    public String getSeckill_comm_twice_price() {
        return seckill_comm_twice_price;
    }

    public void setSeckill_comm_twice_price(String seckill_comm_twice_price) {
        this.seckill_comm_twice_price = seckill_comm_twice_price;
    }

    public String getSeckill_comm_note() {
        return seckill_comm_note;
    }

    public void setSeckill_comm_note(String seckill_comm_note) {
        this.seckill_comm_note = seckill_comm_note;
    }

    public int getSeckill_comm_shipping() {
        return seckill_comm_shipping;
    }

    public void setSeckill_comm_shipping(int seckill_comm_shipping) {
        this.seckill_comm_shipping = seckill_comm_shipping;
    }

    public String getSeckill_comm_name() {
        return seckill_comm_name;
    }

    /**
     * Returns the assigned value: setSeckill_comm_name("x") yields "x", and passing null stores
     * and returns null.
     */
    public String setSeckill_comm_name(String seckill_comm_name) {
        return this.seckill_comm_name = seckill_comm_name;
    }

    public String getSeckill_comm_cost_price() {
        return seckill_comm_cost_price;
    }

    public String setSeckill_comm_cost_price(String seckill_comm_cost_price) {
        return this.seckill_comm_cost_price = seckill_comm_cost_price;
    }

    public String getSeckill_comm_present_price() {
        return seckill_comm_present_price;
    }

    public String setSeckill_comm_present_price(String seckill_comm_present_price) {
        return this.seckill_comm_present_price = seckill_comm_present_price;
    }

    public int getSeckill_comm_amount() {
        return seckill_comm_amount;
    }

    /**
     * Returns the new amount, so setSeckill_comm_amount(5) yields 5.
     */
    public int setSeckill_comm_amount(int seckill_comm_amount) {
        return this.seckill_comm_amount = seckill_comm_amount;
    }

    public String getSeckill_comm_start_time() {
        return seckill_comm_start_time;
    }

    public String setSeckill_comm_start_time(String seckill_comm_start_time) {
        return this.seckill_comm_start_time = seckill_comm_start_time;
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

    public String getSeckill_comm_end_time() {
        return seckill_comm_end_time;
    }

    public String setSeckill_comm_end_time(String seckill_comm_end_time) {
        return this.seckill_comm_end_time = seckill_comm_end_time;
    }

    public int getSeckill_comm_entity_id() {
        return seckill_comm_entity_id;
    }

    public int setSeckill_comm_entity_id(int seckill_comm_entity_id) {
        return this.seckill_comm_entity_id = seckill_comm_entity_id;
    }

    public int getSeckill_comm_category_code() {
        return seckill_comm_category_code;
    }

    public int setSeckill_comm_category_code(int seckill_comm_category_code) {
        return this.seckill_comm_category_code = seckill_comm_category_code;
    }

    public ArrayList<String> getSeckill_comm_images() {
        return seckill_comm_images;
    }

    public ArrayList<String> setSeckill_comm_images(ArrayList<String> seckill_comm_images) {
        return this.seckill_comm_images = seckill_comm_images;
    }

    public String getSeckill_comm_desc() {
        return seckill_comm_desc;
    }

    public String setSeckill_comm_desc(String seckill_comm_desc) {
        return this.seckill_comm_desc = seckill_comm_desc;
    }

    /**
     * Held as a string while seckill_comm_amount is an int, so comparing the two needs the caller
     * to convert.
     */
    public void setSeckill_comm_personal_amount(String seckill_comm_personal_amount) {
        this.seckill_comm_personal_amount = seckill_comm_personal_amount;
    }

    public String getSeckill_comm_personal_amount() {
        return seckill_comm_personal_amount;
    }

    /**
     * Always true, because this bean has no status field of its own.
     */
    @Override public boolean isSuccess() {
        return true;
    }

    @Override public String getErrorMsg() {
        return "";
    }

    /**
     * Int charge that reads 0 when never set.
     */
    public int getSeckill_comm_shipping_charge() {
        return seckill_comm_shipping_charge;
    }

    public void setSeckill_comm_shipping_charge(int seckill_comm_shipping_charge) {
        this.seckill_comm_shipping_charge = seckill_comm_shipping_charge;
    }
}
