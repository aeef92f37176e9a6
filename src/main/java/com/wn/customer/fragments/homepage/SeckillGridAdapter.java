/*
 * Feeds a grid whose first cell is a fixed header and whose remaining cells are seckill
 * commodities, so a data position is always the grid position minus one. The header layout and
 * holder type depend on isNewUser. Product cells are bound through ProductItemHolder.bindProduct.
 * Declaring two view types means recycled views are only reused for cells of the same kind.
 */
package com.wn.customer.fragments.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.wn.customer.R;
import com.wn.customer.widgets.ExclusiveEventHolder;
import com.wn.customer.widgets.ExclusiveEventPanelHolder;
import com.wn.customer.widgets.ProductItemHolder;

import customer.catalog.SeckillCommodity2;

public class SeckillGridAdapter extends BaseAdapter {

    private Context context;
    private SeckillCommodity2[] items;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;

    /**
     * Chooses the header layout and is also passed to every product binding.
     */
    private boolean isNewUser;

    public SeckillGridAdapter(Context context, SeckillCommodity2[] items, boolean isNewUser) {

        super();
        this.context = context;
        this.items = items;
        this.isNewUser = isNewUser;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public int getCount() {
        // One extra cell for the header. For example, three items give a count of 4, and a null
        // array still shows the header alone.
        return (items == null) ? 1 : items.length + 1;
    }

    @Override
    public Object getItem(int position) {

        // Position 0 is the header and has no data object. Position 2 maps to items[1].
        return (position == 0 || items == null) ? null : items[position - 1];
    }

    @Override
    public int getViewTypeCount() {

        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // Must agree with getViewTypeCount. Any value returned here must be below 2.
        return position == 0 ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View result;

        int viewType = getItemViewType(position);

        // A new header cell is inflated and tagged but not bound. A new product cell is inflated,
        // tagged and bound in one pass.
        if (convertView == null) {
            ProductItemHolder holder;

            if (viewType == 0) {
                if (isNewUser) {
                    result = inflater.inflate(R.layout.layout_seckill_newuser_gridview_cell, null);
                    holder = new ExclusiveEventHolder(result);
                } else {
                    result = inflater.inflate(R.layout.layout_seckill_normal_user_gridview_cell, null);
                    holder = new ExclusiveEventPanelHolder(result);
                }
                result.setTag(holder);
            } else {
                SeckillCommodity2 item = items[position - 1];
                result = inflater.inflate(R.layout.layout_seckill_gridview_cell, null);
                holder = new ProductItemHolder(result);

                result.setTag(holder);

                holder.bindProduct(context, imageOptions, item, isNewUser);
            }
        } else if (viewType == 0) {
            result = convertView;
            ProductItemHolder holder = (ProductItemHolder) result.getTag();
        } else if (viewType == 1) {
            result = convertView;

            SeckillCommodity2 item = items[position - 1];

            ProductItemHolder holder = (ProductItemHolder) result.getTag();

            holder.bindProduct(context, imageOptions, item, isNewUser);
        } else {
            result = convertView;
        }

        return result;
    }

}
