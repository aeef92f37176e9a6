/*
 * Hosts three coupon list pages in a ViewPager, one for each state (not used, used and expired),
 * with three tab frames and matching indicator views. Each page is a MyCardCouponFragment whose
 * "order_type" argument equals its page index. That same index drives the tab clicks, the
 * indicator and currentPage. Other code can set the static needRefresh and pendingTab before this
 * screen resumes; onResume then clears cached data on the affected pages and moves to the
 * requested tab. bindTabs must run before any updateIndicator call, because it is what looks up
 * the indicator views.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.wn.wnbase.fragments.MyCardCouponFragment;

import com.wn.customer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @描述 卡券
 */
public class MyCardCouponActivity extends BaseActivity implements MyCardCouponFragment.CardListener {
    // 未使用
    private FrameLayout notUsedTab;
    // 已使用
    private FrameLayout hasBeenUsedTab;
    // 已过期
    private FrameLayout expiredTab;

    /**
     * Underline views for the three tabs; updateIndicator keeps at most one of them visible, the
     * one for the current page.
     */
    private View indicatorNotUsed;
    private View indicatorHasBeenUsed;
    private View indicatorExpired;

    /**
     * Index of the page last passed to updateIndicator. bindTabs starts it at 0, and
     * refreshAndSelect reads it to skip reselecting the page already shown.
     */
    private int currentPage;

    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Pages in index order (0 not used, 1 used, 2 expired); the adapter reads its count and items
     * straight from this list.
     */
    private List<MyCardCouponFragment> fragments = new ArrayList<MyCardCouponFragment>();

    /**
     * Static fields are shared by every instance. They are set from outside and then read and
     * reset on the next onResume here. A pendingTab of -1 means move to no page, and it also
     * clears no page.
     */
    public static boolean needRefresh = false;
    public static int pendingTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_my_card_coupon);

        // bindTabs needs the views of this layout, so it must come after setContentView; it also
        // marks page 0 as current.
        viewPager = (ViewPager) findViewById(R.id.id_viewpager);
        bindTabs();

        // Fragments are created on first creation and taken back from the fragment manager when
        // recreated. Their order sets the page index: 0 not used, 1 used, 2 expired.
        if (savedInstanceState == null) {
            addFragments();
        } else {
            restoreFragments();
        }

        setTitle(R.string.my_card_coupon);

        // FragmentPagerAdapter tags each page it adds with "android:switcher:", the pager id and
        // the position; restoreFragments looks pages up by that tag.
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
        // Swipes keep the indicator and currentPage in step; tab taps go through selectTab
        // instead.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Hides all three indicators and then shows the one for position. A position outside 0 to 2
     * leaves none visible but is still stored in currentPage.
     */
    protected void updateIndicator(int position) {
        indicatorNotUsed.setVisibility(View.INVISIBLE);
        indicatorHasBeenUsed.setVisibility(View.INVISIBLE);
        indicatorExpired.setVisibility(View.INVISIBLE);

        switch (position) {
            case 0:
                indicatorNotUsed.setVisibility(View.VISIBLE);
                break;
            case 1:
                indicatorHasBeenUsed.setVisibility(View.VISIBLE);
                break;
            case 2:
                indicatorExpired.setVisibility(View.VISIBLE);
                break;
        }
        currentPage = position;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before refreshing so a later resume does not repeat the work, and
        // pendingTab goes back to -1 once it has been used.
        if (needRefresh) {
            needRefresh = false;
            refreshAndSelect(pendingTab);
            pendingTab = -1;
        }
    }

    /**
     * 清除受影响页面的卡券数据，并切换到指定页
     *
     * @param tab
     */
    public void refreshAndSelect(int tab) {
        if (null == fragments) return;
        // Tab 1 clears pages 0 and 1, and tab 2 clears pages 2 and 1. Tab 0 and -1 clear nothing.
        // Example: with pendingTab 2 and currentPage 0, the expired and used pages are cleared and
        // the pager then moves to page 2.
        switch (tab) {
            case 1:
                fragments.get(0).clearCardDates();
                fragments.get(1).clearCardDates();
                break;
            case 2:
                fragments.get(2).clearCardDates();
                fragments.get(1).clearCardDates();
                break;
            default:
                break;
        }
        // With -1 there is no target, and a tab that is already current is not selected again.
        if (tab == -1 || tab == currentPage) {
            return;
        }
        selectTab(tab);
    }

    public void selectTab(int position) {
        // The indicator and currentPage are also set here directly, without waiting for the
        // page-change callback.
        viewPager.setCurrentItem(position, true);
        updateIndicator(position);
    }

    private void bindTabs() {
        notUsedTab = (FrameLayout) findViewById(R.id.tab_bottom_notused);
        hasBeenUsedTab = (FrameLayout) findViewById(R.id.tab_bottom_hasbeenused);
        expiredTab = (FrameLayout) findViewById(R.id.tab_bottom_expired);

        indicatorNotUsed = findViewById(R.id.indicator1);
        indicatorHasBeenUsed = findViewById(R.id.indicator2);
        indicatorExpired = findViewById(R.id.indicator3);

        notUsedTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                selectTab(0);
            }
        });

        hasBeenUsedTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });

        expiredTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                selectTab(2);
            }
        });
        updateIndicator(0);
    }

    private void addFragments() {
        MyCardCouponFragment fragment = new MyCardCouponFragment();
        setFragmentOrderType(fragment, 0);
        fragments.add(fragment);

        fragment = new MyCardCouponFragment();
        setFragmentOrderType(fragment, 1);
        fragments.add(fragment);

        fragment = new MyCardCouponFragment();
        setFragmentOrderType(fragment, 2);
        fragments.add(fragment);
    }

    private void restoreFragments() {
        // Looks up each of the three pages under the tag the adapter gave it. A page the fragment
        // manager did not keep is built again with the same arguments, so the list always ends
        // with three pages in index order.
        for (int i = 0; i < 3; i++) {
            Fragment restored = getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + R.id.id_viewpager + ":" + i);
            if (restored instanceof MyCardCouponFragment) {
                fragments.add((MyCardCouponFragment) restored);
            } else {
                MyCardCouponFragment fragment = new MyCardCouponFragment();
                setFragmentOrderType(fragment, i);
                fragments.add(fragment);
            }
        }
    }

    /**
     * The page index becomes the fragment's "order_type" argument, and every page also gets
     * "account_type" set to "type_customer".
     */
    private void setFragmentOrderType(MyCardCouponFragment fragment, int position) {
        Bundle args = new Bundle();
        args.putInt("order_type", position);
        args.putString("account_type", "type_customer");
        fragment.setArguments(args);
    }
}
