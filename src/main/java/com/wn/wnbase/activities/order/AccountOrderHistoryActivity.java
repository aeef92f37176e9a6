/*
 * Shows the user's orders in pages, one AccountOrderHistoryFragment per page, each created with an
 * order type and its own page index. A row of tab labels sits above a colored cursor bar that
 * slides under the selected tab. Both are driven by the ViewPager's selection events and by tab
 * clicks that set the pager's page. Test mode builds four pages, relabels two tabs and hides the
 * fifth; otherwise there are five. onCreate must bind the views and fill `fragments` before the
 * pager and cursor are set up, and fragments can call switchTab to reload and show a page.
 */
package com.wn.wnbase.activities.order;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.order.AccountOrderHistoryFragment;
import com.wn.customer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * "我的订单"页
 */
public class AccountOrderHistoryActivity extends BaseActivity implements View.OnClickListener, AccountOrderHistoryFragment.OrderTabListener {

    // 选中颜色
    private final static int selectedColor = Color.parseColor("#55ACEE");
    /**
     * The two colors are swapped on the tab labels whenever the selected page changes.
     */
    private final static int unselectedColor = Color.parseColor("#4E4E4E");

    // 标签
    private TextView tabType1, tabType2, tabType5, tabType3, tabType4;
    /**
     * An empty container; the cursor view is created and added into it at runtime.
     */
    private LinearLayout cursorRail;
    private ImageView cursor;
    /**
     * The cursor's left margin under the first tab. It is also half the gap between neighboring
     * cursor positions.
     */
    private int cursorStartMargin = 0;
    /**
     * Measured once from the first tab's text and used as the width of every cursor slot.
     */
    private int tabWidth = 0;
    private ViewPager viewPager;

    // Pager
    private FragmentPagerAdapter pagerAdapter;
    private List<AccountOrderHistoryFragment> fragments = new ArrayList<>();
    /**
     * Starts from the "jumpTo" extra and is updated on each page selection.
     */
    private int currentPage = 0;

