/*
 * Shows the service booking screen and opens links posted on the application's event bus. Each
 * NameValue event is handed to CustomerApplication.openLink as a name and value. The activity
 * registers with the bus in onResume and unregisters in onStop.
 */
package com.wn.customer.activities;

import android.os.Bundle;

import com.wn.customer.R;
import com.wn.customer.application.CustomerApplication;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.WNBaseApplication;

import com.squareup.otto.Subscribe;
import customer.namevalue.NameValue;

public class CustomerHomeServiceActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("服务预约");
        setContentView(R.layout.activity_customer_home_service);
    }

    @Subscribe
    public void PageAction(NameValue nameValue) {
        CustomerApplication application = (CustomerApplication)WNBaseApplication.getInstance();
        application.openLink(this, nameValue.getName(), nameValue.getValue());
    }

    @Override
    public void onResume() {
        super.onResume();
        WNBaseApplication.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Otto's unregister throws if this object is not registered, and any exception from it is
        // ignored here.
        try {
            WNBaseApplication.getBus().unregister(this);
        }
        catch (Exception e) {

        }
    }

}
