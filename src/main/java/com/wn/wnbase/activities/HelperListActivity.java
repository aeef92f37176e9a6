/*
 * Shows a tabbed pager of helper lists whose shape depends on the session flag isAssignWorkNow.
 * When the flag is set, there is a single AssignWorkFragment page, the tab strip is hidden and the
 * title is assign work. Otherwise there are two pages, my helper answers and newly published
 * helpers, under an acquire work title. The inner adapter re-reads the flag on every call to
 * getCount, getItem and getPageTitle, so the count, fragments and titles agree only while the flag
 * stays unchanged between those calls.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.wn.wnbase.fragments.MyHelperAnswersFragment;
import com.wn.wnbase.fragments.AssignWorkFragment;
import com.wn.wnbase.fragments.NewPublishHelperFragment;

import customer.account.AppSession;
import com.wn.customer.R;

public class HelperListActivity extends BaseActivity {

    private HelperListPagerAdapter pagerAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar(true);
        setContentView(R.layout.helper_list_tabs);

        ViewPager pager = (ViewPager) findViewById(R.id.helper_list_pager);
        pagerAdapter = new HelperListPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // Expanding the tabs stretches them to fill the strip's width, so the two tabs share it
        // evenly.
        tabs.setShouldExpand(true);
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.smaller_text_size));
        // The strip reads its page titles and count from the adapter set on the pager just above.
        tabs.setViewPager(pager);
        tabs.setBackgroundColor(getResources().getColor(R.color.tab_background_color));
        tabs.setTextColor(Color.WHITE);
        tabs.setIndicatorColor(getResources().getColor(R.color.tab_indicator_color));
        pager.setCurrentItem(0);

        if(AppSession.getInstance().isAssignWorkNow) {
            setTitle(getString(R.string.assign_work));
            // With only one page there is nothing to switch between, so the strip is hidden.
            tabs.setVisibility(View.GONE);
        } else {
            setTitle(getString(R.string.acquire_work));
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class HelperListPagerAdapter extends FragmentStatePagerAdapter {

        public HelperListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page in assign-work mode and two otherwise; getItem and getPageTitle branch on
            // the same flag.
            return	AppSession.getInstance().isAssignWorkNow ? 1 : 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;

            // Only position 0 can be requested here, because getCount returned 1.
            if(AppSession.getInstance().isAssignWorkNow) {
                f = Fragment.instantiate(HelperListActivity.this, AssignWorkFragment.class.getName());
            } else {
                switch (position)
                {
                    case 0:
                        f = Fragment.instantiate(HelperListActivity.this,MyHelperAnswersFragment.class.getName());
                        break;
                    case 1:
                        f =  Fragment.instantiate(HelperListActivity.this, NewPublishHelperFragment.class.getName());
                        break;
                }
            }

            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";

            if(AppSession.getInstance().isAssignWorkNow) {
                title = getString(R.string.my_helpers);
            } else {
                switch (position)
                {
                    case 0:
                        title = getString(R.string.my_helper_answers);
                        break;
                    case 1:
                        title = getString( R.string.new_publish_helpers);
                        break;
                }
            }
            return title;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and recreate every fragment on
            // notifyDataSetChanged, so a change of mode rebuilds the pages instead of keeping the
            // old ones.
            return POSITION_NONE;
        }
    }

}
