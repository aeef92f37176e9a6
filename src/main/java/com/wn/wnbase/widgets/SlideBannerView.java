/*
 * Banner that shows a list of image URLs as ViewPager pages with one dot per image, and advances
 * every 5 seconds while attached. setBannerImages rebuilds the image views and dots, loads each
 * image through the given ImageLoader, and installs a fresh adapter and page listener. A tap
 * reports the page index to an OnBannerItemClickListener. Auto-play posts java.util.Timer ticks to
 * the UI thread through the context cast to Activity. The timer is cancelled on detach and
 * restarted on attach once images exist.
 */
package com.wn.wnbase.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SlideBannerView extends LinearLayout {

    private Context context;
    private ViewPager viewPager;
    private LinearLayout dotContainer;

    private List<ImageView> imageViews;
    private List<ImageView> dotViews;
    private List<String> imageUrls;
    private OnBannerItemClickListener itemClickListener;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Index of the page whose dot is white. It survives a refresh unless it no longer fits the new
     * list.
     */
    private int currentPosition = 0;

    /**
     * Starts as an unused timer, so startAutoPlay and onDetachedFromWindow can cancel it without a
     * null check.
     */
    private Timer timer = new Timer();

    public SlideBannerView(Context context) {
        super(context);
        // In the layout editor, inflation is skipped, so the pager and dot container stay null.
        if (isInEditMode()) {
            return;
        }
        init(context);
    }

    public SlideBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        init(context);
    }
    public SlideBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (isInEditMode()) {
            return;
        }
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Inflated without a parent and then added, so the layout root's own layout attributes are
        // not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.view_slide_banner, null);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        dotContainer = (LinearLayout) view.findViewById(R.id.dot_container);
        addView(view);
    }

    public void setBannerImages(List<String> imageUrls, ImageLoader imageLoader, DisplayImageOptions displayOptions) {
        this.imageUrls = imageUrls;
        this.imageLoader = imageLoader;
        this.displayOptions = displayOptions;
        refreshBanner();
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private void refreshBanner() {
        // A single image hides the dots, since there is nothing to switch to.
        dotContainer.setVisibility(imageUrls.size() == 1 ? View.GONE :
            View.VISIBLE);

        imageViews = new ArrayList<ImageView>();
        dotViews = new ArrayList<ImageView>();
        int ImageCount = imageUrls.size();
        dotContainer.removeAllViews();
        // Keeps the previous page if it still fits; for example, position 4 with a new list of 3
        // resets to 0.
        if (currentPosition >= ImageCount) {
            currentPosition = 0;
        }
        for (int i = 0; i < ImageCount; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LayoutParams(getMeasuredWidth(), getMeasuredHeight()));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageLoader.displayImage(imageUrls.get(i), imageView, displayOptions);
            imageView.setClickable(true);
            // Copied to a final local so each click listener reports its own index.
            final int position = i;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
            imageViews.add(imageView);

            ImageView dot = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams
                .WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 10px left margin between dots.
            params.setMargins(10, 0, 0, 0);
            dot.setLayoutParams(params);
            dot.setImageResource(R.drawable.dot_gray);
            dotViews.add(dot);
            dotContainer.addView(dot);
        }

        viewPager.setAdapter(new BannerPagerAdapter());

        // The white dot follows the leftmost visible page reported by onPageScrolled, so while
        // dragging back toward an earlier page it moves before the page settles.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                dotViews.get(currentPosition).setImageResource(R.drawable.dot_gray);
                dotViews.get(position).setImageResource(R.drawable.dot_white);
                currentPosition = position;
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Smooth-scrolls to the kept position; auto-play then starts only when there are two or
        // more images.
        viewPager.setCurrentItem(currentPosition, true);
        startAutoPlay();
    }

    /**
     * Cancels the previous timer first, so repeated refreshes or re-attachments leave one timer
     * running.
     */
    private void startAutoPlay() {
        timer.cancel();
        timer = new Timer();
        if (imageViews.size() > 1) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int nextPosition = viewPager.getCurrentItem() + 1;
                            // Wraps from the last page back to the first; with 3 images, 2 + 1 = 3
                            // becomes 0.
                            nextPosition = nextPosition == imageViews.size() ? 0 : nextPosition;
                            viewPager.setCurrentItem(nextPosition);
                        }
                    });
                }
            }, 5000, 5000);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skips the restart until images have been set, since imageViews is still null before
        // then.
        if (imageViews != null) {
            startAutoPlay();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops ticks when the view leaves the window; pages and adapter stay, so reattaching
        // resumes auto-play.
        timer.cancel();
    }

    /**
     * The ImageView itself is the page key, so isViewFromObject is an identity check and pages
     * come straight from imageViews by position.
     */
    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(imageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(imageViews.get(position));
            return imageViews.get(position);
        }
    }

    /**
     * Receives the 0-based index of the tapped image in the URL list.
     */
    public interface OnBannerItemClickListener {
        public void onItemClick(int position);
    }
}
