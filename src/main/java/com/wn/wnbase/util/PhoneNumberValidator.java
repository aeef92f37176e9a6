package com.wn.wnbase.util;

/**
 * Checks a mobile number as the sign-up and password-reset screens take it.
 */
public class PhoneNumberValidator {

    /** An 11-digit mainland mobile number starting with 1. */
    public static boolean isValid(String number) {
        return number != null && number.trim().matches("1\\d{10}");
    }
}
