package com.wn.wnbase.adapters;

import com.wn.wnbase.managers.SettingsStore;

/**
 * Remembers the country the user picked last in a country list (two-letter code), app-wide.
 */
public class CountryCodeStore {

    public static void setCountryCode(String twoLetterCode) {
        SettingsStore.setSetting("SELECTED_COUNTRY_CODE", twoLetterCode);
    }
}
