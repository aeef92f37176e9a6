/*
 * Sets up the action bar and shows the chat layout. It holds no other state or logic.
 */
package com.wn.customer.activities;

import android.os.Bundle;

import com.wn.customer.R;
import com.wn.wnbase.activities.BaseActivity;

public class CustomerChatActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_customer_chat);

    }
}
