/*
 * Feeds the home page list: a fixed block of nine header rows comes first, then one row per
 * Entity2 in the item list, each built with a view-holder pattern. Header positions use their
 * position as view type and are rendered by widget holder classes that receive the shared callback
 * and Handler. Later positions are classified by what the Entity2 carries and bound by getItemView
 * into one shared ViewHolder. Each find*Views method looks up one layout's widgets once at
 * inflation, and the matching bind* method fills them on every call, recycled rows included.
 * updateLocation stores the area data that header holders receive through handleEvent, and it and
 * updateItems both clear pending work on the shared Handler.
 */
package com.wn.customer.fragments.homepage;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.wn.customer.widgets.AdCarouselHolder;
import com.wn.customer.widgets.BaseHolder;
import com.wn.customer.widgets.BrandHolder;
import com.wn.customer.widgets.HomeServiceHolder;
import com.wn.customer.widgets.NavigationHolder;
import com.wn.customer.widgets.NearLifeHolder;
import com.wn.customer.widgets.NewUserHolder;
import com.wn.customer.widgets.RealtimeHelpHolder;
import com.wn.customer.widgets.SeckillHolder;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.task.TaskState;
import customer.catalog.CouponDetail;
import customer.catalog.Entity2;
import customer.catalog.ProductDetail;
import customer.catalog.SeckillCommodity2;
import customer.message.MessageBase;
import customer.message.SummaryToken;
import customer.model.ProductInfo;
import customer.coupon.model2.Product;
import customer.state.ImageUrlHelper;
import customer.parse.TextViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Positions are split at HEADER_COUNT: getItem returns null for header rows and items.get(position
 * - HEADER_COUNT) for the rest, so every method that maps a position to an entity must apply the
 * same offset.
 */
public class HomeAdapter extends BaseAdapter {
	/**
	 * Used for inflation and for every string, color, dimension and drawable lookup in the bind
	 * methods.
	 */
	private Context context;
	/**
	 * Only passed to header holder constructors; the adapter itself never calls it, and
	 * RealtimeHelpHolder is built without it.
	 */
	private TaskState callback;
	/**
	 * Shared with SeckillHolder and NewUserHolder; updateItems and updateLocation remove every
	 * pending callback and message from it.
	 */
	private Handler handler;
	/**
	 * Held by reference as given to the constructor or updateItems, not copied.
	 */
	private ArrayList<Entity2> items;
	private LayoutInflater inflater;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions displayOptions;
	/**
	 * Timestamp of the last location accepted by updateLocation; it starts at 0, so the first call
	 * with any positive timestamp is accepted.
	 */
	private long lastUpdateTime;
	/**
	 * Area and coordinates are forwarded to header holders in getView, and nothing is forwarded
	 * until areaName holds a non-empty value.
	 */
	private String areaId;
	private String areaName;
	private double latitude;
	private double longitude;
	/**
	 * Formats message creation dates relative to the current time in bindSummary.
	 */
	private PrettyTime prettyTime = new PrettyTime();
	/**
	 * Overwritten by each computeSeckillCountdown call with that commodity's end time minus its
	 * start time in milliseconds; its value only has meaning within that call.
	 */
	private long seckillDuration;

	/**
	 * Values 0 to 8 are header types and equal the header row positions, which lets
	 * getItemViewType return the position unchanged for header rows; values 9 to 15 are item types
	 * chosen from the Entity2 content.
	 */
	private static final int VIEW_TYPE_AD = 0;
	private static final int VIEW_TYPE_NAVIGATION = 1;
	private static final int VIEW_TYPE_REALTIME_HELP = 2;
	private static final int VIEW_TYPE_NEW_USER = 3;
	private static final int VIEW_TYPE_SECKILL = 4;
	private static final int VIEW_TYPE_BRAND = 5;
	private static final int VIEW_TYPE_HOME_SERVICE = 6;
	private static final int VIEW_TYPE_NEARBY_LIFE = 7;
	/**
	 * Header row at position 8; getView inflates its layout but attaches no holder, so this row
	 * never receives handleEvent.
	 */
	private static final int VIEW_TYPE_FINDOUT_SECKILL = 8;
	private static final int VIEW_TYPE_FINDOUT_COMMODITY = 9;
	private static final int VIEW_TYPE_FINDOUT_ENTITY = 10;
	private static final int VIEW_TYPE_FINDOUT_VOUCHER = 11;
	private static final int VIEW_TYPE_FINDOUT_PRODUCT = 12;
	private static final int VIEW_TYPE_FINDOUT_RESERVATION = 13;
	// 公益
	private static final int VIEW_TYPE_FINDOUT_PUBLIS_WELFARE = 14;
	/**
	 * Highest type value; VIEW_TYPE_COUNT is derived from it, so any new type must come after it
	 * or that count must change.
	 */
	private static final int VIEW_TYPE_SPOT_PRODUCTS = 15;

	/** 列表头部固定视图的数量 */
	private static final int HEADER_COUNT = 9;

	/**
	 * Exposes the nine header rows so callers can turn a list position into an index into the item
	 * list.
	 */
	public int getHeaderCount() {
		return HEADER_COUNT;
	}

