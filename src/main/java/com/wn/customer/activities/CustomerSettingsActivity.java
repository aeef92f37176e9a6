/*
 * Customer-side settings screen; all of its behaviour comes from SettingsActivity.
 */
package com.wn.customer.activities;

import com.wn.wnbase.activities.SettingsActivity;

public class CustomerSettingsActivity extends SettingsActivity {
}
