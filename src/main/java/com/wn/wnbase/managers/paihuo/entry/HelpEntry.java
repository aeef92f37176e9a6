/*
 * Read-only record of one help request with no setters. It nests the applicant data: a single
 * Applicant, an Applicant array, the applicants' map positions and the comments. Since those
 * nested classes are Serializable too, a whole HelpEntry can be written with Java serialization.
 */
package com.wn.wnbase.managers.paihuo.entry;

import java.io.Serializable;

/**
 * A help request ("paihuo") as the help task API returns it; the field names are the JSON keys.
 */
public class HelpEntry implements Serializable {

    private String help_id;
    private String help_content;
    private String help_address;
    /**
     * Price, status, signup count, distance and coordinates arrive as strings and must be parsed
     * by callers before any arithmetic.
     */
    private String help_price;
    private String help_status;
    private String help_reward_mode;
    /**
     * The deadline and publish time are primitive longs, so an absent key leaves 0 rather than
     * null.
     */
    private long help_deadline;
    private long help_publish_time;
    private String help_signup_count;
    private String help_distance;
    private String help_category_name;
    private String help_audio;
    private String help_audio_duration;
    /**
     * Stays null when the key is absent, so callers must check it before reading image entries.
     */
    private String[] help_images;
    private String help_lat;
    private String help_lon;
    private String assign_account_id;
    private String assign_entity_id;
    private String assign_cellphone;
    private String assign_user_name;
    private String assign_user_avatar;
    private String assign_lat;
    private String assign_lon;
    /**
     * The single applicant and the applicants array are filled independently, so either, both or
     * neither may be null.
     */
    private Applicant applicant;
    private Applicant[] applicants;
    /**
     * Each entry carries only a coordinate pair and a name, and is meant for plotting applicants
     * rather than for their full details.
     */
    private ApplicantLocation[] applicants_map;
    private ApplicantComment[] grab_comments;

    public String getHelp_id() {
        return help_id;
    }

    public String getHelp_content() {
        return help_content;
    }

    public String getHelp_address() {
        return help_address;
    }

    public String getHelp_price() {
        return help_price;
    }

    public String getHelp_status() {
        return help_status;
    }

    public String getHelp_reward_mode() {
        return help_reward_mode;
    }

    public long getHelp_deadline() {
        return help_deadline;
    }

    public long getHelp_publish_time() {
        return help_publish_time;
    }

    public String getHelp_signup_count() {
        return help_signup_count;
    }

    public String getHelp_distance() {
        return help_distance;
    }

    public String getHelp_category_name() {
        return help_category_name;
    }

    public String getHelp_audio() {
        return help_audio;
    }

    public String getHelp_audio_duration() {
        return help_audio_duration;
    }

    /**
     * Returns the stored array itself, so edits a caller makes to its elements show up in this
     * entry.
     */
    public String[] getHelp_images() {
        return help_images;
    }

    public String getHelp_lat() {
        return help_lat;
    }

    public String getHelp_lon() {
        return help_lon;
    }

    public String getAssign_account_id() {
        return assign_account_id;
    }

    public String getAssign_entity_id() {
        return assign_entity_id;
    }

    public String getAssign_cellphone() {
        return assign_cellphone;
    }

    public String getAssign_user_name() {
        return assign_user_name;
    }

    public String getAssign_user_avatar() {
        return assign_user_avatar;
    }

    public String getAssign_lat() {
        return assign_lat;
    }

    public String getAssign_lon() {
        return assign_lon;
    }

    public Applicant getApplicant() {
        return applicant;
    }

    /**
     * Returns the stored array itself, so callers share it with this entry.
     */
    public Applicant[] getApplicants() {
        return applicants;
    }

    public ApplicantLocation[] getApplicants_map() {
        return applicants_map;
    }

    public ApplicantComment[] getGrab_comments() {
        return grab_comments;
    }
}
