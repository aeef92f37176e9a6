/*
 * Hosts three pages of ticket records in a ViewPager, one for each tab view (no-use, used and
 * expired). Each page is an AccountTicketsRecordFragment told which set to show through a
 * "query_type" argument of 0, 1 or 2. Tab clicks and swipes both end in selectTab, which shows
 * only the indicator under the active tab and records its index. The "default_index" extra picks
 * the starting page; for example, 2 opens on the expired tab.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.wn.wnbase.fragments.AccountTicketsRecordFragment;

import com.wn.customer.R;

import java.util.ArrayList;
import java.util.List;

public class AccountTicketsActivity extends BaseActivity {
    private ViewPager viewPager;
    private LinearLayout vouchersNoUseTab;
    private LinearLayout vouchersUsedTab;
    private LinearLayout vouchersExpiredTab;
    private View noUseIndicator;
    private View usedIndicator;
    private View expiredIndicator;
    private int currentIndex;
    /**
     * Order matters: position i in this list is the page for tab i and carries query_type i.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private FragmentPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_account_customer_tickets);
        setTitle(R.string.common_tickets);
        currentIndex = getIntent().getIntExtra("default_index", 0);
        initViews();
        addFragments();
        // Returns the prebuilt fragments from the list rather than creating a new one per
        // position.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return fragments.get(i) ;
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // Applied after the adapter is attached, so the starting page from default_index takes
        // effect without animation.
        viewPager.setCurrentItem(currentIndex, false);
        // Keeps the indicator in step when the user swipes between pages.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void initViews(){
        noUseIndicator = findViewById(R.id.indicator1);
        usedIndicator = findViewById(R.id.indicator2);
        expiredIndicator = findViewById(R.id.indicator3);
        viewPager =(ViewPager)findViewById(R.id.viewpager);
        vouchersNoUseTab = (LinearLayout) findViewById(R.id.vouchers_no_use);
        vouchersNoUseTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tab click moves the pager and updates the indicator at once. The page change
                // also reaches onPageSelected, which repeats the same selectTab call with no
                // further effect.
                viewPager.setCurrentItem(0,true);
                selectTab(0);
            }
        });
        vouchersUsedTab = (LinearLayout) findViewById(R.id.vouchers_used);
        vouchersUsedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1,true);
                selectTab(1);
            }
        });
        vouchersExpiredTab = (LinearLayout) findViewById(R.id.vouchers_expired);
        vouchersExpiredTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2,true);
                selectTab(2);
            }
        });

        // The three indicators must be looked up before this call, since selectTab touches all of
        // them.
        selectTab(currentIndex);
        // The pager has no adapter yet at this point; the visible page is settled in onCreate once
        // the adapter is set.
        viewPager.setCurrentItem(0,true);
    }

    /**
     * Hides all three indicators and then shows one. An index outside 0..2 leaves all of them
     * hidden but is still stored as currentIndex.
     */
    private void selectTab(int i){
        noUseIndicator.setVisibility(View.INVISIBLE) ;
        usedIndicator.setVisibility(View.INVISIBLE) ;
        expiredIndicator.setVisibility(View.INVISIBLE) ;
        switch (i){
            case 0:
                noUseIndicator.setVisibility(View.VISIBLE);
                break;
            case 1:
                usedIndicator.setVisibility(View.VISIBLE);
                break;
            case 2:
                expiredIndicator.setVisibility(View.VISIBLE);
                break;
        }
        currentIndex=i;
    }

    private void addFragments(){
        AccountTicketsRecordFragment noUseFragment = new AccountTicketsRecordFragment();
        bindQueryType(noUseFragment,0);
        fragments.add(noUseFragment);


        AccountTicketsRecordFragment usedFragment = new AccountTicketsRecordFragment();
        bindQueryType(usedFragment,1);
        fragments.add(usedFragment);

        AccountTicketsRecordFragment expiredFragment = new AccountTicketsRecordFragment();
        bindQueryType(expiredFragment,2);
        fragments.add(expiredFragment);
    }

    /**
     * Each fragment reads "query_type" from its arguments, so the value passed here decides which
     * record set that page loads.
     */
    private void bindQueryType(AccountTicketsRecordFragment fragment,int i){
        Bundle bundle = new Bundle();
        bundle.putInt("query_type",i);
        fragment.setArguments(bundle);
    }
}
