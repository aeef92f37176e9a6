/*
 * Shows a fixed layout under a back-enabled action bar. Between onResume and onStop it listens on
 * the application bus, and each NameValue event is handed to CustomerApplication.openLink with
 * this activity as context.
 */
package com.wn.customer.activities;

import android.os.Bundle;

import com.wn.customer.R;
import com.wn.customer.application.CustomerApplication;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.WNBaseApplication;

import com.squareup.otto.Subscribe;
import customer.namevalue.NameValue;

public class CustomerNearLifeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("附近生活");
		setContentView(R.layout.activity_customer_near_life);
	}

	/**
	 * Receives events only while registered; the cast requires the application instance to be a
	 * CustomerApplication.
	 */
	@SuppressWarnings("unused")
	@Subscribe
	public void PageAction(NameValue nameValue) {
		((CustomerApplication) WNBaseApplication.getInstance()).openLink(this, nameValue.getName(), nameValue.getValue());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with unregister(this) in onStop. The catch there ignores any exception so onStop always
		// completes.
		WNBaseApplication.getBus().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			WNBaseApplication.getBus().unregister(this);
		} catch (Exception e) {
		}
	}

}
