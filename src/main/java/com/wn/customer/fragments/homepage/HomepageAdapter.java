/*
 * Renders a mixed ListView of home-page entries and picks one of seven row layouts for each
 * Entity2 according to the content it carries: a flash-sale commodity, a voucher, a product, a
 * reservation, a public-welfare item, a spot product, or otherwise the entity itself.
 * getItemViewType classifies each position. buildView inflates the matching layout the first time,
 * caches its child views in a ViewHolder stored as the row's tag, and calls the per-type bind
 * method, which fills the views from the first element of the relevant array. Recycled rows skip
 * inflation and only rebind. The entity row also derives a star rating, a type badge and up to
 * four summary labels from the entity's latest public message.
 */
package com.wn.customer.fragments.homepage;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.wnbase.util.ViewUtils;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.NumberUtils;

import customer.catalog.CouponDetail;
import customer.catalog.Entity2;
import customer.catalog.ProductDetail;
import customer.catalog.SeckillCommodity2;
import customer.task.TaskState;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.state.ImageUrlHelper;
import customer.parse.TextViewHelper;
import customer.message.MessageBase;
import customer.message.SummaryToken;
import customer.model.ProductInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Reads the list passed in directly instead of copying it, so changes the caller makes to that
 * list appear at the next refresh.
 */
public class HomepageAdapter extends BaseAdapter {

	/**
	 * Used in every bind method to inflate layouts and resolve strings, drawables, colors and
	 * dimensions.
	 */
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Backing list read by getCount and getItem. Both setItems and in-place edits become visible
	 * only after notifyDataSetChanged runs.
	 */
	private ArrayList<Entity2> items;
	private TaskState listener;
	private String memberId;
	private String token;
	
	/**
	 * Location values are written together by setLocation, which then asks the list to redraw its
	 * rows.
	 */
	private long cityId;
	private String cityName;
	private double latitude;
	private double longitude;
	private String districtName;
	
	
	/**
	 * Built once in the constructor and passed to every displayImage call, so all rows share the
	 * same corner rounding, placeholder and caching.
	 */
	protected DisplayImageOptions imageOptions;
	protected ImageLoader imageLoader;
	
	/**
	 * Overwritten by each computeSeckillCountdown call, so it holds the sale window, in
	 * milliseconds, of the flash-sale row bound most recently.
	 */
	private long seckillDuration;
	/**
	 * Turns message creation dates into relative phrases for the publish-date label in
	 * bindSummary.
	 */
	private PrettyTime prettyTime = new PrettyTime();

	/**
	 * Holds the child views of one inflated row so that rebinding avoids findViewById. Only the
	 * fields for that row's view type are filled; the others stay null.
	 */
	public static class ViewHolder {
		// seckill 
		public ImageView seckillImage;
		public ImageView seckillCoinIcon;
		public ImageView seckillShippingIcon;
		public TextView  seckillName;
		public TextView  seckillCurrentPrice;
		public TextView  seckillOldPrice;
		public TextView  seckillSold;
		public TextView  seckillRemained;
		public TextView  seckillBeginTime;
		public TextView  seckillDistance;
		
		//voucher
		public ImageView voucherImage;
		public TextView  voucherTitle;
		public ImageView voucherMoneyIcon;
		public ImageView voucherWeibiIcon;
		public TextView  voucherPrice;
		public ImageView voucherAnchorImage;
		public TextView  voucherDistance;
		public TextView  voucherBuyPrice;
		public TextView  voucherSold;
		public ImageView voucherDateIcon;
		public TextView  voucherValid;
		public TextView  voucherValidDate;
		
		//product
		public ImageView productImage;
		public TextView  productTitle;
		public TextView  productDistance;
		public TextView  productBuyPrice;
		public ImageView deliveryTag;
		public TextView  deliverTime;
		public TextView  deliverCharges;
		
		//reservation
		public ImageView reservationImage;
		public TextView  reservationTitle;
		public TextView  reservationDistance;
		public TextView  reservationBuyPrice;
		public TextView  reservationDeliverTime;
		public TextView  reservationEndTime;
		public ImageView reservationDeliveryTag;
		
		// public welfare
		public ImageView welfareImage;
		public TextView  welfareTitle;
		public TextView  welfareDesc;
		public TextView  welfareCount;
		
		// spot commodity
		public ImageView spotProductImage;
		public TextView spotProductTitle;
		public TextView spotProductDesc;
		public TextView spotProductPrice;
		public TextView spotProductOldPrice;
		
		// located entity info
		public ImageView entityImage;
		public TextView  entityTitle;
		public ImageView starOne;
		public ImageView starTwo;
		public ImageView starThree;
		public ImageView starFour;
		public ImageView starFive;
		public TextView  entityContent;
		public TextView  entityDistance;
		public TextView  popularityLabel;
		public TextView  entityTypeLabel;
		public RelativeLayout summaryPanel;
		public TextView[] summaryLabels;
		public TextView publishDateLabel;
		// store score
		public TextView score;
	}
	
