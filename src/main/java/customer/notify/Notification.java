/*
 * Describes one notification record: string fields for its id, type, status, trade and order
 * numbers and update time, plus an optional TradeInfo holding richer trade content. The TYPE_
 * constants list the type strings the code names, but nothing here checks notifica_type against
 * them. Only getNotificaUpdateDate does work beyond storing a value, turning the update time
 * string into a number.
 */
package customer.notify;

import java.io.Serializable;

public class Notification  implements Serializable {

    /**
     * Fixed type strings for matching notifica_type; since that field is an ordinary String, match
     * with equals rather than ==.
     */
    public static final String TYPE_COUPON = "coupon";
    public static final String TYPE_GRAB = "grab";
    public static final String TYPE_SECKILL = "seckill";
    public static final String TYPE_PRE_PRODUCT = "pre-product";
    public static final String TYPE_PRE_SPOT_PRODUCT = "spot-product";
    public static final String TYPE_PRE_BOOKING_SERVICE = "booking-service";
    public static final String TYPE_CASH = "cash";
    private  String  notifica_id;
    private String notifica_trade_status; //订单状态
    /**
     * Plain text content and the structured TradeInfo form below sit side by side; setting one
     * leaves the other untouched, so either may be null.
     */
    private String notifica_content;
    private TradeInfo notifica_content_new;
    private String notifica_type;
    private String notifica_status;

    private String notifica_biz_no;//订单号
    private String notifica_trade_no;//交易号
    /**
     * Kept as a string; getNotificaUpdateDate reads it as a number.
     */
    private String notifica_update_date;
    private String notifica_business_type;

    public String getNotifica_id() {
        return notifica_id;
    }

    public void setNotifica_id(String notifica_id) {
        this.notifica_id = notifica_id;
    }

    public String getNotifica_content() {
        return notifica_content;
    }

    public void setNotifica_content(String notifica_content) {
        this.notifica_content = notifica_content;
    }

    public TradeInfo getNotifica_content_new() {
        return notifica_content_new;
    }

    public void setNotifica_content_new(TradeInfo notifica_content_new) {
        this.notifica_content_new = notifica_content_new;
    }

    public String getNotifica_type() {
        return notifica_type;
    }

    public void setNotifica_type(String notifica_type) {
        this.notifica_type = notifica_type;
    }

    public String getNotifica_status() {
        return notifica_status;
    }

    public void setNotifica_status(String notifica_status) {
        this.notifica_status = notifica_status;
    }

    public String getNotifica_biz_no() {
        return notifica_biz_no;
    }

    public void setNotifica_biz_no(String notifica_biz_no) {
        this.notifica_biz_no = notifica_biz_no;
    }


    public String getNotifica_trade_no() {
        return notifica_trade_no;
    }

    public void setNotifica_trade_no(String notifica_trade_no) {
        this.notifica_trade_no = notifica_trade_no;
    }

    public String getNotifica_update_date() {
        return notifica_update_date;
    }

    public void setNotifica_update_date(String notifica_update_date) {
        this.notifica_update_date = notifica_update_date;
    }

    public String getNotifica_business_type() {
        return notifica_business_type;
    }

    public void setNotifica_business_type(String notifica_business_type) {
        this.notifica_business_type = notifica_business_type;
    }

    /**
     * Parses notifica_update_date as a base-10 long, e.g. "42" gives 42. A null, empty or
     * non-numeric value such as "12a" makes Long.valueOf throw NumberFormatException, so the
     * string must hold only digits before this is called.
     */
    public long  getNotificaUpdateDate(){
          long DateNow=  Long.valueOf(notifica_update_date);
         return   DateNow;
    }

    public String getNotifica_trade_status() {
        return notifica_trade_status;
    }

    public void setNotifica_trade_status(String notifica_trade_status) {
        this.notifica_trade_status = notifica_trade_status;
    }
}
