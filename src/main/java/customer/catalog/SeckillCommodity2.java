/*
 * Models one flash-sale commodity that is filled from its fields, read through accessors and
 * copied in two ways. Numbers such as prices, stock, sold count and end time are stored as text
 * and parsed only when getSeckill_comm_remain or hasFinish needs them. Images arrive as an array
 * and are folded once into a list by getSeckill_comm_image_list, which clone calls first so the
 * shallow copy never carries a pending array. deepClone instead copies the whole object graph
 * through Java serialization. isSuccess and getErrorMsg report a fixed success, so an instance is
 * never treated as a failed reply.
 */
package customer.catalog;

import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.NumberUtils;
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
import java.util.Date;

public class SeckillCommodity2 implements JsonResult, Serializable, Cloneable {
    private static final String TAG = "WNSeckilCommodity";

    /**
     * Status and process constants are plain ints; within this class only setProcessState assigns
     * processState, and nothing derives it from the times.
     */
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_DISABLE = 0;
    /**
     * SUPPORT_COIN is 0, the same value isSupportCoin starts with.
     */
    public static final int SUPPORT_COIN = 0;
    public static final int PROCESS_PROCESS = 1;
    public static final int PROCESS_WAITING = 0;
    public static final int PROCESS_ENDING = 2;

    public String getSeckill_comm_twice_price() {
        return seckill_comm_twice_price;
    }

    public void setSeckill_comm_twice_price(String seckill_comm_twice_price) {
        this.seckill_comm_twice_price = seckill_comm_twice_price;
    }

    public int getNewUser() {
        return newUser;
    }

    private String seckill_comm_id;
    private String seckill_comm_name;
    private String seckill_comm_desc;
    @FieldBinding(alias = "seckill_comm_cost_price")
    private String seckill_comm_old_price; // 商品原价
    @FieldBinding(alias = "seckill_comm_present_price")
    private String seckill_comm_current_price; // 限时价格
    private String seckill_comm_category_code;

    @FieldBinding(alias = "seckill_comm_images")
    private String[] seckill_comm_image_urls;

    private String seckill_comm_start_time; // 秒杀活动开始时间
    private String seckill_comm_end_time; // 秒杀活动结束时间(s)
    private String seckill_comm_status;
    private String seckill_comm_purchase_start_time; // 秒杀活动中限制购买开始时间
    private String seckill_comm_purchase_end_time; // 秒杀活动中限制购买结束时间
    private String seckill_comm_twice_price; // 再次参与秒杀商品价格
    /**
     * A few fields, like this one, are public and have no accessors, so they are read and written
     * directly.
     */
    public String seckill_comm_personal_amount; // 秒杀中单人限量
    @FieldBinding(alias = "seckill_comm_purchased_amount")
    private String seckill_comm_sold; // 已经售出数量

    @FieldBinding(alias = "seckill_comm_amount")
    private String seckill_comm_amount; // 秒杀商品限量

    public String seckill_comm_note; // 商品公告信息
    public String account_has_special_seckill; // 当前用户是否拥有特权性质的秒杀权限
    private String seckill_comm_gold;
    public String seckill_comm_is_special_seckill;

    // 特权秒杀时的抢购价格
    public String seckill_comm_special_seckill_price;

    private int processState;
    private long timeToStartSeckill;
    /**
     * Starts as an empty list, so getSeckill_comm_image_list returns a non-null list unless
     * setSeckill_comm_image_list stores null.
     */
    private ArrayList<String> seckill_comm_image_list = new ArrayList<String>();
    private String seckill_comm_shipping;
    private int isSupportCoin = SUPPORT_COIN;
    private int newUser;
    private String entity_distance;

    /**
     * Builds a short debug text from id, name and description; a null field shows as the word
     * null.
     */
    public String info() {
        return "id:" + seckill_comm_id + " name:" + seckill_comm_name
                + " desc:" + seckill_comm_desc;
    }

