/*
 * Fills the content area with a single list fragment, chosen by the intent's boolean "seckill"
 * extra. A seckill list is used when the extra is true; otherwise an entity list gets the intent's
 * category as its "category" argument.
 */
package com.wn.customer.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.wn.customer.R;
import com.wn.customer.fragments.CustomerNearbyEntityListFragment;
import com.wn.customer.fragments.CustomerNearbySeckillListFragment;
import com.wn.wnbase.activities.BaseActivity;

public class CustomerNearbyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();

        // Only on first creation; after recreation the fragment manager restores the fragment
        // tagged "current_fragment", and replacing again would rebuild it.
        if (savedInstanceState == null) {
            boolean isSeckill = this.getIntent().getBooleanExtra("seckill", false);
            if (isSeckill) {
                CustomerNearbySeckillListFragment listFragment = new CustomerNearbySeckillListFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Enter, exit, pop-enter and pop-exit animations, in that order.
                transaction.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out, R.anim.page_finish_in, R.anim.page_finish_out);
                transaction.replace(android.R.id.content, listFragment, "current_fragment");
                transaction.commit();
            } else {
	            CustomerNearbyEntityListFragment listFragment = new CustomerNearbyEntityListFragment();
	            Bundle bundle = new Bundle();
	            // 102 is passed on when the intent has no "category" extra.
	            bundle.putInt("category", this.getIntent().getIntExtra("category", 102));
	            listFragment.setArguments(bundle);
	            FragmentManager fragmentManager = getSupportFragmentManager();
	            FragmentTransaction transaction = fragmentManager.beginTransaction();
	            transaction.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out, R.anim.page_finish_in, R.anim.page_finish_out);
	            transaction.replace(android.R.id.content, listFragment, "current_fragment");
	            transaction.commit();
            }
        }
        // Runs on every creation, including after restore, since the action bar title is not
        // restored by the fragment.
        setTitle(getString(R.string.life_service));
    }
}
