/*
 * Hosts ImageTextPreMessageFragment in the content root under the tag "current_fragment" and
 * forwards the Done and Preview menu actions to it. The fragment is looked up by that tag each
 * time one of these items is chosen.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.fragments.ImageTextPreMessageFragment;

import com.wn.customer.R;

/**
 * Activity for editing and display image text messages
 */
public class ImageTextEditMessageActivity extends BaseActivity {
    
    private String messageType = "pic_text";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initActionBar();
        setTitle(getString(R.string.image_text_message));
        
        // Adds the fragment only on first creation. After recreation, the fragment manager
        // restores the existing one, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.page_start_in,
                    R.anim.page_start_out,
                    R.anim.page_finish_in,
                    R.anim.page_finish_out);
            // The tag must match the lookup in onOptionsItemSelected, or menu actions stop
            // reaching the fragment.
            transaction.replace(android.R.id.content, new ImageTextPreMessageFragment(), "current_fragment");
            transaction.commit();
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first matters because the menu is prepared each time it is shown; without it,
        // the items would be inflated again on top of the old ones.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_preview_and_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed = false;
        if (id == R.id.action_done || id == R.id.action_preview) {
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("current_fragment");
            // When no fragment is found, the item is still reported as consumed, so nothing else
            // handles it.
            if (fragment != null) {
                fragment.onActionItemSelected(id);
            }
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
