package com.wn.wnbase.managers.paihuo.entry;

import java.io.Serializable;

/**
 * The publisher of a help request as shown to an applicant; the field names are the JSON keys.
 */
public class AssignPersonal implements Serializable {

    private String assign_user_name;
    private String assign_user_avatar;
    private String assign_stars;
    private String success_assgin;

    public String getAssign_user_name() {
        return assign_user_name;
    }

    public String getAssign_user_avatar() {
        return assign_user_avatar;
    }

    public String getAssign_stars() {
        return assign_stars;
    }

    public String getSuccess_assgin() {
        return success_assgin;
    }
}
