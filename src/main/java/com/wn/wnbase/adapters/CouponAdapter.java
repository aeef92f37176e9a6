/*
 * Pages through an array of Coupon in a ViewPager, creating a VoucherFragment per position, and
 * gives every page the same indicator icon.
 */
package com.wn.wnbase.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wn.wnbase.fragments.VoucherFragment;
import com.viewpagerindicator.IconPagerAdapter;

import com.wn.customer.R;
import customer.coupon.model2.Coupon;

public class CouponAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
    Coupon[] vouchers;


    public CouponAdapter(FragmentManager fm, Coupon[] vouchers) {
        super(fm);
        this.vouchers = vouchers;
    }

    @Override
    public Fragment getItem(int position) {
        return VoucherFragment.newInstance(vouchers[position]);
    }

    @Override
    public int getCount() {
        return vouchers.length;
    }

    @Override
    public int getIconResId(int pos) {
        return R.drawable.welcome_icon_indicator;
    }


    @Override
    public int getItemPosition(Object object) {
        // Every page counts as gone on notifyDataSetChanged, so all fragments are rebuilt from the
        // current array.
        return POSITION_NONE;
    }
}
