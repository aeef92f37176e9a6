/*
 * Holds one applicant record for reading. Most fields have no setter, so they can only be filled
 * by reflection-based mapping from the JSON keys or by deserialization. Only the account id,
 * entity id and has_comment can be changed afterwards. Because the class is Serializable, its
 * LabelTag arrays are written along with it, which works because LabelTag is Serializable too.
 */
package com.wn.wnbase.managers.paihuo.entry;

import java.io.Serializable;

/**
 * A user who signed up for a help request, with the request's facts as the applicant sees them; the field names are the JSON keys.
 */
public class Applicant implements Serializable {

    private String applicant_id;
    private String applicant_account_id;
    private String applicant_entity_id;
    private String applicant_status;
    private String applicant_user_name;
    private String applicant_user_avatar;
    private String applicant_cellphone;
    /**
     * Prices, distance, star count and grab count are all kept as the raw strings received, so
     * callers must parse them before doing any arithmetic.
     */
    private String applicant_comment;
    private String offer_price;
    private String final_price;
    private String help_content;
    private String help_distance;
    private String help_status;
    private String grab_user_name;
    private String grab_user_avatar;
    private String grab_cellphone;
    private String grab_stars;
    private String success_grab;
    /**
     * A primitive, so it reads 0, not null, when the key is absent or the field was never set.
     */
    private int has_comment;
    /**
     * Both tag arrays stay null when the key is absent, so callers must null-check them before
     * looping.
     */
    private LabelTag[] follow_tags;
    private LabelTag[] my_follow_tags;

    public String getApplicant_id() {
        return applicant_id;
    }

    public String getApplicant_account_id() {
        return applicant_account_id;
    }

    public String getApplicant_entity_id() {
        return applicant_entity_id;
    }

    public String getApplicant_status() {
        return applicant_status;
    }

    public String getApplicant_user_name() {
        return applicant_user_name;
    }

    public String getApplicant_user_avatar() {
        return applicant_user_avatar;
    }

    public String getApplicant_cellphone() {
        return applicant_cellphone;
    }

    public String getApplicant_comment() {
        return applicant_comment;
    }

    public String getOffer_price() {
        return offer_price;
    }

    public String getFinal_price() {
        return final_price;
    }

    public String getHelp_content() {
        return help_content;
    }

    public String getHelp_distance() {
        return help_distance;
    }

    public String getHelp_status() {
        return help_status;
    }

    public String getGrab_user_name() {
        return grab_user_name;
    }

    public String getGrab_user_avatar() {
        return grab_user_avatar;
    }

    public String getGrab_cellphone() {
        return grab_cellphone;
    }

    public String getGrab_stars() {
        return grab_stars;
    }

    public String getSuccess_grab() {
        return success_grab;
    }

    public int getHas_comment() {
        return has_comment;
    }

    /**
     * Returns the stored array itself, so any change a caller makes to its elements changes this
     * applicant too.
     */
    public LabelTag[] getFollow_tags() {
        return follow_tags;
    }

    public LabelTag[] getMy_follow_tags() {
        return my_follow_tags;
    }

    public void setApplicant_account_id(String applicant_account_id) {
        this.applicant_account_id = applicant_account_id;
    }

    public void setApplicant_entity_id(String applicant_entity_id) {
        this.applicant_entity_id = applicant_entity_id;
    }

    /**
     * Lets a caller update the value locally, for example after posting a comment, without
     * fetching the record again.
     */
    public void setHas_comment(int has_comment) {
        this.has_comment = has_comment;
    }
}
