/*
 * Shows a swipeable full-screen gallery of image URLs passed in the intent, with optional
 * per-image descriptions and a starting position kept in SlideShowState. onCreate reads the
 * extras, finds the views and then builds the pager in onResumeSession. Each page change refreshes
 * the two description texts and an "(n/total)" counter. A single tap shows or hides the action bar
 * and the description panel together. Orientation changes switch the panel's height between two
 * dimension values read at creation.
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
import com.wn.wnbase.util.FontUtil;
import com.wn.wnbase.widgets.touchgallery.gallerywidget.BasePagerAdapter;
import com.wn.wnbase.widgets.touchgallery.gallerywidget.GalleryViewPager;
import com.wn.wnbase.widgets.touchgallery.gallerywidget.UrlPagerAdapter;

import com.wn.customer.R;
import customer.state.StateView;

import java.util.ArrayList;
import java.util.List;

public class SlideShowActivity extends BaseActivity {

    /**
     * imgUrlList defines the pages, imageDesc and imageDesc1 are indexed by page position and may
     * be null or shorter, and mCurrentPosition is the page shown first.
     */
    protected static class SlideShowState extends ActivityPersistence {
        private List<String> imgUrlList;
        private List<String> imageDesc; // photo's description, it can be null
        private List<String> imageDesc1;
        private int mCurrentPosition;
    }

    public SlideShowState getSlideShowState() {
        return (SlideShowState) getPersistence();
    }

    private StateView slideShowHelper;
    private GalleryViewPager galleryPager;
    private RelativeLayout descLayout;
    private RelativeLayout contentLayout;
    private TextView photoDesc;
    private TextView photoDesc1View;
    private TextView photoDesc2;
    private String title;
    /**
     * Set only from onConfigurationChanged.
     */
    private boolean isLandscape;
    private int portraitDescHeight;
    private int landscapeDescHeight;

    @Override
	protected ActivityPersistence createPersistence() {
		return new SlideShowState();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Orientation follows the device sensor, so the description panel height is adjusted in
        // onConfigurationChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        configureActionBar(true);
        setContentView(R.layout.page_slideshow);

        // Both heights are read once in pixels and applied later when the orientation changes.
        portraitDescHeight = DensityUtil.getDimenPixels(this, R.dimen.slideshow_desc_height_portrait);
        landscapeDescHeight = DensityUtil.getDimenPixels(this, R.dimen.slideshow_desc_height_landscape);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarmask));
        actionBar.setTitle("");
        slideShowHelper = new StateView(this, (ViewGroup) findViewById(R.id.slideshow_content));
        // The intent must carry extras, since getExtras() is dereferenced directly. The images and
        // description extras must each be an ArrayList of strings or be absent.
        getSlideShowState().imgUrlList = (ArrayList<String>) getIntent().getExtras().get("images");
        title = (String) getIntent().getExtras().get("title");
        getSlideShowState().imageDesc = (ArrayList<String>) getIntent().getExtras().get("imagesDesc"); // description
        // is optional here, so sometimes it will be null
        getSlideShowState().imageDesc1 = (ArrayList<String>) getIntent().getExtras().get("imagesDesc1");
        // Defaults to the first page when no position is passed.
        getSlideShowState().mCurrentPosition = getIntent().getIntExtra("currentPosition", 0);
        if (title != null) {
            this.setTitle(title);
        }

        // initViews must run first, because onResumeSession uses the pager and text views it looks
        // up.
        initViews();
        onResumeSession();
    }

    private void initViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.slideshow_content);
        galleryPager = (GalleryViewPager) findViewById(R.id.slideshow_viewpager);
        descLayout = (RelativeLayout) findViewById(R.id.desc_layout);
        photoDesc = (TextView) findViewById(R.id.photo_desc);
        photoDesc.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        photoDesc1View = (TextView) findViewById(R.id.photo_desc_1);
        photoDesc2 = (TextView) findViewById(R.id.photo_desc_2);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For example, a rotation to landscape sets the panel's layout height to
        // landscapeDescHeight, and any other orientation restores portraitDescHeight.
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            if (descLayout != null) {
                ((RelativeLayout.LayoutParams) descLayout.getLayoutParams()).height = landscapeDescHeight;
            }
        } else {
            if (descLayout != null) {
                ((RelativeLayout.LayoutParams) descLayout.getLayoutParams()).height = portraitDescHeight;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private View lastTappedView;

    @Override
    public void onResumeSession() {
        // With no images, no adapter is attached and the pager stays empty.
        if (getSlideShowState().imgUrlList == null || getSlideShowState().imgUrlList.size() == 0)
            return;

        UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(this, getSlideShowState().imgUrlList);
        pagerAdapter.setPageChangeListener(new BasePagerAdapter.PageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The description texts are indexed by the pager's current item, while the counter
                // below uses the position passed to the listener.
                if (descLayout != null) {
                    int currentPosition = galleryPager.getCurrentItem();
                    // A text is replaced only when its list has an entry for this page, so a
                    // missing entry leaves the previous page's text showing.
                    if (currentPosition >= 0
                            && getSlideShowState().imageDesc != null
                            && currentPosition < getSlideShowState().imageDesc.size()) {
                        String desc = getSlideShowState().imageDesc.get(currentPosition);
                        photoDesc.setText(desc);
                    }
                    if (currentPosition >= 0
                            && getSlideShowState().imageDesc1 != null
                            && currentPosition < getSlideShowState().imageDesc1.size()) {
                        String desc = getSlideShowState().imageDesc1.get(currentPosition);
                        photoDesc1View.setText(desc);
                    }
                    // The total is the description count when descriptions exist, otherwise the
                    // URL count. For example, with 5 URLs, no descriptions and position 2, the
                    // counter reads "(3/5)".
                    int total = getSlideShowState().imageDesc != null
                            ? getSlideShowState().imageDesc.size()
                            : getSlideShowState().imgUrlList.size();
                    photoDesc2.setText("(" + (position + 1) + "/"
                            + total + ")");
                }
            }
        });

        // Keeps three pages on each side of the current one alive.
        galleryPager.setOffscreenPageLimit(3);
        galleryPager.setAdapter(pagerAdapter);
        // Runs after setAdapter so that the starting page can be applied.
        galleryPager.setCurrentItem(getSlideShowState().mCurrentPosition);

        galleryPager
                .setOnSingleTapListener(new GalleryViewPager.OnSingleTapListener() {
                    @Override
                    public void onSingleTap(View view) {
                        // Toggles the action bar and description panel together. A hidden panel
                        // shows both, and a visible panel hides both.
                        if (descLayout.getVisibility() == View.GONE) {
                            actionBar.show();
                            descLayout.setVisibility(View.VISIBLE);
                            if (view != lastTappedView) {
                                galleryPager.getCurrentItem();
                            }
                        } else {
                            actionBar.hide();
                            descLayout.setVisibility(View.GONE);
                        }
                        // Records which page view received this tap, for comparison on the next
                        // tap.
                        lastTappedView = view;
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button behaves like the Back key.
                super.onBackPressed();
                handled = true;
                break;
        }
        // Any other item goes to the default handling.
        return handled ? handled : super.onOptionsItemSelected(item);
    }
}