    /**
     * 启动方法
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_account_order_history);
        // 设置标题
        initActionBar();
        setTitle("我的订单");

        // 接受数据
        currentPage = getIntent().getIntExtra("jumpTo", 0);

        // Must run before setupCursorAndPager, which reads these views and the `fragments` list.
        bindViews();
        createFragments();

        // Cursor
        setupCursorAndPager();

    }

    /**
     * 获取控件
     */
    private void bindViews() {
        tabType1 = (TextView) findViewById(R.id.order_type_1);
        tabType1.setOnClickListener(this);
        tabType2 = (TextView) findViewById(R.id.order_type_2);
        tabType2.setOnClickListener(this);
        tabType5 = (TextView) findViewById(R.id.order_type_5);
        tabType5.setOnClickListener(this);
        tabType3 = (TextView) findViewById(R.id.order_type_3);
        tabType3.setOnClickListener(this);
        tabType4 = (TextView) findViewById(R.id.order_type_4);
        tabType4.setOnClickListener(this);

        cursorRail = (LinearLayout) findViewById(R.id.cursor_rail);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    /**
     * 设置Cursor和Pager
     */
    private void setupCursorAndPager() {

        // Tab宽度
        Paint paint = new Paint();
        paint.setTextSize(tabType1.getTextSize());
        // Adds 40 px of padding to the first label's text width. Text 120 px wide gives a tab
        // width of 160.
        tabWidth = (int) paint.measureText(tabType1.getText().toString()) + 40;

        // Cursor初始位置
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (WNBaseApplication.getInstance().isTestMode()) {
            tabType5.setText("待收货");
            tabType3.setText("已完成");
            tabType4.setVisibility(View.GONE);
            // Four equal slots. On a 1080 px screen each slot is 270, so the margin is (270 - 160)
            // / 2 = 55.
            cursorStartMargin = (displayMetrics.widthPixels / 4 - tabWidth) / 2;
        } else {
            tabType5.setText("已发货");
            tabType3.setText("已收货");
            tabType4.setVisibility(View.VISIBLE);
            // Five equal slots. On a 1080 px screen each slot is 216, so the margin is (216 - 160)
            // / 2 = 28.
            cursorStartMargin = (displayMetrics.widthPixels / 5 - tabWidth) / 2;
        }

        cursor = new ImageView(this);
        // As wide as a tab and as tall as the rail; only its left margin changes afterwards.
        LinearLayout.LayoutParams cursorLayoutParams = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        cursorLayoutParams.setMargins(cursorStartMargin, 0, 0, 0);
        cursor.setLayoutParams(cursorLayoutParams);
        cursor.setBackgroundColor(selectedColor);
        cursorRail.addView(cursor);

        // 初始标题文字颜色
        tabType1.setTextColor(selectedColor);

        // Pager
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the prebuilt instance for each position, so page i is always the
                // fragment created at index i in createFragments.
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // When the starting page is 0 the pager does not report a selection, which is why the
        // first tab is colored by hand above. Other starting pages move the cursor through this
        // listener.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                currentPage = position;

                // 标题选中动画
                // 开始位置
                int start = ((ViewGroup.MarginLayoutParams) cursor.getLayoutParams()).leftMargin;
                // 结束位置
                final int end = cursorStartMargin + (cursorStartMargin * 2 + tabWidth) * position;
                // The slot width is 2 × margin + tabWidth. With margin 55 and width 160 the slot
                // is 270, so page 2 ends at 55 + 540 = 595. Starting from the current margin lets
                // a new selection continue from wherever an earlier animation left the cursor.
                ValueAnimator animator = ValueAnimator.ofInt(start, end);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int value = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();
                        mlp.leftMargin = value;
                        // Re-setting the params on each frame makes the rail lay the cursor out
                        // again at the new margin.
                        cursor.setLayoutParams(mlp);
                    }
                });
                // 300 ms, slowing toward the end.
                animator.setDuration(300);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setTarget(cursor);
                animator.start();

                // 标题文字选中颜色
                tabType1.setTextColor(unselectedColor);
                tabType2.setTextColor(unselectedColor);
                tabType5.setTextColor(unselectedColor);
                tabType3.setTextColor(unselectedColor);
                tabType4.setTextColor(unselectedColor);
                // Page 2 maps to tabType5 and page 3 to tabType3, matching the order types 5 and 3
                // given to those pages.
                switch (position) {
                    case 0:
                        tabType1.setTextColor(selectedColor);
                        break;
                    case 1:
                        tabType2.setTextColor(selectedColor);
                        break;
                    case 2:
                        tabType5.setTextColor(selectedColor);
                        break;
                    case 3:
                        tabType3.setTextColor(selectedColor);
                        break;
                    case 4:
                        tabType4.setTextColor(selectedColor);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // 设置当前页
        viewPager.setCurrentItem(currentPage, true);
    }

    /**
     * 创建Fragments
     */
    private void createFragments() {

        AccountOrderHistoryFragment fragment;
        fragment = new AccountOrderHistoryFragment();
        // Page 0 holds order type 1. The type and position pairs are (1,0), (2,1), (5,2), (3,3)
        // and, outside test mode, (4,4).
        setFragmentArgs(fragment, 1, 0);
        fragments.add(fragment);

        fragment = new AccountOrderHistoryFragment();
        setFragmentArgs(fragment, 2, 1);
        fragments.add(fragment);

        fragment = new AccountOrderHistoryFragment();
        setFragmentArgs(fragment, 5, 2);
        fragments.add(fragment);

        fragment = new AccountOrderHistoryFragment();
        setFragmentArgs(fragment, 3, 3);
        fragments.add(fragment);

        // 第五页只在非测试模式下显示
        if (!WNBaseApplication.getInstance().isTestMode()) {
            // Added only outside test mode, so the page count is 4 or 5, in step with whether
            // tabType4 is shown.
            fragment = new AccountOrderHistoryFragment();
            setFragmentArgs(fragment, 4, 4);
            fragments.add(fragment);
        }

    }

    /**
     * 设置Fragment参数
     */
    private void setFragmentArgs(AccountOrderHistoryFragment fragment, int orderType, int position) {
        Bundle args = new Bundle();
        // The fragment receives its order type and its own page index under these keys.
        args.putInt("key_order_type", orderType);
        args.putInt("key_page_position", position);
        fragment.setArguments(args);
    }

    /**
     * 点击事件
     *
     * @param view Clicked View
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.order_type_1) {
            viewPager.setCurrentItem(0, true);
        } else if (view.getId() == R.id.order_type_2) {
            viewPager.setCurrentItem(1, true);
        } else if (view.getId() == R.id.order_type_5) {
            // 待收货 或 已发货 动态变化
            viewPager.setCurrentItem(2, true);
        } else if (view.getId() == R.id.order_type_3) {
            // 已完成 或 已收货 动态变化
            viewPager.setCurrentItem(3, true);
        } else if (view.getId() == R.id.order_type_4) {
            // This tab is hidden in test mode, where the pager has only four pages.
            viewPager.setCurrentItem(4, true);
        }
    }

    /**
     * 跳转到某一页
     *
     * @param index Position
     */
    @Override
    public void switchTab(int index) {
        // The target fragment reloads its orders before the pager moves to it.
        AccountOrderHistoryFragment fragment = fragments.get(index);
        if (fragment != null) {
            fragment.reloadOrders();
            viewPager.setCurrentItem(index, true);
        }
    }

    /*
     * 回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request is handled here beyond the superclass.
        super.onActivityResult(requestCode, resultCode, data);

    }

}
