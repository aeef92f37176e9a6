/*
 * Hosts a MessageComposerFragment for writing a new moment post, passing the moment id from the
 * "wn.moments.id" extra to it as the "moment_id" argument. The fragment replaces the whole content
 * area, covering the layout set just before it.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;

import com.wn.wnbase.fragments.MessageComposerFragment;
import com.wn.customer.R;

public class MomentComposerActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_moment_composer);
        setTitle(getString(R.string.compose_moment));
        Intent intent = getIntent();
        String momentID = intent.getStringExtra("wn.moments.id");
        MessageComposerFragment messageComposerFragment = new MessageComposerFragment();
        Bundle arguments = new Bundle();
        arguments.putString("moment_id", momentID);
        messageComposerFragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, messageComposerFragment).commit();
    }
}