	/**
	 * The rounded-corner radius comes from a dimension resource, and the placeholder image is
	 * shown both while loading and for an empty URI; loaded images are cached in memory and on
	 * disk.
	 */
	public HomeAdapter(Context context, Handler handler, TaskState callback,
			ArrayList<Entity2> entities) {
		this.items = entities;
		this.context = context;
		this.callback = callback;
		this.handler = handler;
		imageLoader = ImageLoader.getInstance();
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate).showImageForEmptyUri(R.drawable.emptydate)
				.cacheInMemory(true).cacheOnDisk(true).build();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Example: five entities give 14 rows, positions 0 to 8 for the headers and 9 to 13 for
		// items[0] to items[4].
		return items.size() + HEADER_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Header rows keep their position as their type.
		int itemViewType = position;
		if (position >= HEADER_COUNT) {
			// The checks run in fixed priority: an entity with both a seckill commodity and a
			// voucher becomes a commodity row, and only an entity matching none of the checks
			// becomes a plain entity row.
			Entity2 item = (Entity2) getItem(position);
			if (item.hasSeckillCommodity()) {
				itemViewType = VIEW_TYPE_FINDOUT_COMMODITY;
			} else if (item.hasVoucherCommodity()) {
				itemViewType = VIEW_TYPE_FINDOUT_VOUCHER;
			} else if (item.hasProducts()) {
				itemViewType = VIEW_TYPE_FINDOUT_PRODUCT;
			} else if (item.hasReservation()) {
				itemViewType = VIEW_TYPE_FINDOUT_RESERVATION;
			}
			else if (item.hasPublicWelfare()) {
				itemViewType = VIEW_TYPE_FINDOUT_PUBLIS_WELFARE;
			} else if (item.hasSpotProducts()) {
				itemViewType = VIEW_TYPE_SPOT_PRODUCTS;
			} else {
				itemViewType = VIEW_TYPE_FINDOUT_ENTITY;
				Log.d("testishere", "Entity " + 
						item.getEntity_id() + " is a entity");
			}
		}
		return itemViewType;
	}
	/**
	 * Swaps the list by reference and clears pending Handler work; it does not call
	 * notifyDataSetChanged, so the caller has to do so for the list to redraw with the new items.
	 */
	public void updateItems(ArrayList<Entity2> items){
		this.items = items;
		handler.removeCallbacksAndMessages(null);
	}
	/** 视图类型总数 */
	private static final int VIEW_TYPE_COUNT = VIEW_TYPE_SPOT_PRODUCTS + 1;

	/**
	 * Sixteen types, 0 through 15; ListView needs every value from getItemViewType to be below
	 * this count, and it only hands back a convertView of the same type, which the tag casts in
	 * getView and getItemView depend on.
	 */
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public Object getItem(int position) {
		// Null for header rows; for item rows an index beyond the list throws from ArrayList.get.
		return position < HEADER_COUNT ? null : items
				.get(position - HEADER_COUNT);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it does not follow an entity when the list changes.
		return position;
	}

	/**
	 * One holder class serves every item layout; only the fields looked up by the find*Views
	 * method for that row's type are set, and the rest stay null.
	 */
	public static class ViewHolder {
		public ImageView image;
		public TextView title;
		public ImageView starOne;
		public ImageView starTwo;
		public ImageView starThree;
		public ImageView starFour;
		public ImageView starFive;
		public TextView content;
		public TextView distance;
		public TextView popularityLabel;
		public TextView entityTypeLabel;
		public TextView score;
		public RelativeLayout summaryLabelPanel;
		/**
		 * Four labels, filled by bindSummary from at most the first four summary tokens.
		 */
		public TextView[] summaryLabels;
		public TextView publishDateLabel;
		public ImageView seckillImage;
		public ImageView seckillSupportCoin;
		public ImageView seckillPickupWay;
		public TextView seckillName;
		public TextView seckillCurrentPrice;
		public TextView seckillOldPrice;
		public TextView seckillSold;
		public TextView seckillRemained;
		public TextView seckillTimeToBegin;
		public TextView seckillDistance;
		// 代金券item
		public ImageView voucherImage;// 商品图片
		public TextView voucherTitle;// 商品标题
		public ImageView voucherMoneyIcon;// 送钱标识
		public ImageView voucherWeibiIcon;// 送爱心标识
		public TextView voucherSell;// 剩余件数
		public TextView voucherPrice;// 原价
		public ImageView voucherAnchorImage;// 标识图标
		public TextView voucherDistance;// 距离
		public ImageView voucherDateImage;// 日期图标
		public TextView voucherBuyPrice;// 现价
		public TextView voucherValid;// 有效期
		public TextView voucherValidDate;// 失效时间
		// 商品item
		public ImageView productImage;// 商品图片
		public TextView productTitle;// 商品标题
		public TextView productDistance;// 距离
		public TextView productBuyPrice;// 现价
		public ImageView deliveryTag;// 送达标识
		public TextView deliverTime;// 送达时间
		public TextView deliverCharges;// 运费
		//预定item
		public ImageView reservationImage;// 预定图片
		public TextView reservationTitle;// 预定标题
		public TextView reservationDistance;// 距离
		public TextView reservationBuyPrice;// 现价
		public ImageView reservationDeliveryTag;// 送达标识
		public TextView reservationDeliverTime;// 送达时间
		public TextView reservationEndTime;// 结束时间
		//公益
		public ImageView welfareImage;
		public TextView welfareTitle;
		public TextView welfareDesc;
		public TextView welfareCount;
		//特产
		public ImageView spotProductImage;
		public TextView spotProductTitle;
		public TextView spotProductDesc;
		public TextView spotProductBuyPrice;
		public TextView spotProductOldPrice;
		public TextView spotProductDistance;
	}

	/**
	 * On a fresh row it inflates the layout for the type, looks up the widgets into a new
	 * ViewHolder, binds the entity and stores the holder as the view's tag. On a recycled row it
	 * takes the holder back from the tag and only binds again, relying on ListView returning views
	 * of the same type.
	 */
	private View getItemView(int position, View convertView, ViewGroup parent) {
		Entity2 item = (Entity2) getItem(position);
		int type = getItemViewType(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Every type that getItemViewType returns for item positions, 9 through 15, has a case
			// here, so convertView is set before setTag is called.
			switch (type) {
			case VIEW_TYPE_FINDOUT_COMMODITY: {
				// Inflated with a null parent, so the inflater does not apply layout parameters
				// from the layout file's root element.
				convertView = inflater
						.inflate(
								R.layout.customer_findout_seckill_commodity_item,
								null);
				findSeckillViews(holder, convertView);
				bindSeckill(holder, item);
			}
			break;
			case VIEW_TYPE_FINDOUT_ENTITY: {
				convertView = inflater.inflate(
						R.layout.customer_nearby_hot_entity_item, null);
				findEntityViews(holder, convertView);
				bindEntity(holder, item);
			}

			break;
			// 代金券
			case VIEW_TYPE_FINDOUT_VOUCHER: {
				convertView = inflater.inflate(R.layout.find_coupon_item, null);
				findVoucherViews(holder, convertView);
				bindVoucher(holder, item);
			}
			break;
			// 商品
			case VIEW_TYPE_FINDOUT_PRODUCT: {
				convertView = inflater
						.inflate(R.layout.find_products_item, null);
				findProductViews(holder, convertView);
				bindProduct(holder, item);
			}
			break;

			case VIEW_TYPE_FINDOUT_RESERVATION: {
				convertView = inflater
						.inflate(R.layout.find_reservation_item, null);
				findReservationViews(holder, convertView);
				bindReservation(holder, item);
			}
			break;
			case VIEW_TYPE_FINDOUT_PUBLIS_WELFARE: {
				convertView = inflater
						.inflate(R.layout.item_public_welfare, null);
				findWelfareViews(holder, convertView);
				bindPublicWelfare(holder, item);
			}
			break;
			case VIEW_TYPE_SPOT_PRODUCTS: {
				convertView = inflater
						.inflate(R.layout.find_spot_products_item, null);
				findSpotProductViews(holder, convertView);
				bindSpotProduct(holder, item);
			}
			break;
			}
			convertView.setTag(holder);
		} else {
			// Reuse path: the widgets were already found at inflation, so only the bind method for
			// the type runs.
			holder = (ViewHolder)convertView.getTag();
			switch (type) {
			case VIEW_TYPE_FINDOUT_COMMODITY:
				bindSeckill(holder, item);
				break;
			case VIEW_TYPE_FINDOUT_ENTITY:
				bindEntity(holder, item);
				break;
			case VIEW_TYPE_FINDOUT_VOUCHER:
				bindVoucher(holder, item);
				break;
			case VIEW_TYPE_FINDOUT_PRODUCT:
				bindProduct(holder, item);
				break;
			case VIEW_TYPE_FINDOUT_RESERVATION:
				bindReservation(holder, item);
				break;
			case VIEW_TYPE_FINDOUT_PUBLIS_WELFARE:
				bindPublicWelfare(holder, item);
				break;
			case VIEW_TYPE_SPOT_PRODUCTS:
				bindSpotProduct(holder, item);
				break;
			}
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stays null for item rows, which handle their own holder in getItemView.
		BaseHolder holder = null;
		if (position >= HEADER_COUNT) {
			convertView = getItemView(position, convertView, parent);
		} else {
			int type = getItemViewType(position);
			if (convertView == null) {
				// Each header holder is created only on first inflation with its own tracking
				// strings; NewUserHolder and SeckillHolder also get the shared Handler.
				switch (type) {
				case VIEW_TYPE_AD:
					convertView = inflater.inflate(
							R.layout.layout_ad_item_view, null);
					holder = new AdCarouselHolder(callback, convertView,
							"home_page");
					break;
				case VIEW_TYPE_NAVIGATION:
					convertView = inflater.inflate(
							R.layout.layout_home_navigation_item_view, null);
					holder = new NavigationHolder(callback, convertView,
							"home_page", "navigation");
					break;
				case VIEW_TYPE_BRAND:
					convertView = inflater.inflate(
							R.layout.layout_home_brand_item_view, null);
					holder = new BrandHolder(callback, convertView);
					break;
				case VIEW_TYPE_HOME_SERVICE:
					convertView = inflater.inflate(
							R.layout.layout_home_service_item_view, null);
					holder = new HomeServiceHolder(callback, convertView,
							"home_page", "close_service");
					break;
				case VIEW_TYPE_SECKILL:
					convertView = inflater.inflate(
							R.layout.layout_home_seckill_item_view, null);
					holder = new SeckillHolder(callback, convertView, handler);
					break;
				// No holder here, so the tag stays unset; a later reuse of this row reads a null
				// holder, which the checks below skip.
				case VIEW_TYPE_FINDOUT_SECKILL:
					convertView = inflater.inflate(
							R.layout.layout_home_seckill_header_item_view,
							null);
					break;
				case VIEW_TYPE_NEARBY_LIFE:
					convertView = inflater.inflate(
							R.layout.layout_home_nearby_life_item_view, null);
					holder = new NearLifeHolder(callback, convertView,
							"home_page", "convenient");
					break;
				case VIEW_TYPE_NEW_USER:
					convertView = inflater.inflate(
							R.layout.layout_home_new_user_item_view, null);
					holder = new NewUserHolder(callback, convertView, handler);
					break;
				case VIEW_TYPE_REALTIME_HELP:
					convertView = inflater.inflate(
							R.layout.layout_home_help_item_view, null);
					holder = new RealtimeHelpHolder(convertView, context);
					break;
				}
				// Only rows with a holder get a tag.
				if (holder != null)
					convertView.setTag(holder);
			} else
				holder = (BaseHolder)convertView.getTag();
			// Once an area name is known, location data reaches the header holders on every bind;
			// before the first accepted updateLocation, areaName is null and nothing is forwarded.
			if (!TextUtils.isEmpty(areaName) && holder != null)
				holder.handleEvent(lastUpdateTime, areaName,
						latitude, longitude, areaId);
		}

		return convertView;
	}

	/**
	 * Accepts the location only when its timestamp is newer than the stored one or
	 * BaseFragment.forceRefresh is set; for example stored 100 and incoming 100 is ignored unless
	 * forced. When accepted it clears pending Handler work and calls notifyDataSetChanged, so
	 * getView passes the new values to every visible header holder.
	 */
	public void updateLocation(long lastUpdateTime, String id, String name,
			double latitude, double longitude) {
		if (this.lastUpdateTime < lastUpdateTime || BaseFragment.forceRefresh) {
			this.lastUpdateTime = lastUpdateTime;
			this.areaName = name;
			this.latitude = latitude;
			this.longitude = longitude;
			areaId = id;
			handler.removeCallbacksAndMessages(null);
			notifyDataSetChanged();
		}
	}

	/** 店铺、活动 item **/
	private void findEntityViews(ViewHolder holder, View itemView){

		// Runs once per inflated entity row; bindEntity then fills these widgets on every bind.
		holder.image = (ImageView) itemView
				.findViewById(R.id.item_img);
		holder.title = (TextView) itemView
				.findViewById(R.id.item_title);
		holder.starOne = (ImageView) itemView
				.findViewById(R.id.star_one);
		holder.starTwo = (ImageView) itemView
				.findViewById(R.id.star_two);
		holder.starThree = (ImageView) itemView
				.findViewById(R.id.star_three);
		holder.starFour = (ImageView) itemView
				.findViewById(R.id.star_four);
		holder.starFive = (ImageView) itemView
				.findViewById(R.id.star_five);
		holder.content = (TextView) itemView
				.findViewById(R.id.item_content);
		holder.distance = (TextView) itemView
				.findViewById(R.id.distance);
		holder.popularityLabel = (TextView) itemView
				.findViewById(R.id.popularity_label);
		holder.entityTypeLabel= (TextView) itemView
				.findViewById(R.id.entity_type_label);
		holder.publishDateLabel = (TextView) itemView
				.findViewById(R.id.publish_date_label);
		holder.summaryLabelPanel = (RelativeLayout) itemView.findViewById(R.id.summary_label_panel);
		// The array size matches the four summary label ids below and the loop bound in
		// bindSummary.
		holder.summaryLabels = new TextView[4];
		holder.summaryLabels[0] = (TextView) itemView.findViewById(R.id.summary_label_1);
		holder.summaryLabels[1] = (TextView) itemView.findViewById(R.id.summary_label_2);
		holder.summaryLabels[2] = (TextView) itemView.findViewById(R.id.summary_label_3);
		holder.summaryLabels[3] = (TextView) itemView.findViewById(R.id.summary_label_4);
		holder.score = (TextView) itemView
				.findViewById(R.id.score);
		// The score view is hidden at inflation, so the star text bindEntity writes into it is not
		// shown.
		holder.score.setVisibility(View.GONE);
	}

	/** 秒杀 item **/
	private void findSeckillViews(ViewHolder holder, View itemView){
		// Runs once per inflated seckill row; bindSeckill fills these widgets on every bind.
		holder.seckillImage = (ImageView) itemView
				.findViewById(R.id.findout_seckill_commodity_image);
		holder.seckillSupportCoin = (ImageView) itemView
				.findViewById(R.id.findout_seckill_commodity_support_coin);
		holder.seckillPickupWay = (ImageView) itemView
				.findViewById(R.id.findout_seckill_commodity_pickup_way);
		holder.seckillName = (TextView) itemView
				.findViewById(R.id.findout_seckill_commodity_name);
		holder.seckillCurrentPrice = (TextView) itemView
				.findViewById(R.id.findout_seckill_commodity_current_price);
		holder.seckillOldPrice = (TextView) itemView
				.findViewById(R.id.findout_seckill_commodity_old_price);
		holder.seckillSold = (TextView) itemView
				.findViewById(R.id.findout_seckill_commodity_sold);
		holder.seckillRemained = (TextView) itemView
				.findViewById(R.id.findout_seckill_commodity_remained);
		holder.seckillTimeToBegin = (TextView) itemView
				.findViewById(R.id.findout_seckill_commodity_timetobegin);
		holder.seckillDistance = (TextView) itemView
				.findViewById(R.id.findout_seckill_commodity_distance);
	}

	/** 代金券 item **/
	private void findVoucherViews(ViewHolder holder, View itemView){
		// Lookups run within this one inflated row, so the same id names used in other item
		// layouts do not clash.
		holder.voucherImage = (ImageView) itemView
				.findViewById(R.id.item_image);
		holder.voucherTitle = (TextView) itemView
				.findViewById(R.id.item_title);
		holder.voucherMoneyIcon = (ImageView) itemView
				.findViewById(R.id.voucher_monery);
		holder.voucherWeibiIcon = (ImageView) itemView
				.findViewById(R.id.voucher_weibi);
		holder.voucherSell = (TextView) itemView
				.findViewById(R.id.voucher_sell);
		holder.voucherPrice = (TextView) itemView
				.findViewById(R.id.voucher_price);
		holder.voucherAnchorImage = (ImageView) itemView
				.findViewById(R.id.img_anchor);
		holder.voucherDistance = (TextView) itemView
				.findViewById(R.id.voucher_distance);
		holder.voucherDateImage = (ImageView) itemView
				.findViewById(R.id.voucher_date_img);
		holder.voucherBuyPrice = (TextView) itemView
				.findViewById(R.id.voucher_buy_price);
		holder.voucherValid = (TextView) itemView
				.findViewById(R.id.voucher_valid);
		holder.voucherValidDate = (TextView) itemView
				.findViewById(R.id.voucher_valid_date);
	}


	/** 商品 item **/
	private void findProductViews(ViewHolder holder, View itemView){
		// Product rows reuse the item_image and item_title ids; each lookup is scoped to this
		// inflated row.
		holder.productImage = (ImageView) itemView
				.findViewById(R.id.item_image);
		holder.productTitle = (TextView) itemView
				.findViewById(R.id.item_title);
		holder.productDistance = (TextView) itemView
				.findViewById(R.id.product_distance);
		holder.productBuyPrice = (TextView) itemView
				.findViewById(R.id.product_buy_price);
		holder.deliveryTag = (ImageView) itemView
				.findViewById(R.id.delivery_tag);
		holder.deliverTime = (TextView) itemView
				.findViewById(R.id.deliver_time);
		holder.deliverCharges = (TextView) itemView
				.findViewById(R.id.deliver_charges);
	}

	/** 预定 item **/
	private void findReservationViews(ViewHolder holder, View itemView){
			holder.reservationImage = (ImageView) itemView
				.findViewById(R.id.item_image);
		holder.reservationTitle = (TextView) itemView
				.findViewById(R.id.item_title);
		holder.reservationDistance = (TextView) itemView
				.findViewById(R.id.reservation_distance);
		holder.reservationBuyPrice = (TextView) itemView
				.findViewById(R.id.reservation_buy_price);
		holder.reservationDeliveryTag = (ImageView) itemView
				.findViewById(R.id.reservation_delivery_tag);
		holder.reservationDeliverTime = (TextView) itemView
				.findViewById(R.id.reservation_deliver_time);
		holder.reservationEndTime = (TextView) itemView
				.findViewById(R.id.reservation_end_time);
		holder.deliverCharges = (TextView) itemView
				.findViewById(R.id.deliver_charges);
	}
	
	/** 公益 item **/
	private void findWelfareViews(ViewHolder holder, View itemView){
		// Uses the generic ids image, title, desc and count from the welfare layout.
		holder.welfareImage=(ImageView) itemView
				.findViewById(R.id.image);
		holder.welfareTitle=(TextView) itemView
				.findViewById(R.id.title);
		holder.welfareDesc=(TextView) itemView.findViewById(R.id.desc);
		holder.welfareCount =(TextView) itemView.findViewById(R.id.count);
	}
	
	/** 特产 item **/
	private void findSpotProductViews(ViewHolder holder, View itemView){
		// Spot rows share the product_buy_price id name with product rows; each lookup is scoped
		// to this inflated row.
		holder.spotProductImage = (ImageView) itemView.findViewById(R.id.spot_product_image);
		holder.spotProductTitle = (TextView) itemView
				.findViewById(R.id.spot_product_title);
		holder.spotProductDesc = (TextView) itemView
				.findViewById(R.id.spot_product_desc);
		holder.spotProductBuyPrice = (TextView) itemView
				.findViewById(R.id.product_buy_price);
		holder.spotProductOldPrice = (TextView) itemView.findViewById(R.id.product_old_price);
		holder.spotProductDistance = (TextView) itemView
				.findViewById(R.id.spot_product_distance);
	}


	/**
	 * Get the countdown offset to seckill begin, in millisecond
	 * 
	 * @param seckillCommodity
	 * @return millisecond
	 */
	private long computeSeckillCountdown(SeckillCommodity2 seckillCommodity) {
		// Times arrive as seconds in strings and are scaled to milliseconds, and Long.valueOf
		// throws NumberFormatException on non-numeric text. The local named start holds the end
		// time and end holds the start time, so seckillDuration is end minus start.
		long start=Long.valueOf(seckillCommodity.getSeckill_comm_end_time())*1000;
		long end=Long.valueOf(seckillCommodity.getSeckill_comm_start_time())*1000;
		seckillDuration = start-end;
		/* check whether seckill has not begun, is running or has ended */
		Date now = new Date();
		long differenceTimeMilli = DateUtil.toMillis(now);
		// Positive means the sale has not begun. Example: start 1000 s and end 1600 s give a
		// duration of 600000 ms; with now at 1300 s the result is -300000, within the duration, so
		// state 1; now at 1700 s gives -700000 and state 2; now at 900 s gives 100000 and state 0.
		long seckillTimeToStart = end - differenceTimeMilli;
		if (seckillTimeToStart > 0) {
			seckillCommodity
					.setProcessState(0);
		} else {
			/* seckill has ended */
			if (Math.abs(seckillTimeToStart) > seckillDuration) {
				seckillCommodity
						.setProcessState(2);
			} else {
				seckillCommodity
						.setProcessState(1);
			}
		}


		// The value turns negative once the start time has passed.
		return seckillTimeToStart;
	}

	/**
	 * Binds only the first commodity. The countdown and process state are computed here and
	 * written onto the commodity, so binding updates the data object as a side effect.
	 */
	public void bindSeckill(ViewHolder holder, Entity2 item){
		if (item != null) {
			SeckillCommodity2 sc = item.seckillCommodities[0];
			// Get the countdown millisec time
			long countdownTime = computeSeckillCountdown(sc);
			sc.setTimeToStartSeckill(countdownTime);
			ArrayList<String> seckill_comm_image_list = sc.getSeckill_comm_image_list();
			// Uses the first image; an absent or empty list gets the placeholder so a recycled row
			// does not keep another commodity's picture.
			if(seckill_comm_image_list!=null && seckill_comm_image_list.size() >0){
				imageLoader.displayImage(ImageUrlHelper.toFullUrl(seckill_comm_image_list.get(0)), holder.seckillImage,displayOptions);
			}else{
				holder.seckillImage.setImageDrawable(context.getResources().
						getDrawable(R.drawable.emptydate));
			}
			holder.seckillName.setText(sc.getSeckill_comm_name());
			  // The special price is shown only when the commodity flag is "1" and the account
			  // flag is "0"; equals is called on both fields, so each must be non-null.
			  if(sc.seckill_comm_is_special_seckill.equals("1") &&
	            		sc.account_has_special_seckill.equals("0")){
	            	holder.seckillCurrentPrice.setText(context.getString(
	            			R.string.findout_seckill_item_current_price,
	            			sc.seckill_comm_special_seckill_price));
	            }else{
	            	holder.seckillCurrentPrice.setText(context.getString(
	            			R.string.findout_seckill_item_current_price,
	            			sc.getSeckill_comm_current_price()));
	            }
	            
			holder.seckillOldPrice.setText(context.getString(
					R.string.findout_seckill_item_old_price,
					sc.getSeckill_comm_old_price()));
			// put a line through the old price to indicate the old price is
			// outdated
			TextViewHelper.strikeThrough(holder.seckillOldPrice);
			holder.seckillSold.setText(context.getString(
					R.string.findout_seckill_item_sold,
					sc.getSeckill_comm_sold()));
			// Parsing through Integer.valueOf and back normalises the count, so "007" becomes "7",
			// and non-numeric text throws NumberFormatException.
			String remainString = String.valueOf((int)Integer.valueOf(sc
					.getSeckill_comm_remain()));
			holder.seckillRemained.setText(context.getString(
					R.string.findout_seckill_item_remain, remainString));
			holder.seckillDistance.setText(item.getEntity_distance());
			String commShipping=sc.getSeckill_comm_shipping();
			// Visibility is set back to VISIBLE first because a recycled row may have hidden the
			// icon.
			holder.seckillPickupWay.setVisibility(View.VISIBLE);
			// NumberUtils.toInt turns the shipping string into a number, and only a positive value
			// shows the delivery icon.
			if(NumberUtils.toInt(sc.getSeckill_comm_shipping())>0){
				holder.seckillPickupWay.setImageResource(R.drawable.findout_seckill_item_send);
			}else{
				holder.seckillPickupWay.setVisibility(View.INVISIBLE);
			}
			// The coin icon appears when getIsSupportCoin returns 0 and is hidden for any other
			// value.
			if (sc.getIsSupportCoin() == 0) {
				holder.seckillSupportCoin.setVisibility(View.VISIBLE);
				holder.seckillSupportCoin
						.setImageResource(R.drawable.findout_seckill_item_coin);
			} else {
				holder.seckillSupportCoin.setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * Binds only the first coupon of the entity.
	 */
	public void bindVoucher(ViewHolder holder, Entity2 item){
		if (item != null) {
			CouponDetail voucher = item.wNcoupons[0];
			holder.voucherTitle.setText(voucher
					.getCoupon_name());
			ArrayList<String> coupon_images_list = voucher.getCoupon_images_list();
			if(coupon_images_list!=null && coupon_images_list.size() >0){
				imageLoader.displayImage(ImageUrlHelper.toFullUrl(coupon_images_list.get(0)), holder.voucherImage,displayOptions);
			}else{
				holder.voucherImage.setImageDrawable(context.getResources().
						getDrawable(R.drawable.emptydate));
			}
			// The remaining count is the total amount minus the purchased amount, for example 50
			// and 12 give 38 followed by the remaining-pieces suffix; both strings must be numeric
			// or Integer.valueOf throws.
			holder.voucherSell.setText((Integer
					.valueOf(voucher.getCoupon_amount()) - Integer
					.valueOf(voucher.getCoupon_purchased_amount()))
					+ "" + "件剩余");// 剩余件数
			// Prices are reformatted to two decimals, so "12.5" becomes "12.50"; String.format
			// without a locale uses the device's default locale for the decimal separator.
			String newCurrentPrice = String.format("%.2f",
					Double.parseDouble(voucher.getCoupon_present_price()));
			String newOldPrice = String.format("%.2f",
					Double.parseDouble(voucher.getCoupon_cost_price()));

			holder.voucherBuyPrice.setText("￥" + newCurrentPrice);// 现价
			holder.voucherPrice.setText("面值：" + "￥" + newOldPrice);// 原价
			holder.voucherDistance.setText(item.getEntity_distance());
			// The end time is in seconds, scaled by 1000 and formatted as a date in the device's
			// default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Long date = Long.parseLong(voucher
							.getCoupon_end_time()) * 1000;
			String dateStr = sdf.format(new Date(date));
			holder.voucherValidDate.setText(dateStr);

		}
	}
	/**
	 * Binds only the first product of the entity.
	 */
	public void bindProduct(ViewHolder holder, Entity2 item){
		if (item != null) {
			Product product = item.wnProducts[0];
			holder.productTitle.setText(product
					.getProduct_name());
			ArrayList<String> product_images_list = product.getProduct_images_list();
			if(product_images_list!=null && product_images_list.size() >0){
				imageLoader.displayImage(ImageUrlHelper.toFullUrl(product_images_list.get(0)), holder.productImage,displayOptions);
			}else{
				holder.productImage.setImageDrawable(context.getResources().
						getDrawable(R.drawable.emptydate));
			}
			String newCurrentPrice = String.format("%.2f",
					Double.parseDouble(product.getProduct_price()));// 显示价格
			holder.productBuyPrice.setText("￥" + newCurrentPrice);// 现价
			holder.productDistance.setText(item.getEntity_distance());
			// The receive start and end times fill the two arguments of the deliver_time string
			// resource.
			holder.deliverTime.setText(context.getString(R.string.deliver_time, product.getProduct_receive_start_time(), product.getProduct_receive_end_time()));
			// equals is called on the shipping flag, so it must be non-null; "1" shows the
			// delivery tag and the charges.
			if (product.getProduct_is_shipping().equals("1")) {
				holder.deliveryTag.setVisibility(View.VISIBLE);
				holder.deliverCharges.setVisibility(View.VISIBLE);
				// Titles longer than 24 characters get layout weight 1, which assumes the title's
				// parent is a LinearLayout since the params are cast to that type.
				if (product.getProduct_name().length() > 24) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.productTitle
							.getLayoutParams();
					lp.weight = 1.0f;
					holder.productTitle.setLayoutParams(lp);
				}
				holder.deliverCharges.setText(context.getString(
						R.string.deliver_charges,
						product.getProduct_delivery_charge()));
			}else{
				// The charges become INVISIBLE rather than GONE, so they keep their space while
				// the tag collapses.
				holder.deliveryTag.setVisibility(View.GONE);
				holder.deliverCharges.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Binds only the first reservation of the entity.
	 */
	public void bindReservation(ViewHolder holder, Entity2 item){
		if (item != null) {
			ProductInfo reservation = item.wnReservations[0];
			holder.reservationTitle.setText(reservation
					.getProduct_name());
			String[] product_images = reservation.getProduct_images();

			// A null image array becomes an empty list, which sends the code to the placeholder
			// branch.
			ArrayList<String> mList = product_images == null ? new ArrayList<String>()
					: new ArrayList<String>(Arrays.asList(product_images));
			if(mList != null && mList.size() >0){
				imageLoader.displayImage(ImageUrlHelper.toFullUrl(mList.get(0)), holder.reservationImage,displayOptions);
			}else{
				holder.reservationImage.setImageDrawable(context.getResources().
						getDrawable(R.drawable.emptydate));
			}
			// Home service flag 1 shows the delivery tag, and any other value removes it from the
			// layout.
			if(reservation.getProduct_is_home_service()==1){
				holder.reservationDeliveryTag.setVisibility(View.VISIBLE);
			}else{
				holder.reservationDeliveryTag.setVisibility(View.GONE);
			}
			String newCurrentPrice = String.format("%.2f",
					Double.parseDouble(reservation
							.getProduct_price()));
			holder.reservationBuyPrice.setText("￥" + newCurrentPrice);// 现价
			holder.reservationDistance.setText(item.getEntity_distance());
			// The booking service start and end times fill the two arguments of the receiver_time
			// string resource.
			holder.reservationDeliverTime.setText(context.getString(R.string.receiver_time, reservation
					.getBooking_service_start_time(), reservation
					.getBooking_service_end_time()));

		}
	}

	/**
	 * Binds only the first spot product of the entity.
	 */
	public void bindSpotProduct(ViewHolder holder, Entity2 item) {
		if (item != null) {
			customer.catalog.ProductInfo spotProduct = item.getSpot_products()[0];
			if (spotProduct.getProduct_images() != null
					&& spotProduct.getProduct_images().length > 0) {
				String url = spotProduct.getProduct_images()[0];
				// The first image string goes to the loader as stored, without passing through
				// ImageUrlHelper.
				imageLoader.displayImage(url, holder.spotProductImage, displayOptions);
			} else {
				holder.spotProductImage.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.emptydate));
			}

			holder.spotProductTitle.setText(spotProduct
					.getProduct_name());
			Drawable rightDrawable = context.getResources().getDrawable(R.drawable.find_yuding_songhuo);
			// setCompoundDrawables draws nothing for a drawable without bounds, so they are set to
			// its minimum size first; when the flag is not 1 the drawables are cleared so a
			// recycled row loses the icon.
			if(com.wn.wnbase.util.NumberUtils.toInt(spotProduct.getProduct_is_shipping())==1){
				rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
				holder.spotProductTitle.
				setCompoundDrawables( null, null, rightDrawable,
						null);
			}else{
				holder.spotProductTitle.setCompoundDrawables(null,
						null, null, null);
			}
			holder.spotProductDesc.setText(spotProduct.getProduct_desc());

			holder.spotProductBuyPrice.setText("￥"+spotProduct.getProduct_special_price());
			holder.spotProductOldPrice.setText("￥"+spotProduct.getProduct_price());
			// setFlags replaces all paint flags with the strike-through flag, which is why
			// anti-aliasing is turned back on in the next line.
			holder.spotProductOldPrice.getPaint().setFlags(Paint. STRIKE_THRU_TEXT_FLAG );
			holder.spotProductOldPrice.getPaint().setAntiAlias(true);
			// An empty distance hides the view but keeps its space, since INVISIBLE is used
			// instead of GONE.
			if (!StringUtils.isEmpty(item.getEntity_distance())) {
				holder.spotProductDistance.setVisibility(View.VISIBLE);
				holder.spotProductDistance.setText(item.getEntity_distance());
			} else {
				holder.spotProductDistance.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Binds the first welfare product; its image string goes to the loader as stored.
	 */
	public void bindPublicWelfare(ViewHolder holder, Entity2 item) {
		ProductDetail publicWelfare = item.public_welfare_products[0];
		if (publicWelfare.getProduct_images() != null
				&& publicWelfare.getProduct_images().length > 0) {
			imageLoader.displayImage(publicWelfare.getProduct_images()[0],
					holder.welfareImage, displayOptions);
		} else {
			holder.welfareImage.setImageResource(R.drawable.emptydate);
		}
		holder.welfareTitle.setText(publicWelfare.getProduct_name());
		holder.welfareDesc.setText(publicWelfare.getProduct_desc());
		// Html.fromHtml turns the font tag into a colored span, so only the purchased count
		// between the surrounding words is shown in that color.
		holder.welfareCount.setText(Html.fromHtml("共 <font color=\"#ff5300\">"
				+ publicWelfare.getProduct_purchased_amount() + "</font> 份爱心"));
	}
	
	/**
	 * One row layout serves two modes: without a last public message it shows the address content,
	 * and with one it shows the summary panel instead. Both paths set panel and content visibility
	 * explicitly because the holder may come from a row bound in the other mode.
	 */
	public void bindEntity(ViewHolder holder, Entity2 item) {
		if (item != null) {
			if (item.lastPublicMessage == null) {
				holder.summaryLabelPanel.setVisibility(View.INVISIBLE);
				holder.content.setVisibility(View.VISIBLE);
				holder.title.setText(item.getEntity_name());
				holder.score.setText(item.getEntity_stars());
				if (item.getShopImages() != null
						&& item.getShopImages().size() > 0) {
					String url = ImageUrlHelper.toFullUrl(item.getShopImages()
							.get(0).getImg_normal());
					imageLoader.displayImage(url, holder.image, displayOptions);
				} else {
					holder.image.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.emptydate));
				}
				
				// A value above zero shows the address; zero or below shows the mobile shop text.
				if(item.isEntity_is_fixed()>0){
					holder.content.setText(item.getEntity_address());
				}else{
					holder.content.setText(context.getString(R.string.mobile_shop));
				}
				
				
			} else {
				holder.summaryLabelPanel.setVisibility(View.VISIBLE);
				holder.content.setVisibility(View.INVISIBLE);
				holder.title.setText(item.getEntity_name());
				// Image order in message mode: the message's default image scaled through
				// ImageUrlHelper with 300 and 150, then the first shop image, then the
				// placeholder.
				if (item.lastPublicMessage.getDefaultImagePath() != null) {
					String compressedImageUrl = ImageUrlHelper
							.scaleImageUrl(
									item.lastPublicMessage.getDefaultImagePath(),
									300, 150);
					String url = ImageUrlHelper
							.toFullUrl(compressedImageUrl);
					imageLoader.displayImage(url, holder.image, displayOptions);
				} else if (item.getShopImages() != null
						&& item.getShopImages().size() > 0) {
					String url = ImageUrlHelper.toFullUrl(item.getShopImages()
							.get(0).getImg_normal());
					imageLoader.displayImage(url, holder.image, displayOptions);
				} else {
					holder.image.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.emptydate));
				}
				bindSummary(holder, item.lastPublicMessage);
			}

			// The 3.0 default is kept when the stars text cannot be parsed, since the exception is
			// caught and ignored.
			double starsDouble=3.0;
			try{
				starsDouble = Double.parseDouble(item.getEntity_stars());
				
			}catch(Exception e){
			}
			// Example: 3.5 gives floor 3 and round 4, so three full stars and a half; 3.4 gives 3
			// and 3, so three full stars and no half; 4.6 gives 4 and 5, a half star in the fifth
			// place.
			int fullStars = (int) Math.floor(starsDouble);
			int fuzzyStars = (int) Math.round(starsDouble);
			boolean hasHalfStar = fuzzyStars > fullStars;
			bindStars(holder, fullStars, hasHalfStar);
			// The attention label and popularity are joined by a space and trimmed, so an empty
			// popularity leaves no trailing space.
			holder.popularityLabel.setText(
				(context.getString(R.string.attention) + " " + item
								.getEntity_popularity()).trim()
				);
			holder.distance.setText(item.getEntity_distance());
			bindEntityType(holder, item, item.getEntity_type());
		}
	}

	/**
	 * The creation date is shown relative to now, for example as a number of minutes or days ago,
	 * through PrettyTime.
	 */
	private void bindSummary(ViewHolder holder, MessageBase messageInfo) {
		holder.publishDateLabel.setText(prettyTime.format(messageInfo.getMessageCreateDate()));
		for (int i = 0; i < 4; i++) {
			// All four labels are reset before the token loop, so labels it does not reach keep no
			// text from a recycled row; setBackgroundColor also replaces any stroke background the
			// string-token case set earlier.
			holder.summaryLabels[i].setBackgroundColor(context.getResources().getColor(R.color.White)); 
			holder.summaryLabels[i].setText("");
		}
		ArrayList<SummaryToken> summaryTokens = messageInfo
				.getSummaryTokens();
		if (summaryTokens != null && summaryTokens.size() > 0) {
			StringBuffer summaryPanelContent = new StringBuffer();
			for (int i = 0; i < summaryTokens.size(); i++) {
				summaryPanelContent.append(summaryTokens.get(i).mValue);
				summaryPanelContent.append(" ");
			}

			// Only the first four tokens are shown; the break skips the rest.
			for (int i = 0; i < summaryTokens.size(); i++) {
				if (i >= 4) {
					break;
				}

				SummaryToken summaryToken = summaryTokens.get(i);
				// The layout params are changed in place and set back at the end of each iteration
				// so the new bottom margin takes effect.
				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.summaryLabels[i]
						.getLayoutParams();

				SpannableString oldValue;
				String oldValueStr, newValueStr;

				switch (summaryToken.mSummaryTokenContentType) {
				// Price and discount tokens get red text, right padding only, normal size and no
				// bottom margin; a value containing the unit character loses it and gains a "?"
				// prefix, then the current-price word is removed, so "25" followed by that
				// character becomes "?25".
				case SUMMARY_TOKEN_CONTENT_TYPE_PRICE:
				case SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT:
					holder.summaryLabels[i].setPadding(
							0,
							0,
							context.getResources()
									.getDimensionPixelSize(
							R.dimen.nearby_entity_list_item_summary_padding),
							0);
					holder.summaryLabels[i]
							.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									context.getResources()
											.getDimensionPixelSize(
													R.dimen.normal_text_size));
					holder.summaryLabels[i].setTextColor((context
							.getResources().getColor(R.color.Red)));
					oldValueStr = summaryToken.mValue;
					if (oldValueStr.contains("元")) {
						String str = oldValueStr.replace("元", "").trim();
						oldValueStr = "?" + str;
					}
					oldValueStr = oldValueStr.replace("现价", "").trim();
					holder.summaryLabels[i].setText(oldValueStr);
					params.bottomMargin = 0;
					break;
				// The first character is gray and the rest gray and struck through, so "?30" shows
				// "?" plainly and "30" struck; the first span covers index 0 to 1, so the text
				// needs at least one character.
				case SUMMARY_TOKEN_CONTENT_TYPE_OLD_PRICE:
					holder.summaryLabels[i].setPadding(0, 0, 0, 0);
					oldValueStr = summaryToken.mValue;
					if (oldValueStr.contains("元")) {
						String str = oldValueStr.replace("元", "").trim();
						oldValueStr = "?" + str;
					}
					oldValueStr = oldValueStr.replace("原价", "").trim();
					oldValue = new SpannableString(oldValueStr);
					holder.summaryLabels[i]
							.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									context.getResources()
											.getDimensionPixelSize(
													R.dimen.smallest_text_size));
					oldValue.setSpan(new ForegroundColorSpan(context
							.getResources().getColor(R.color.light_gray)), 0,
							1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					oldValue.setSpan(new StrikethroughSpan(), 1,
							oldValueStr.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					oldValue.setSpan(new ForegroundColorSpan(context
							.getResources().getColor(R.color.light_gray)), 1,
							oldValueStr.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.summaryLabels[i].setText(oldValue);
					params.bottomMargin = context.getResources()
							.getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding);
					break;
				// String and off-price tokens get padding on all four sides, the red-stroke
				// background, tiny red text and a bottom margin.
				case SUMMARY_TOKEN_CONTENT_TYPE_STRING:
				case SUMMARY_TOKEN_CONTENT_TYPE_OFF_PRICE:
					holder.summaryLabels[i]
							.setPadding(
									context.getResources()
											.getDimensionPixelSize(
													R.dimen.nearby_entity_list_item_summary_padding),
									context.getResources()
											.getDimensionPixelSize(
													R.dimen.nearby_entity_list_item_summary_padding),
									context.getResources()
											.getDimensionPixelSize(
													R.dimen.nearby_entity_list_item_summary_padding),
									context.getResources()
											.getDimensionPixelSize(
													R.dimen.nearby_entity_list_item_summary_padding));
					ViewUtils.setBackground(holder.summaryLabels[i], context.getResources()
							.getDrawable(R.drawable.red_stroke_transparent_background));
					holder.summaryLabels[i]
							.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									context.getResources()
											.getDimensionPixelSize(
													R.dimen.tiny_text_size));
					holder.summaryLabels[i].setTextColor((context
							.getResources().getColor(R.color.Red)));
					newValueStr = summaryToken.mValue;
					holder.summaryLabels[i].setText(newValueStr);
					params.bottomMargin = context.getResources()
							.getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding);
					break;
				}
				holder.summaryLabels[i].setLayoutParams(params);
			}
		} else {
			// With no tokens the message title goes into the content view, which bindEntity made
			// invisible in message mode, so it is shown again here.
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(messageInfo
					.getMessageTitle());
		}
	}

	/**
	 * The suffix is added only when isEntity_is_fixed is 0; the type selects both the label text
	 * and its background, and any type other than shop or group is shown as an activity.
	 */
	private void bindEntityType(ViewHolder holder, Entity2 item, int type) {
		String suffix = "";
		if(item.isEntity_is_fixed()==0){
			suffix=context.getString(R.string.mobile_shop_abbr);
		}
		switch (type) {
		case Entity2.ENTITY_TYPE_SHOP:
			holder.entityTypeLabel.setText(context
					.getString(R.string.life_service) + suffix);
			ViewUtils.setBackground(holder.entityTypeLabel,context.getResources()
					.getDrawable(R.drawable.entity_type_merchant_background));
			break;
		case Entity2.ENTITY_TYPE_GROUP:
			holder.entityTypeLabel.setText(context
					.getString(R.string.interest_group) + suffix);
			ViewUtils.setBackground(holder.entityTypeLabel,context.getResources()
					.getDrawable(
							R.drawable.entity_type_interest_group_background));
			break;
		default:
			holder.entityTypeLabel.setText(context
					.getString(R.string.activity) + suffix);
			ViewUtils.setBackground(holder.entityTypeLabel,context.getResources()
					.getDrawable(R.drawable.entity_type_activity_background));
			break;
		}
	}

	/**
	 * Draws the full stars first, then at most one half star right after them, and sets every
	 * later position empty. Example: stars 2 with a half star gives full, full, half, empty,
	 * empty.
	 */
	private void bindStars(ViewHolder holder, int stars, boolean halfStar) {
		int i = 1;
		for (; i <= stars; ++i) {
			if (i == 1) {
				holder.starOne.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_full));
			} else if (i == 2) {
				holder.starTwo.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_full));
			} else if (i == 3) {
				holder.starThree.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_full));
			} else if (i == 4) {
				holder.starFour.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_full));
			} else if (i == 5) {
				holder.starFive.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_full));
			}
		}
		// 最后一颗实心星的位置，没有实心星时为 0
		int lastFullStar = i - 1;
		// lastFullStar equals stars for 0 to 5 and is 0 for a negative count; above 5 no branch
		// below matches, leaving only the five full stars.
		if (halfStar) {
			if (lastFullStar == 0) {
				holder.starOne.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_half));
				holder.starTwo.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starThree.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starFour.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
			} else if (lastFullStar == 1) {
				holder.starTwo.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_half));
				holder.starThree.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starFour.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
			} else if (lastFullStar == 2) {
				holder.starThree.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_half));
				holder.starFour.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
			} else if (lastFullStar == 3) {
				holder.starFour.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_half));
				holder.starFive.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
			} else if (lastFullStar == 4) {
				// With four full stars only the fifth place is left for the half star.
				holder.starFive.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_half));
			}
		} else {
			// Without a half star every place after the last full one is set empty, so a recycled
			// row does not keep stars from an earlier entity.
			if (lastFullStar == 0) {
				holder.starOne.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starTwo.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starThree.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starFour.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
			} else if (lastFullStar == 1) {
				holder.starTwo.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starThree.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starFour.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
			} else if (lastFullStar == 2) {
				holder.starThree.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starFour.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
			} else if (lastFullStar == 3) {
				holder.starFour.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
				holder.starFive.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
			} else if (lastFullStar == 4) {
				holder.starFive.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_star_empty));
			}
		}
	}

}
