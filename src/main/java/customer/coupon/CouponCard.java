/*
 * Holds one coupon a customer has taken, as plain fields with a getter and setter each and no
 * logic between them. Being Serializable, a whole card can be written out and read back, including
 * its image array.
 */
package customer.coupon;

import java.io.Serializable;

public class CouponCard  implements Serializable {

    private String collection_time;//领取日期

    private String shop_title;//所属商家标题

    /**
     * A primitive, so a card built without calling setUse_state reads as false; there is no
     * separate unknown state.
     */
    private boolean use_state;//使用状态

    /**
     * Also a primitive, reading 0 until set; nothing in this class gives any value a meaning.
     */
    private int card_type;

    private String card_name;//优惠券标题

    private String[] picture_card;//优惠券图标

    private String card_coupon_content;//优惠券内容

    /**
     * Start and end of validity are two separate strings kept exactly as set; nothing here parses
     * them or compares one with the other.
     */
    private String card_validity_period_star_time;//有效期起止时间

    private String card_validity_period_end_time;//有效期起止时间

    private String use_time;//使用

    public String getCollection_time() {
        return collection_time;
    }

    public void setCollection_time(String collection_time) {
        this.collection_time = collection_time;
    }

    public String getShop_title() {
        return shop_title;
    }

    public void setShop_title(String shop_title) {
        this.shop_title = shop_title;
    }

    public boolean isUse_state() {
        return use_state;
    }

    public void setUse_state(boolean use_state) {
        this.use_state = use_state;
    }

    public int getCard_type() {
        return card_type;
    }

    public void setCard_type(int card_type) {
        this.card_type = card_type;
    }

    public String getCard_name() {
        return card_name;
    }

    public void setCard_name(String card_name) {
        this.card_name = card_name;
    }

    /**
     * Returns the stored array itself, so writing into it changes this card's images too.
     */
    public String[] getPicture_card() {
        return picture_card;
    }

    /**
     * Keeps the caller's array rather than a copy, so later changes the caller makes to it show
     * through here.
     */
    public void setPicture_card(String[] picture_card) {
        this.picture_card = picture_card;
    }

    public String getCard_coupon_content() {
        return card_coupon_content;
    }

    public void setCard_coupon_content(String card_coupon_content) {
        this.card_coupon_content = card_coupon_content;
    }

    public String getCard_validity_period_star_time() {
        return card_validity_period_star_time;
    }

    public void setCard_validity_period_star_time(String card_validity_period_star_time) {
        this.card_validity_period_star_time = card_validity_period_star_time;
    }

    public String getCard_validity_period_end_time() {
        return card_validity_period_end_time;
    }

    public void setCard_validity_period_end_time(String card_validity_period_end_time) {
        this.card_validity_period_end_time = card_validity_period_end_time;
    }

    public String getUse_time() {
        return use_time;
    }

    public void setUse_time(String use_time) {
        this.use_time = use_time;
    }
}
