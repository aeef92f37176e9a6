/*
 * Lists nearby seckill items for a category from the launching intent, finishing at once when
 * neither "category" nor "category_name" is present. The title is taken from "category_name", and
 * the layout's fragment gets the "category" value through selectDistance.
 */
package com.wn.customer.activities;

import android.content.Intent;
import android.os.Bundle;

import com.wn.customer.R;
import com.wn.customer.fragments.homepage.CustomerNearbySeckillFragment;
import com.wn.wnbase.activities.BaseActivity;

public class CustomerNearbySeckillActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		// Either extra passes the check; a missing "category" reaches selectDistance as 0, and a
		// missing "category_name" leaves the title null.
		if (intent == null || !(intent.hasExtra("category") || intent.hasExtra("category_name"))) {
			finish();
			return;
		}

		setContentView(R.layout.activity_nearby_seckill);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment comes from the layout, so it can be found by id only after setContentView.
		setTitle(intent.getStringExtra("category_name"));

		((CustomerNearbySeckillFragment) getSupportFragmentManager().findFragmentById(R.id.nearby_seckill_fragment)).selectDistance(intent.getIntExtra("category", 0));
	}
}
