/*
 * Opens the editor for a new chat message. It shows one fragment, chosen from the "message_type"
 * extra together with a matching title: "pic_text", "cash", "coupon" or "recom", with a missing
 * extra treated as "pic_text". The fragment fills android.R.id.content under the tag
 * "current_fragment". The menu's done and preview items are passed on to that fragment's
 * handleMenuItem.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.fragments.DiscountPreMessageFragment;
import com.wn.wnbase.fragments.ImageTextPreMessageFragment;
import com.wn.wnbase.fragments.MoneyPreMessageFragment;
import com.wn.wnbase.fragments.RecommendPreMessageFragment;

import com.wn.customer.R;

/**
 * 新建聊天消息页面
 */
public class PreMessageEditActivity extends BaseActivity {
    private String messageType; // 消息类型

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();

        messageType = getIntent().getStringExtra("message_type");
        if (messageType == null) messageType = "pic_text";

        // On recreation the fragment manager brings back the tagged fragment itself, so it is not
        // replaced here again.
        if (savedInstanceState == null) {
            showFragmentForType();
        }
    }

    private void showFragmentForType() {
        // Types are compared ignoring case; a type matching none of the four shows no fragment and
        // leaves the title unchanged.
        if (messageType.equalsIgnoreCase("pic_text")) {
            setTitle(getString(R.string.image_text_message));
            replaceFragment(new ImageTextPreMessageFragment());
        }
        else if (messageType.equalsIgnoreCase("cash")) {
            setTitle(getString(R.string.money_message));
            replaceFragment(new MoneyPreMessageFragment());
        }
        else if (messageType.equalsIgnoreCase("coupon")) {
            setTitle(getString(R.string.discount_message));
            replaceFragment(new DiscountPreMessageFragment());
        }
        else if(messageType.equalsIgnoreCase("recom")){
        	setTitle(getString(R.string.recommend_message));
        	replaceFragment(new RecommendPreMessageFragment());
        }
    }

    private void replaceFragment(BaseFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Sets the enter and exit animations, then the pop-enter and pop-exit pair.
        ft.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out,
                R.anim.page_finish_in, R.anim.page_finish_out);
        ft.replace(android.R.id.content, fragment, "current_fragment");
        ft.commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again each time it is prepared, so items are never
        // added twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_preview_and_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Both items are handled by the current fragment, and the event counts as consumed even
        // when no fragment is found.
        if (menuId == R.id.action_done || menuId == R.id.action_preview) {
            BaseFragment fragment = (BaseFragment)
                    getSupportFragmentManager().findFragmentByTag("current_fragment");
            if (fragment != null) {
                fragment.handleMenuItem(menuId);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
