/*
 * Pages through public messages in a ViewPager, one MessageSlideFragment per message, and gives
 * every page the same indicator icon. The constructor is protected and leaves the list unset.
 */
package com.wn.wnbase.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wn.wnbase.fragments.MessageSlideFragment;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import com.wn.customer.R;
import customer.message2.PublicMessage;

public class PublicMessageSliderAdapter  extends FragmentStatePagerAdapter implements IconPagerAdapter {

    /**
     * Package-private and never assigned in this class, so a subclass or code in this package must
     * set it.
     */
    ArrayList<PublicMessage> messages;

    @Override
    public Fragment getItem(int position) {
        return MessageSlideFragment.newInstance(messages.get(position));
    }

    @Override
    public int getCount() {
        return messages.size();
    }


    @Override
    public int getItemPosition(Object object) {
        // Every page counts as gone on notifyDataSetChanged, so all fragments are rebuilt from the
        // current messages.
        return POSITION_NONE;
    }

    @Override
    public int getIconResId(int pos) {
        return R.drawable.welcome_icon_indicator;
    }

    /**
     * Leaves messages unset. Since getCount calls messages.size(), the list must be assigned
     * before the pager uses this adapter.
     */
    protected PublicMessageSliderAdapter(FragmentManager fm) {
        super(fm);
    }
}
