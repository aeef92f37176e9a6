/*
 * Feeds a ViewPager with one ImageCarouselItemFragment per commodity image, up to five pages. Each
 * page gets its image, its position and the shared click listener.
 */
package com.wn.wnbase.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wn.wnbase.fragments.ImageCarouselItemFragment;

import java.util.ArrayList;

import customer.catalog.CommodityImage;

/**
 * A FragmentSatePagerAdapter that keeps track of the image album and creates
 * image carousel item based on it.
 */
public class ImageCarouselAdapter extends FragmentStatePagerAdapter {
    private ArrayList<CommodityImage> images;

    /**
     * Copied into each fragment when getItem creates it, so it must be set before pages are built.
     * Fragments created earlier keep the old value.
     */
    public ImageCarouselItemFragment.OnImageClickListener listener;

    public ImageCarouselAdapter(FragmentManager fm, ArrayList<CommodityImage> images) {
        super(fm);
        this.images = images;
    }

    /**
     * Set the images.
     *
     * @param images The new images
     */
    public void setImages(ArrayList<CommodityImage> images) {
        // Only swaps the list reference. The pager shows the new images after notifyDataSetChanged
        // is called.
        this.images = images;
    }

    @Override
    public Fragment getItem(int position) {
        ImageCarouselItemFragment imageCarouselItemFragment = ImageCarouselItemFragment
                .newInstance(getImage(position), position);
        imageCarouselItemFragment.listener = listener;
        return imageCarouselItemFragment;
    }

    @Override
    public int getCount() {
        // Caps the pager at five pages: eight images give 5 pages, and three give 3.
        return images.size() > 5 ? 5 : images.size();
    }

    public CommodityImage getImage(int position) {
        return images.get(position);
    }
}
