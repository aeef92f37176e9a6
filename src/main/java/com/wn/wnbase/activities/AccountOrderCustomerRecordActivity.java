/*
 * Shows the customer's orders in three swipeable pages, one AccountOrderRecordFragment for each
 * order type 1, 2 and 3, with bottom tabs and indicators kept in step with the pager. The
 * fragments list supplies the pager's pages in index order. Other code can set the static
 * shouldRefresh and pendingTab flags, and onResume then consumes them once through refreshTab,
 * which reloads the affected pages and switches to the requested tab.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.wn.wnbase.fragments.AccountOrderRecordFragment;

import com.wn.customer.R;

import java.util.ArrayList;
import java.util.List;

public class AccountOrderCustomerRecordActivity extends BaseActivity implements
		AccountOrderRecordFragment.OrderActionListener {

	private ViewPager					viewPager;

	private FragmentPagerAdapter		pagerAdapter;

	private LinearLayout				waitPayTab;

	private LinearLayout				payedTab;

	private LinearLayout				finishedTab;

	private View						indicator1;

	private View						indicator2;

	private View						indicator3;

	private int							currentTab;

	private List<AccountOrderRecordFragment>	fragments	= new ArrayList<AccountOrderRecordFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initActionBar();
		setContentView(R.layout.activity_account_customer_order_history);
		viewPager = (ViewPager) findViewById(R.id.id_viewpager);
		bindTabs();

		// The three pages are always created; after recreation, pages restored by the pager
		// take their place. refreshTab indexes 0 to 2, so it relies on all three existing.
		createFragments();
		// FragmentPagerAdapter tags its fragments "android:switcher:<pagerId>:<position>".
		// Swapping those in makes reloadOrders reach the fragments that are actually on screen.
		if (savedInstanceState != null) {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment restored = getSupportFragmentManager().findFragmentByTag(
						"android:switcher:" + viewPager.getId() + ":" + i);
				if (restored != null) {
					fragments.set(i, (AccountOrderRecordFragment) restored);
				}
			}
		}

		setTitle(R.string.common_order);
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int i) {
				return fragments.get(i);
			}
		};

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int i) {
				updateIndicator(i);
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});

	}

	/**
	 * Hides all three indicators and shows the one for the given page. An index outside 0 to 2
	 * leaves all of them hidden, but currentTab is still updated.
	 */
	protected void updateIndicator(int i) {
		indicator1.setVisibility(View.INVISIBLE);
		indicator2.setVisibility(View.INVISIBLE);
		indicator3.setVisibility(View.INVISIBLE);
		switch (i) {
			case 0:
				indicator1.setVisibility(View.VISIBLE);
				break;
			case 1:
				indicator2.setVisibility(View.VISIBLE);
				break;
			case 2:
				indicator3.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
		currentTab = i;
	}

	/**
	 * These flags are read and reset only in onResume. pendingTab is -1 when no tab is requested.
	 */
	public static boolean	shouldRefresh	= false;
	public static int		pendingTab		= -1;

	@Override
	public void onResume() {
		super.onResume();

		if (shouldRefresh) {
			shouldRefresh = false;
			refreshTab(pendingTab);
			pendingTab = -1;
		}
	}

	@Override
	public void refreshTab(int tab) {
		if (fragments != null) {
			// Tab 1 reloads pages 0 and 1, and tab 2 reloads pages 2 and 1. Any other value
			// reloads nothing but can still switch tabs below.
			switch (tab) {
				case 1:
					fragments.get(0).reloadOrders();
					fragments.get(1).reloadOrders();
					break;
				case 2:
					fragments.get(2).reloadOrders();
					fragments.get(1).reloadOrders();
					break;
				default:
					break;
			}

			// 切换到其它Tab
			if ((tab != -1) && (tab != currentTab)) {
				switchToTab(tab);
			}
		}
	}

	public void switchToTab(int i) {
		viewPager.setCurrentItem(i, true);
		// Updating the indicator here directly also covers the case where the pager stays on the
		// same page and so fires no page-selected callback.
		updateIndicator(i);
	}

	private void bindTabs() {
		waitPayTab = (LinearLayout) findViewById(R.id.id_tab_bottom_waitpay);
		payedTab = (LinearLayout) findViewById(R.id.id_tab_bottom_payed);
		finishedTab = (LinearLayout) findViewById(R.id.id_tab_bottom_finished);

		indicator1 = findViewById(R.id.indicator1);
		indicator2 = findViewById(R.id.indicator2);
		indicator3 = findViewById(R.id.indicator3);

		waitPayTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToTab(0);
			}
		});
		payedTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToTab(1);
			}
		});
		finishedTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToTab(2);
			}
		});

		// The pager starts on page 0, so the first indicator is shown and currentTab begins at 0.
		updateIndicator(0);
	}

	private void createFragments() {
		AccountOrderRecordFragment orderRecordFragment1 = new AccountOrderRecordFragment();

		// Order types 1, 2 and 3 go to pages 0, 1 and 2, matching the wait-pay, paid and finished
		// tabs.
		setFragmentArguments(orderRecordFragment1, 1);
		fragments.add(orderRecordFragment1);

		AccountOrderRecordFragment orderRecordFragment2 = new AccountOrderRecordFragment();

		setFragmentArguments(orderRecordFragment2, 2);
		fragments.add(orderRecordFragment2);

		AccountOrderRecordFragment orderRecordFragment3 = new AccountOrderRecordFragment();

		setFragmentArguments(orderRecordFragment3, 3);
		fragments.add(orderRecordFragment3);
	}

	/* 为fragment设置订单类型与客户账户类型参数 */
	private void setFragmentArguments(AccountOrderRecordFragment fragment,
			int orderType) {
		Bundle bundle = new Bundle();
		bundle.putInt("order_type", orderType);
		// Each page is marked with the customer account type along with its order type.
		bundle.putString("account_type", "type_customer");
		fragment.setArguments(bundle);
	}
}
