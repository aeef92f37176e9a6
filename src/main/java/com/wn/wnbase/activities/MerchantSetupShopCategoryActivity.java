package com.wn.wnbase.activities;

import android.os.Bundle;

/**
 * Hosts MerchantSetupShopCategoryFragment, where a shop owner picks the shop's category; the
 * fragment reads the "category_id" extra and returns the choice.
 */
public class MerchantSetupShopCategoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MerchantSetupShopCategoryFragment())
                    .commit();
        }
    }
}
