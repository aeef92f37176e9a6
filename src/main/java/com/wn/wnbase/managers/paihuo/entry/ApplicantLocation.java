package com.wn.wnbase.managers.paihuo.entry;

import java.io.Serializable;

/**
 * Where an applicant of a help request is; the field names are the JSON keys.
 */
public class ApplicantLocation implements Serializable {

    private String applicant_lat;
    private String applicant_lon;
    private String applicant_user_name;

    public String getApplicant_lat() {
        return applicant_lat;
    }

    public String getApplicant_lon() {
        return applicant_lon;
    }

    public String getApplicant_user_name() {
        return applicant_user_name;
    }
}
