/*
 * Shows image file names, loading each from basePath and the name joined by a slash; for example,
 * basePath "/sdcard/pics" with item "a.jpg" loads "/sdcard/pics/a.jpg".
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.widget.ImageView;

import customer.helper.ViewHolder;
import com.wn.customer.R;

import java.util.LinkedList;
import java.util.List;

public class ImagePathAdapter extends GenericListAdapter<String> {

    private String basePath;

    public static List<String> sharedPaths = new LinkedList<String>();

    public ImagePathAdapter(Context context, List<String> items, int itemLayoutId, String basePath) {
        super(context, items, itemLayoutId);
        this.basePath = basePath;
    }

    @Override
    public void bindView(ViewHolder holder, String path) {
        // Reset to the placeholder before loading so a recycled row starts from it rather than
        // from another row's picture.
        holder.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
        holder.loadImage(R.id.id_item_image, basePath + "/" + path);
        ImageView iv = (ImageView) holder.findView(R.id.id_item_image);
        // Clears any color filter left on the image view.
        iv.setColorFilter(null);
    }
}
