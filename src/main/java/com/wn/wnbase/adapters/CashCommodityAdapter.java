/*
 * Lists products with a thumbnail, title, struck-through original price, special price, sold
 * count, end date and delivery tag, and can cap how many rows are shown. Both constructors build
 * the list and the same rounded-corner, cached image options. getView reuses a CommodityHolder
 * kept in the row tag, and bindView fills it from getCommodity. getCount reads the list size on
 * every call, so removeItem and replaceItems change the rows once the view refreshes.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import com.wn.customer.R;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.catalog.ProductInfo;

public class CashCommodityAdapter extends BaseAdapter {

    private ArrayList<ProductInfo> commodities;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    private int count;

    /**
     * Maximum number of rows to show; 0 means no cap.
     */
    private int displayLimit;

    public CashCommodityAdapter(Context context, ArrayList<ProductInfo> commodities, int displayLimit) {
        // The list is kept by reference, so replaceItems and removeItem also change the caller's
        // list.
        this.commodities = commodities;
        this.imageLoader = ImageLoader.getInstance();
        this.displayLimit = displayLimit;
        count = this.commodities.size();
        this.context = context;
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(this.context.getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_image_placeholder)
                .showImageOnFail(R.drawable.ic_image_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    public CashCommodityAdapter(Context context, ProductInfo[] spotProducts, int displayLimit) {
        // The field is always null here, so this constructor always builds a new list owned by the
        // adapter. A null array gives an empty list.
        if (commodities == null) {
            commodities = new ArrayList<ProductInfo>();
        }
        if (spotProducts != null) {
            Collections.addAll(commodities, spotProducts);
        }
        this.imageLoader = ImageLoader.getInstance();
        this.displayLimit = displayLimit;
        count = commodities.size();
        this.context = context;
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(this.context.getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_image_placeholder)
                .showImageOnFail(R.drawable.ic_image_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Replaces the contents in place and keeps the same list object. It does not call
     * notifyDataSetChanged, so the caller must do that to refresh the rows.
     */
    public void replaceItems(ArrayList<ProductInfo> items) {
        if (commodities != null) {
            commodities.clear();
            commodities.addAll(items);
        }
    }

    @Override
    public int getCount() {
        count = commodities.size();
        // Caps the row count at displayLimit unless the limit is 0. With 8 products, a limit of 5
        // returns 5, a limit of 5 with 3 products returns 3, and a limit of 0 returns 8.
        return count >= displayLimit && displayLimit != 0 ? displayLimit : count;
    }

    public void removeItem(int position) {
        // Positions at or past the end are ignored. A valid removal refreshes the list at once.
        if(commodities.size() > position) {
            commodities.remove(position);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public Object getItem(int position) {
        return getCommodity(position);
    }

    public ProductInfo getCommodity(int position) {
        // Returns null only when the list is empty.
        return commodities != null && commodities.size() > 0 ? commodities.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommodityHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.cash_commodity_customer_item, null);
            holder = new CommodityHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CommodityHolder) convertView.getTag();
        }

        bindView(holder, position);
        return convertView;
    }

    private void bindView(final CommodityHolder holder, int position) {
        ProductInfo commodity = getCommodity(position);
        if (commodity.getProduct_images() != null && commodity.getProduct_images().length != 0) {
            // Only the first image is shown, loaded through the shared ImageLoader with the
            // rounded, memory- and disk-cached options. A product with no images gets a fixed
            // drawable set directly.
            imageLoader.displayImage(commodity.getProduct_images()[0], holder.itemImage, displayOptions);
        } else {
            holder.itemImage.setImageDrawable(context.getResources().getDrawable(R.drawable.emptydate));
        }
        holder.titleText.setText(commodity.getProduct_name());
        holder.priceText.setText(context.getString(R.string.placeholder_price, commodity.getProduct_price()));
        // setFlags replaces every paint flag with strike-through, which also clears anti-aliasing,
        // so the next line turns anti-aliasing back on.
        holder.priceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.priceText.getPaint().setAntiAlias(true);
        holder.buyPriceText.setText(context.getString(R.string.placeholder_price, commodity.getProduct_special_price()));
        holder.sellText.setText(commodity.getProduct_purchased_amount() + "件已售");
        // End time is taken as seconds and multiplied by 1000L to get milliseconds, then formatted
        // as year.month.day.
        holder.validDateText.setText("有效期至:" + dateFormat.format(new Date(com.wn.wnbase.util.NumberUtils.toLong(commodity.getProduct_end_time()) * 1000L)));
        // The delivery tag shows only when the shipping flag is exactly the string 1. Null or any
        // other value hides it.
        holder.deliveryTag.setVisibility(!"1".equals(commodity.getProduct_is_shipping()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Caches a row's child views. Its fields are public so that bindView in the outer class fills
     * them directly.
     */
    public class CommodityHolder {

        public final ImageView itemImage;

        public final TextView titleText;

        public final TextView priceText;

        public final TextView buyPriceText;

        public final TextView sellText;

        public final TextView validDateText;

        public final ImageView deliveryTag;

        public CommodityHolder(View v) {
            itemImage = (ImageView) v.findViewById(R.id.item_image);
            titleText = (TextView) v.findViewById(R.id.item_title);
            priceText = (TextView) v.findViewById(R.id.cash_price);
            buyPriceText = (TextView) v.findViewById(R.id.cash_buy_price);
            sellText = (TextView) v.findViewById(R.id.cash_sell);
            validDateText = (TextView) v.findViewById(R.id.cash_valid_date);
            deliveryTag = (ImageView) v.findViewById(R.id.delivery_tag);
        }
    }
}
