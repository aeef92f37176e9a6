/*
 * Shows the charging screen layout, with no behavior beyond what BaseActivity supplies.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;

import com.wn.customer.R;

public class AccountChargingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
        setContentView(R.layout.activity_charging);

    }
}