	/**
	 * Rounds image corners by the tiny corner radius dimension. The empty-date drawable is shown
	 * for an empty URI and for a failed load, and loaded images are cached both in memory and on
	 * disk. The inflater comes from the context's layout inflater service.
	 */
	public HomepageAdapter(Context c, TaskState l, ArrayList<Entity2> items, String memberId, String token) {
		this.items=items;
		this.context=c;
		this.listener=l;
		this.memberId=memberId;
		this.token=token;
		this.imageLoader = ImageLoader.getInstance();
		this.imageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(c.getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate)
				.cacheOnDisk(true).cacheInMemory(true).build();
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Returns zero, so positions map one to one onto items. getCount and getItem both add this
	 * value.
	 */
	public int getHeaderCount(){
		return 0;
	}
	
	@Override
	public int getCount() {
		return getHeaderCount()+items.size();
	}
	
	@Override
	public int getViewTypeCount() {
		return 7;
	}
	
	/**
	 * The checks run in a fixed order and the first match wins. An entry that has both a
	 * flash-sale commodity and a voucher is shown as type 0. An entry that matches none of the six
	 * checks falls through to the plain entity row, type 1. Example: an item whose only content is
	 * products returns 3.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position < 0) {
			return position;
		}
		Entity2 item = (Entity2) getItem(position);
		if (item.hasSeckillCommodity()) {
			return 0;
		}
		if (item.hasVoucherCommodity()) {
			return 2;
		}
		if (item.hasProducts()) {
			return 3;
		}
		if (item.hasReservation()) {
			return 4;
		}
		if (item.hasPublicWelfare()) {
			return 5;
		}
		if (item.hasSpotProducts()) {
			return 6;
		}
		
		Log.d("testishere", "Entity "+item.getEntity_id()+" is a entity");
		return 1;
	}

	/**
	 * Replaces only the list reference. The caller must call notifyDataSetChanged afterwards for
	 * the rows to refresh.
	 */
	public void setItems(ArrayList<Entity2 > items) {
		this.items = items;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a negative position. Otherwise the header count is added as an offset
		// into items.
		return position<0?null:items.get(position+getHeaderCount());
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so an id follows the slot and not the entry when the
		// list changes.
		return position;
	}

	/**
	 * Both branches switch on the same view type. ListView passes back a convertView taken from
	 * the pool for that type, so the holder read from the tag carries the fields that the chosen
	 * bind method writes to.
	 */
	private View buildView(int position, View convertView, ViewGroup parent) {
		
		final Entity2 item = (Entity2) getItem(position);
		int itemViewType = getItemViewType(position);
		
		// First use: inflate the type's layout, look up its children into a fresh holder, bind the
		// data, then store the holder for later reuse.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			switch (itemViewType) {
				case 0://秒杀
					convertView = inflater.inflate(R.layout.customer_findout_seckill_commodity_item, null);
					bindSeckillViews(holder, convertView);
					bindSeckill(holder, item);
					break;
				case 1://实体
					convertView = inflater.inflate(R.layout.customer_nearby_hot_entity_item, null);
					bindEntityViews(holder, convertView);
					bindEntity(holder, item);
					break;
				case 2://优惠券
					convertView = inflater.inflate(R.layout.find_coupon_item, null);
					bindVoucherViews(holder, convertView);
					bindVoucher(holder, item);
					break;
				case 3://普通商品
					convertView = inflater.inflate(R.layout.find_products_item, null);
					bindProductViews(holder, convertView);
					bindProduct(holder, item);
					break;
				case 4://预定
					convertView = inflater.inflate(R.layout.find_reservation_item, null);
					bindReservationViews(holder, convertView);
					bindReservation(holder, item);
					break;
				case 5: // 社会福利
					convertView = inflater.inflate(R.layout.item_public_welfare, null);
					bindWelfareViews(holder, convertView);
					bindPublicWelfare(holder, item);
					break;
				case 6: // 现场活动
					convertView = inflater.inflate(R.layout.find_spot_products_item, null);
					bindSpotProductViews(holder, convertView);
					bindSpotProduct(holder, item);
					break;
			}
			
			// The reuse branch below reads the holder back from this tag. Without it, getTag would
			// return null there.
			convertView.setTag(holder);
		} else {
			// Reuse: the child views were already found when the row was first inflated, so only
			// the data bind runs.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			switch (itemViewType) {
				case 0://秒杀
					bindSeckill(holder, item);
					break;
				case 1://实体
					bindEntity(holder, item);
					break;
				case 2://电子券
					bindVoucher(holder, item);
					break;
				case 3://普通商品
					bindProduct(holder, item);
					break;
				case 4://预定
					bindReservation(holder, item);
					break;
				case 5:
					bindPublicWelfare(holder, item);
					break;
				case 6:
					bindSpotProduct(holder, item);
					break;
			}
		}
		return convertView;
		
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent);
	}

	/**
	 * Stores the city, district and coordinates, then calls notifyDataSetChanged so that visible
	 * rows are rebuilt through getView.
	 */
	public void setLocation(long id,String district,String city,double latitude,double longitude){
		this.cityId=id;
		this.cityName=city;
		this.latitude=latitude;
		this.longitude=longitude;
		this.districtName=district;
		notifyDataSetChanged();
	}
	
	/**
	 * Looks up the entity row's children. The summary labels go into a fixed array of four, which
	 * matches the bound of the loops in bindSummary.
	 */
	private void bindEntityViews(ViewHolder holder, View convertView) {
		holder.entityImage = (ImageView) convertView.findViewById(R.id.item_img);
		holder.entityTitle = (TextView) convertView.findViewById(R.id.item_title);
		holder.starOne = (ImageView) convertView.findViewById(R.id.star_one);
		holder.starTwo = (ImageView) convertView.findViewById(R.id.star_two);
		holder.starThree = (ImageView) convertView.findViewById(R.id.star_three);
		holder.starFour = (ImageView) convertView.findViewById(R.id.star_four);
		holder.starFive = (ImageView) convertView.findViewById(R.id.star_five);
		holder.entityContent = (TextView) convertView.findViewById(R.id.item_content);
		holder.entityDistance = (TextView) convertView.findViewById(R.id.distance);
		holder.popularityLabel = (TextView) convertView.findViewById(R.id.popularity_label);
		holder.entityTypeLabel = (TextView) convertView.findViewById(R.id.entity_type_label);
		holder.publishDateLabel = (TextView) convertView.findViewById(R.id.publish_date_label);
		
		holder.summaryPanel = (RelativeLayout) convertView.findViewById(R.id.summary_label_panel);
		holder.summaryLabels = new TextView[4];
		holder.summaryLabels[0] = (TextView) convertView.findViewById(R.id.summary_label_1);
		holder.summaryLabels[1] = (TextView) convertView.findViewById(R.id.summary_label_2);
		holder.summaryLabels[2] = (TextView) convertView.findViewById(R.id.summary_label_3);
		holder.summaryLabels[3] = (TextView) convertView.findViewById(R.id.summary_label_4);
		
		holder.score=(TextView) convertView.findViewById(R.id.score);
		// The score label is hidden here once, when the views are looked up. bindEntity later sets
		// its text but leaves its visibility unchanged.
		holder.score.setVisibility(View.GONE);
	}
	
	/**
	 * Looks up the flash-sale row's children by id. bindSeckill later sets their text, images and
	 * visibility.
	 */
	private void bindSeckillViews(ViewHolder holder, View convertView) {
		holder.seckillImage = (ImageView) convertView.findViewById(R.id.findout_seckill_commodity_image);
		holder.seckillCoinIcon = (ImageView) convertView.findViewById(R.id.findout_seckill_commodity_support_coin);
		holder.seckillShippingIcon = (ImageView) convertView.findViewById(R.id.findout_seckill_commodity_pickup_way);
		holder.seckillName = (TextView) convertView.findViewById(R.id.findout_seckill_commodity_name);
		holder.seckillCurrentPrice = (TextView) convertView.findViewById(R.id.findout_seckill_commodity_current_price);
		holder.seckillOldPrice = (TextView) convertView.findViewById(R.id.findout_seckill_commodity_old_price);
		holder.seckillSold = (TextView) convertView.findViewById(R.id.findout_seckill_commodity_sold);
		holder.seckillRemained = (TextView) convertView.findViewById(R.id.findout_seckill_commodity_remained);
		holder.seckillBeginTime = (TextView) convertView.findViewById(R.id.findout_seckill_commodity_timetobegin);
		holder.seckillDistance = (TextView) convertView.findViewById(R.id.findout_seckill_commodity_distance);
	}
	
	/**
	 * Looks up the voucher row's children. bindVoucher fills the title, image, remaining count,
	 * prices, distance and end date.
	 */
	private void bindVoucherViews(ViewHolder holder, View convertView) {
		holder.voucherImage = (ImageView) convertView.findViewById(R.id.item_image);
		holder.voucherTitle = (TextView) convertView.findViewById(R.id.item_title);
		holder.voucherMoneyIcon = (ImageView) convertView.findViewById(R.id.voucher_monery);
		holder.voucherWeibiIcon = (ImageView) convertView.findViewById(R.id.voucher_weibi);
		holder.voucherSold = (TextView) convertView.findViewById(R.id.voucher_sell);
		holder.voucherPrice = (TextView) convertView.findViewById(R.id.voucher_price);
		holder.voucherAnchorImage = (ImageView) convertView.findViewById(R.id.img_anchor);
		holder.voucherDistance = (TextView) convertView.findViewById(R.id.voucher_distance);
		holder.voucherDateIcon = (ImageView) convertView.findViewById(R.id.voucher_date_img);
		holder.voucherBuyPrice = (TextView) convertView.findViewById(R.id.voucher_buy_price);	
		holder.voucherValid = (TextView) convertView.findViewById(R.id.voucher_valid);
		holder.voucherValidDate = (TextView) convertView.findViewById(R.id.voucher_valid_date);
	}
	
	/**
	 * Looks up the product row's children, including the delivery tag and charges that bindProduct
	 * shows or hides by the shipping flag.
	 */
	private void bindProductViews(ViewHolder holder, View convertView) {
		holder.productImage = (ImageView) convertView.findViewById(R.id.item_image);
		holder.productTitle = (TextView) convertView.findViewById(R.id.item_title);
		holder.productDistance = (TextView) convertView.findViewById(R.id.product_distance);
		holder.productBuyPrice = (TextView) convertView.findViewById(R.id.product_buy_price);
		holder.deliveryTag = (ImageView) convertView.findViewById(R.id.delivery_tag);
		holder.deliverTime = (TextView) convertView.findViewById(R.id.deliver_time);
		holder.deliverCharges = (TextView) convertView.findViewById(R.id.deliver_charges);
	}
	
	/**
	 * Looks up the reservation row's children. The view with id deliver_charges is stored in the
	 * same holder field that the product layout uses.
	 */
	private void bindReservationViews(ViewHolder holder, View convertView) {
		holder.reservationImage = (ImageView) convertView.findViewById(R.id.item_image);
		holder.reservationTitle = (TextView) convertView.findViewById(R.id.item_title);
		holder.reservationDistance = (TextView) convertView.findViewById(R.id.reservation_distance);
		holder.reservationBuyPrice = (TextView) convertView.findViewById(R.id.reservation_buy_price);
		holder.reservationDeliveryTag = (ImageView) convertView.findViewById(R.id.reservation_delivery_tag);
		holder.reservationDeliverTime = (TextView) convertView.findViewById(R.id.reservation_deliver_time);
		holder.reservationEndTime = (TextView) convertView.findViewById(R.id.reservation_end_time);
		holder.deliverCharges = (TextView) convertView.findViewById(R.id.deliver_charges);
	}
	
	/**
	 * Looks up the four views that bindPublicWelfare fills.
	 */
	private void bindWelfareViews(ViewHolder holder, View convertView) {
		holder.welfareImage = (ImageView)convertView.findViewById(R.id.image);
		holder.welfareTitle = (TextView)convertView.findViewById(R.id.title);
		holder.welfareDesc = (TextView)convertView.findViewById(R.id.desc);
		holder.welfareCount = (TextView)convertView.findViewById(R.id.count);
	}
	
	/**
	 * The spot-product layout uses the same price view ids as the product layout.
	 */
	private void bindSpotProductViews(ViewHolder holder, View view) {
		holder.spotProductImage = (ImageView) view.findViewById(R.id.spot_product_image);
		holder.spotProductTitle = (TextView) view.findViewById(R.id.spot_product_title);
		holder.spotProductDesc = (TextView) view.findViewById(R.id.spot_product_desc);
		holder.spotProductPrice = (TextView) view.findViewById(R.id.product_buy_price);
		holder.spotProductOldPrice = (TextView) view.findViewById(R.id.product_old_price);
	}
	
	/**
	 * Shows only the first spot product of the entry. A null item leaves the recycled row as it
	 * was. The first product image is loaded when one exists; otherwise the placeholder drawable
	 * is set directly.
	 */
	public void bindSpotProduct(ViewHolder holder, Entity2 item) {
		if (item != null) {
			customer.catalog.ProductInfo spotProduct = item.getSpot_products()[0];
			if (spotProduct.getProduct_images() != null && spotProduct.getProduct_images().length > 0) {
				String img_url = spotProduct.getProduct_images()[0];
				imageLoader.displayImage(img_url, holder.spotProductImage, imageOptions);
			} else {
				holder.spotProductImage.setImageDrawable(context.getResources().getDrawable(R.drawable.emptydate));
			}
			
			holder.spotProductTitle.setText(spotProduct.getProduct_name());
			Drawable delivery = context.getResources().getDrawable(R.drawable.find_yuding_songhuo);
			// The shipping flag is converted through NumberUtils.toInt and compared with 1. When
			// the product ships, the delivery drawable is drawn at the right end of the title.
			if (com.wn.wnbase.util.NumberUtils.toInt(spotProduct.getProduct_is_shipping()) == 1) {
				// setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds
				// are first set to its minimum size.
				delivery.setBounds(0, 0, delivery.getMinimumWidth(), delivery.getMinimumHeight());
				holder.spotProductTitle.setCompoundDrawables(null, null, delivery, null);
			} else {
				// Clears the drawable so that a recycled row does not keep the icon from an
				// earlier shipping product.
				holder.spotProductTitle.setCompoundDrawables(null, null, null, null);
			}
			
			holder.spotProductPrice.setText("￥" + spotProduct.getProduct_special_price());
			holder.spotProductOldPrice.setText("￥" + spotProduct.getProduct_price());
			// setFlags replaces every paint flag, anti-aliasing included, so anti-aliasing is
			// turned back on in the next step.
			holder.spotProductOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.spotProductOldPrice.getPaint().setAntiAlias(true);
		}
	}

	/**
	 * Start and end times arrive as strings of epoch seconds and are scaled to milliseconds.
	 * Long.valueOf throws NumberFormatException on text that is not a number. The return value is
	 * the time until the start: positive before the sale and negative once it has begun.
	 */
	private long computeSeckillCountdown(SeckillCommodity2 commodity) {
		long endTimeMs = ((long) Long.valueOf(commodity.getSeckill_comm_end_time())) * 1000;
		long startTimeMs = ((long) Long.valueOf(commodity.getSeckill_comm_start_time())) * 1000;

		seckillDuration = endTimeMs - startTimeMs;
		
		// process state: 0 not started, 1 running, 2 finished
		long delta = startTimeMs - DateUtil.toMillis(new Date());
		// Example with a one-hour window. If the start is 60 s away, delta is 60000, so the state
		// is 0. If the start was 30 min ago, |delta| is 1800000, which is within 3600000, so the
		// state is 1. If the start was 2 h ago, |delta| is 7200000, which exceeds the window, so
		// the state is 2.
		if (delta > 0) {
			commodity.setProcessState(0);
		} else {
			if (Math.abs(delta) > seckillDuration) {
				commodity.setProcessState(2);
			} else {
				commodity.setProcessState(1);
			}
		}
		return delta;
	}
	/**
	 * Shows the first flash-sale commodity of the entry. Binding also writes the countdown and the
	 * process state back onto that commodity, so each rebind recomputes them against the current
	 * time.
	 */
	public void bindSeckill(ViewHolder holder, Entity2 item) {
		if (item != null) {
			SeckillCommodity2 commodity = item.seckillCommodities[0];
			commodity.setTimeToStartSeckill(computeSeckillCountdown(commodity));
			ArrayList<String> imageUrls = commodity.getSeckill_comm_image_list();
			if (imageUrls!=null && imageUrls.size()>0) {
				String img_url = ImageUrlHelper.toFullUrl(imageUrls.get(0));
				imageLoader.displayImage(img_url, holder.seckillImage, imageOptions);
			} else {
				holder.seckillImage.setImageDrawable(context.getResources().getDrawable(R.drawable.emptydate));
			}
			
			holder.seckillName.setText(commodity.getSeckill_comm_name());
			String is_has_special = commodity.seckill_comm_is_special_seckill;
			String had_buy = commodity.account_has_special_seckill;
			// The special price is shown only when the commodity's special flag is "1" and the
			// account flag is "0". Every other combination shows the current price. Both fields
			// must be non-null for these equals calls.
			if (is_has_special.equals("1") && had_buy.equals("0")) {
				holder.seckillCurrentPrice.setText(context.getString(R.string.findout_seckill_item_current_price, commodity.seckill_comm_special_seckill_price));
			} else {
				holder.seckillCurrentPrice.setText(context.getString(R.string.findout_seckill_item_current_price, commodity.getSeckill_comm_current_price()));
			}
			holder.seckillOldPrice.setText(context.getString(R.string.findout_seckill_item_old_price, commodity.getSeckill_comm_old_price()));
			// The original price is drawn struck through beside the current price.
			TextViewHelper.strikeThrough(holder.seckillOldPrice);
			holder.seckillSold.setText(context.getString(R.string.findout_seckill_item_sold, commodity.getSeckill_comm_sold()));
			// Passing the count through Integer normalizes it, so "007" becomes "7". A count that
			// is not numeric throws NumberFormatException.
			String remained = String.valueOf(Integer.valueOf(commodity.getSeckill_comm_remain()));
			holder.seckillRemained.setText(context.getString(R.string.findout_seckill_item_remain, remained));
			holder.seckillDistance.setText(item.getEntity_distance());
		
			commodity.getSeckill_comm_shipping();
			// The icon is made visible first, so a recycled row that hid it becomes correct again.
			// It stays visible only when the parsed shipping value is above zero.
			holder.seckillShippingIcon.setVisibility(View.VISIBLE);
			if (NumberUtils.parseNumber(commodity.getSeckill_comm_shipping()) > 0) {
				holder.seckillShippingIcon.setImageResource(R.drawable.findout_seckill_item_send);
			} else {
				holder.seckillShippingIcon.setVisibility(View.INVISIBLE);
			}
			// The coin icon is shown only when getIsSupportCoin returns exactly 0. Any other value
			// hides it, while its space in the layout is kept.
			if (commodity.getIsSupportCoin()==0) {
				holder.seckillCoinIcon.setVisibility(View.VISIBLE);
				holder.seckillCoinIcon.setImageResource(R.drawable.findout_seckill_item_coin);
			} else {
				holder.seckillCoinIcon.setVisibility(View.INVISIBLE);
			}
			
		}
		 
	}
	
	/**
	 * Shows the first coupon of the entry. A null item leaves the recycled row unchanged.
	 */
	public void bindVoucher(ViewHolder holder, Entity2 item) {
		if (item != null) {
			CouponDetail WNcoupons = item.wNcoupons[0];
			holder.voucherTitle.setText(WNcoupons.getCoupon_name());
			ArrayList<String> imageUrls = WNcoupons.getCoupon_images_list();
			if (imageUrls!=null && imageUrls.size()>0) {
				String img_url = ImageUrlHelper.toFullUrl(imageUrls.get(0));
				imageLoader.displayImage(img_url, holder.voucherImage, imageOptions);
			} else {
				holder.voucherImage.setImageDrawable(context.getResources().getDrawable(R.drawable.emptydate));
			}
			/* remaining amount */
			holder.voucherSold.setText( Integer.valueOf(WNcoupons.getCoupon_amount()) -  Integer.valueOf(WNcoupons.getCoupon_purchased_amount()) + "件剩余");
			// Both prices are parsed as doubles and formatted to two decimals, so "12.5" becomes
			// "12.50". Text that is not a number throws.
			String buyPrice = String.format("%.2f", Double.parseDouble(WNcoupons.getCoupon_present_price()));
			String couponPrice = String.format("%.2f",  Double.parseDouble(WNcoupons.getCoupon_cost_price()));
			
			holder.voucherBuyPrice.setText("￥" +buyPrice);
			holder.voucherPrice.setText("面值：￥" + couponPrice);
			holder.voucherDistance.setText(item.getEntity_distance());
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// The coupon end time is in epoch seconds and is scaled to milliseconds for Date.
			// SimpleDateFormat then renders it as year-month-day in the device's default time
			// zone.
			Long endTimeMs = Long.parseLong(WNcoupons.getCoupon_end_time()) * 1000;
			String validData = simpleDateFormat.format(new Date(endTimeMs));
			holder.voucherValidDate.setText(validData);
		}
	}
	
	
	/**
	 * Shows the first product of the entry, with its price formatted to two decimals and a
	 * delivery-time string built from the receive start and end times.
	 */
	public void bindProduct(ViewHolder holder, Entity2 item) {
		if (item != null) {
			customer.coupon.model2.Product WNproduct = item.wnProducts[0];
			holder.productTitle.setText(WNproduct.getProduct_name());
			ArrayList<String> imageUrl = WNproduct.getProduct_images_list();
			if (imageUrl!=null && imageUrl.size()>0) {
				String img_url = ImageUrlHelper.toFullUrl(imageUrl.get(0));
				imageLoader.displayImage(img_url, holder.productImage, imageOptions);
			} else {
				holder.productImage.setImageDrawable(context.getResources().getDrawable(R.drawable.emptydate));
			}
			String price = String.format("%.2f", Double.parseDouble(WNproduct.getProduct_price()));
			holder.productBuyPrice.setText("￥" + price);
			holder.productDistance.setText(item.getEntity_distance());
			holder.deliverTime.setText(context.getString(R.string.deliver_time, WNproduct.getProduct_receive_start_time(), WNproduct.getProduct_receive_end_time()));
			// The shipping flag is compared as the string "1". When it matches, the delivery tag
			// and charges become visible and the charges text is built from the product's delivery
			// charge.
			if (WNproduct.getProduct_is_shipping().equals("1")) {
				holder.deliveryTag.setVisibility(View.VISIBLE);
				holder.deliverCharges.setVisibility(View.VISIBLE);
				// A name longer than 24 characters gives the title a layout weight of 1. It then
				// takes the width left over in its LinearLayout row next to the visible delivery
				// tag.
				if(WNproduct.getProduct_name().length()>24){
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.productTitle.getLayoutParams();
					layoutParams.weight = 1;
					holder.productTitle.setLayoutParams(layoutParams);
				}
				holder.deliverCharges.setText(context.getString(R.string.deliver_charges, WNproduct.getProduct_delivery_charge()));
			} else {
				// For a product that does not ship, the tag is removed from the layout (GONE). The
				// charges view is only hidden (INVISIBLE) and still takes its space.
				holder.deliveryTag.setVisibility(View.GONE);
				holder.deliverCharges.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Shows the first reservation of the entry. The home-service tag appears only when the flag is
	 * 1, and the time line is built from the booking service start and end times.
	 */
	public void bindReservation(ViewHolder holder, Entity2 item) {
		if (item != null) {
			ProductInfo WNreservation = item.wnReservations[0];
			holder.reservationTitle.setText(WNreservation.getProduct_name());
			String [] imagesUrlList = WNreservation.getProduct_images();
			// Arrays.asList needs a non-null images array here. An empty array goes on to the
			// placeholder branch.
			ArrayList<String> imageUrl = new ArrayList<String>(Arrays.asList(imagesUrlList));
			if (imageUrl!=null && imageUrl.size()>0) {
				String img_url = ImageUrlHelper.toFullUrl(imageUrl.get(0));
				imageLoader.displayImage(img_url, holder.reservationImage, imageOptions);
			} else {
				holder.reservationImage.setImageDrawable(context.getResources().getDrawable(R.drawable.emptydate));
			}
			if (WNreservation.getProduct_is_home_service() == 1) {
				holder.reservationDeliveryTag.setVisibility(View.VISIBLE);
			}else{
				holder.reservationDeliveryTag.setVisibility(View.GONE);
			}
			String price = String.format("%.2f", Double.parseDouble(WNreservation.getProduct_price()));
			holder.reservationBuyPrice.setText("￥" + price);
			holder.reservationDistance.setText(item.getEntity_distance());
			holder.reservationDeliverTime.setText(context.getString(R.string.receiver_time, WNreservation.getBooking_service_start_time(), WNreservation.getBooking_service_end_time()));
		}
		
	}
	
	/**
	 * Expects a non-null item with at least one welfare product. The first image URL is passed to
	 * the loader as it is, without toFullUrl.
	 */
	public void bindPublicWelfare(final ViewHolder holder, Entity2 item) {
		ProductDetail welfare = item.public_welfare_products[0];
		if (welfare.getProduct_images()!=null && welfare.getProduct_images().length>0) {
			imageLoader.displayImage(welfare.getProduct_images()[0], holder.welfareImage, imageOptions);
		} else {
			holder.welfareImage.setImageResource(R.drawable.emptydate);
		}
		holder.welfareTitle.setText(welfare.getProduct_name());
		holder.welfareDesc.setText(welfare.getProduct_desc());
		// Html.fromHtml parses the colored font element, so only the purchased count takes the
		// highlight color and the text around it keeps the default color.
		holder.welfareCount.setText(Html.fromHtml("共 <font color=\"#ff5300\">" + welfare.getProduct_purchased_amount() + "</font> 份爱心"));
	}
	
	/**
	 * With no latest public message, the row shows the entity's name, shop image and either its
	 * address or the mobile-shop text. With a message, the summary panel replaces the content
	 * line. In both cases the star rating, popularity, distance and type badge are then bound.
	 */
	public void bindEntity(ViewHolder holder, Entity2 item) {
		if (item !=null) {
			if (item.lastPublicMessage == null) {
				holder.summaryPanel.setVisibility(View.INVISIBLE);
				holder.entityContent.setVisibility(View.VISIBLE);
				
				holder.entityTitle.setText(item.getEntity_name());
				holder.score.setText(item.getEntity_stars());
				if (item.getShopImages()!=null && item.getShopImages().size()>0) {
					String fullUrl = ImageUrlHelper.toFullUrl(item.getShopImages().get(0).getImg_normal());
					imageLoader.displayImage(fullUrl, holder.entityImage, imageOptions);
				} else {
					holder.entityImage.setImageDrawable(context.getResources().getDrawable(R.drawable.emptydate));
				}
				// A positive fixed flag shows the address. Zero or a negative value shows the
				// mobile-shop string.
				if (item.isEntity_is_fixed() > 0) {
					holder.entityContent.setText(item.getEntity_address());
				} else {
					holder.entityContent.setText(context.getString(R.string.mobile_shop));
				}
				
			} else {
				holder.summaryPanel.setVisibility(View.VISIBLE);
				holder.entityContent.setVisibility(View.INVISIBLE);
				
				holder.entityTitle.setText(item.getEntity_name());
				// Images are tried in order: the message image scaled to 300 by 150, then the
				// first shop image, then the placeholder drawable.
				if (item.lastPublicMessage.getDefaultImagePath() != null) {
					String imagePath = ImageUrlHelper.scaleImageUrl(item.lastPublicMessage.getDefaultImagePath(), 300, 150);
					String fullUrl = ImageUrlHelper.toFullUrl(imagePath);
					imageLoader.displayImage(fullUrl, holder.entityImage, imageOptions);
				} else if (item.getShopImages()!=null && item.getShopImages().size()>0) {
					/* fall back to store image */
					String fullUrl = ImageUrlHelper.toFullUrl(item.getShopImages().get(0).getImg_normal());
					imageLoader.displayImage(fullUrl, holder.entityImage, imageOptions);
				} else {
					/* even store no longer has image, fall back to default drawable */
					holder.entityImage.setImageDrawable(context.getResources().getDrawable(R.drawable.emptydate));
				}
				// bindSummary can make the content line visible again and show the message title
				// in it when the message has no summary tokens.
				bindSummary(holder, item.lastPublicMessage);
			}
		
			// Defaults to 3 stars when the rating is missing or does not parse. Example: 3.6
			// floors to 3 and rounds to 4, so there is a half star. 3.2 floors to 3 and rounds to
			// 3, so there is none. 4.5 rounds up to 5, so a half star is shown after four full
			// ones.
			double starAmount = 3;
			try {
				starAmount = Double.parseDouble(item.getEntity_stars());
			} catch (Exception e) {
			}
			int star = (int) Math.floor(starAmount);
			int halfStar = (int) Math.round(starAmount);
			boolean hasHalfStar = (halfStar > star);
			bindStars(holder, star, hasHalfStar);
			// trim removes the trailing space left between the label and an empty popularity
			// value.
			holder.popularityLabel.setText((context.getString(R.string.attention) + " " + item.getEntity_popularity()).trim());
			holder.entityDistance.setText(item.getEntity_distance());
			int entityType = item.getEntity_type();
			bindEntityType(holder, item, entityType);
		}
		
	}
	
	/**
	 * Fills the publish date and up to four styled summary labels from the message tokens. When
	 * there are no tokens, the message title goes into the content line instead.
	 */
	private void bindSummary(final ViewHolder holder, final MessageBase message) {
		/* date */
		holder.publishDateLabel.setText(prettyTime.format(message.getMessageCreateDate()));
		
		/* cleanup */
		for (int index = 0; index < 4; ++index) {
			holder.summaryLabels[index].setBackgroundColor(context.getResources().getColor(R.color.White));
			holder.summaryLabels[index].setText("");
		}
		
		ArrayList<SummaryToken> summaryTokens = message.getSummaryTokens();
		/* fill in summary */
		if (summaryTokens != null && summaryTokens.size() > 0) {
			StringBuffer summary =new StringBuffer();
			for (int i=0;i<summaryTokens.size();i++){
				summary.append(summaryTokens.get(i).mValue);
				summary.append(" ");
			}
			// Only the first four tokens get a label. Any further tokens are not shown in the
			// labels.
			for (int index = 0; index < summaryTokens.size() && index < 4; ++index) {
				SummaryToken token = summaryTokens.get(index);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.summaryLabels[index]
						.getLayoutParams();
				switch (token.mSummaryTokenContentType) {
				// Plain text and off-price tokens are drawn as small red tags with even padding,
				// an outlined background and a bottom margin.
				case SUMMARY_TOKEN_CONTENT_TYPE_STRING:
				case SUMMARY_TOKEN_CONTENT_TYPE_OFF_PRICE: {
					holder.summaryLabels[index].setPadding(
							context.getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding),
							context.getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding),
							context.getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding),
							context.getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding));
					ViewUtils.setBackground(holder.summaryLabels[index],
							context.getResources().getDrawable(R.drawable.red_stroke_transparent_background));
					holder.summaryLabels[index].setTextSize(TypedValue.COMPLEX_UNIT_PX,
							context.getResources().getDimensionPixelSize(R.dimen.tiny_text_size));
					holder.summaryLabels[index].setTextColor(context.getResources().getColor(R.color.Red));
					holder.summaryLabels[index].setText(token.mValue);
					layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding);
					break;
				}
				// Price and discount tokens use normal-size red text, with padding only on the
				// right and no bottom margin.
				case SUMMARY_TOKEN_CONTENT_TYPE_PRICE:
				case SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT: {
					holder.summaryLabels[index].setPadding(0, 0,
							context.getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding),
							0);
					holder.summaryLabels[index].setTextSize(TypedValue.COMPLEX_UNIT_PX,
							context.getResources().getDimensionPixelSize(R.dimen.normal_text_size));
					holder.summaryLabels[index].setTextColor(context.getResources().getColor(R.color.Red));
					String value = token.mValue;
					// Strips the unit character and puts the prefix character in front. The price
					// label word is then removed, and the result is trimmed.
					if (value.contains("元")) {
						value = "?" + value.replace("元", "").trim();
					}
					value = value.replace("现价","").trim();
					holder.summaryLabels[index].setText(value);
					layoutParams.bottomMargin = 0;
					break;
				}
				// Old-price tokens are stripped the same way but use the smallest text size and no
				// padding.
				case SUMMARY_TOKEN_CONTENT_TYPE_OLD_PRICE: {
					holder.summaryLabels[index].setPadding(0, 0, 0, 0);
					String value = token.mValue;
					if (value.contains("元")) {
						value = "?" + value.replace("元", "").trim();
					}
					value = value.replace("原价", "").trim();
					// Create the spannable text
					SpannableString spannableString = new SpannableString(value);
					holder.summaryLabels[index].setTextSize(TypedValue.COMPLEX_UNIT_PX,
							context.getResources().getDimensionPixelSize(R.dimen.smallest_text_size));
					// The first character, which is the prefix added above, is colored light gray.
					// The rest of the text is struck through and colored light gray. For example,
					// "?25" keeps the "?" unstruck and strikes "25".
					spannableString.setSpan(
							new ForegroundColorSpan(context.getResources().getColor(R.color.light_gray)), 0, 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannableString.setSpan(new StrikethroughSpan(), 1, value.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannableString.setSpan(
							new ForegroundColorSpan(context.getResources().getColor(R.color.light_gray)), 1, value.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Set the text view's text
					holder.summaryLabels[index].setText(spannableString);
					layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding);
					break;
				}
				default:
					break;
				}
				// The layout params are set back on the label so that the bottom margin changed in
				// the switch takes effect.
				holder.summaryLabels[index].setLayoutParams(layoutParams);
			}
		} else {
			// With no tokens, the content line hidden by bindEntity is shown again and carries the
			// message title.
			holder.entityContent.setVisibility(View.VISIBLE);
			holder.entityContent.setText(message.getMessageTitle());
		}
	
	}

	/**
	 * Sets the badge text and background by entity type. When the fixed flag is exactly 0, the
	 * abbreviated mobile-shop text is appended.
	 */
	private void bindEntityType(ViewHolder holder, Entity2 item, int entityType) {
		String tail = "";
		if(item.isEntity_is_fixed()==0) {
			tail = context.getString(R.string.mobile_shop_abbr);
		}

		switch (entityType) {
		case Entity2.ENTITY_TYPE_SHOP:
			holder.entityTypeLabel.setText(context.getString(R.string.life_service)+tail);
			ViewUtils.setBackground(holder.entityTypeLabel, context.getResources().getDrawable(R.drawable.entity_type_merchant_background));
			break;
		case Entity2.ENTITY_TYPE_GROUP:
			holder.entityTypeLabel.setText(context.getString(R.string.interest_group)+tail);
			ViewUtils.setBackground(holder.entityTypeLabel, context.getResources().getDrawable(R.drawable.entity_type_interest_group_background));
			break;
		// The activity type and any unknown type share the activity text and background.
		case Entity2.ENTITY_TYPE_ACTIVITY:
		default:
			holder.entityTypeLabel.setText(context.getString(R.string.activity)+tail);
			ViewUtils.setBackground(holder.entityTypeLabel, context.getResources().getDrawable(R.drawable.entity_type_activity_background));
			break;
		}
	}
	
	/**
	 * Sets stars 1 through star to full. position then records the last full star, and the
	 * remaining slots are set from there. Example: star 3 with a half star gives three full stars,
	 * a half fourth and an empty fifth. Star 0 without a half star empties all five.
	 */
	private void bindStars(ViewHolder holder, int star, boolean isHalfStar) {
		int position = 0;
		for (int index = 1; index <= star; ++index) {
			if (index == 1) {
				holder.starOne.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_full));
			} else if (index == 2) {
				holder.starTwo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_full));
			} else if (index == 3) {
				holder.starThree.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_full));
			} else if (index == 4) {
				holder.starFour.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_full));
			} else if (index == 5) {
				holder.starFive.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_full));
			}
			position = index;
		}
		
		// When position reaches 5, no branch matches and all five stars stay full, whatever the
		// half-star flag says.
		if (isHalfStar) {
			if (position == 0) {
				holder.starOne.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_half));
				holder.starTwo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starThree.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starFour.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
			} else if (position == 1) {
				holder.starTwo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_half));
				holder.starThree.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starFour.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
			} else if (position == 2) {
				holder.starThree.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_half));
				holder.starFour.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
			} else if (position == 3) {
				holder.starFour.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_half));
				holder.starFive.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
			} else if (position == 4) {
				holder.starFive.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_half));
			}
		} else {
			if (position == 0) {
				holder.starOne.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starTwo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starThree.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starFour.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
			} else if (position == 1) {
				holder.starTwo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starThree.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starFour.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
			} else if (position == 2) {
				holder.starThree.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starFour.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
			} else if (position == 3) {
				holder.starFour.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
			} else if (position == 4) {
				holder.starFive.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
			}
		}
	}
}
