/*
 * Shows a coupon's codes as swipeable pages, one fragment per code, with a row of dots under them
 * that highlights the current page. On a fresh start onCreate copies the start page index and the
 * coupon from the intent into the TicketState object made by createPersistence, and later reads
 * both back from that object. The dots and the fragments are both built from getCoupon_biz_no(),
 * so their counts and order match. The page-change listener recolors the dots to follow the pager.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.fragments.TicketQrFragment;
import customer.coupon.model.CouponDetail;
import com.wn.customer.R;

import java.util.ArrayList;
import java.util.List;

public class TicketQrActivity extends BaseActivity{
    private CouponDetail getTicket() {
        return getState().ticket;
    }

    public TicketState getState() {
        return (TicketState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new TicketState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticket_cdk);

        // Only a fresh start reads the intent; when recreated with a saved bundle the index and
        // ticket are expected to be in the state object already.
        if (savedInstanceState == null) {
            getState().index = getIntent().getIntExtra("index", 0);
            getState().ticket = (CouponDetail)getIntent().getSerializableExtra("ticket");
        }

        ((TextView)findViewById(R.id.ticket_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout dotContainer = (LinearLayout)findViewById(R.id.ticket_dot_container);

        // One dot per code; the array is final so the page listener below can recolor these same
        // views.
        final ImageView[] views = new ImageView[getTicket().getCoupon_biz_no().length];
        // Clears any dots already in the layout before adding new ones.
        dotContainer.removeAllViews();
        for (int i = 0, n = views.length; i < n; ++i) {
            views[i] = new ImageView(this);
            views[i].setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));

            // If the stored index is at or past the number of codes, no dot is drawn light.
            if (i == getState().index)
                views[i].setImageResource(R.drawable.ticket_dot_light);
            else
                views[i].setImageResource(R.drawable.ticket_dot_dark);

            dotContainer.addView(views[i]);
        }

        ViewPager viewPager = (ViewPager)findViewById(R.id.ticket_cdk);

        final List<TicketQrFragment> fragments = createFragments(getTicket());

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });

        // Opens on the stored page so it agrees with the dot lit above.
        viewPager.setCurrentItem(getState().index);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int selected) {
                // Exactly the selected page's dot turns light and all others dark.
                for (int i = 0, n = views.length; i < n; ++i) {
                    if (i == selected) {
                        views[i].setImageResource(R.drawable.ticket_dot_light);
                    } else {
                        views[i].setImageResource(R.drawable.ticket_dot_dark);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Page i carries code i under the "cdk" argument key, matching dot i.
     */
    private List<TicketQrFragment> createFragments(CouponDetail ticket) {
        List<TicketQrFragment> result = new ArrayList<>();
        for (String cdk : ticket.getCoupon_biz_no()) {
            TicketQrFragment f = new TicketQrFragment();
            Bundle arg = new Bundle();
            arg.putString("cdk", cdk);
            f.setArguments(arg);
            result.add(f);
        }

        return result;
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
        int px = (int) (dp * (displayMetrics.density) + 0.5f);
        return px;
    }

    /**
     * Holds the start page index and the coupon whose codes are shown.
     */
    protected static class TicketState extends ActivityPersistence {
        private int index;
        private CouponDetail ticket;
    }
}
