/*
 * Shows a list of image URLs, passed in the launching Intent under "images", as a fullscreen
 * swipeable pager that opens at "currentPosition". onCreate copies those extras into the
 * SlideShowState persistence object, binds the views and then calls onResumeSession.
 * onResumeSession builds a UrlPagerAdapter over the stored list. Page changes write a "(n/total)"
 * caption, and single taps show or hide the action bar and the description panel together.
 * onConfigurationChanged switches the panel between two heights read from dimension resources.
 * onResumeSession uses the views found in bindViews, so bindViews must run before it.
 */
package com.wn.wnbase.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.util.DensityUtil;
import com.wn.wnbase.widgets.touchgallery.gallerywidget.BasePagerAdapter;
import com.wn.wnbase.widgets.touchgallery.gallerywidget.GalleryViewPager;
import com.wn.wnbase.widgets.touchgallery.gallerywidget.UrlPagerAdapter;

import com.wn.customer.R;
import customer.state.StateView;

import java.util.List;

/**
 * Fullscreen Image Slideshow
 */
public class ImageSlideShowActivity extends BaseActivity {

    private GalleryViewPager viewPager;
    private RelativeLayout descLayout;
    private StateView slideshowPresenter;
    private RelativeLayout slideshowContainer;
    private boolean landscape;
    private View lastTappedView;
    private TextView photoDesc;
    private String title;
    private int portraitDescHeight;
    private int landscapeDescHeight;

    /**
     * Keeps the URL list and the current position in the persistence object rather than in plain
     * activity fields.
     */
    protected static class SlideShowState extends ActivityPersistence {
        private List<String> imgUrlList;
        private int mCurrentPosition;
    }
    
    /**
     * The cast holds only while getPersistence returns the object built by createPersistence
     * below.
     */
    public SlideShowState getSlideShowState() {
        return (SlideShowState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new SlideShowState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the sensor decide the orientation, so rotation is free; onConfigurationChanged then
        // adapts the description panel height.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        configureActionBar(true);
        setContentView(R.layout.page_image_slideshow);

        // Both heights are converted to pixels once here, so onConfigurationChanged only has to
        // pick one of them.
        portraitDescHeight = DensityUtil.getDimensionPixels(this, R.dimen.slideshow_desc_height_portrait);
        landscapeDescHeight = DensityUtil.getDimensionPixels(this, R.dimen.slideshow_desc_height_landscape);

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarmask));
        actionBar.setTitle("");

        // Wraps the same slideshow_content container that bindViews later stores as
        // slideshowContainer.
        slideshowPresenter = new StateView(this, (ViewGroup) findViewById(R.id.slideshow_content));

        // This is an unchecked cast. The launching Intent must carry extras, and "images" must
        // hold a List of String URLs, or the pager stays empty.
        getSlideShowState().imgUrlList = (List<String>) getIntent().getExtras().get("images");
        title = (String) getIntent().getExtras().get("title");
        // A missing position defaults to 0, the first image.
        getSlideShowState().mCurrentPosition = getIntent().getIntExtra("currentPosition", 0);
        // Without a "title" extra, the action bar keeps the empty title set above.
        if(title != null){
            setTitle(title);
        }
        bindViews();
        onResumeSession();
    }

    private void bindViews() {
        slideshowContainer = (RelativeLayout) findViewById(R.id.slideshow_content);
        viewPager = (GalleryViewPager) findViewById(R.id.slideshow_viewpager);
        descLayout = (RelativeLayout) findViewById(R.id.desc_layout);
        photoDesc = (TextView) findViewById(R.id.photo_desc);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (landscape) {
            if (descLayout != null) {
                // Edits the existing LayoutParams object in place, choosing the landscape or the
                // portrait pixel height.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descLayout.getLayoutParams();
                params.height = landscapeDescHeight;
            }
        } else {
            if(descLayout != null) {

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descLayout.getLayoutParams();
                params.height = portraitDescHeight;
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResumeSession() {
        // A missing or empty list returns before any adapter is attached, so the pager shows
        // nothing.
        if (getSlideShowState().imgUrlList == null || getSlideShowState().imgUrlList.size() == 0) return;

        UrlPagerAdapter adapter = new UrlPagerAdapter(this, getSlideShowState().imgUrlList);
        adapter.setPageChangeListener(new BasePagerAdapter.PageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (descLayout != null) {
                    // Positions are zero-based and the caption is one-based: position 2 of a
                    // 5-image list shows "(3/5)".
                    photoDesc.setText("(" + (position + 1) + "/"
                            + getSlideShowState().imgUrlList.size() + ")");
                }

            }
        });
        // Keeps up to three pages on each side of the current one alive, so swiping back does not
        // reload them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        // Must come after setAdapter, because the pager can only move to a page once it has an
        // adapter.
        viewPager.setCurrentItem(getSlideShowState().mCurrentPosition);
        viewPager.setOnSingleTapListener(new GalleryViewPager.OnSingleTapListener() {

            @Override
            public void onSingleTap(View v) {
                // The action bar and the panel are always switched together, so they stay in step.
                // A tap while the panel is visible hides both, and the next tap shows both.
                if (descLayout.getVisibility() == View.GONE) {
                    actionBar.show();
                    descLayout.setVisibility(View.VISIBLE);
                    if (v != lastTappedView) {
                        int current = viewPager.getCurrentItem();
                    }
                } else {
                    actionBar.hide();
                    descLayout.setVisibility(View.GONE);
                }
                // Remembers which page view received the tap, to compare against the next tap.
                lastTappedView = v;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // The action bar's home arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
}
