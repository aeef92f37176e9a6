/*
 * Backs a grid or list of navigation cells, one per NavigationItem in a fixed array. Each cell
 * shows the item's title and an image loaded from action_image, with the size suffix from
 * ImageUtil added when one is returned. Cell views are recycled through an ItemHolder kept in the
 * view tag.
 */
package com.wn.customer.fragments.homepage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.wn.customer.R;
import com.wn.customer.widgets.ItemHolder;
import com.wn.wnbase.util.ImageUtil;

import customer.page.NavigationItem;

public class NavigationAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private NavigationItem[] navItems;
    private DisplayImageOptions imageOptions;

    public NavigationAdapter(Context context, NavigationItem[] navItems) {

        super();
        this.context = context;
        this.navItems = navItems;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

    }

    @Override
    public int getCount() {
        // A null array counts as zero cells, so getView is never asked for a position in that
        // case.
        return navItems == null ? 0 : navItems.length;
    }

    @Override
    public Object getItem(int position) {
        return navItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemHolder holder;

        // New cells get their ItemHolder stored in the tag. Recycled cells reuse it, and binding
        // below runs in both cases.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_navigation_item_cell, null);
            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        NavigationItem navItem = navItems[position];

        String action_image = navItem.action_image;
        String sizeSuffix = ImageUtil.getEmptyString(navItem.action_image_size);

        // An empty suffix leaves the image URL as action_image unchanged. Otherwise the suffix is
        // appended directly, with no separator added.
        String imageUrl = !TextUtils.isEmpty(sizeSuffix) ? (action_image + sizeSuffix) : action_image;
        holder.bindItem(imageOptions, imageUrl, navItem.title);

        return convertView;
    }


}
