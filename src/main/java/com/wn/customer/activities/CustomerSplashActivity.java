/*
 * When SplashActivity reports ready, replaces the whole task with the main tab screen and finishes
 * the splash.
 */
package com.wn.customer.activities;

import android.content.Intent;

import com.wn.wnbase.activities.SplashActivity;

public class CustomerSplashActivity extends SplashActivity {
	@Override
	protected void onReady() {
		Intent intent = new Intent(this, CustomerMainTabActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
