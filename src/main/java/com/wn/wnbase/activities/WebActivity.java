/*
 * Hosts a WebFragment built from the intent's extras, which replaces the window content once the
 * action bar is set up, with no layout of its own.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;

import com.wn.wnbase.fragments.WebFragment;

/**
 * webview Activity交互页面
 * 
 */
public class WebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		WebFragment web = WebFragment.newInstance(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, web).commit();
	}
}
