/*
 * Shows a swipeable guide when the app starts, or goes straight to onEnterApp once the stored
 * welcome flag is "off". Subclasses must set pageImageIds and pageTextIds in initLayout or
 * initFields, because setupGuide reads both arrays. setupGuide inflates one page per image, hands
 * the list to ViewPagerAdapter and marks the first indicator as current. onPageSelected moves that
 * mark and shows the enter button on the last page, and either button stores "off" before calling
 * its hook, so the guide is skipped on later starts.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.StorageUtil;

import com.wn.customer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 第一次启动app时的引导页
 *
 */
public class WelcomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Paired by index with guideTextIds: the image at position i goes with the text view that is
	 * shown on page i.
	 */
	protected static final int[] guideImageIds = {
		R.drawable.g1,
		R.drawable.g2,
		R.drawable.g3,
		R.drawable.g4,
		R.drawable.g5
	};
	
	protected static final int[] guideTextIds = {
		R.id.g1_wenzi,
		R.id.g2_wenzi,
		R.id.g3_wenzi,
		R.id.g4_wenzi,
		R.id.g5_wenzi
	};

	/**
	 * A four-page set paired by index with bgTextIds in the same way.
	 */
	protected static final int[] bgImageIds = {
		R.drawable.bg1,
		R.drawable.bg2,
		R.drawable.bg3,
		R.drawable.bg4
	};
	
	protected static final int[] bgTextIds = {
		R.id.bg1_wenzi,
		R.id.bg2_wenzi,
		R.id.bg3_wenzi,
		R.id.bg4_wenzi
	};
	
	/**
	 * The page count is pageImageIds.length, and every id in pageTextIds must exist in the page
	 * layout, because each page looks up all of them.
	 */
	protected int[] pageImageIds;
	protected int[] pageTextIds;

	private ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;

	private List<View> pageViews;

	/**
	 * 底端的指示条变量
	 */
	private ImageView[] indicators;

	/**
	 * widgets for enter app
	 */
	private Button enterButton;

	/**
	 * widgets for enter register
	 */
	private Button registerButton;
	
	/**
	 * current page
	 */
	private int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both hooks run before the flag check, so subclass fields are ready whichever path is
		// taken.
		initLayout();
		initFields();
		
		//获取友盟配置信息
		MobclickAgent.updateOnlineConfig(this);

		// 欢迎页已关闭则直接进入应用
		if (StorageUtil.getWelcomeShown().equals("off")) {
			// On this path no content view is set and no guide views are built, so viewPager,
			// indicators and the buttons stay null.
			onEnterApp();
		} else {
			setContentView(R.layout.activity_app_guide);
			setupGuide();
		}
	}
	
	/**
	 * 用于子类来初始化field
	 */
	protected void initFields() {
		
	}
	
	/**
	 * 供子类设置页面图片id及文字id
	 */
	protected void initLayout() {
	}
	

	/**
	 * Shows only the text view for index and hides the rest, e.g. page 2 of 5 shows pageTextIds[2]
	 * and hides the other four.
	 */
	private void updatePageVisibility(int index, View root) {
		for (int i = 0; i < pageTextIds.length; i++) {
			// 设置文字id显示, 与当前页签对齐
			if (i == index) {
				root.findViewById(pageTextIds[i]).setVisibility(View.VISIBLE);
			} else {
				root.findViewById(pageTextIds[i]).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 初始化引导页界面
	 */
	private void setupGuide() {
		// 实例化pageViews
		pageViews = new ArrayList<View>();
		
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // 布局属性, layoutparam
		for (int i = 0; i < pageImageIds.length; i++) { // 遍历各幅图片
			View v = LayoutInflater.from(this).inflate(R.layout.fragment_guide_page, null); // page布局文件
			((ImageView) v.findViewById(R.id.guide_bg)).setImageResource(pageImageIds[i]); //设置page背景图片
			updatePageVisibility(i, v); // 设置文字id显示与否, 与当前页签对齐
			
			pageViews.add(v);
		}

		// viewpager创建过程, 传入view[pageviews], 设置Adapter, add监听器
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pagerAdapter = new ViewPagerAdapter(pageViews);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// 初始化引导图片列表, 刚进去在第一个page
		LinearLayout group = (LinearLayout) findViewById(R.id.ll);
		// The indicators are the first pageImageIds.length children of layout ll, so that layout
		// needs at least that many ImageView children.
		indicators = new ImageView[pageImageIds.length];
		for (int i = 0; i < pageImageIds.length; i++) {
			indicators[i] = (ImageView) group.getChildAt(i);
			indicators[i].setEnabled(true);
			indicators[i].setTag(i);
			indicators[i].setVisibility(View.VISIBLE);
		}
		currentPage = 0;

		// A disabled indicator marks the current page; updateIndicator moves this mark as pages
		// change.
		indicators[currentPage].setEnabled(false);

		// enter button init
		enterButton = (Button) findViewById(R.id.btn_enter_app);
		registerButton = (Button) findViewById(R.id.btn_enter_app_register);

		enterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is stored before navigating, so the guide is skipped on the next start.
				String strTrue = "off";
				// 更新欢迎页标识
				StorageUtil.setWelcomeShown(strTrue);
				// 启动下一个Activity
				onEnterApp(); // 为当前按键最后1页签的进入主页面按钮添加onClick事件
			}

		});

		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The register button writes the same flag, so leaving by either button turns the
				// guide off.
				String strTrue = "off";
				// 更新欢迎页标识
				StorageUtil.setWelcomeShown(strTrue);
				// 启动下一个Activity
				onEnterRegister(); // 为当前按键最后1页签的注册按钮添加onClick事件
			}

		});

	}

	/**
	 * 点击进入主页面
	 * 
	 */
	protected void onEnterApp() {
	}

	/**
	 * 点击进入注册页面
	 * 
	 */
	protected void onEnterRegister() {
	}

	/**
	 * 定义adapter
	 * 
	 */
	public static class ViewPagerAdapter extends PagerAdapter {

		// 界面列表
		private List<View> views;

		/**
		 * Keeps the list it is given, not a copy; pages are looked up in it by position.
		 */
		public ViewPagerAdapter(List<View> views) {
			this.views = views;
		}

		/**
		 * Removes the view at this position from the pager; the views stay in the list and can be
		 * added again.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(ViewGroup container) {
		}

		@Override
		public int getCount() {
			// A null list counts as zero pages.
			if (views != null) {
				return views.size();
			}
			return 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) (container)).addView(views.get(position), 0);
			return views.get(position);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so the adapter keeps no pager state of its own across recreation.
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {

		}

	}

	/**
	 * 页面切换时更新指示条和按钮
	 * 
	 */
	@Override
	public void onPageSelected(int position) {
		updateIndicator(position);
		if (pageViews != null) {
			// updateIndicator has already set currentPage to the selected page, so this tests
			// whether the newly selected page is the last one.
			if (currentPage == pageViews.size() - 1) {
				if (!WNBaseApplication.getInstance().isTestMode()) {
					// Outside test mode the enter button is relabelled with the register string;
					// in test mode it keeps the text from the layout.
					enterButton.setText(getString(R.string.customer_welcome_register));
				}
				enterButton.setVisibility(View.VISIBLE);
				if (WNBaseApplication.getInstance().isTestMode()) {
					registerButton.setVisibility(View.INVISIBLE);
				} else {
					registerButton.setVisibility(View.INVISIBLE);
				}
				
			} else {
				// On every page except the last, both buttons are hidden.
				enterButton.setVisibility(View.INVISIBLE);
				registerButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Ignores pages out of range and reselection of the current page; otherwise it swaps the mark,
	 * e.g. moving from 1 to 3 disables indicator 3 and enables indicator 1.
	 */
	private void updateIndicator(int whichpage) {
		if (whichpage < 0 || whichpage > pageImageIds.length - 1
				|| currentPage == whichpage) {
			return;
		}
		indicators[whichpage].setEnabled(false);
		indicators[currentPage].setEnabled(true);

		currentPage = whichpage;

	}

}
