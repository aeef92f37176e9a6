/*
 * Shows seven ShareSDK platforms in a list whose rows are rebuilt from each platform's isValid
 * state. Tapping an authorised row removes its account at once. Tapping an unauthorised row
 * registers this activity as the listener and starts authorize. The listener callbacks put the
 * platform and an outcome code into a Message for UIHandler, and handleMessage shows the outcome
 * as a toast and rebuilds the list. PLATFORM_NAMES and PLATFORM_LABELS are matched by index, and
 * list positions use the same index.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;

import com.wn.customer.R;

import java.util.HashMap;

/**
 * Lists the share platforms with their authorisation state. Tapping an unauthorised platform asks
 * ShareSDK to authorise it; tapping an authorised one unbinds it. The outcome is shown as a toast.
 */
public class SharePlatformAuthActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		PlatformActionListener, Handler.Callback {

	/** ShareSDK platform names, in list order, and their labels. */
	private static final String[] PLATFORM_NAMES = {"SinaWeibo", "TencentWeibo", "QZone", "QQ",
			"Wechat", "WechatMoments", "Twitter"};
	/**
	 * Must keep the length and order of PLATFORM_NAMES: refreshPlatforms reads both with one
	 * counter, and labelOf maps a name back to its label by that index.
	 */
	private static final int[] PLATFORM_LABELS = {R.string.share_platform_sina_weibo,
			R.string.share_platform_tencent_weibo, R.string.share_platform_qzone, R.string.share_platform_qq,
			R.string.share_platform_wechat, R.string.share_platform_wechat_moments, R.string.share_platform_twitter};

	private ArrayAdapter<String> platformAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_platform_auth);
		setTitle(getString(R.string.share_platform_auth_title));
		initActionBar();

		ListView platformList = (ListView) findViewById(R.id.platform_list);
		platformAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		platformList.setAdapter(platformAdapter);
		platformList.setOnItemClickListener(this);
		refreshPlatforms();
	}

	private void refreshPlatforms() {
		// Cleared and refilled on every refresh so that row i always belongs to PLATFORM_NAMES[i],
		// which onItemClick relies on.
		platformAdapter.clear();
		for (int i = 0; i < PLATFORM_NAMES.length; i++) {
			boolean authorized = ShareSDK.getPlatform(PLATFORM_NAMES[i]).isValid();
			// Each row reads label, then the state text inside full-width parentheses, e.g. "QQ（"
			// + authorized text + "）".
			platformAdapter.add(getString(PLATFORM_LABELS[i]) + "（" + getString(authorized
					? R.string.share_platform_authorized : R.string.share_platform_unauthorized) + "）");
		}
		platformAdapter.notifyDataSetChanged();
	}

	private String labelOf(Platform platform) {
		for (int i = 0; i < PLATFORM_NAMES.length; i++) {
			if (PLATFORM_NAMES[i].equals(platform.getName())) {
				return getString(PLATFORM_LABELS[i]);
			}
		}
		// A platform missing from the table is shown by its raw ShareSDK name.
		return platform.getName();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Platform platform = ShareSDK.getPlatform(PLATFORM_NAMES[position]);
		if (platform.isValid()) {
			// Unbinding needs no listener round trip, so the toast and the refresh happen right
			// here.
			platform.removeAccount();
			showToast(getString(R.string.share_platform_unbound, labelOf(platform)));
			refreshPlatforms();
		} else {
			// The listener is set on each tap before authorize, so this platform's outcome reaches
			// this activity.
			platform.setPlatformActionListener(this);
			platform.authorize();
		}
	}

	// The listener may be called off the main thread; arg1 (1 completed, 2 error, 3 cancelled) is
	// handed to handleMessage through UIHandler, as in ShareActivity.
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
		sendResult(platform, 1);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		// Only the stack trace keeps the error details; the user sees the error toast.
		t.printStackTrace();
		sendResult(platform, 2);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		sendResult(platform, 3);
	}

	/**
	 * The outcome travels in arg1 and the platform in obj; UIHandler hands the message to this
	 * activity's handleMessage.
	 */
	private void sendResult(Platform platform, int outcome) {
		Message msg = new Message();
		msg.arg1 = outcome;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		String label = labelOf((Platform) msg.obj);
		if (msg.arg1 == 1) {
			showToast(getString(R.string.share_platform_auth_complete, label));
		} else if (msg.arg1 == 2) {
			showToast(getString(R.string.share_platform_auth_error, label));
		} else {
			// Any code other than 1 or 2, that is 3 from onCancel, shows the cancel text.
			showToast(getString(R.string.share_platform_auth_cancel, label));
		}
		// Refreshed after every outcome so a completed authorisation shows up as authorised in its
		// row.
		refreshPlatforms();
		return false;
	}
}
