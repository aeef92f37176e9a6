/*
 * Binds flash-sale commodities to list rows, filling in image, name, price, sales, stock, shipping
 * and coin icons, and distance. The item list is set from outside through setItems and is not
 * copied. During binding, computeTimeToStart writes a processState and a time-to-start value onto
 * each item. The countdown text in timeToBeginView is not written here.
 */
package com.wn.customer.fragments.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.TimeUtil;

import customer.catalog.SeckillCommodity2;
import customer.parse.TextViewHelper;
import customer.state.ImageUrlHelper;

import java.util.ArrayList;
import java.util.Locale;

public class SeckillItemAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Null until setItems is called. getCount then reports zero, so getView is not called on the
     * missing list.
     */
    private ArrayList<SeckillCommodity2> items;
    /**
     * Overwritten on every computeTimeToStart call, so it holds the duration of the item bound
     * most recently.
     */
    private long seckillDuration;

    protected DisplayImageOptions imageOptions;

    /**
     * Compared with -1 in bindItem to choose the seckill icon.
     */
    private int listType;

    public SeckillItemAdapter(Context context, DisplayImageOptions imageOptions, int listType) {
        super();
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageOptions = imageOptions;
        this.listType = listType;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItems(ArrayList<SeckillCommodity2> items) {
        this.items = items;
    }

    /**
     * Both fresh and recycled rows go through bindItem. Fresh rows are bound before their holder
     * is stored in the tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeckillCommodity2 item = (SeckillCommodity2) getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.customer_findout_seckill_commodity_item, null);
            ViewHolder holder = new ViewHolder(convertView);
            bindItem(holder, item);
            convertView.setTag(holder);
        } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            bindItem(holder, item);
        }
        return convertView;
    }

    /**
     * A null item leaves the row as it was. Otherwise every field the adapter sets is rewritten,
     * and processState is recomputed on each bind.
     */
    public void bindItem(ViewHolder holder, SeckillCommodity2 item) {

        if (item != null) {
            item.setTimeToStartSeckill(computeTimeToStart(item));
            ArrayList<String> imgs = item.getSeckill_comm_image_list();
            // Only the first image URL is shown, after ImageUrlHelper.toFullUrl expands it. With
            // no images the placeholder drawable is used.
            if (imgs != null && imgs.size() > 0) {
                String path = imgs.get(0);
                path = ImageUrlHelper.toFullUrl(path);
                ImageLoader.getInstance().displayImage(path, holder.commodityImage, imageOptions);
            } else {
                holder.commodityImage.setImageDrawable(context.getResources().getDrawable(R.drawable.emptydate));
            }

            holder.nameView.setText(item.getSeckill_comm_name());
            //是否有特价处理
            if (item.seckill_comm_is_special_seckill.equals("1") && item.account_has_special_seckill.equals("0")) {
                // The special price is used only when the commodity is flagged "1" and the account
                // flag is "0". Both fields must be non-null, because equals is called on them.
                holder.currentPriceView.setText(context.getString(R.string.findout_seckill_item_current_price,
                        item.seckill_comm_special_seckill_price));
            } else {
                holder.currentPriceView.setText(context.getString(R.string.findout_seckill_item_current_price,
                        item.getSeckill_comm_current_price()));
            }

            holder.oldPriceView.setText(context.getString(R.string.findout_seckill_item_old_price,
                    item.getSeckill_comm_old_price()));
            TextViewHelper.strikeThrough(holder.oldPriceView);

            holder.soldView
                    .setText(context.getString(R.string.findout_seckill_item_sold, item.getSeckill_comm_sold()));
            // Stock left is amount minus sold. For example, 50 and 12 display 38. Both values must
            // be numeric strings, or Integer.valueOf throws.
            int amount = Integer.valueOf(item.getSeckill_comm_amount());
            int solds = Integer.valueOf(item.getSeckill_comm_sold());
            String remained = String.valueOf(amount - solds);

            holder.remainedView.setText(context.getString(R.string.findout_seckill_item_remain, remained));

            item.getSeckill_comm_shipping();

            // The icon is made visible first because a recycled row may have hidden it. If
            // shipping does not parse above 0, it becomes INVISIBLE, so the row layout keeps its
            // space.
            holder.pickupIcon.setVisibility(View.VISIBLE);
            if (NumberUtils.parseNumber(item.getSeckill_comm_shipping()) > 0) {
                holder.pickupIcon.setImageResource(R.drawable.find_yuding_songhuo);
            } else {
                holder.pickupIcon.setVisibility(View.INVISIBLE);
            }

            // Visible, with the coin image, only when getIsSupportCoin() is 0. Any other value
            // hides it.
            holder.supportCoinIcon.setVisibility(View.VISIBLE);
            if (item.getIsSupportCoin() == 0) {
                holder.supportCoinIcon.setImageResource(R.drawable.findout_seckill_item_coin);
            } else {
                holder.supportCoinIcon.setVisibility(View.INVISIBLE);
            }

            holder.distanceView.setText(item.getEntity_distance());

            if (listType == -1) {
                holder.seckillIcon.setImageResource(R.drawable.find_shoudan);
            }
        }
    }

    /**
     * Start and end come in as seconds and are multiplied by 1000 to get milliseconds. The start
     * is shifted by the timezone offset for Locale.CHINA. A positive result gives state 0.
     * Otherwise the magnitude is compared with the duration: for example, -5,000 ms against a
     * 3,600,000 ms duration gives state 1, and anything longer than the duration gives state 2.
     */
    private long computeTimeToStart(SeckillCommodity2 item) {
        long seckillEndTime = Long.valueOf(item.getSeckill_comm_end_time()) * 1000;
        long seckillStartTime = Long.valueOf(item.getSeckill_comm_start_time()) * 1000;
        seckillDuration = seckillEndTime - seckillStartTime;

        long timeZoneOffSet = TimeUtil.getTimeZoneOffset(Locale.CHINA);

        long timeToStart = seckillStartTime
                - timeZoneOffSet;

        if (timeToStart > 0)
            item.setProcessState(0);
        else {
            if (Math.abs(timeToStart) > seckillDuration)
                item.setProcessState(2);
            else
                item.setProcessState(1);
        }
        return timeToStart;
    }

    /**
     * Caches the row's view lookups so each recycled row only runs findViewById once, when the
     * holder is created.
     */
    public static class ViewHolder {
        public ImageView seckillIcon;
        public ImageView commodityImage;
        public ImageView supportCoinIcon;
        public ImageView pickupIcon;
        public TextView nameView;
        public TextView currentPriceView;
        public TextView oldPriceView;
        public TextView soldView;
        public TextView remainedView;
        public TextView timeToBeginView;
        public TextView distanceView;

        ViewHolder(View view) {
            this.seckillIcon = (ImageView) view.findViewById(R.id.seckill_icon);
            this.commodityImage = (ImageView) view.findViewById(R.id.findout_seckill_commodity_image);
            this.supportCoinIcon = (ImageView) view.findViewById(R.id.findout_seckill_commodity_support_coin);
            this.pickupIcon = (ImageView) view.findViewById(R.id.findout_seckill_commodity_pickup_way);
            this.nameView = (TextView) view.findViewById(R.id.findout_seckill_commodity_name);
            this.currentPriceView = (TextView) view.findViewById(R.id.findout_seckill_commodity_current_price);
            this.oldPriceView = (TextView) view.findViewById(R.id.findout_seckill_commodity_old_price);
            this.soldView = (TextView) view.findViewById(R.id.findout_seckill_commodity_sold);
            this.remainedView = (TextView) view.findViewById(R.id.findout_seckill_commodity_remained);
            this.timeToBeginView = (TextView) view.findViewById(R.id.findout_seckill_commodity_timetobegin);
            this.distanceView = (TextView) view.findViewById(R.id.findout_seckill_commodity_distance);
        }
    }

}
