/*
 * Pages through a list of LatestItem in a ViewPager, creating a LatestFragment per position, and
 * gives every page the same indicator icon.
 */
package com.wn.wnbase.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wn.wnbase.fragments.LatestFragment;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import com.wn.customer.R;
import customer.latest.LatestItem;

public class LatestAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

    ArrayList<LatestItem> latestItems;

    public LatestAdapter(FragmentManager fm, ArrayList<LatestItem> latestItems) {
        super(fm);
        this.latestItems = latestItems;
    }

    @Override
    public Fragment getItem(int position) {
        return LatestFragment.newInstance(latestItems.get(position));
    }

    @Override
    public int getCount() {
        return latestItems.size();
    }

    @Override
    public int getIconResId(int pos) {
        return R.drawable.welcome_icon_indicator;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as gone on notifyDataSetChanged, so all fragments are rebuilt from the
        // current latestItems.
        return POSITION_NONE;
    }
}
