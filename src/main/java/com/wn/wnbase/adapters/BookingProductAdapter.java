/*
 * Pages through an array of ProductInfo in a ViewPager, creating a BookingFragment per position,
 * and gives every page the same indicator icon.
 */
package com.wn.wnbase.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wn.wnbase.fragments.BookingFragment;
import com.viewpagerindicator.IconPagerAdapter;

import com.wn.customer.R;
import customer.model.ProductInfo;

public class BookingProductAdapter extends FragmentStatePagerAdapter  implements IconPagerAdapter {
    private ProductInfo[] bookings;


    public BookingProductAdapter(FragmentManager fm, ProductInfo[] bookings) {
        super(fm);
        this.bookings = bookings;
    }

    @Override
    public Fragment getItem(int position) {
        return BookingFragment.newInstance(bookings[position]);
    }

    @Override
    public int getCount() {
        return bookings.length;
    }

    @Override
    public int getIconResId(int pos) {
        return R.drawable.welcome_icon_indicator;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is treated as gone on notifyDataSetChanged, so all fragments are rebuilt from
        // the current array.
        return POSITION_NONE;
    }
}
