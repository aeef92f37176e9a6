package customer.ee;

import java.io.Serializable;

/**
 * Serializable bean for one cash history entry, held in CashInfo's history array, with plain
 * getters and setters and no parsing interface of its own. Every field is a String stored as
 * given, so amounts, dates, status and type carry no format or range checks and any parsing is
 * left to callers.
 */
public class CashRecord implements Serializable {

    private String check_password;
    private String entity_id;
    
    /**
     * Gold and rmb amounts are separate strings; nothing in this class relates one to the other.
     */
    private String gold_amount;
    private String rmb_amount;

    /**
     * Card holder, city, number, bank name and bank code are each stored independently, and no
     * setter keeps them consistent with one another.
     */
    private String card_user;
    private String card_city;
    private String card_number;
    private String card_bank;
    private String card_bank_code;
    /**
     * Finish and submit dates are stored as given; nothing here checks their format or their
     * order.
     */
    private String finish_date;
    private String submit_date;

    /**
     * business_type and cash_status are free strings; this class compares neither against any
     * value.
     */
    private String business_type;
    private String cash_status;

    public String getCheck_password() {
        return check_password;
    }

    public void setCheck_password(String check_password) {
        this.check_password = check_password;
    }

    public String getEntity_id() {
        return entity_id;
    }

    public void setEntity_id(String entity_id) {
        this.entity_id = entity_id;
    }

    public String getGold_amount() {
        return gold_amount;
    }

    public void setGold_amount(String gold_amount) {
        this.gold_amount = gold_amount;
    }

    public String getRmb_amount() {
        return rmb_amount;
    }

    public void setRmb_amount(String rmb_amount) {
        this.rmb_amount = rmb_amount;
    }

    public String getCard_user() {
        return card_user;
    }

    public void setCard_user(String card_user) {
        this.card_user = card_user;
    }

    public String getCard_city() {
        return card_city;
    }

    public void setCard_city(String card_city) {
        this.card_city = card_city;
    }

    public String getCard_number() {
        return card_number;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public String getCard_bank() {
        return card_bank;
    }

    public void setCard_bank(String card_bank) {
        this.card_bank = card_bank;
    }

    public String getFinish_date() {
        return finish_date;
    }

    public void setFinish_date(String finish_date) {
        this.finish_date = finish_date;
    }

    public String getSubmit_date() {
        return submit_date;
    }

    public void setSubmit_date(String submit_date) {
        this.submit_date = submit_date;
    }

    public String getBusiness_type() {
        return business_type;
    }

    public void setBusiness_type(String business_type) {
        this.business_type = business_type;
    }

    public String getCash_status() {
        return cash_status;
    }

    public void setCash_status(String cash_status) {
        this.cash_status = cash_status;
    }

    public String getCard_bank_code() {
        return card_bank_code;
    }

    public void setCard_bank_code(String card_bank_code) {
        this.card_bank_code = card_bank_code;
    }
}
