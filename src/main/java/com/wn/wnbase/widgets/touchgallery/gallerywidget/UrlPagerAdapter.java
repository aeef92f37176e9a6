/*
 * Builds each page as a full-size ImageView added to the container and has the shared ImageLoader
 * fill it from the URL at that position. The view returned is what the base class's
 * isViewFromObject and destroyItem expect.
 */
package com.wn.wnbase.widgets.touchgallery.gallerywidget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Pages of images loaded from their URLs with the image loader, each fitted into the page.
 */
public class UrlPagerAdapter extends BasePagerAdapter {

    public UrlPagerAdapter(Context context, List<String> resources) {
        super(context, resources);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // displayImage loads in the background, so the page stays empty until the image arrives.
        ImageLoader.getInstance().displayImage(resources.get(position), imageView);
        return imageView;
    }
}
