/*
 * Lists the merchant's orders on four ViewPager pages, each an AccountOrderRecordFragment for
 * order types 1 to 4. Tab clicks go through selectTab and swipes through onPageSelected, and both
 * end in updateIndicators, the only place currentTab is set. Other screens set the static
 * needRefresh and pendingTab flags. onResume reads them once, reloads the pages that trade state
 * affects, switches to the matching page and clears the flags.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.AccountOrderRecordFragment;
import com.wn.wnbase.fragments.AccountOrderRecordFragment.OrderActionListener;

import com.wn.customer.R;

import java.util.ArrayList;
import java.util.List;

public class AccountOrderMerchantRecordActivity extends BaseActivity implements OrderActionListener {

	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;

	private LinearLayout waitPayTab;
	private LinearLayout payedTab;
	private LinearLayout finishedTab;
	private LinearLayout completedTab;

	private TextView finishedTabText;

	private View waitPayIndicator;
	private View payedIndicator;
	private View finishedIndicator;
	private View completedIndicator;

	/**
	 * Page index of the visible tab, from 0 to 3.
	 */
	private int currentTab;

	/**
	 * Set from outside this activity and read once and cleared in onResume; being static, they
	 * outlive any single instance.
	 */
	public static boolean needRefresh = false; // 是否需要刷新
	public static int pendingTab = -1; // 需要刷新的页面
	/**
	 * Position i holds the fragment for order type i + 1.
	 */
	private List<AccountOrderRecordFragment> fragments = new ArrayList<AccountOrderRecordFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_account_merchant_order_history);
		// The ViewPager has to be found before initFragments, because createFragment builds its
		// restore tag from the pager's view id.
		viewPager = (ViewPager) findViewById(R.id.id_viewpager);
		initTabs();
		// The page fragments are built on every creation, reusing any restored by the fragment manager.
		initFragments();

		setTitle(R.string.common_order);
		// FragmentPagerAdapter calls getItem only when no fragment with its position tag exists
		// yet, so restored fragments come from createFragment rather than from here.
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

		};

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				updateIndicators(position);
			}
		});

	}

	/**
	 * Hides all four indicators, shows the one for index and records it; an index outside 0 to 3
	 * leaves all of them hidden but is still stored.
	 */
	protected void updateIndicators(int index) {
		waitPayIndicator.setVisibility(View.INVISIBLE);
		payedIndicator.setVisibility(View.INVISIBLE);
		finishedIndicator.setVisibility(View.INVISIBLE);
		completedIndicator.setVisibility(View.INVISIBLE);

		switch (index) {
		case 0:
			waitPayIndicator.setVisibility(View.VISIBLE);
			break;
		case 1:
			payedIndicator.setVisibility(View.VISIBLE);
			break;
		case 2:
			finishedIndicator.setVisibility(View.VISIBLE);
			break;
		case 3:
			completedIndicator.setVisibility(View.VISIBLE);
			break;
		}
		currentTab = index;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AccountOrderMerchantRecordActivity.needRefresh) {
			AccountOrderMerchantRecordActivity.needRefresh = false;
			// The flag is cleared before the refresh, so each request is handled once even if
			// refreshTab reaches a page change.
			refreshTab(AccountOrderMerchantRecordActivity.pendingTab);
			// 刷新状态复位
			AccountOrderMerchantRecordActivity.pendingTab = -1;
		}
	}

	/**
	 * 根据订单的交易状态刷新相关的页面；
	 */
	@Override
	public void refreshTab(int tab) {

	
		if (fragments != null) {

			// tab 为交易状态的值，而不是组的下标
			switch (tab) {
			// Here tab is a trade state, not a page index: 1 reloads pages 0 and 1, 2 reloads
			// pages 1 and 2, and 3 reloads pages 2 and 3.
			case 1:
				fragments.get(0).reloadOrders();
				fragments.get(1).reloadOrders();
				break;
			case 2:
				fragments.get(2).reloadOrders();
				fragments.get(1).reloadOrders();
				break;
			case 3:
				fragments.get(2).reloadOrders();
				fragments.get(3).reloadOrders();
				break;
			}

			// -1 means no pending page, so nothing is reloaded and the current page stays.
			if (tab == -1)
				return;

			if (tab != currentTab) {
				// The state value is reused as a page index here, so state 2 reloads pages 1 and 2
				// and then shows page 2.
				selectTab(tab);
			}
		}
	}

	public void selectTab(int index) {
		// Switches the page and updates the indicators right away; onPageSelected runs the same
		// update when the page actually changes, and the result is the same.
		viewPager.setCurrentItem(index, true);
		updateIndicators(index);
	}

	private void initTabs() {
		waitPayTab = (LinearLayout) findViewById(R.id.id_tab_bottom_waitpay);
		payedTab = (LinearLayout) findViewById(R.id.id_tab_bottom_payed);
		finishedTab = (LinearLayout) findViewById(R.id.id_tab_bottom_finished);
		completedTab = (LinearLayout) findViewById(R.id.id_tab_bottom_completed);

		finishedTabText = (TextView) findViewById(R.id.tab_botton_finished_content);
		// Entities with category above 200 get a different label on the third tab; the session
		// entity is not null-checked.
		if (WNBaseApplication.getAppSession().getEntity().getEntity_category() > 200) {
			finishedTabText.setText("已服务");
		}

		waitPayIndicator = findViewById(R.id.indicator1);
		payedIndicator = findViewById(R.id.indicator2);
		finishedIndicator = findViewById(R.id.indicator3);
		completedIndicator = findViewById(R.id.indicator4);

		waitPayTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(0);
			}
		});

		payedTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(1);
			}
		});

		finishedTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(2);
			}
		});

		completedTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(3);
			}
		});

		// Puts the indicator on the first page to match the pager's starting item.
		updateIndicators(0);

	}

	private void initFragments() {

		// Type numbers 1 to 4 match positions 0 to 3, and createFragment relies on this by using
		// type - 1 as the tag position.
		AccountOrderRecordFragment fragWaitPay = createFragment(1);
		fragments.add(fragWaitPay);
		AccountOrderRecordFragment fragPayed = createFragment(2);
		fragments.add(fragPayed);
		AccountOrderRecordFragment fragFinished = createFragment(3);
		fragments.add(fragFinished);
		AccountOrderRecordFragment fragComplete = createFragment(4);
		fragments.add(fragComplete);

	}

	/**
	 * Returns the page fragment restored by the fragment manager for this order type, or a new one.
	 */
	private AccountOrderRecordFragment createFragment(int type) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<view id>:<position>", so type
		// 3 looks up position 2 and reuses a fragment the fragment manager kept after recreation.
		Fragment restored = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + viewPager.getId() + ":" + (type - 1));
		if (restored instanceof AccountOrderRecordFragment) {
			return (AccountOrderRecordFragment) restored;
		}
		AccountOrderRecordFragment fragment = new AccountOrderRecordFragment();
		bindFragmentArgs(fragment, type);
		return fragment;
	}

	/**
	 * Only new fragments get arguments; restored fragments keep the arguments they were saved
	 * with.
	 */
	private void bindFragmentArgs(AccountOrderRecordFragment fragment, int type) {
		Bundle awgs = new Bundle();
		awgs.putInt("order_type", type);
		awgs.putString("account_type", "type_merchant");
		fragment.setArguments(awgs);
	}
}
