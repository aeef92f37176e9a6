/*
 * Hosts ShoppingCartFragment in the content area under the tag current_fragment. The fragment is
 * added only on a fresh create, because after recreation the fragment manager restores it, and
 * adding it again would stack a second copy.
 */
package com.wn.customer.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.wn.customer.R;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.fragments.ShoppingCartFragment;

public class ShoppingCartActivity  extends BaseActivity {

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();

		if (savedInstanceState == null) {
			Fragment f = new ShoppingCartFragment();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(android.R.id.content, f, "current_fragment");

			ft.commit();
		}
		setTitle(getString(R.string.shopping_cart_menu));
	}

}
