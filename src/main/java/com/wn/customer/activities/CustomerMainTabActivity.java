/*
 * Builds the customer app's bottom tab bar and reacts to tab switches. onLoadState inflates five
 * tab indicators from one layout and attaches a fragment to each, keeping badge views in fields
 * for later updates. onTabChanged sets the action bar and title for the chosen tab. For tabs that
 * need an account it defers that work to requireLogin's completion callback. The zhuanqian tab can
 * be refused, in which case the selection returns to the last accepted tab. The activity listens
 * on the application event bus between onResume and onStop, and it logs in to chat on resume when
 * a session account exists.
 */
package com.wn.customer.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.application.CustomerApplication;
import com.wn.customer.fragments.CustomerUserProfileFragment;
import com.wn.customer.fragments.homepage.CustomerHomePageListFragment;
import com.wn.customer.widgets.GoodsEntryDialog;
import com.wn.wnbase.activities.MainTabActivity;
import com.wn.wnbase.activities.paihuo.QiangHuoForTableFragment;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.CustomLocationGaodeMapFragment;
import com.wn.wnbase.fragments.ShoppingCartFragment;
import com.wn.wnbase.fragments.pahuo.PaHuoForTableFragment;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.WNFragmentTabHost;

import customer.account.AppSession;
import customer.account.UserPropertyStore;
import com.squareup.otto.Subscribe;
import customer.entity.AccountInfo;
import customer.listener.OnCompleteListener;
import customer.namevalue.NameValue;
import customer.tagged.EmptyTagTwo;
import customer.tagged.DataChange;

public class CustomerMainTabActivity extends MainTabActivity implements TabHost.OnTabChangeListener {
	private WNFragmentTabHost tabHost;
	/**
	 * Tag of the last tab onTabChanged accepted; a refused zhuanqian switch returns here. It
	 * starts as "Messages", a tag that onLoadState never adds.
	 */
	private String currentTab = "Messages";

	/**
	 * Only selects the "My Request" tab by tag, which triggers onTabChanged for it.
	 */
	public void initShareSdk() {
		this.tabHost.setCurrentTabByTag("My Request");
	}

	/**
	 * Only selects the zhuanqian tab, so onTabChanged runs its login and first-use checks.
	 */
	public void refreshBadges() {
		this.tabHost.setCurrentTabByTag("zhuanqian");
	}

	/**
	 * Hands out the tab host itself so callers can change tabs directly.
	 */
	public WNFragmentTabHost updateChatBadge() {
		return this.tabHost;
	}

	@Override
	protected void onLoadState(Bundle savedInstanceState) {
		tabHost = (WNFragmentTabHost) findViewById(R.id.main_tab_host);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.setOnTabChangedListener(this);

		// Build.VERSION.SDK is the API level as a string. setShowDividers exists on TabWidget only
		// from Honeycomb (11) onward.
		int sdk = Integer.parseInt(Build.VERSION.SDK);
		if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
			tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
		}
		// Called with false here and on the Search tab, and with true when a logged-in user opens
		// zhuanqian.
		logoutAndRestart(false);
		// Each tab gets its own Bundle whose "key" equals the tab tag, and the Bundle is passed as
		// the fragment's arguments.
		Bundle args2 = new Bundle();
		args2.putString("key", "Search");
		View searchTabView = getLayoutInflater().inflate(R.layout.tab_main, null);
		((ImageView) searchTabView.findViewById(R.id.tab_image)).setImageResource(R.drawable.tab_main_found);
		tabHost.addTab(tabHost.newTabSpec("Search").setIndicator(searchTabView), CustomerHomePageListFragment.class,
				args2);
		AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();

		// map options, added to the search tab's arguments after the tab was created
		args2.putString("city", "");
		args2.putBoolean("mark", true);
		args2.putBoolean("picking_location", false);
		args2.putBoolean("header", false);
		args2.putBoolean("show_current_position", true);
		// The country comes from the session account when there is one, otherwise from the
		// location tracker's country code.
		if (accountInfo != null) {
			args2.putString("country", accountInfo.getCountry());
		} else {
			args2.putString("country", LocationTracker.getInstance().getCountryCode());
		}
		args2.putBoolean("focus_on_current_location", true);

