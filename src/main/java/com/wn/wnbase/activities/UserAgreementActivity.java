/*
 * Shows the user agreement page in a WebView and keeps followed links inside that view.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wn.customer.R;

public class UserAgreementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		WebView mWebView = (WebView) findViewById(R.id.wv);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps a tapped link in this WebView
				// instead of opening it in another app.
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.loadUrl("http://www.app-host.example/xieyi");
	}

}
