/*
 * Pages through a list of ProductInfo in a ViewPager, building a new BookProductFragment for each
 * position, and gives the pager indicator the same icon for every page.
 */
package com.wn.wnbase.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wn.wnbase.fragments.BookProductFragment;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import com.wn.customer.R;
import customer.catalog.ProductInfo;

public class BookProductAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

    ArrayList<ProductInfo> items;

    public BookProductAdapter(FragmentManager fm, ArrayList<ProductInfo> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        return BookProductFragment.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getIconResId(int pos) {
        return R.drawable.welcome_icon_indicator;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager rebuild all fragments after
        // notifyDataSetChanged, so edits to items become visible.
        return POSITION_NONE;
    }
}