		Bundle args4 = new Bundle();
		args4.putString("key", "My Request");
		args4.putInt("invoke_source", 1);
		View helpTabView = getLayoutInflater().inflate(R.layout.tab_main, null);
		ImageView helpTabImage = (ImageView) helpTabView.findViewById(R.id.tab_image);
		// helperMessageBadge, zhuanqianBadge, cartBadge and notificationDot are not declared in
		// this class; they are filled here from each tab's indicator view.
		helperMessageBadge = (TextView) helpTabView.findViewById(R.id.badge_helper_msg);
		helpTabImage.setImageResource(R.drawable.tab_main_help);
		tabHost.addTab(tabHost.newTabSpec("My Request").setIndicator(helpTabView), PaHuoForTableFragment.class, args4);

		Bundle args5 = new Bundle();
		args5.putString("key", "zhuanqian");
		View zhuanqianTabView = getLayoutInflater().inflate(R.layout.tab_main, null);
		ImageView zhuanqianTabImage = (ImageView) zhuanqianTabView.findViewById(R.id.tab_image);
		// The zhuanqian and me tabs use the badge_public_msg ImageView as a dot, while cart and My
		// Request use text badges.
		zhuanqianBadge = (ImageView) zhuanqianTabView.findViewById(R.id.badge_public_msg);
		zhuanqianTabImage.setImageResource(R.drawable.tab_main_zhuanqian);
		tabHost.addTab(tabHost.newTabSpec("zhuanqian").setIndicator(zhuanqianTabView), QiangHuoForTableFragment.class,
				args5);

		Bundle args7 = new Bundle();
		args7.putString("key", "cart");
		View cartTabView = getLayoutInflater().inflate(R.layout.tab_main, null);
		ImageView cartTabImage = (ImageView) cartTabView.findViewById(R.id.tab_image);
		cartBadge = (TextView) cartTabView.findViewById(R.id.badge);
		cartTabImage.setImageResource(R.drawable.tab_main_cart);
		tabHost.addTab(tabHost.newTabSpec("cart").setIndicator(cartTabView), ShoppingCartFragment.class, args7);

		Bundle args6 = new Bundle();
		args6.putString("key", "me");
		View meTabView = getLayoutInflater().inflate(R.layout.tab_main, null);
		ImageView meTabImage = (ImageView) meTabView.findViewById(R.id.tab_image);
		notificationDot = (ImageView) meTabView.findViewById(R.id.badge_public_msg);
		meTabImage.setImageResource(R.drawable.tab_main_me);
		tabHost.addTab(tabHost.newTabSpec("me").setIndicator(meTabView), CustomerUserProfileFragment.class, args6);

