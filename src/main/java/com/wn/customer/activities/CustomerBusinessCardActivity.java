/*
 * Hosts a CustomerFollowEntityFragment as the activity's entire content, with no layout of its
 * own.
 */
package com.wn.customer.activities;

import android.os.Bundle;

import com.wn.customer.fragments.CustomerFollowEntityFragment;
import com.wn.wnbase.activities.BaseActivity;

public class CustomerBusinessCardActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager already holds the fragment, so a second one is
        // added only on first creation.
        if (savedInstanceState == null) {
            CustomerFollowEntityFragment fragment = new CustomerFollowEntityFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
