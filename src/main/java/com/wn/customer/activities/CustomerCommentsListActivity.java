/*
 * Declares an activity that adds nothing to BaseActivity.
 */
package com.wn.customer.activities;

import com.wn.wnbase.activities.BaseActivity;

public class CustomerCommentsListActivity extends BaseActivity {
}
