/*
 * Read-only record of one comment. Its five fields have no setters, so they are filled only by
 * reflection-based mapping or by deserialization.
 */
package com.wn.wnbase.managers.paihuo.entry;

import java.io.Serializable;

/**
 * A comment on a finished help request; the field names are the JSON keys.
 */
public class ApplicantComment implements Serializable {

    private String comment_content;
    /**
     * A primitive long, so it reads 0 rather than null when never filled.
     */
    private long comment_create_date;
    private String comment_star;
    private String comment_user_name;
    private String comment_user_avatar;

    public String getComment_content() {
        return comment_content;
    }

    public long getComment_create_date() {
        return comment_create_date;
    }

    public String getComment_star() {
        return comment_star;
    }

    public String getComment_user_name() {
        return comment_user_name;
    }

    public String getComment_user_avatar() {
        return comment_user_avatar;
    }
}
