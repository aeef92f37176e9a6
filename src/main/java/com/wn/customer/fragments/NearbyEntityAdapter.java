/*
 * Feeds a list view with three fixed header rows (ad carousel, navigation, seckill header)
 * followed by one row per Entity2, with each entity row's layout chosen from the kind of commodity
 * the entity carries. getItemViewType maps a position to one of ten type constants. getView sends
 * header positions to holder classes from the widgets package and entity positions to getItemView.
 * getItemView inflates a layout and looks up its child views once per new row, keeps them in an
 * EntityViewHolder tag, and calls the matching bind method on every pass. The location passed to
 * updateLocation is kept in fields and handed to the ad and navigation holders through handleEvent
 * whenever those rows are drawn, once a region name is known. computeSeckillState also writes a
 * process state and a time-to-start back into the seckill commodity being bound.
 */
package com.wn.customer.fragments;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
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

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.customer.R;
import com.wn.customer.widgets.AdCarouselHolder;
import com.wn.customer.widgets.BaseHolder;
import com.wn.customer.widgets.NavigationHolder;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.catalog.CouponDetail;
import customer.catalog.Entity2;
import customer.catalog.ProductDetail;
import customer.catalog.SeckillCommodity2;
import customer.message.MessageBase;
import customer.message.SummaryToken;
import customer.model.ProductInfo;
import customer.parse.TextViewHelper;
import customer.coupon.model2.Product;
import customer.state.ImageUrlHelper;
import customer.task.TaskState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class NearbyEntityAdapter extends BaseAdapter {
  /**
   * View-type ids returned by getItemViewType. They run from 0 to 9, so each fits below the 10
   * reported by getViewTypeCount, as ListView requires for its per-type recycling buckets; adding
   * a type means raising that count too.
   */
  private final static int TYPE_AD = 0;
  private final static int TYPE_NAV = 1;
  private final static int TYPE_SECKILL_HEADER = 2;
  private final static int TYPE_SECKILL_ITEM = 3;
  private final static int TYPE_ENTITY_ITEM = 4;
  private final static int TYPE_COUPON = 5;
  private final static int TYPE_PRODUCT = 6;
  private final static int TYPE_RESERVATION = 7;
  private final static int TYPE_PUBLIC_WELFARE = 8;
  private final static int TYPE_SPOT_PRODUCT = 9;
  private Context context;
  /**
   * Backing list, kept by reference as the caller passed it. Entity rows index it at position
   * minus getHeaderCount().
   */
  private ArrayList<Entity2> entities;
  private LayoutInflater inflater;
  protected ImageLoader imageLoader;
  protected DisplayImageOptions displayOptions;
  /**
   * Location fields stay at their defaults (0 and null) until updateLocation runs. Header holders
   * are not notified while regionName is empty.
   */
  private long regionId;
  private String regionName;
  private double latitude;
  private double longitude;
  private String address;
  /**
   * Handed to the ad and navigation holders when they are created in getView; entity rows do not
   * use it.
   */
  private TaskState listener;
  /**
   * Turns a message creation date into relative wording for the publish date label in bindSummary.
   */
  private PrettyTime prettyTime = new PrettyTime();
  /**
   * Overwritten by each computeSeckillState call, so it holds end minus start, in milliseconds, of
   * the most recently bound seckill commodity only.
   */
  private long seckillDuration;
  /**
   * sourceName goes to both header holders; sourceId goes only to the navigation holder.
   */
  private String sourceName;
  private String sourceId;

  /**
   * The entity list is stored as given, not copied. The display options are built once here and
   * used by every displayImage call in this adapter.
   */
  public NearbyEntityAdapter(Context context, TaskState listener,
                             ArrayList<Entity2> entities, String sourceName, String sourceId) {
    this.entities = entities;
    this.context = context;
    this.listener = listener;
    this.sourceName = sourceName;
    this.sourceId = sourceId;

    // ImageLoader.getInstance returns the library singleton, which must have been initialized with
    // a configuration before displayImage is called.
    imageLoader = ImageLoader.getInstance();
    // Rounded corners use the tiny_corner_radius dimension. The same placeholder drawable is shown
    // while loading and for an empty URI, and results are cached in memory and on disk.
    displayOptions = new DisplayImageOptions.Builder()
        .displayer(new RoundedBitmapDisplayer(context.getResources()
            .getDimensionPixelSize(R.dimen.tiny_corner_radius)))
        .showImageOnLoading(R.drawable.emptydate)
        .showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true)
        .cacheOnDisk(true)
        .build();

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Fixed number of header rows ahead of the entity rows. getCount and getItem offset by it, but
   * getItemViewType and getView still test positions 0, 1 and 2 directly, so changing this value
   * means changing those checks too.
   */
  public int getHeaderCount() {
    return 3;
  }

  @Override
  public int getCount() {
    // An empty entity list still yields three rows, the headers.
    return getHeaderCount() + entities.size();
  }

  @Override
  public int getItemViewType(int position) {
    int type = -1;

    if (position >= getHeaderCount()) {
      Entity2 entity = (Entity2) getItem(position);
      boolean isSeckillCommodity = entity.hasSeckillCommodity();
      boolean isVoucherCommodity = entity.hasVoucherCommodity();
      boolean isProductCommodity = entity.hasProducts();
      boolean isReserCommodity = entity.hasReservation();
      boolean isPublicEntity = entity.hasPublicWelfare();
      boolean isSpotPorductEntity = entity.hasSpotProducts();
      if (isSeckillCommodity) {
        type = TYPE_SECKILL_ITEM;
      } else if (isVoucherCommodity) {
        type = TYPE_COUPON;
      } else if (isProductCommodity) {
        type = TYPE_PRODUCT;
      } else if (isReserCommodity) {
        type = TYPE_RESERVATION;
      } else if (isPublicEntity) {
        type = TYPE_PUBLIC_WELFARE;
      } else if (isSpotPorductEntity) {
        type = TYPE_SPOT_PRODUCT;
      } else {
        Log.d("testishere", "Entity " + entity.getEntity_id() + " is a entity");
        type = TYPE_ENTITY_ITEM;
      }
    } else if (position == 0) {
      type = TYPE_AD;
    } else if (position == 1) {
      type = TYPE_NAV;
    } else if (position == 2) {
      type = TYPE_SECKILL_HEADER;
    }

    return type;
  }

  /**
   * Swaps the list reference without calling notifyDataSetChanged, so the caller must trigger a
   * refresh for the list to redraw.
   */
  public void setEntities(ArrayList<Entity2> entities) {
    this.entities = entities;
  }

  @Override
  public int getViewTypeCount() {
    return 10;
  }

  @Override
  public Object getItem(int position) {
    // Header rows have no backing item, so this returns null for them. Only positions at or past
    // the headers are ever cast to Entity2.
    if (position < getHeaderCount()) {
      return null;
    }

    return entities.get(position - getHeaderCount());
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * For a new row this inflates the layout for the type, fills a fresh holder with that layout's
   * views and binds it. For a recycled row it reuses the holder stored in the tag and only
   * rebinds. The tag cast holds because ListView hands back a convertView only from the same
   * view-type bucket. Header types never reach this method, so neither switch needs a default
   * case.
   */
  private View getItemView(int position, View convertView, ViewGroup parent) {
    Entity2 entity = (Entity2) getItem(position);
    int type = getItemViewType(position);
    if (convertView == null) {
      EntityViewHolder holder = new EntityViewHolder();
      switch (type) {
        case TYPE_ENTITY_ITEM:
          // Inflating with a null parent means the layout root's layout_width and layout_height
          // attributes are not applied; the list supplies default layout params instead.
          convertView = inflater.inflate(R.layout.customer_nearby_hot_entity_item, null);
          initNearbyEntityViews(holder, convertView);
          bindNearbyEntity(holder, entity);
          break;
        case TYPE_SECKILL_ITEM:
          convertView = inflater.inflate(R.layout.customer_findout_seckill_commodity_item, null);
          initSeckillViews(holder, convertView);
          bindSeckill(holder, entity);
          break;
        case TYPE_COUPON:
          convertView = inflater.inflate(R.layout.find_coupon_item, null);
          initCouponViews(holder, convertView);
          bindCoupon(holder, entity);
          break;
        case TYPE_PRODUCT:
          convertView = inflater.inflate(R.layout.find_products_item, null);
          initProductViews(holder, convertView);
          bindProduct(holder, entity);
          break;
        case TYPE_RESERVATION:
          convertView = inflater.inflate(R.layout.find_reservation_item, null);
          initReservationViews(holder, convertView);
          bindReservation(holder, entity);
          break;
        case TYPE_PUBLIC_WELFARE:
          convertView = inflater.inflate(R.layout.item_public_welfare, null);
          initWelfareViews(holder, convertView);
          bindPublicWelfare(holder, entity);
          break;
        case TYPE_SPOT_PRODUCT:
          convertView = inflater.inflate(R.layout.find_spot_products_item, null);
          initSpotProductViews(holder, convertView);
          bindSpotProduct(holder, entity);
          break;
      }
      // Storing the holder lets later passes skip every findViewById lookup.
      convertView.setTag(holder);
    } else {
      EntityViewHolder holder = (EntityViewHolder) convertView.getTag();
      switch (type) {
        case TYPE_ENTITY_ITEM:
          bindNearbyEntity(holder, entity);
          break;
        case TYPE_SECKILL_ITEM:
          bindSeckill(holder, entity);
          break;
        case TYPE_COUPON:
          bindCoupon(holder, entity);
          break;
        case TYPE_PRODUCT:
          bindProduct(holder, entity);
          break;
        case TYPE_RESERVATION:
          bindReservation(holder, entity);
          break;
        case TYPE_PUBLIC_WELFARE:
          bindPublicWelfare(holder, entity);
          break;
        case TYPE_SPOT_PRODUCT:
          bindSpotProduct(holder, entity);
          break;
      }
    }

    return convertView;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (position >= getHeaderCount()) {
      return getItemView(position, convertView, parent);
    }

    // The holder stays null for the seckill header, which has no holder class and binds no data.
    BaseHolder holder = null;
    int type = getItemViewType(position);
    switch (type) {
      case TYPE_AD:
        if (convertView == null) {
          convertView = inflater.inflate(R.layout.layout_ad_item_view, null);
          // The carousel holder gets the listener, its row view and sourceName; the navigation
          // holder below also receives sourceId.
          holder = new AdCarouselHolder(listener, convertView, sourceName);
        } else {
          holder = (BaseHolder) convertView.getTag();
        }
        break;
      case TYPE_NAV:
        if (convertView == null) {
          convertView = inflater.inflate(R.layout.layout_home_navigation_item_view, null);
          holder = new NavigationHolder(listener, convertView, sourceName, sourceId);
        } else {
          holder = (BaseHolder) convertView.getTag();
        }
        break;
      case TYPE_SECKILL_HEADER:
        if (convertView == null) {
          // The seckill header is a static layout: no tag is set and nothing is bound into it.
          convertView = inflater.inflate(R.layout.layout_ad_product_seckill_header, null);
        }
        break;
    }
    // A tag is set only when a holder exists. On a recycled row this stores the same holder again.
    if (convertView != null && holder != null) {
      convertView.setTag(holder);
    }
    // Headers are not told of a location until updateLocation has supplied a non-empty region
    // name. Before that, and always for the seckill header, the row is returned unbound.
    if (TextUtils.isEmpty(regionName) || holder == null) {
      return convertView;
    }

    // Runs on every draw of the ad and navigation rows, not only when they are created, so
    // scrolling back to the top sends the current location again.
    holder.handleEvent(regionId, regionName, latitude, longitude, address);
    return convertView;
  }

  /**
   * The parameter order puts address before regionName, unlike the order handleEvent takes.
   * notifyDataSetChanged redraws the visible rows, which is how getView passes the new location on
   * to the header holders.
   */
  public void updateLocation(long regionId, String address, String regionName, double latitude,
                             double longitude) {
    this.regionId = regionId;
    this.regionName = regionName;
    this.latitude = latitude;
    this.longitude = longitude;
    this.address = address;

    notifyDataSetChanged();
  }

  /**
   * find viewr for nearby entity item
   */
  private void initNearbyEntityViews(EntityViewHolder holder, View convertView) {
    // Each init method fills only its own layout's fields in the shared holder class and leaves
    // the others null.
    holder.itemImage = (ImageView) convertView.findViewById(R.id.item_img);
    holder.itemTitle = (TextView) convertView.findViewById(R.id.item_title);
    holder.starOne = (ImageView) convertView.findViewById(R.id.star_one);
    holder.starTwo = (ImageView) convertView.findViewById(R.id.star_two);
    holder.starThree = (ImageView) convertView.findViewById(R.id.star_three);
    holder.starFour = (ImageView) convertView.findViewById(R.id.star_four);
    holder.starFive = (ImageView) convertView.findViewById(R.id.star_five);
    holder.itemContent = (TextView) convertView.findViewById(R.id.item_content);
    holder.distance = (TextView) convertView.findViewById(R.id.distance);
    holder.popularityLabel = (TextView) convertView.findViewById(R.id.popularity_label);
    holder.entityTypeLabel = (TextView) convertView.findViewById(R.id.entity_type_label);
    holder.publishDate = (TextView) convertView.findViewById(R.id.publish_date_label);
    holder.summaryPanel = (RelativeLayout) convertView.findViewById(R.id.summary_label_panel);
    // Exactly four labels, matching the cap of four tokens in bindSummary.
    holder.summaryLabels = new TextView[4];
    holder.summaryLabels[0] = (TextView) convertView.findViewById(R.id.summary_label_1);
    holder.summaryLabels[1] = (TextView) convertView.findViewById(R.id.summary_label_2);
    holder.summaryLabels[2] = (TextView) convertView.findViewById(R.id.summary_label_3);
    holder.summaryLabels[3] = (TextView) convertView.findViewById(R.id.summary_label_4);
    holder.score = (TextView) convertView.findViewById(R.id.score);
    // The score view is hidden once, when the row is created. bindNearbyEntity still sets its
    // text, and nothing in this class makes it visible again.
    holder.score.setVisibility(View.GONE);
  }

  private void initSeckillViews(EntityViewHolder holder, View convertView) {
    // The ids come from the seckill commodity layout; a holder built here must only be passed to
    // bindSeckill.
    holder.seckillImage = (ImageView)
        convertView.findViewById(R.id.findout_seckill_commodity_image);
    holder.seckillCoinIcon = (ImageView)
        convertView.findViewById(R.id.findout_seckill_commodity_support_coin);
    holder.seckillShippingIcon = (ImageView)
        convertView.findViewById(R.id.findout_seckill_commodity_pickup_way);
    holder.seckillName = (TextView)
        convertView.findViewById(R.id.findout_seckill_commodity_name);
    holder.seckillCurrentPrice = (TextView)
        convertView.findViewById(R.id.findout_seckill_commodity_current_price);
    holder.seckillOldPrice = (TextView)
        convertView.findViewById(R.id.findout_seckill_commodity_old_price);
    holder.seckillSold = (TextView)
        convertView.findViewById(R.id.findout_seckill_commodity_sold);
    holder.seckillRemained = (TextView)
        convertView.findViewById(R.id.findout_seckill_commodity_remained);
    holder.seckillStartTime = (TextView)
        convertView.findViewById(R.id.findout_seckill_commodity_timetobegin);
    holder.seckillDistance = (TextView)
        convertView.findViewById(R.id.findout_seckill_commodity_distance);
  }

  /**
   * find viewer for coupon item
   */
  private void initCouponViews(EntityViewHolder holder, View convertView) {
    // Coupon, product and reservation layouts reuse the item_image and item_title ids, each in its
    // own inflated layout.
    holder.couponImage = (ImageView) convertView.findViewById(R.id.item_image);
    holder.couponTitle = (TextView) convertView.findViewById(R.id.item_title);
    holder.couponMoneyIcon = (ImageView) convertView.findViewById(R.id.voucher_monery);
    holder.couponWeibiIcon = (ImageView) convertView.findViewById(R.id.voucher_weibi);
    holder.couponSold = (TextView) convertView.findViewById(R.id.voucher_sell);
    holder.couponPrice = (TextView) convertView.findViewById(R.id.voucher_price);
    holder.couponAnchorImage = (ImageView) convertView.findViewById(R.id.img_anchor);
    holder.couponDistance = (TextView) convertView.findViewById(R.id.voucher_distance);
    holder.couponDateIcon = (ImageView) convertView.findViewById(R.id.voucher_date_img);
    holder.couponBuyPrice = (TextView) convertView.findViewById(R.id.voucher_buy_price);
    holder.couponValid = (TextView) convertView.findViewById(R.id.voucher_valid);
    holder.couponValidDate = (TextView) convertView.findViewById(R.id.voucher_valid_date);
  }

  /**
   * find viewer for product item
   */
  private void initProductViews(EntityViewHolder holder, View convertView) {
    holder.productImage = (ImageView) convertView.findViewById(R.id.item_image);
    holder.productTitle = (TextView) convertView.findViewById(R.id.item_title);
    holder.productDistance = (TextView) convertView.findViewById(R.id.product_distance);
    holder.productBuyPrice = (TextView) convertView.findViewById(R.id.product_buy_price);
    holder.deliveryTag = (ImageView) convertView.findViewById(R.id.delivery_tag);
    holder.deliveryTime = (TextView) convertView.findViewById(R.id.deliver_time);
    holder.deliveryCharges = (TextView) convertView.findViewById(R.id.deliver_charges);
  }

  /**
   * find viewer for reservation item
   */
  private void initReservationViews(EntityViewHolder holder, View convertView) {
    holder.reservationImage = (ImageView) convertView.findViewById(R.id.item_image);
    holder.reservationTitle = (TextView) convertView.findViewById(R.id.item_title);
    holder.reservationDistance = (TextView) convertView.findViewById(R.id.reservation_distance);
    holder.reservationBuyPrice = (TextView) convertView.findViewById(R.id.reservation_buy_price);
    holder.reservationDeliveryTag = (ImageView)
        convertView.findViewById(R.id.reservation_delivery_tag);
    holder.reservationDeliverTime = (TextView)
        convertView.findViewById(R.id.reservation_deliver_time);
    holder.reservationEndTime = (TextView) convertView.findViewById(R.id.reservation_end_time);
    // Shares the deliveryCharges field with product rows. A holder belongs to a single row type,
    // so the two uses never meet in one holder.
    holder.deliveryCharges = (TextView) convertView.findViewById(R.id.deliver_charges);
  }

  private void initWelfareViews(EntityViewHolder holder, View convertView) {
    // Looks up the image, title, description and count views of the public welfare layout.
    holder.welfareImage = (ImageView) convertView.findViewById(R.id.image);
    holder.welfareTitle = (TextView) convertView.findViewById(R.id.title);
    holder.welfareDesc = (TextView) convertView.findViewById(R.id.desc);
    holder.welfareCount = (TextView) convertView.findViewById(R.id.count);
  }

  /**
   * find viewer for spot product item
   */
  private void initSpotProductViews(EntityViewHolder holder, View convertView) {
    holder.spotProductImage = (ImageView) convertView.findViewById(R.id.spot_product_image);
    holder.spotProductTitle = (TextView) convertView.findViewById(R.id.spot_product_title);
    holder.spotProductDesc = (TextView) convertView.findViewById(R.id.spot_product_desc);
    holder.spotProductBuyPrice = (TextView) convertView.findViewById(R.id.product_buy_price);
    holder.spotProductOldPrice = (TextView) convertView.findViewById(R.id.product_old_price);
  }

  /*
   *binding spot product data
   */
  public void bindSpotProduct(EntityViewHolder holder, Entity2 entity) {
    // Shows only the first spot product. It relies on the entity's spot product array holding at
    // least one element, which is what made getItemViewType pick this type.
    if (entity != null) {
      customer.catalog.ProductInfo productCom = entity.getSpot_products()[0];
      String path;
      if (productCom.getProduct_images() != null && productCom.getProduct_images().length > 0) {
        // Unlike most other bind methods, the image path is used as given, without
        // ImageUrlHelper.toFullUrl.
        path = productCom.getProduct_images()[0];
        imageLoader.displayImage(path, holder.spotProductImage, displayOptions);
      } else {
        holder.spotProductImage.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.emptydate));
      }

      holder.spotProductTitle.setText(productCom.getProduct_name());
      Drawable drawable = context.getResources().getDrawable(R.drawable.find_yuding_songhuo);
      // A shipping flag that parses to 1 puts the delivery icon at the right end of the title. Any
      // other value clears it, which matters because the title view is reused across rows.
      if (com.wn.wnbase.util.NumberUtils.toInt(productCom.getProduct_is_shipping()) == 1) {
        // setCompoundDrawables draws a drawable at its own bounds, so without setBounds the icon
        // would have zero size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        holder.spotProductTitle.setCompoundDrawables(null, null, drawable, null);
      } else {
        holder.spotProductTitle.setCompoundDrawables(null, null, null, null);
      }
      holder.spotProductDesc.setText(productCom.getProduct_desc());
      holder.spotProductBuyPrice.setText("￥" + productCom.getProduct_special_price());
      holder.spotProductOldPrice.setText("￥" + productCom.getProduct_price());
      // Paint.setFlags replaces all paint flags, including anti-aliasing, so anti-aliasing is
      // turned back on right after.
      holder.spotProductOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
      holder.spotProductOldPrice.getPaint().setAntiAlias(true);
    }
  }

  private long computeSeckillState(SeckillCommodity2 commodity) {
    // Start and end times arrive as epoch seconds in strings and are scaled to milliseconds; a
    // non-numeric string makes Long.valueOf throw NumberFormatException.
    long endTime = Long.valueOf(commodity.getSeckill_comm_end_time()) * 1000;
    long beginTime = Long.valueOf(commodity.getSeckill_comm_start_time()) * 1000;
    seckillDuration = endTime - beginTime;
    long currentTime = DateUtil.toMillis(new Date());
    long timeToStart = beginTime - currentTime;
    // The state is 0 before the start, 1 while running and 2 after the end. Example: start 1000 s,
    // end 4600 s, now 2000 s gives beginTime 1,000,000, duration 3,600,000 and timeToStart
    // -1,000,000; the magnitude is under the duration, so the state is 1. At exactly the start
    // (timeToStart 0) and at exactly the end, the state is also 1.
    if (timeToStart > 0) {
      // not started
      commodity.setProcessState(0);
    } else {
      if (Math.abs(timeToStart) > seckillDuration) {
        // finished
        commodity.setProcessState(2);
      } else {
        // on going
        commodity.setProcessState(1);
      }
    }

    // The result is negative once the sale has started, and its magnitude is the time elapsed
    // since the start.
    return timeToStart;
  }

  /*
   *binding seckill data
   */
  public void bindSeckill(EntityViewHolder holder, Entity2 entity) {
    if (entity != null) {
      // Uses the first seckill commodity. Its state and time-to-start are written onto the
      // commodity before anything is drawn.
      SeckillCommodity2 commodity = entity.seckillCommodities[0];
      long timeToStart = computeSeckillState(commodity);
      commodity.setTimeToStartSeckill(timeToStart);

      ArrayList<String> imageList = commodity.getSeckill_comm_image_list();
      if (imageList != null && imageList.size() > 0) {
        imageLoader.displayImage(ImageUrlHelper.toFullUrl(imageList.get(0)), holder.seckillImage, displayOptions);
      } else {
        holder.seckillImage.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.emptydate));
      }

      holder.seckillName.setText(commodity.getSeckill_comm_name());
      // The special price replaces the current price only when seckill_comm_is_special_seckill is
      // "1" and account_has_special_seckill is "0". equals is called on both fields, so they must
      // be non-null.
      if (commodity.seckill_comm_is_special_seckill.equals("1")
          && commodity.account_has_special_seckill.equals("0")) {
        holder.seckillCurrentPrice.setText(
            context.getString(R.string.findout_seckill_item_current_price,
                commodity.seckill_comm_special_seckill_price));
      } else {
        holder.seckillCurrentPrice.setText(context.getString(R.string.findout_seckill_item_current_price,
            commodity.getSeckill_comm_current_price()));
      }
      holder.seckillOldPrice.setText(
          context.getString(R.string.findout_seckill_item_old_price,
              commodity.getSeckill_comm_old_price()));
      TextViewHelper.strikeThrough(holder.seckillOldPrice);

      holder.seckillSold.setText(context.getString(R.string.findout_seckill_item_sold,
              commodity.getSeckill_comm_sold()));
      // Passing the remaining count through Integer normalizes the string, for example "007"
      // becomes "7"; a non-integer string throws NumberFormatException.
      String totalAmountStr = String.valueOf(Integer.valueOf(commodity.getSeckill_comm_remain()));
      holder.seckillRemained.setText(context.getString(R.string.findout_seckill_item_remain,
          totalAmountStr));

      holder.seckillDistance.setText(entity.getEntity_distance());
      commodity.getSeckill_comm_shipping();
      // Visibility is set again on every bind because a recycled row may still be INVISIBLE from
      // the previous commodity.
      holder.seckillShippingIcon.setVisibility(View.VISIBLE);
      if (NumberUtils.toInt(commodity.getSeckill_comm_shipping()) > 0) {
        holder.seckillShippingIcon.setImageResource(R.drawable.findout_seckill_item_send);
      } else {
        holder.seckillShippingIcon.setVisibility(View.INVISIBLE);
      }

      // The coin icon shows when getIsSupportCoin returns 0 and is hidden for any other value.
      if (commodity.getIsSupportCoin() == 0) {
        holder.seckillCoinIcon.setVisibility(View.VISIBLE);
        holder.seckillCoinIcon.setImageResource(R.drawable.findout_seckill_item_coin);
      } else {
        holder.seckillCoinIcon.setVisibility(View.INVISIBLE);
      }
    }
  }

  /*
  *binding coupon data
  * */
  public void bindCoupon(EntityViewHolder holder, Entity2 entity) {
    if (entity != null) {
      // Uses the first coupon of the entity.
      CouponDetail couponDetail = entity.wNcoupons[0];
      holder.couponTitle.setText(couponDetail.getCoupon_name());

      ArrayList<String> imageList = couponDetail.getCoupon_images_list();
      if (imageList != null && imageList.size() > 0) {
        imageLoader.displayImage(ImageUrlHelper.toFullUrl(imageList.get(0)), holder.couponImage, displayOptions);
      } else {
        holder.couponImage.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.emptydate));
      }
      // Remaining stock is the coupon amount minus the purchased amount, for example 50 and 12
      // give 38, shown with a fixed Chinese suffix. Both strings must parse as integers.
      int getCoupon_amount = Integer.valueOf(couponDetail.getCoupon_amount()) -
              Integer.valueOf(couponDetail.getCoupon_purchased_amount());
      holder.couponSold.setText(getCoupon_amount + "件剩余");

      String priceTotal = couponDetail.getCoupon_present_price();
      // Prices arrive as strings and are reformatted to two decimals, for example "9.5" becomes
      // "9.50". String.format uses the default locale, so some locales print a comma as the
      // decimal separator. A null or non-numeric price makes parseDouble throw.
      String rPriceTotal = String.format("%.2f", Double.parseDouble(priceTotal));

      String costTotal = couponDetail.getCoupon_cost_price();
      String rCostTotal = String.format("%.2f", Double.parseDouble(costTotal));

      holder.couponBuyPrice.setText("￥" + rPriceTotal);
      holder.couponPrice.setText("面值：￥" + rCostTotal);
      holder.couponDistance.setText(entity.getEntity_distance());

      // The end time is in epoch seconds, so it is multiplied by 1000 for Date and formatted as
      // year-month-day in the device's default time zone.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      Long endTime = Long.parseLong(couponDetail.getCoupon_end_time());
      String endDateStr = sdf.format(new Date(endTime * 1000));
      holder.couponValidDate.setText(endDateStr);
    }
  }

  /*
  *binding product data
  */
  public void bindProduct(EntityViewHolder holder, Entity2 entity) {
    if (entity != null) {
      // Uses the first product of the entity.
      Product wnProduct = entity.wnProducts[0];
      holder.productTitle.setText(wnProduct.getProduct_name());

      ArrayList<String> imageList = wnProduct.getProduct_images_list();
      if (imageList != null && imageList.size() > 0) {
        imageLoader.displayImage(ImageUrlHelper.toFullUrl(imageList.get(0)), holder.productImage, displayOptions);
      } else {
        holder.productImage.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.emptydate));
      }

      String priceTotal = wnProduct.getProduct_price();
      String rPriceTotal = String.format("%.2f", Double.parseDouble(priceTotal));
      holder.productBuyPrice.setText("￥" + rPriceTotal);

      holder.productDistance.setText(entity.getEntity_distance());
      holder.deliveryTime.setText(context.getString(R.string.deliver_time,
          wnProduct.getProduct_receive_start_time(), wnProduct.getProduct_receive_end_time()));

      // equals is called on the shipping string, so it must be non-null. Only "1" shows the
      // delivery tag and charges.
      String shipping = wnProduct.getProduct_is_shipping();
      if (shipping.equals("1")) {
        holder.deliveryTag.setVisibility(View.VISIBLE);
        holder.deliveryCharges.setVisibility(View.VISIBLE);
        // Titles longer than 24 characters get weight 1 so they take the width left beside the
        // delivery tag; shorter titles get weight 0 and keep their natural width. Both branches
        // set the weight because the recycled title view keeps its previous params. The cast
        // requires the title's parent to be a LinearLayout.
        if (wnProduct.getProduct_name().length() > 24) {
          LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)
              holder.productTitle.getLayoutParams();
          param.weight = 1;
          holder.productTitle.setLayoutParams(param);
        } else {
          LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)
              holder.productTitle.getLayoutParams();
          param.weight = 0;
          holder.productTitle.setLayoutParams(param);
        }
        holder.deliveryCharges.setText(context.getString(R.string.deliver_charges,
            wnProduct.getProduct_delivery_charge()));
      } else {
        // The tag is removed from layout, while the charges view stays INVISIBLE and keeps its
        // space in the row.
        holder.deliveryTag.setVisibility(View.GONE);
        holder.deliveryCharges.setVisibility(View.INVISIBLE);
      }
    }
  }

  /*
  *binding reservation data
  * */
  public void bindReservation(EntityViewHolder holder, Entity2 entity) {
    if (entity != null) {
      // Uses the first reservation of the entity.
      ProductInfo wnReservation = entity.wnReservations[0];
      holder.reservationTitle.setText(wnReservation.getProduct_name());

      String[] list = wnReservation.getProduct_images();
      ArrayList<String> imageList;
      // getProduct_images must return a non-null array, because Arrays.asList does not accept
      // null. An empty array falls through to the placeholder image.
      imageList = new ArrayList<String>(Arrays.asList(list));
      if (imageList != null && imageList.size() > 0) {
        imageLoader.displayImage(ImageUrlHelper.toFullUrl(imageList.get(0)), holder.reservationImage, displayOptions);
      } else {
        holder.reservationImage.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.emptydate));
      }

      // A home-service flag of 1 shows the delivery tag; any other value hides it.
      if (wnReservation.getProduct_is_home_service() == 1) {
        holder.reservationDeliveryTag.setVisibility(View.VISIBLE);
      } else {
        holder.reservationDeliveryTag.setVisibility(View.GONE);
      }

      String priceTotal = wnReservation.getProduct_price();
      String rPriceTotal = String.format("%.2f", Double.parseDouble(priceTotal));
      holder.reservationBuyPrice.setText("￥" + rPriceTotal);

      holder.reservationDistance.setText(entity.getEntity_distance());

      // Shows the booking service start and end times through the receiver_time format string.
      holder.reservationDeliverTime.setText(context.getString(R.string.receiver_time,
          wnReservation.getBooking_service_start_time(), wnReservation.getBooking_service_end_time()));
    }
  }

  /**
   * binding public welfare data
   */
  public void bindPublicWelfare(EntityViewHolder holder, Entity2 entity) {
    // Expects a non-null entity with at least one public welfare product. As with spot products,
    // the image path is used without toFullUrl.
    ProductDetail productDetail = entity.public_welfare_products[0];
    String path = null;
    if (productDetail.getProduct_images() != null && productDetail.getProduct_images().length > 0) {
      path = productDetail.getProduct_images()[0];
      imageLoader.displayImage(path, holder.welfareImage, displayOptions);
    } else {
      // Setting the placeholder clears any image a recycled row was showing.
      holder.welfareImage.setImageResource(R.drawable.emptydate);
    }

    holder.welfareTitle.setText(productDetail.getProduct_name());
    holder.welfareDesc.setText(productDetail.getProduct_desc());
    // Html.fromHtml turns the font tag into a colored span around the purchased amount.
    holder.welfareCount.setText(Html.fromHtml("共 <font color=\"#ff5300\">"
        + productDetail.getProduct_purchased_amount() + "</font> 份爱心"));
  }

  /**
   * binding normal and mobile entity data
   */
  public void bindNearbyEntity(EntityViewHolder holder, Entity2 entity) {
    // Draws one of two layouts. Without a last public message, it shows the entity's address (or a
    // mobile-shop label) and its first shop image. With a message, it shows the summary panel and
    // the message image scaled to 300 by 150, falling back to the first shop image and then the
    // placeholder. Stars, popularity, distance and type label are set in both cases.
    if (entity != null) {
      if (entity.lastPublicMessage == null) {
        holder.summaryPanel.setVisibility(View.INVISIBLE);
        holder.itemContent.setVisibility(TextView.VISIBLE);
        holder.itemTitle.setText(entity.getEntity_name());
        holder.score.setText(entity.getEntity_stars());

        String path;
        if (entity.getShopImages() != null && entity.getShopImages().size() > 0) {
          path = ImageUrlHelper.toFullUrl(
              entity.getShopImages().get(0).getImg_normal());
          imageLoader.displayImage(path, holder.itemImage, displayOptions);
        } else {
          holder.itemImage.setImageDrawable(context.getResources()
              .getDrawable(R.drawable.emptydate));
        }

        // A positive fixed flag shows the street address; zero or negative shows the mobile-shop
        // text.
        if (entity.isEntity_is_fixed() > 0) {
          holder.itemContent.setText(entity.getEntity_address());
        } else {
          holder.itemContent.setText(context.getString(R.string.mobile_shop));
        }
      } else {
        holder.summaryPanel.setVisibility(View.VISIBLE);
        holder.itemContent.setVisibility(TextView.INVISIBLE);
        holder.itemTitle.setText(entity.getEntity_name());

        String path;
        if (entity.lastPublicMessage.getDefaultImagePath() != null) {
          path = ImageUrlHelper.toFullUrl(ImageUrlHelper.scaleImageUrl(
              entity.lastPublicMessage.getDefaultImagePath(), 300, 150));
          imageLoader.displayImage(path, holder.itemImage, displayOptions);
        } else if (entity.getShopImages() != null && entity.getShopImages().size() > 0) {
          path = ImageUrlHelper.toFullUrl(
              entity.getShopImages().get(0).getImg_normal());
          imageLoader.displayImage(path, holder.itemImage, displayOptions);
        } else {
          holder.itemImage.setImageDrawable(context.getResources()
              .getDrawable(R.drawable.emptydate));
        }

        bindSummary(holder, entity.lastPublicMessage);
      }
      // The rating defaults to 3 when getEntity_stars is null or not numeric, since the catch
      // absorbs the parse failure.
      double stars = 3;
      try {
        stars = Double.parseDouble(entity.getEntity_stars());
      } catch (Exception e) {
      }
      // A half star is added when rounding goes up. Example: 3.6 gives 3 full stars and rounds to
      // 4, so a half star is shown; 3.4 gives 3 full stars and rounds to 3, so no half star.
      int fullStars = (int) Math.floor(stars);
      int rStars = (int) Math.round(stars);
      bindStars(holder, fullStars, (rStars > fullStars));

      // trim drops the trailing space when the popularity text is empty.
      holder.popularityLabel.setText((context.getString(R.string.attention) + " "
          + entity.getEntity_popularity()).trim());

      holder.distance.setText(entity.getEntity_distance());

      bindEntityType(holder, entity, entity.getEntity_type());
    }
  }

  /**
   * binding last message data
   */
  private void bindSummary(EntityViewHolder holder, MessageBase messageBase) {
    // The creation date is rendered relative to now by prettyTime.
    holder.publishDate.setText(prettyTime.format(messageBase.getMessageCreateDate()));

    // init summary panel
    for (int i = 0; i < 4; i++) {
      holder.summaryLabels[i].setBackgroundColor(context.getResources().getColor(R.color.White));
      holder.summaryLabels[i].setText("");
    }

    ArrayList<SummaryToken> tokens = messageBase.getSummaryTokens();
    if (tokens != null && tokens.size() > 0) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < tokens.size(); i++) {
        buffer.append(tokens.get(i).mValue);
        buffer.append(" ");
      }

      // Only the first four tokens get labels, matching the four views in summaryLabels.
      for (int i = 0; i < tokens.size() && i < 4; i++) {
        SummaryToken token = tokens.get(i);
        RelativeLayout.LayoutParams params =
            (RelativeLayout.LayoutParams) holder.summaryLabels[i].getLayoutParams();
        // The case labels are the enum constants of the token content type, written unqualified as
        // Java requires in an enum switch. Tokens of any other type keep the reset label.
        switch (token.mSummaryTokenContentType) {
          case SUMMARY_TOKEN_CONTENT_TYPE_PRICE:
          case SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT: {
            holder.summaryLabels[i].setPadding(0, 0,
                context.getResources().getDimensionPixelSize(
                    R.dimen.nearby_entity_list_item_summary_padding), 0);
            holder.summaryLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(R.dimen.normal_text_size));
            holder.summaryLabels[i].setTextColor(context.getResources()
                .getColor(R.color.Red));

            // trim unnecessary text
            String corrected = token.mValue;
            // Price and discount tokens that contain the yuan character have it removed and get a
            // '?' prefix before a leading label word is stripped. Example: "12元" becomes "?12".
            if (corrected.contains("元")) {
              corrected = "?" + corrected.replace("元", "").trim();
            }

            corrected = corrected.replace("现价", "").trim();
            holder.summaryLabels[i].setText(corrected);

            params.bottomMargin = 0;

            break;
          }
          case SUMMARY_TOKEN_CONTENT_TYPE_OFF_PRICE:
          case SUMMARY_TOKEN_CONTENT_TYPE_STRING: {
            holder.summaryLabels[i].setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding),
                context.getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding),
                context.getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding),
                context.getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding));

            ViewUtils.setBackground(holder.summaryLabels[i],
                context.getResources().getDrawable(R.drawable.red_stroke_transparent_background));
            holder.summaryLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(R.dimen.tiny_text_size));
            holder.summaryLabels[i].setTextColor(context.getResources()
                .getColor(R.color.Red));
            holder.summaryLabels[i].setText(token.mValue);

            params.bottomMargin = context.getResources().getDimensionPixelSize(
                R.dimen.nearby_entity_list_item_summary_padding);

            break;
          }
          case SUMMARY_TOKEN_CONTENT_TYPE_OLD_PRICE: {
            holder.summaryLabels[i].setPadding(0, 0, 0, 0);
            String corrected = token.mValue;
            if (corrected.contains("元")) {
              corrected = "?" + corrected.replace("元", "").trim();
            }
            // trim unnecessary text
            corrected = corrected.replace("原价", "").trim();
            // The first character is colored light gray, and the rest is struck through and
            // grayed. The value must have at least one character, or setSpan over 0 to 1 throws
            // IndexOutOfBoundsException.
            SpannableString ss = new SpannableString(corrected);
            holder.summaryLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(R.dimen.smallest_text_size));
            ss.setSpan(new ForegroundColorSpan(context.getResources()
                .getColor(R.color.light_gray)), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StrikethroughSpan(), 1, corrected.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(context.getResources()
                .getColor(R.color.light_gray)), 1, corrected.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.summaryLabels[i].setText(ss);

            params.bottomMargin = context.getResources().getDimensionPixelSize(
                R.dimen.nearby_entity_list_item_summary_padding);

            break;
          }
          default:
            break;
        }

        // The params were changed in place; setting them again applies the new bottomMargin and
        // requests a layout.
        holder.summaryLabels[i].setLayoutParams(params);
      }
    } else {
      // With no tokens, the message title is shown in itemContent instead, undoing the INVISIBLE
      // state that bindNearbyEntity set.
      holder.itemContent.setVisibility(TextView.VISIBLE);
      holder.itemContent.setText(messageBase.getMessageTitle());
    }
  }

  private void bindEntityType(EntityViewHolder holder, Entity2 entity, int type) {
    // A mobile entity (fixed flag 0) gets a short suffix on its type label. Shop and group types
    // get their own text and background; any other type value falls through to the activity label
    // and background.
    String postfix = "";
    if (entity.isEntity_is_fixed() == 0) {
      postfix = context.getString(R.string.mobile_shop_abbr);
    }
    switch (type) {
      case Entity2.ENTITY_TYPE_SHOP: {
        holder.entityTypeLabel.setText(context.getString(
            R.string.life_service) + postfix);
        ViewUtils.setBackground(holder.entityTypeLabel,
            context.getResources().getDrawable(R.drawable.entity_type_merchant_background));
        break;
      }
      case Entity2.ENTITY_TYPE_GROUP: {
        holder.entityTypeLabel.setText(context.getString(
            R.string.interest_group) + postfix);
        ViewUtils.setBackground(holder.entityTypeLabel,
            context.getResources().getDrawable(R.drawable.entity_type_interest_group_background));
        break;
      }
      default: {
        holder.entityTypeLabel.setText(context.getString(
            R.string.activity) + postfix);
        ViewUtils.setBackground(holder.entityTypeLabel,
            context.getResources().getDrawable(R.drawable.entity_type_activity_background));
        break;
      }
    }
  }

  /**
   * set stars for entity item
   *
   * @param fullStars number of highlighted stars
   * @param hasHalf  indicating if half star is needed
   */
  private void bindStars(EntityViewHolder holder, int fullStars, boolean hasHalf) {
    // Stars 1 to fullStars get the full icon. Then the next star becomes half when hasHalf is set,
    // and every remaining star becomes empty, since recycled rows may still show an earlier
    // rating. Example: fullStars 3 with hasHalf gives full, full, full, half, empty. fullStars 0
    // with hasHalf (rating 0.6) gives a half first star.
    int lastIndex = 0;
    for (int index = 1; index <= fullStars; index++) {
      if (index == 1) {
        holder.starOne.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_full));
      } else if (index == 2) {
        holder.starTwo.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_full));
      } else if (index == 3) {
        holder.starThree.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_full));
      } else if (index == 4) {
        holder.starFour.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_full));
      } else if (index == 5) {
        holder.starFive.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_full));
      }

      // After the loop, lastIndex equals fullStars when that is at least 1, and stays 0 otherwise.
      lastIndex = index;
    }

    // With lastIndex 5 or more, no branch below matches, so all five stars stay full.
    if (hasHalf) {
      if (lastIndex == 0) {
        holder.starOne.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_half));
        holder.starTwo.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
        holder.starThree.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
        holder.starFour.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
        holder.starFive.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_empty));
      } else if (lastIndex == 1) {
        holder.starTwo.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_half));
        holder.starThree.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
        holder.starFour.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
        holder.starFive.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
      } else if (lastIndex == 2) {
        holder.starThree.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_half));
        holder.starFour.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
        holder.starFive.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
      } else if (lastIndex == 3) {
        holder.starFour.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_half));
        holder.starFive.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
      } else if (lastIndex == 4) {
        holder.starFive.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_half));
      }
    } else {
      // Without a half star, stars after the last full one are all set empty; a rating below 1
      // empties all five.
      if (lastIndex == 0) {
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
      } else if (lastIndex == 1) {
        holder.starTwo.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
        holder.starThree.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
        holder.starFour.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
        holder.starFive.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
      } else if (lastIndex == 2) {
        holder.starThree.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
        holder.starFour.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
        holder.starFive.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
      } else if (lastIndex == 3) {
        holder.starFour.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
        holder.starFive.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
      } else if (lastIndex == 4) {
        holder.starFive.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_star_empty));
      }
    }
  }

  /**
   * One holder class serves all seven entity layouts. Each init method fills only its own type's
   * fields and leaves the rest null, so a holder must only be passed to the bind method of the
   * type it was created for.
   */
  public static class EntityViewHolder {
    public ImageView itemImage;
    public TextView itemTitle;
    public ImageView starOne;
    public ImageView starTwo;
    public ImageView starThree;
    public ImageView starFour;
    public ImageView starFive;
    public TextView itemContent;
    public TextView distance;
    public TextView popularityLabel;
    public TextView entityTypeLabel;
    public RelativeLayout summaryPanel;
    /**
     * Four labels, filled in initNearbyEntityViews and written by bindSummary.
     */
    public TextView[] summaryLabels;
    public TextView publishDate;
    public ImageView deliveryTag;
    public TextView deliveryTime;
    /**
     * Used by both product and reservation rows.
     */
    public TextView deliveryCharges;
    public TextView score;
    // seckill
    public ImageView seckillImage;
    public ImageView seckillCoinIcon;
    public ImageView seckillShippingIcon;
    public TextView seckillName;
    public TextView seckillCurrentPrice;
    public TextView seckillOldPrice;
    public TextView seckillSold;
    public TextView seckillRemained;
    /**
     * Looked up by initSeckillViews alongside the other seckill views.
     */
    public TextView seckillStartTime;
    public TextView seckillDistance;
    // coupon
    public ImageView couponImage;
    public TextView couponTitle;
    public ImageView couponMoneyIcon;
    public ImageView couponWeibiIcon;
    public TextView couponPrice;
    public ImageView couponAnchorImage;
    public TextView couponDistance;
    public TextView couponBuyPrice;
    public TextView couponSold;
    public ImageView couponDateIcon;
    public TextView couponValid;
    public TextView couponValidDate;
    // product
    public ImageView productImage;
    public TextView productTitle;
    public TextView productDistance;
    public TextView productBuyPrice;
    // reservation
    public ImageView reservationImage;
    public TextView reservationTitle;
    public TextView reservationDistance;
    public TextView reservationBuyPrice;
    public TextView reservationDeliverTime;
    public ImageView reservationDeliveryTag;
    public TextView reservationEndTime;
    // welfare
    public ImageView welfareImage;
    public TextView welfareTitle;
    public TextView welfareDesc;
    public TextView welfareCount;
    // spot product
    public ImageView spotProductImage;
    public TextView spotProductTitle;
    public TextView spotProductDesc;
    public TextView spotProductBuyPrice;
    public TextView spotProductOldPrice;


  }
}
