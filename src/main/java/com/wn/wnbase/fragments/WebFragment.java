/*
 * Hosts a WebView that loads a URL passed in the arguments. onCreate reads "wn.website_url" and,
 * when present, sets the host title from "wn.actionbar_title". onCreateView inflates and
 * configures the WebView, and onActivityCreated then loads the URL into it. Geolocation requests
 * are answered through a confirmation dialog, and every link is kept inside the same view.
 */
package com.wn.wnbase.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wn.customer.R;

public class WebFragment extends BaseFragment {
	private String websiteUrl;
	public WebView webView;

	/**
	 * The Bundle becomes the fragment's arguments unchanged, so it must carry "wn.website_url" for
	 * onCreate.
	 */
	public static WebFragment newInstance(Bundle args) {
		WebFragment f = new WebFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		websiteUrl = getArguments().getString("wn.website_url");
		if (getArguments().containsKey("wn.actionbar_title")) {
			// The title changes only when the key is present; otherwise the host keeps its current
			// title.
			baseActivity.setTitle(getArguments().getString(
					"wn.actionbar_title"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View page = inflater.inflate(R.layout.page_webview,
				container, false);
		initWebView(page);
		return page;
	}

	private void initWebView(View page) {
		webView = (WebView) page.findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// The geolocation prompt shows the requesting origin. OK grants access, while Cancel or
		// dismissing the dialog denies it, and the false retain flag means the answer is not
		// remembered for later requests.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
														   GeolocationPermissions.Callback callback) {
				final String requestOrigin = origin;
				final GeolocationPermissions.Callback permissionCallback = callback;
				new AlertDialog.Builder(webView.getContext())
						.setMessage(requestOrigin)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								permissionCallback.invoke(requestOrigin, true, false);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								permissionCallback.invoke(requestOrigin, false, false);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Back-press or outside-touch cancellation also answers the
								// callback, so the page's request always gets a reply.
								permissionCallback.invoke(requestOrigin, false, false);
							}
						})
						.show();
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Each navigated link loads in this same WebView instead of going to another app,
				// and returning true marks the URL as handled here.
				webView.loadUrl(url);
				return true;
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading waits until this point because webView is only assigned in onCreateView, which
		// runs earlier.
		webView.loadUrl(websiteUrl);
	}
}
