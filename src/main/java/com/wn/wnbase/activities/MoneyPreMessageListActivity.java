/*
 * Shows the cash-message list by placing a PreMessageListFragment as the whole window content,
 * with message type "cash", function "select_money_message" and select mode turned off.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.wn.wnbase.fragments.PreMessageListFragment;

import com.wn.customer.R;

public class MoneyPreMessageListActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar(true);

        PreMessageListFragment fragment = new PreMessageListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message_type", "cash");
        bundle.putString("function", "select_money_message");
        fragment.setArguments(bundle);
        fragment.setSelectMode(false);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Sets the enter, exit, pop-enter and pop-exit animations for this and any later
        // back-stack transitions.
        transaction.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out,
                R.anim.page_finish_in, R.anim.page_finish_out);
        // The fragment replaces the window's content view under the tag "current_fragment".
        transaction.replace(android.R.id.content, fragment, "current_fragment");
        transaction.commit();
    }
}
