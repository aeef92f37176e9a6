/*
 * Lists the user's coupon cards, reading every row from the myCardDates list in the state of a
 * MyCardCouponFragment that the adapter creates in its constructor. Each row is inflated once, its
 * child views are cached in a CouponViewHolder on the view tag, and each bind sets the first card
 * picture, the texts, and a state label with matching used or not-used panels chosen by card type.
 * Pictures go through the shared ImageLoader with rounded corners, a placeholder for loading and
 * for empty URIs, and caching in memory and on disk.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.fragments.MyCardCouponFragment;

import customer.coupon.CouponCard;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

public class MyCardCouponAdapter extends BaseAdapter {

    /**
     * Built once in the constructor and shared by every row's picture load.
     */
    protected DisplayImageOptions displayOptions;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    MyCardCouponFragment fragment;
    private Context context;
    private LayoutInflater inflater;

    public MyCardCouponAdapter(Context context) {
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Data source for getCount and getItem; the rows show whatever myCardDates this instance's
        // state holds.
        fragment = new MyCardCouponFragment();
        inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.context = context;
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
        if(fragment.getState().myCardDates == null){
            return 0;
        }
        return fragment.getState().myCardDates.size();
    }

    @Override
    public Object getItem(int position) {
        // No null check is needed here: the list only calls this for positions below getCount,
        // which is 0 while the list is null.
        return fragment.getState().myCardDates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Items are cast to CouponCard; any other type in the list throws here.
        CouponCard item = (CouponCard) getItem(position);
        CouponViewHolder holder;
        if (convertView == null) {
            // The row is inflated without a parent, so layout params on the layout's root element
            // are not applied.
            convertView = inflater.inflate(R.layout.fragemnt_my_card_coupon, null);
            holder = new CouponViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CouponViewHolder) convertView.getTag();
        }

        bindHolder(holder, item, position);
        return convertView;
    }


    private void bindHolder(CouponViewHolder holder, CouponCard item, int position) {
        // Only the first picture is shown. A null or empty array shows the empty-uri image and
        // cancels a load still pending for the recycled view.
        if (item.getPicture_card() != null && item.getPicture_card().length > 0) {
            // The stored picture path is turned into a full URL by ImageUrlHelper before loading.
            imageLoader.displayImage(ImageUrlHelper.toFullUrl(item.getPicture_card()[0]), holder.pictureView, displayOptions);
        } else {
            imageLoader.displayImage(null, holder.pictureView, displayOptions);
        }

        // Every text is set on each bind so that a recycled row keeps nothing from its previous
        // card.
        holder.collectionTime.setText(item.getCollection_time());
        holder.shopTitle.setText(item.getShop_title());
        holder.cardName.setText(item.getCard_name());
        holder.couponContent.setText(item.getCard_coupon_content());
        holder.validityStartTime.setText(item.getCard_validity_period_star_time());
        holder.validityEndTime.setText(item.getCard_validity_period_end_time());

        // Stays as the not-used label for an unknown card type. For such a type the switch also
        // leaves both panels as the previous bind into this view set them.
        int stateStringRes = R.string.my_card_not_used;

        // card type: 0 not used, 1 used, 2 expired
        switch (item.getCard_type()){
            case 0:
                stateStringRes = R.string.my_card_not_used;
                holder.notUsedLayout.setVisibility(View.VISIBLE);
                holder.usedLayout.setVisibility(View.GONE);
                break;
            case 1:
                stateStringRes = R.string.my_card_has_been_used;
                holder.notUsedLayout.setVisibility(View.GONE);
                holder.usedLayout.setVisibility(View.VISIBLE);
                // Only used cards show a use time; the other types hide the panel that holds it.
                holder.useTime.setText(item.getUse_time());
                break;
            case 2:
                // Expired cards hide both panels and show only the expired label.
                stateStringRes = R.string.my_card_expired;
                holder.notUsedLayout.setVisibility(View.GONE);
                holder.usedLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // The state label is set for every card type, including unknown ones.
        holder.useStateButton.setText(context.getString(stateStringRes));
    }



    /**
     * Caches the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    static class CouponViewHolder {
        private TextView collectionTime;
        private TextView shopTitle;
        private Button useStateButton;
        private TextView cardName;
        private TextView cardType;
        private ImageView pictureView;
        private TextView couponContent;
        private TextView validityPeriod;
        private TextView validityStartTime;
        private TextView validityEndTime;
        private Button userButton;

        private LinearLayout notUsedLayout;


        private LinearLayout usedLayout;
        private TextView useTime;


        /**
         * Looks up each child by ID in the coupon row layout; an ID not present in that layout
         * leaves its field null.
         */
        public CouponViewHolder(View convertView) {
            collectionTime = (TextView) convertView.findViewById(R.id.collection_time);
            shopTitle = (TextView) convertView.findViewById(R.id.shop_title);
            useStateButton = (Button) convertView.findViewById(R.id.use_state);
            cardName = (TextView) convertView.findViewById(R.id.card_name);
            cardType   = (TextView) convertView.findViewById(R.id.card_type);
            pictureView   = (ImageView) convertView.findViewById(R.id.picture_card);
            couponContent  = (TextView) convertView.findViewById(R.id.card_coupon_content);
            validityPeriod   = (TextView) convertView.findViewById(R.id.card_validity_period);
            validityStartTime   = (TextView) convertView.findViewById(R.id.card_validity_period_star_time);
            validityEndTime   = (TextView) convertView.findViewById(R.id.card_validity_period_end_time);
            userButton   = (Button) convertView.findViewById(R.id.user);
            notUsedLayout   = (LinearLayout) convertView.findViewById(R.id.ly_not_used);
            usedLayout   = (LinearLayout)convertView.findViewById(R.id.ly_use_time);
            useTime  = (TextView) convertView.findViewById(R.id.use_time);




        }
    }
}