    /**
     * Shallow copy: the clone shares the image list and other referenced objects with this one, so
     * adding to one list changes both.
     */
    @Override
    public SeckillCommodity2 clone() {
        SeckillCommodity2 o = null;
        // Folds any pending URL array into the list before copying; otherwise the original and the
        // copy would share the list but each keep the array, and reading images from both would
        // append the same URLs twice.
        getSeckill_comm_image_list();
        // Since the class implements Cloneable, super.clone does not throw here, so the result is
        // not null.
        try {
            o = (SeckillCommodity2) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }

    public void setSeckill_comm_purchase_start_time(
            String seckill_comm_purchase_start_time) {
        this.seckill_comm_purchase_start_time = seckill_comm_purchase_start_time;
    }

    public String getSeckill_comm_purchase_start_time() {
        return seckill_comm_purchase_start_time;
    }

    public void setSeckill_comm_purchase_end_time(
            String seckill_comm_purchase_end_time) {
        this.seckill_comm_purchase_end_time = seckill_comm_purchase_end_time;
    }

    public String getSeckill_comm_purchase_end_time() {
        return seckill_comm_purchase_end_time;
    }

    /**
     * 注意：要调用deepClone方法，此类的成员属性必须全部实现Serializable接口
     */
    public SeckillCommodity2 deepClone() {
        // Writes this object to an in-memory byte buffer and reads it back, giving a copy with no
        // shared references; on an IOException or ClassNotFoundException it returns null.
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream bis = null;
        SeckillCommodity2 commodity = null;
        try {
            bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // Pending image URLs are copied as they stand, since this path does not fold them into
            // the list first.
            oos.writeObject(this);

            bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            commodity = (SeckillCommodity2) ois.readObject();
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

    public String getSeckill_comm_desc() {
        return seckill_comm_desc;
    }

    public void setSeckill_comm_desc(String seckill_comm_desc) {
        this.seckill_comm_desc = seckill_comm_desc;
    }

    public String getSeckill_comm_old_price() {
        return seckill_comm_old_price;
    }

    public void setSeckill_comm_old_price(String seckill_comm_old_price) {
        this.seckill_comm_old_price = seckill_comm_old_price;
    }

    public String getSeckill_comm_current_price() {
        return seckill_comm_current_price;
    }

    public void setSeckill_comm_current_price(String seckill_comm_current_price) {
        this.seckill_comm_current_price = seckill_comm_current_price;
    }

    public String getSeckill_comm_gold() {
        return seckill_comm_gold;
    }

    public void setSeckill_comm_gold(String seckill_comm_gold) {
        this.seckill_comm_gold = seckill_comm_gold;
    }

    public String getAccount_has_special_seckill() {
        return account_has_special_seckill;
    }

    public void setAccount_has_special_seckill(
            String account_has_special_seckill) {
        this.account_has_special_seckill = account_has_special_seckill;
    }

    public String getSeckill_comm_amount() {
        return seckill_comm_amount;
    }

    public void setSeckill_comm_amount(String seckill_comm_amount) {
        this.seckill_comm_amount = seckill_comm_amount;
    }

    /**
     * Remaining stock is amount minus sold, returned as text: amount "100" with sold "37" gives
     * "63", and sold above amount, such as 120 against 100, gives "-20".
     */
    public String getSeckill_comm_remain() {
        return "" + (NumberUtils.toLong(seckill_comm_amount) - NumberUtils.toLong(seckill_comm_sold));
    }

    public String getSeckill_comm_sold() {
        return seckill_comm_sold;
    }

    public void setSeckill_comm_sold(String seckill_comm_sold) {
        this.seckill_comm_sold = seckill_comm_sold;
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

    public String getSeckill_comm_status() {
        return seckill_comm_status;
    }

    public void setSeckill_comm_status(String seckill_comm_status) {
        this.seckill_comm_status = seckill_comm_status;
    }

    public String getSeckill_comm_category_code() {
        return seckill_comm_category_code;
    }

    public void setSeckill_comm_category_code(String seckill_comm_category_code) {
        this.seckill_comm_category_code = seckill_comm_category_code;
    }

    public int getIsSupportCoin() {
        return isSupportCoin;
    }

    public void setIsSupportCoin(int isSupportCoin) {
        this.isSupportCoin = isSupportCoin;
    }

    public String getSeckill_comm_shipping() {
        return seckill_comm_shipping;
    }

    public long getTimeToStartSeckill() {
        return timeToStartSeckill;
    }

    public String getEntity_distance() {
        return entity_distance;
    }

    public void setEntity_distance(String entity_distance) {
        this.entity_distance = entity_distance;
    }

    public void setTimeToStartSeckill(long timeToStartSeckill) {
        this.timeToStartSeckill = timeToStartSeckill;
    }

    public void setSeckill_comm_shipping(String seckill_comm_shipping) {
        this.seckill_comm_shipping = seckill_comm_shipping;
    }

    public void setSeckill_comm_image_urls(String[] seckill_comm_image_urls) {
        this.seckill_comm_image_urls = seckill_comm_image_urls;
    }

    /**
     * Appends every URL to the list and reports true only when both the list and the array are
     * non-null; it never clears the list first.
     */
    private boolean parseImageUrls(ArrayList<String> list, String[] urls) {
        boolean isParsered = false;
        if (list != null && urls != null) {
            Collections.addAll(list, urls);
            isParsered = true;
        }
        return isParsered;
    }

    /**
     * Folds the URL array into the list, then drops the array so later calls do not append it
     * again. Example: array {a, b} gives list [a, b]; a second call returns the same [a, b]. A new
     * array set afterward is appended after the existing entries, not in their place.
     */
    public ArrayList<String> getSeckill_comm_image_list() {
        if (parseImageUrls(seckill_comm_image_list, seckill_comm_image_urls)) {
            seckill_comm_image_urls = null;
        }
        return seckill_comm_image_list;
    }

    public void setSeckill_comm_image_list(
            ArrayList<String> seckill_comm_image_list) {
        // Drops any pending array first so a later read does not append old URLs onto the list
        // passed in.
        this.seckill_comm_image_urls = null;
        this.seckill_comm_image_list = seckill_comm_image_list;
    }

    /**
     * True once the current time in seconds reaches the end time; with an end time of 1000, a
     * current second of 999 gives false and 1000 gives true.
     */
    public boolean hasFinish() {
        Date date = new Date();
        long currentTime = DateUtil.toMillis(date) / 1000; // 秒级
        return currentTime >= NumberUtils.toLong(getSeckill_comm_end_time());
    }

    /**
     * Always true, so this class as a reply never signals failure; getErrorMsg likewise always
     * returns an empty string.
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
