/*
 * Hosts a HelperFragment under the tag fragmentMap and hands it this activity's intent extras as
 * arguments; on first creation it adds the fragment, and after recreation it finds the restored
 * one by that tag and passes the extras again.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;

import com.wn.wnbase.fragments.HelperFragment;

import com.wn.customer.R;

public class HelperMapActivity extends BaseActivity {
	HelperFragment helperFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_location_map);

		initActionBar();

		if (savedInstanceState == null) {
			helperFragment = new HelperFragment();
			helperFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, helperFragment, "fragmentMap").commit();
		} else {
			helperFragment = (HelperFragment) getSupportFragmentManager()
					.findFragmentByTag("fragmentMap");
			helperFragment.setArguments(getIntent().getExtras());
		}

	}

}