		// onTabChanged is called directly so the Search tab's action-bar setup runs during load.
		tabHost.setCurrentTab(0);
		onTabChanged("Search");
	}

	@Override
	public void onTabChanged(String tabId) {
		// Reset on every switch; only the zhuanqian branch sets it back to true.
		helpDismissed = false;
		// Gate for zhuanqian: the user must be logged in and the account's isFirstUseApps must be
		// nonzero. If not, GoodsEntryDialog is shown and the tab reverts to currentTab. The method
		// then returns without storing the new tag.
		if (tabId.equalsIgnoreCase("zhuanqian")) {
			if (!AppSession.getInstance().hasLogined()) {
				// When logged out, the check moves into the login callback, and the outer call
				// returns at once so none of the tab setup below runs before login.
				requireLogin(new OnCompleteListener() {
					@Override
					public void onComplete() {
						// The property store is created on demand so getUserProperties can be
						// called for the logged-in account id.
						if (AppSession.getInstance().getmAccountProperties() == null) {
							AppSession.getInstance().setmAccountProperties(new UserPropertyStore());
						}
						if (AppSession.getInstance().getmAccountProperties()
								.getUserProperties(AppSession.getInstance().getAccountInfo().getAccountId())
								.isFirstUseApps == 0) {
							GoodsEntryDialog dialog = new GoodsEntryDialog(CustomerMainTabActivity.this);
							dialog.show();
							// Selecting currentTab again fires this listener with that older tag;
							// tabSwitchBlocked is set only after the revert.
							tabHost.setCurrentTabByTag(currentTab);
							tabHost.tabSwitchBlocked = true;
							return;
						}
						// Re-entering now takes the logged-in branch, repeats the first-use check
						// and then falls through to the zhuanqian setup.
						CustomerMainTabActivity.this.onTabChanged("zhuanqian");
					}
				});
				return;
			} else {
				if (AppSession.getInstance().getmAccountProperties() == null) {
					AppSession.getInstance().setmAccountProperties(new UserPropertyStore());
				}
				if (AppSession.getInstance().getmAccountProperties()
						.getUserProperties(AppSession.getInstance().getAccountInfo().getAccountId())
						.isFirstUseApps == 0) {
					GoodsEntryDialog dialog = new GoodsEntryDialog(this);
					dialog.show();
					tabHost.setCurrentTabByTag(currentTab);
					tabHost.tabSwitchBlocked = true;
					return;
				}
			}
		}

		// Reached only once a tab is accepted, so a refused zhuanqian switch can return to this
		// tag.
		currentTab = tabId;
		// Each branch uses navigation mode 0 (standard). The custom action-bar view is turned on
		// for My Request, zhuanqian, Share and cart and off for the others. Most branches also
		// clear the static map-click flag.
		if (tabId.equalsIgnoreCase("Messages")) {
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setNavigationMode(0);
			CustomLocationGaodeMapFragment.disableMapClick = Boolean.FALSE;
			setTitle(getString(R.string.message_tab));
		} else if (tabId.equalsIgnoreCase("My Request")) {
			// The same setup runs immediately when logged in, or from the login callback
			// otherwise; no return follows, so the method simply ends.
			if (!AppSession.getInstance().hasLogined()) {
				requireLogin(new OnCompleteListener() {
					@Override
					public void onComplete() {
						getSupportActionBar().setDisplayShowCustomEnabled(true);
						actionBar.setDisplayShowTitleEnabled(true);
						CustomLocationGaodeMapFragment.disableMapClick = Boolean.FALSE;
						actionBar.setNavigationMode(0);
						setTitle("派活");
					}
				});
			} else {
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				CustomLocationGaodeMapFragment.disableMapClick = Boolean.FALSE;
				actionBar.setNavigationMode(0);
				setTitle("派活");
			}
		} else if (tabId.equalsIgnoreCase("zhuanqian")) {
			// zhuanqian marks help as dismissed and clears help preferences before checking login.
			helpDismissed = true;
			clearHelpPreferences();
			if (!AppSession.getInstance().hasLogined()) {
				requireLogin(new OnCompleteListener() {
					@Override
					public void onComplete() {
						getSupportActionBar().setDisplayShowCustomEnabled(true);
						actionBar.setDisplayShowTitleEnabled(true);
						CustomLocationGaodeMapFragment.disableMapClick = Boolean.FALSE;
						actionBar.setNavigationMode(0);
						// Logged-out path: a place name longer than 10 characters goes through
						// StringUtils.truncate with a limit of 10 before becoming the title.
						String placeName = LocationTracker.getInstance().getPlaceName();
						if (placeName.length() > 10) {
							placeName = StringUtils.truncate(placeName, 10);
						}
						setTitle(placeName);
					}
				});
			} else {
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				CustomLocationGaodeMapFragment.disableMapClick = Boolean.FALSE;
				actionBar.setNavigationMode(0);
				// Logged-in path sets no title here and calls logoutAndRestart(true) instead.
				logoutAndRestart(true);
			}
		} else if (tabId.equalsIgnoreCase("Share")) {
			if (!AppSession.getInstance().hasLogined()) {
				requireLogin(new OnCompleteListener() {
					@Override
					public void onComplete() {
						getSupportActionBar().setDisplayShowCustomEnabled(true);
						actionBar.setDisplayShowTitleEnabled(true);
						CustomLocationGaodeMapFragment.disableMapClick = Boolean.FALSE;
						actionBar.setNavigationMode(0);
						setTitle("实时分享");
					}
				});
			} else {
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				CustomLocationGaodeMapFragment.disableMapClick = Boolean.FALSE;
				actionBar.setNavigationMode(0);
				setTitle("实时分享");
			}
		} else if (tabId.equalsIgnoreCase("Moments")) {
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setNavigationMode(0);
			setTitle("抢活派活");
		} else if (tabId.equalsIgnoreCase("cart")) {
			if (!AppSession.getInstance().hasLogined()) {
				requireLogin(new OnCompleteListener() {
					@Override
					public void onComplete() {
						getSupportActionBar().setDisplayShowCustomEnabled(true);
						actionBar.setDisplayShowTitleEnabled(true);
						CustomLocationGaodeMapFragment.disableMapClick = Boolean.FALSE;
						actionBar.setNavigationMode(0);
						setTitle("购物车");
					}
				});
			} else {
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				CustomLocationGaodeMapFragment.disableMapClick = Boolean.FALSE;
				actionBar.setNavigationMode(0);
				setTitle("购物车");
			}
		} else if (tabId.equalsIgnoreCase("Search")) {
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setNavigationMode(0);
			CustomLocationGaodeMapFragment.disableMapClick = Boolean.FALSE;
			// Search sets no title and repeats the logoutAndRestart(false) call made during load.
			logoutAndRestart(false);
		} else if (tabId.equalsIgnoreCase("me")) {
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setNavigationMode(0);
			CustomLocationGaodeMapFragment.disableMapClick = Boolean.FALSE;
			setTitle(getString(R.string.me));
		}
	}

	/**
	 * Selects the tab at index 3, which is cart in the order onLoadState adds tabs, then posts an
	 * EmptyTagTwo event on the bus.
	 */
	public void updateMomentsBadges() {
		tabHost.setCurrentTab(3);
		WNBaseApplication.getBus().post(new EmptyTagTwo());
	}

	/**
	 * Starts CustomerChatActivity; no badge is changed here.
	 */
	public void updateCartBadge() {
		Intent intent = new Intent(this, CustomerChatActivity.class);
		startActivity(intent);
	}

	/**
	 * Selects index 1 (My Request) and posts EmptyTagTwo on the bus.
	 */
	public void startRetryTimer() {
		tabHost.setCurrentTab(1);
		WNBaseApplication.getBus().post(new EmptyTagTwo());
	}

	/**
	 * Bus subscriber: refreshes the me-tab dot only for DataChange events of type 10. It also
	 * checks notificationDot is non-null, since the dot exists only after onLoadState has run.
	 */
	@SuppressWarnings("unused")
	@Subscribe
	public void dataChange(DataChange tagged) {
		if (tagged.getType() == 10 && notificationDot != null) {
			updateNotificationDot();
		}
	}

	/**
	 * Bus subscriber: logs the pair, then passes name and value to openLink with this activity as
	 * context; the cast requires the application instance to be a CustomerApplication.
	 */
	@SuppressWarnings("unused")
	@Subscribe
	public void PageAction(NameValue nameValue) {
		Log.d(CustomerMainTabActivity.class.getSimpleName(), nameValue.getName() + " " + nameValue.getValue());
		((CustomerApplication)WNBaseApplication.getInstance()).openLink(this, nameValue.getName(), nameValue.getValue());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The session's account, not the stored one, which stays after the server refuses its token.
		AccountInfo accountInfo = AppSession.getInstance().hasLogined() ? AppSession.getInstance().getAccountInfo() : null;
		if (accountInfo != null) {
			// Logs in only when the chat manager reports NOT_LOGIN, so repeated resumes do not
			// start another login. The chat user id is the account id plus "_customer", so account
			// 42 becomes "42_customer".
			if (XMPPChatManager.getInstance().getLoginStatus() == XMPPChatManager.LoginStatus.NOT_LOGIN) {
				String xmppUserId = accountInfo.getAccountId() + "_customer";
				XMPPChatManager.getInstance().login(xmppUserId, "XMPP_PASSWORD_PLACEHOLDER");
			}
		}
		// Paired with unregister(this) in onStop.
		WNBaseApplication.getBus().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Any exception from unregister(this) is ignored so onStop always completes.
		try {
			WNBaseApplication.getBus().unregister(this);
		} catch (Exception e) {
		}
	}

}
