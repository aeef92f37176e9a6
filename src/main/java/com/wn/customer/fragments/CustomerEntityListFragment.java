/*
 * Shows a pull-to-refresh list of nearby items of six kinds: plain entities, seckill commodities,
 * coupons, products, reservations and public-welfare products. Each row's layout is chosen from
 * which array the Entity2 carries. onComplete appends request results to the ListState's
 * mHotEntityList. The adapter reads that list and binds each row through a bind* method, and
 * onItemClick maps a tapped row back to the same list to open the matching detail activity. A
 * one-second ticker on a static Handler walks the same list and rewrites the countdown text of
 * rows now on screen. Loading data is left to subclasses through the onAddressChanged and
 * onCategoriesLoaded hooks, which this class calls once a location is known, an address is picked
 * or categories arrive.
 */
package com.wn.customer.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.customer.R;
import com.wn.customer.activities.CoustomerProductDetailsActivity;
import com.wn.customer.activities.CustomerCouponsDetailsActivity;
import com.wn.customer.activities.CustomerEntityActivity;
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.wnbase.activities.CommonAddressActivity;
import com.wn.wnbase.activities.PublicWelfareDetailActivity;
import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.FindOutManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.util.ViewUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.account.CommonAddress;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.catalog.CouponDetail;
import customer.catalog.Entity2;
import customer.catalog.EntityListResponse;
import customer.catalog.ProductDetail;
import customer.catalog.SeckillCommodity2;
import customer.homepage.HomepageCategory;
import customer.homepage.HomepageResponse;
import customer.message.MessageBase;
import customer.message.SummaryToken;
import customer.model.ProductInfo;
import customer.parse.TextViewHelper;
import customer.coupon.model2.Product;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class CustomerEntityListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        HttpDataManager.RequestListener, PullToRefreshBase.OnRefreshListener2 {

	/**
	 * Shared image loader singleton, fetched in onCreate. Every bind* method shows row images
	 * through it with imageOptions.
	 */
	protected ImageLoader imageLoader;
	/**
	 * Built once in onCreate with rounded corners, the emptydate drawable while loading or for an
	 * empty URI, and memory plus disk caching.
	 */
	protected DisplayImageOptions imageOptions;
	/**
	 * Not assigned in this class. onComplete and onError end its refresh animation through it, and
	 * the ticker reads its inner ListView to find visible rows, skipping its work while this is
	 * null.
	 */
	protected PullToRefreshListView entityListView;
	/**
	 * Not created here. onComplete notifies it after appending results, and the address menu
	 * notifies it after clearing the list.
	 */
	protected EntityListAdapter adapter;
	protected FindOutManager locationManager;
	/**
	 * Receives the address line composed by updateAddressText.
	 */
	protected TextView addressView;
	protected RelativeLayout listPanel;
	/**
	 * Optional view: onStart2 and onComplete check it for null. It is shown only when a finished
	 * list request leaves mHotEntityList empty.
	 */
	protected TextView emptyView;
	/**
	 * Set to STATE_LOADING when a request starts, and back to STATE_NULL when any request
	 * completes or fails.
	 */
	protected StateView stateView;

	/**
	 * Set false in onCreate. While it stays false, each successful list load posts a jump to the
	 * first row, so setting it true keeps the current scroll position.
	 */
	protected boolean shouldScrollTop;

	/**
	 * Formats a message creation date relative to now for the summary header of entity rows.
	 */
	private PrettyTime prettyTime = new PrettyTime();
	/**
	 * Static, so one Handler is shared by every instance of this fragment. It drives
	 * refreshTicker, and onDestroy removes pending ticks from it.
	 */
	private static Handler handler = new Handler();
	private int pageIndex = 0;
	private boolean loadEnabled = true;
	/**
	 * Overwritten by every updateSeckillState call with end minus start of the commodity just
	 * bound, in milliseconds. It holds only the latest commodity's value.
	 */
	private long seckillDuration;

// 刷新剩余时间间隔
    private Runnable refreshTicker = new Runnable() {

        // Runs once a second. For each item it recomputes the countdown for the first seckill
        // commodity, reservation or product, checked in that order, and writes the text straight
        // into the row view if that row is on screen. Off-screen rows are skipped and refreshed on
        // a later tick after they scroll back in. Items with none of these three kinds get no
        // countdown. The run reschedules itself at the end, so the loop keeps going until
        // onDestroy removes it.
        @Override
        public void run() {
            // The list is read fresh on each tick, so the ticker follows the appends made by
            // onComplete and the clears made by the address menu.
            ArrayList<Entity2> hotEntityList = getListState().mHotEntityList;

            // Both the list and the view may be absent early in the fragment's life. The tick then
            // only reschedules itself.
            if (hotEntityList != null && entityListView != null) {
                ListView listView = entityListView.getRefreshableView();
                for (int i = 0; i < hotEntityList.size(); i++) {
                    Entity2 entity = hotEntityList.get(i);
                    // Read per item, so each row is compared against the clock at the moment it is
                    // processed.
                    long nowTime = DateUtil.toMillis(new Date());

                    // 秒杀商品
                    if (entity.hasSeckillCommodity()) {
                        // Only the first commodity of the array is tracked, the same element the
                        // adapter binds.
                        SeckillCommodity2 seckillCommodity2 = entity.seckillCommodities[0];

                        // The purchase start and end are parsed as today's HH:mm clock times (see
                        // parseTimeMillis). updateSeckillState instead uses the commodity's
                        // epoch-second start and end fields.
                        long start = parseTimeMillis(seckillCommodity2
                                .getSeckill_comm_purchase_start_time(), false);
                        long end = parseTimeMillis(seckillCommodity2
                                .getSeckill_comm_purchase_end_time(), false);

                        // State 0 means before today's start, 2 after today's end, and 1 in
                        // between. With a 10:00–12:00 window, 09:15 gives 0, 11:00 gives 1 and
                        // 12:30 gives 2. The state is stored on the commodity, replacing the value
                        // updateSeckillState set when the row was bound.
                        if (nowTime < start) {
                            seckillCommodity2.setProcessState(0);
                        } else if (nowTime > end) {
                            seckillCommodity2.setProcessState(2);
                        } else {
                            seckillCommodity2.setProcessState(1);
                        }

                        // the list row is offset by one header view
                        View view = listView.getChildAt(i + 1
                                - listView.getFirstVisiblePosition());
                        if (view != null) {
                            TextView timeText = (TextView) view
                                    .findViewById(R.id.findout_seckill_commodity_timetobegin);
                            if (timeText != null) {
                                // setTimeText reads indices 0–3 of the TimeUtil.splitCountdown
                                // result as day, hour, minute and second. State 0 counts to the
                                // start, state 1 to the end, and state 2 passes no array because
                                // that case never reads it.
                                int processState = seckillCommodity2.getProcessState();
                                switch (seckillCommodity2.getProcessState()) {
                                case 0:
                                    setTimeText(timeText, TimeUtil.splitCountdown(nowTime, start), processState);
                                    break;
                                case 1:
                                    setTimeText(timeText, TimeUtil.splitCountdown(nowTime, end), processState);
                                    break;
                                case 2:
                                    setTimeText(timeText, null, processState);
                                    break;
                                }
                            }
                        }
                    // 预约活动
                    } else if (entity.hasReservation()) {
                        // Only the first reservation is used. Its product start and end times are
                        // epoch seconds bounding the activity period, while its booking start and
                        // end are daily HH:mm clock times.
                        ProductInfo wnReservation = entity.wnReservations[0];
                        // Dates are compared as yyyy-MM-dd strings in the default time zone, so
                        // two instants match when they fall on the same local calendar day.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // Period bounds are scaled from seconds to milliseconds before being
                        // formatted as dates.
                        long productStartTime = Long.valueOf(wnReservation.getProduct_start_time()) * 1000L;
                        long productEndTime = Long.valueOf(wnReservation.getProduct_end_time()) * 1000L;
                        String beginTime = wnReservation.getBooking_start_time();
                        String endTime = wnReservation.getBooking_end_time();
                        long currentTime = new Date().getTime();
                        // Booking times are placed on today's date for comparison. beginTime and
                        // endTime also stay as strings for the overnight test below.
                        long bookingStartTime = parseTimeMillis(beginTime, false);
                        long bookingEndTime = parseTimeMillis(endTime, false);

                        // isLastDay marks that today is the period's final day. On that day a
                        // window that would run past midnight is cut at 23:59, and a finished
                        // window reports the activity as over instead of counting to tomorrow.
                        long millis = 0;
                        boolean isLastDay = false;
                        String countdownText;
                        // 活动周期最后一天
                        if (dateFormat.format(new Date()).compareTo(dateFormat.format(new Date(productEndTime))) == 0) {
                            // Set when today's local date string equals the date string of
                            // productEndTime.
                            isLastDay = true;
                        }

                        // 活动周期第一天
                        if (dateFormat.format(new Date()).compareTo(dateFormat.format(new Date(productStartTime))) == 0) {
                            // 未开始
                            if (currentTime < bookingStartTime) {
                                // First day of the period, before the booking window opens: count
                                // down to today's opening. At 08:30 with a 09:00 start this gives
                                // 00:30:00.
                                millis = bookingStartTime - currentTime;
                                countdownText = "距离预约开始 " + formatCountdown(millis);
                            } else {
                                // 隔天跨天的预约
                                if (beginTime.compareTo(endTime) > 0) {
                                    // 活动最后一天
                                    if (isLastDay) {
                                        // beginTime sorts after endTime here, which for
                                        // zero-padded HH:mm strings means the window crosses
                                        // midnight, as in 22:00–02:00. On the last day the end is
                                        // cut to 23:59 today, so the countdown never points past
                                        // the period.
                                        endTime = "23:59";
                                    }
                                    // isNextDay is true except on the last day, which puts the end
                                    // on tomorrow's date. At 23:00 with end 02:00 the countdown is
                                    // about 03:00:00, or about 00:59:00 when cut at 23:59.
                                    millis = parseTimeMillis(endTime, isLastDay ? false : true) - currentTime;
                                    countdownText = "距离预约结束 " + formatCountdown(millis);
                                } else {
                                    // Same-day window: inside it, count to today's closing time.
                                    if (bookingStartTime < currentTime && currentTime < bookingEndTime) {
                                        millis = bookingEndTime - currentTime;
                                        countdownText = "距离预约结束 " + formatCountdown(millis);
                                    } else {
                                        // Outside the window after opening time on the first day,
                                        // so closing has passed. If today is also the last day the
                                        // activity is over; otherwise count to tomorrow's opening.
                                        if (isLastDay) {
                                            countdownText = "预约活动已结束";
                                        } else {
                                            // At 20:00 with a 09:00–18:00 window, tomorrow's 09:00
                                            // is 13 hours away, giving 13:00:00.
                                            millis = parseTimeMillis(beginTime, true) - currentTime;
                                            countdownText = "距离预约开始 " + formatCountdown(millis);
                                        }
                                    }
                                }
                            }
                        } else {
                            // 隔天 跨天
                            if (beginTime.compareTo(endTime) > 0) {
                                // 当天还有下半场预约
                                if (currentTime < bookingEndTime) {
                                    // Later days with an overnight window: before today's closing,
                                    // the window that opened yesterday is still running. At 01:00
                                    // with 22:00–02:00 this gives 01:00:00 to the end.
                                    millis = bookingEndTime - currentTime;
                                    countdownText = "距离预约结束 " + formatCountdown(millis);
                                } else if (bookingEndTime < currentTime && currentTime < bookingStartTime) {
                                    // Between closing and reopening, the countdown targets
                                    // tonight's opening. At 10:00 with 22:00–02:00 this gives
                                    // 12:00:00.
                                    millis = bookingStartTime - currentTime;
                                    countdownText = "距离预约开始 " + formatCountdown(millis);
                                } else {
                                    // At or after tonight's opening, the window runs into
                                    // tomorrow's closing, or to 23:59 today on the last day, as in
                                    // the first-day branch.
                                    if (isLastDay) {
                                        endTime = "23:59";
                                    }
                                    millis = parseTimeMillis(endTime, isLastDay ? false : true) - currentTime;
                                    countdownText = "距离预约结束 " + formatCountdown(millis);
                                }
                            } else {
                                // Later days with a same-day window: before opening, count to it.
                                if (currentTime < bookingStartTime) {
                                    millis = bookingStartTime - currentTime;
                                    countdownText = "距离预约开始 " + formatCountdown(millis);
                                } else if (bookingStartTime < currentTime && currentTime < bookingEndTime) {
                                    // Inside the window, count to today's closing.
                                    millis = bookingEndTime - currentTime;
                                    countdownText = "距离预约结束 " + formatCountdown(millis);
                                } else {
                                    // After closing, the last day reports the activity as over,
                                    // and any other day counts to tomorrow's opening.
                                    if (isLastDay) {
                                        countdownText = "预约活动已结束";
                                    } else {
                                        millis = parseTimeMillis(beginTime, true) - currentTime;
                                        countdownText = "距离预约开始 " + formatCountdown(millis);
                                    }
                                }
                            }
                        }
                        // A row scrolled off screen gives null and waits for a later tick.
                        // bindReservationItem does not fill reservation_end_time, so a newly bound
                        // row first shows its countdown on the next tick.
                        View view = listView.getChildAt(i + 1
                                - listView.getFirstVisiblePosition());
                        if (view != null) {
                            TextView timeView = (TextView) view
                                    .findViewById(R.id.reservation_end_time);
                            if (timeView != null) {
                                timeView.setText(countdownText);
                            }
                        }
                        // 预约商品
                    } else if (entity.hasProducts()) {
                        // Products follow the same rules as reservations above. They use the
                        // product's own booking times, the 预订 wording instead of 预约, and the
                        // product_end_time view.
                        Product product = entity.wnProducts[0];
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // Period bounds are epoch seconds scaled to milliseconds, as for
                        // reservations.
                        long productStartTime = Long.valueOf(product.getProduct_start_time()) * 1000L;
                        long productEndTime = Long.valueOf(product.getProduct_end_time()) * 1000L;
                        String beginTime = product.getProduct_book_start_time();
                        String endTime = product.getProduct_book_end_time();
                        long currentTime = new Date().getTime();
                        long bookingStartTime = parseTimeMillis(beginTime, false);
                        long bookingEndTime = parseTimeMillis(endTime, false);

                        long millis = 0;
                        boolean isLastDay = false;
                        String countdownText;
                        // 活动周期最后一天
                        if (dateFormat.format(new Date()).compareTo(dateFormat.format(new Date(productEndTime))) == 0) {
                            isLastDay = true;
                        }

                        // 活动周期第一天
                        if (dateFormat.format(new Date()).compareTo(dateFormat.format(new Date(productStartTime))) == 0) {
                            // 未开始
                            if (currentTime < bookingStartTime) {
                                millis = bookingStartTime - currentTime;
                                countdownText = "距离预订开始 " + formatCountdown(millis);
                            }
                            else {
                                // 隔天跨天的预订
                                if (beginTime.compareTo(endTime) > 0) {
                                    // 活动最后一天
                                    if (isLastDay) {
                                        endTime = "23:59";
                                    }
                                    millis = parseTimeMillis(endTime, isLastDay ? false : true) - currentTime;
                                    countdownText = "距离预订结束 " + formatCountdown(millis);
                                }
                                else {
                                    if (bookingStartTime < currentTime && currentTime < bookingEndTime) {
                                        millis = bookingEndTime - currentTime;
                                        countdownText = "距离预订结束 " + formatCountdown(millis);
                                    } else {
                                        if (isLastDay) {
                                            countdownText = "预订活动已结束";
                                        } else {
                                            millis = parseTimeMillis(beginTime, true) - currentTime;
                                            countdownText = "距离预订开始 " + formatCountdown(millis);
                                        }
                                    }
                                }
                            }
                        } else {
                            // 隔天 跨天
                            if (beginTime.compareTo(endTime) > 0) {
                                // 当天还有下半场预约订
                                if (currentTime < bookingEndTime) {
                                    millis = bookingEndTime - currentTime;
                                    countdownText = "距离预订结束 " + formatCountdown(millis);
                                } else if (bookingEndTime < currentTime && currentTime < bookingStartTime) {
                                    millis = bookingStartTime - currentTime;
                                    countdownText = "距离预订开始 " + formatCountdown(millis);
                                } else {
                                    if (isLastDay) {
                                        endTime = "23:59";
                                    }
                                    millis = parseTimeMillis(endTime, isLastDay ? false : true) - currentTime;
                                    countdownText = "距离预订结束 " + formatCountdown(millis);
                                }
                            }
                            else {
                                if (currentTime < bookingStartTime) {
                                    millis = bookingStartTime - currentTime;
                                    countdownText = "距离预订开始 " + formatCountdown(millis);
                                } else if (bookingStartTime < currentTime && currentTime < bookingEndTime) {
                                    millis = bookingEndTime - currentTime;
                                    countdownText = "距离预订结束 " + formatCountdown(millis);
                                } else {
                                    if (isLastDay) {
                                        countdownText = "预订活动已结束";
                                    } else {
                                        millis = parseTimeMillis(beginTime, true) - currentTime;
                                        countdownText = "距离预订开始 " + formatCountdown(millis);
                                    }
                                }
                            }
                        }
                        // Same visible-row lookup as above. bindProductItem does not set
                        // product_end_time, so the countdown appears from the next tick.
                        View view = listView.getChildAt(i + 1
                                - listView.getFirstVisiblePosition());
                        if (view != null) {
                            TextView timeView = (TextView) view
                                    .findViewById(R.id.product_end_time);
                            if (timeView != null) {
                                timeView.setText(countdownText);
                            }
                        }
                    }
                }
            }

            // Rescheduled one second after this run finishes, so the chain continues until
            // removeCallbacks in onDestroy.
            handler.postDelayed(refreshTicker, 1000);
        }
    };

	/**
	 * Classifies a commodity from its epoch-second start and end fields. start − now > 0 means not
	 * started (0); an elapsed time longer than the duration means ended (2); anything else means
	 * running (1). With a duration of 3,600,000 ms and a start 4,000,000 ms ago, the result is
	 * −4,000,000, whose magnitude exceeds the duration, so the state is 2. Returns start − now in
	 * milliseconds, negative once started, and overwrites seckillDuration.
	 */
	private long updateSeckillState(SeckillCommodity2 seckillCommodity) {
		long timeToStartSeckill = 0;
		long endTime = Long.valueOf(seckillCommodity.getSeckill_comm_end_time()) * 1000L;
		long startTime = Long.valueOf(seckillCommodity.getSeckill_comm_start_time()) * 1000L;
		seckillDuration = endTime - startTime;
		timeToStartSeckill = startTime - DateUtil.toMillis(new Date());

		if (timeToStartSeckill > 0) {
			seckillCommodity.setProcessState(0);
		} else if (Math.abs(timeToStartSeckill) > seckillDuration) {
			seckillCommodity.setProcessState(2);
		} else {
			seckillCommodity.setProcessState(1);
		}
		return timeToStartSeckill;
	}

	/**
	 * For states 0 and 1, renders the countdown with the days-form string when day > 0 and the
	 * hour-form string otherwise. Each number is colored #e65757 by StringUtils.colorize and the
	 * result is parsed as HTML. State 0 uses the start strings and state 1 the end strings. State
	 * 2 ignores the array, which may then be null, and shows the ended text in LightRed. Any other
	 * state leaves the view untouched.
	 */
	public void setTimeText(TextView timeText, int[] timeToStartSeckill, int processState) {
		Spanned text = null;

		switch (processState) {
		case 0: // 秒杀未开始
		case 1: // 秒杀进行中
			int second = timeToStartSeckill[3];
			int minute = timeToStartSeckill[2];
			int hour = timeToStartSeckill[1];
			int day = timeToStartSeckill[0];

			if (day > 0) {
			    text = Html.fromHtml(getString(processState == 0 ? R.string.findout_seckill_item_time_start
			            : R.string.findout_seckill_item_time_end,
			            StringUtils.colorize(String.valueOf(day), "#e65757"),
			            StringUtils.colorize(String.valueOf(hour), "#e65757"),
			            StringUtils.colorize(String.valueOf(minute), "#e65757"),
			            StringUtils.colorize(String.valueOf(second), "#e65757")));
			} else {
			    text = Html.fromHtml(getString(processState == 0 ? R.string.findout_seckill_item_time_start_hour
                        : R.string.findout_seckill_item_time_end_hour,
                        StringUtils.colorize(String.valueOf(hour), "#e65757"),
                        StringUtils.colorize(String.valueOf(minute), "#e65757"),
                        StringUtils.colorize(String.valueOf(second), "#e65757")));
			}

			timeText.setText(text);
			break;

		case 2: // 秒杀结束
			timeText.setText(getText(R.string.findout_seckill_item_end_seckill));
			TextViewHelper.setTextColorRes(timeText, activity, R.color.LightRed);
			break;
		}
	}

	/**
	 * Caches the plain-entity row's views in the holder. bindSummaryTokens relies on exactly these
	 * four summary labels.
	 */
	private void findEntityViews(ItemViewHolder holder, View item) {
        holder.entityImage = (ImageView) item.findViewById(R.id.item_img);
        holder.entityTitle = (TextView) item.findViewById(R.id.item_title);

        holder.starOne = (ImageView) item.findViewById(R.id.star_one);
        holder.starTwo = (ImageView) item.findViewById(R.id.star_two);
        holder.starThree = (ImageView) item.findViewById(R.id.star_three);
        holder.starFour = (ImageView) item.findViewById(R.id.star_four);
        holder.starFive = (ImageView) item.findViewById(R.id.star_five);

        holder.contentText = (TextView) item.findViewById(R.id.item_content);
        holder.distanceText = (TextView) item.findViewById(R.id.distance);
        holder.popularityLabel = (TextView) item.findViewById(R.id.popularity_label);
        holder.entityTypeLabel = (TextView) item.findViewById(R.id.entity_type_label);

        holder.publishDateLabel = (TextView)item.findViewById(R.id.publish_date_label);
        holder.summaryLabelPanel = (RelativeLayout)item.findViewById(R.id.summary_label_panel);
        holder.summaryLabels = new TextView[4];
        holder.summaryLabels[0] = (TextView)item.findViewById(R.id.summary_label_1);
        holder.summaryLabels[1] = (TextView)item.findViewById(R.id.summary_label_2);
        holder.summaryLabels[2] = (TextView)item.findViewById(R.id.summary_label_3);
        holder.summaryLabels[3] = (TextView)item.findViewById(R.id.summary_label_4);

        holder.scoreText = (TextView)item.findViewById(R.id.score);
        // Hidden once, when the row is created. bindEntityItem still writes the stars text into
        // it.
        holder.scoreText.setVisibility(View.GONE);
    }

    /**
     * Fills only the seckill fields of the holder; the other fields stay null for this row type.
     */
    private void findSeckillViews(ItemViewHolder holder, View item) {
        holder.seckillImage = (ImageView) item.findViewById(R.id.findout_seckill_commodity_image);
        holder.seckillSupportCoin = (ImageView) item.findViewById(R.id.findout_seckill_commodity_support_coin);
        holder.seckillPickupWay = (ImageView) item.findViewById(R.id.findout_seckill_commodity_pickup_way);
        holder.seckillName = (TextView) item.findViewById(R.id.findout_seckill_commodity_name);
        holder.seckillCurrentPrice = (TextView) item.findViewById(R.id.findout_seckill_commodity_current_price);
        holder.seckillOldPrice = (TextView) item.findViewById(R.id.findout_seckill_commodity_old_price);
        holder.seckillSold = (TextView) item.findViewById(R.id.findout_seckill_commodity_sold);
        holder.seckillRemained = (TextView) item.findViewById(R.id.findout_seckill_commodity_remained);
        holder.seckillTimeToBegin = (TextView) item.findViewById(R.id.findout_seckill_commodity_timetobegin);
        holder.seckillDistance = (TextView) item.findViewById(R.id.findout_seckill_commodity_distance);
    }

    /**
     * The item_image and item_title ids are shared by the coupon, product and reservation layouts,
     * each stored in its own holder field.
     */
    private void findCouponViews(ItemViewHolder holder, View view) {
        holder.couponImage =  (ImageView) view.findViewById(R.id.item_image);
        holder.couponTitle =  (TextView) view.findViewById(R.id.item_title);
        holder.voucherMoney = (ImageView) view.findViewById(R.id.voucher_monery);
        holder.voucherWeibi = (ImageView) view.findViewById(R.id.voucher_weibi);
        holder.voucherSell = (TextView) view.findViewById(R.id.voucher_sell);
        holder.voucherPrice = (TextView) view.findViewById(R.id.voucher_price);
        holder.voucherAnchor = (ImageView) view.findViewById(R.id.img_anchor);
        holder.voucherDistance = (TextView) view.findViewById(R.id.voucher_distance);
        holder.voucherDateImage = (ImageView) view.findViewById(R.id.voucher_date_img);
        holder.voucherBuyPrice = (TextView) view.findViewById(R.id.voucher_buy_price);
        holder.voucherValid = (TextView) view.findViewById(R.id.voucher_valid);
        holder.voucherValidDate = (TextView) view.findViewById(R.id.voucher_valid_date);
    }

    /**
     * deliverCharges is the same holder field that findReservationViews fills.
     */
    private void findProductViews(ItemViewHolder holder, View view) {
        holder.productImage =  (ImageView) view.findViewById(R.id.item_image);
        holder.productTitle =  (TextView) view.findViewById(R.id.item_title);
        holder.productDistance =  (TextView) view.findViewById(R.id.product_distance);
        holder.productBuyPrice =  (TextView) view.findViewById(R.id.product_buy_price);
        holder.deliveryTag =  (ImageView) view.findViewById(R.id.delivery_tag);
        holder.deliverTime =  (TextView) view.findViewById(R.id.deliver_time);
        holder.deliverCharges =  (TextView) view.findViewById(R.id.deliver_charges);
    }

    /**
     * reservationEndTime is looked up here, but only the ticker writes to it.
     */
    private void findReservationViews(ItemViewHolder holder, View view) {
        holder.reservationImage =  (ImageView) view.findViewById(R.id.item_image);
        holder.reservationTitle =  (TextView) view.findViewById(R.id.item_title);
        holder.reservationDistance =  (TextView) view.findViewById(R.id.reservation_distance);
        holder.reservationBuyPrice =  (TextView) view.findViewById(R.id.reservation_buy_price);
        holder.reservationDeliveryTag =  (ImageView) view.findViewById(R.id.reservation_delivery_tag);
        holder.reservationDeliverTime =  (TextView) view.findViewById(R.id.reservation_deliver_time);
        holder.reservationEndTime =  (TextView) view.findViewById(R.id.reservation_end_time);
        holder.deliverCharges =  (TextView) view.findViewById(R.id.deliver_charges);
    }

    private void findWelfareViews(ItemViewHolder holder, View view) {
        holder.welfareImage =  (ImageView) view.findViewById(R.id.image);
        holder.welfareTitle =  (TextView) view.findViewById(R.id.title);
        holder.welfareDesc =  (TextView) view.findViewById(R.id.desc);
        holder.welfareCount =  (TextView) view.findViewById(R.id.count);
    }

    // 秒杀商品
    public void bindSeckillItem(ItemViewHolder holder, Entity2 entity) {
        // Refreshes the process state and stored start offset of the first commodity before
        // binding. A null entity leaves the recycled row's previous content in place.
        if (entity != null) {
            SeckillCommodity2 seckill = entity.seckillCommodities[0];
            long timeToStartSeckill = updateSeckillState(seckill);
            seckill.setTimeToStartSeckill(timeToStartSeckill);

            ArrayList<String> imageList = seckill.getSeckill_comm_image_list();
            if (imageList != null && imageList.size() > 0) {
                String url = ImageUrlHelper.toFullUrl(imageList.get(0));
                imageLoader.displayImage(url, holder.seckillImage, imageOptions);
            } else {
                // Rows are recycled, so an item without images must set the placeholder explicitly
                // or it would show the previous row's picture.
                holder.seckillImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
            }

            holder.seckillName.setText(seckill.getSeckill_comm_name());
            // The special seckill price is shown only when seckill_comm_is_special_seckill is "1"
            // and account_has_special_seckill is "0"; any other combination shows the current
            // price.
            if (seckill.seckill_comm_is_special_seckill.equals("1") && seckill.account_has_special_seckill.equals("0")) {
                holder.seckillCurrentPrice.setText(getString(R.string.findout_seckill_item_current_price,
                        seckill.seckill_comm_special_seckill_price));
            } else {
                holder.seckillCurrentPrice.setText(getString(R.string.findout_seckill_item_current_price,
                        seckill.getSeckill_comm_current_price()));
            }
            holder.seckillOldPrice.setText(getString(R.string.findout_seckill_item_old_price,
                    seckill.getSeckill_comm_old_price()));
            // The old price is drawn struck through by TextViewHelper.
            TextViewHelper.strikeThrough(holder.seckillOldPrice);

            holder.seckillSold.setText(getString(R.string.findout_seckill_item_sold,
                    seckill.getSeckill_comm_sold()));

            // Round-trips through Integer so the shown count is the plain integer form, e.g. "007"
            // becomes "7". A non-numeric value throws NumberFormatException.
            String remainCount = String.valueOf(
                    Integer.valueOf(seckill.getSeckill_comm_remain()));
            holder.seckillRemained.setText(getString(R.string.findout_seckill_item_remain, remainCount));

            holder.seckillDistance.setText(entity.getEntity_distance());

            seckill.getSeckill_comm_shipping();
            // Visibility is set on every bind because rows are recycled. A positive shipping value
            // shows the send icon; otherwise the icon is INVISIBLE and keeps its space.
            holder.seckillPickupWay.setVisibility(View.VISIBLE);

            if (NumberUtils.parseInt(seckill.getSeckill_comm_shipping()) > 0) {
                holder.seckillPickupWay.setImageResource(R.drawable.findout_seckill_item_send);
            } else {
                holder.seckillPickupWay.setVisibility(View.INVISIBLE);
            }

            // The coin icon is shown when getIsSupportCoin() returns 0, and made INVISIBLE for any
            // other value.
            if (seckill.getIsSupportCoin() == 0) {
                holder.seckillSupportCoin.setVisibility(View.VISIBLE);
                holder.seckillSupportCoin.setImageResource(R.drawable.findout_seckill_item_coin);
            } else {
                holder.seckillSupportCoin.setVisibility(View.INVISIBLE);
            }
        }
    }

    // 优惠券
    public void bindCouponItem(ItemViewHolder holder, Entity2 entity) {
        // Binds the first coupon: title, first image, remaining count, two-decimal prices,
        // distance and end date. A null entity leaves the row unchanged.
        if (entity != null) {
            CouponDetail coupon = entity.wNcoupons[0];
            holder.couponTitle.setText(coupon.getCoupon_name());

            ArrayList<String> couponImageList = coupon.getCoupon_images_list();
            if (couponImageList != null && couponImageList.size() > 0) {
                String url = ImageUrlHelper.toFullUrl(couponImageList.get(0));
                imageLoader.displayImage(url, holder.couponImage, imageOptions);
            } else {
                holder.couponImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
            }
            // Remaining stock is total minus purchased: 100 and 37 give "63件剩余". The subtraction
            // is evaluated before the string concatenation because it comes first.
            holder.voucherSell.setText(Integer.valueOf(coupon.getCoupon_amount()) - Integer.valueOf(coupon.getCoupon_purchased_amount()) + "件剩余");
            // %.2f rounds or pads to two decimals, so "12.5" becomes "12.50". Double.parseDouble
            // throws on an empty or non-numeric price.
            String COUPON_PRESENT_PRICE = String.format("%.2f", Double.parseDouble(coupon.getCoupon_present_price()));
            String COUPON_COST_PRICE = String.format("%.2f", Double.parseDouble(coupon.getCoupon_cost_price()));
            holder.voucherBuyPrice.setText("￥" + COUPON_PRESENT_PRICE);
            holder.voucherPrice.setText("面值：￥" + COUPON_COST_PRICE);
            holder.voucherDistance.setText(entity.getEntity_distance());

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // coupon_end_time is in epoch seconds. Only its local calendar date is shown, in
            // yyyy-MM-dd form.
            Long end = Long.parseLong(coupon.getCoupon_end_time())*1000L;
            String couponVaild = dateFormat.format(new Date(end));
            holder.voucherValidDate.setText(couponVaild);
        }
    }

    // 商品
    public void bindProductItem(ItemViewHolder holder, Entity2 entity) {
        if (entity != null) {
            // Only the first product of the array is shown.
            Product product = entity.wnProducts[0];
            holder.productTitle.setText(product.getProduct_name());

            ArrayList<String> couponImageList = product.getProduct_images_list();
            if (couponImageList != null && couponImageList.size()>0) {
                String url = ImageUrlHelper.toFullUrl(couponImageList.get(0));
                imageLoader.displayImage(url, holder.productImage, imageOptions);
            } else {
                holder.productImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
            }
            String PRODUCT_PRICE = String.format("%.2f", Double.parseDouble(product.getProduct_price()));
            holder.productBuyPrice.setText("￥"+ PRODUCT_PRICE);
            holder.productDistance.setText(entity.getEntity_distance());
            holder.deliverTime.setText(getString(R.string.deliver_time,
                    product.getProduct_receive_start_time(),
                    product.getProduct_receive_end_time()));

            // Shipping flag "1" shows the delivery tag and charge. Otherwise the tag is GONE while
            // the charge is INVISIBLE and keeps its space in the layout.
            if (product.getProduct_is_shipping().equals("1")) {
                holder.deliveryTag.setVisibility(View.VISIBLE);
                holder.deliverCharges.setVisibility(View.VISIBLE);
                // Names longer than 24 characters give the title layout weight 1 in its parent.
                // The cast throws ClassCastException unless that parent is a LinearLayout.
                if (product.getProduct_name().length() > 24) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.productTitle.getLayoutParams();
                    layoutParams.weight = 1;
                    holder.productTitle.setLayoutParams(layoutParams);
                }
                holder.deliverCharges.setText(getString(R.string.deliver_charges,
                        product.getProduct_delivery_charge()));
            } else {
                holder.deliveryTag.setVisibility(View.GONE);
                holder.deliverCharges.setVisibility(View.INVISIBLE);
            }
        }
    }

    // 预约活动
    public void bindReservationItem(ItemViewHolder holder, Entity2 entity) {
        // Binds the first reservation: title, first image, home-service tag, price, distance and
        // service time range. The booking countdown text is left to the ticker.
        if (entity != null) {
            ProductInfo reservation = entity.wnReservations[0];
            holder.reservationTitle.setText(reservation.getProduct_name());

            String[] images = reservation.getProduct_images();
            // With the array wrapped in a list, an empty array falls through to the placeholder
            // image.
            ArrayList<String> couponImageList = new ArrayList<String>(Arrays.asList(images));
            if (couponImageList != null && couponImageList.size() > 0) {
                String url = ImageUrlHelper.toFullUrl(couponImageList.get(0));
                imageLoader.displayImage(url, holder.reservationImage, imageOptions);
            } else {
                holder.reservationImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
            }

            // Only value 1 shows the home-service tag; any other value makes it GONE, so the row
            // collapses that space.
            if (reservation.getProduct_is_home_service() == 1) {
                holder.reservationDeliveryTag.setVisibility(View.VISIBLE);
            } else {
                holder.reservationDeliveryTag.setVisibility(View.GONE);
            }

            String PRODUCT_PRICE = String.format("%.2f", Double.parseDouble(reservation.getProduct_price()));
            holder.reservationBuyPrice.setText("￥" + PRODUCT_PRICE);
            holder.reservationDistance.setText(entity.getEntity_distance());
            holder.reservationDeliverTime.setText(getString(R.string.receiver_time,
                    reservation.getBooking_service_start_time(),
                    reservation.getBooking_service_end_time()));
        }
    }

    public void bindWelfareItem(ItemViewHolder holder, Entity2 entity) {
        // Binds the first public-welfare product. Its first image path goes to the loader as is,
        // without ImageUrlHelper.toFullUrl.
        ProductDetail product = entity.public_welfare_products[0];
        if (product.getProduct_images() != null
                && product.getProduct_images().length > 0) {
            imageLoader.displayImage(product.getProduct_images()[0], holder.welfareImage, imageOptions);
        } else {
            holder.welfareImage.setImageResource(R.drawable.emptydate);
        }
        holder.welfareTitle.setText(product.getProduct_name());
        holder.welfareDesc.setText(product.getProduct_desc());
        // The purchased amount is inserted into HTML in orange (#ff5300) inside a fixed Chinese
        // sentence.
        holder.welfareCount.setText(Html.fromHtml(
                "共 <font color=\"#ff5300\">" + product.getProduct_purchased_amount() + "</font> 份爱心"));
    }

    // 实体，商品
    public void bindEntityItem(ItemViewHolder holder, Entity2 entity) {
        // Two layouts share this row. Without a lastPublicMessage it shows the entity's address
        // line; with one it shows that message's summary tokens and image. Both branches set the
        // visibility of the summary panel and content text, because a recycled row may have been
        // bound to the other case.
        if (entity != null) {
            if (entity.lastPublicMessage == null)
            {
                holder.summaryLabelPanel.setVisibility(View.INVISIBLE);
                holder.contentText.setVisibility(View.VISIBLE);
                holder.entityTitle.setText(entity.getEntity_name());
                holder.scoreText.setText(entity.getEntity_stars());

                if (entity.getShopImages() != null && entity.getShopImages().size() > 0)
                {
                    String shopImage = ImageUrlHelper.toFullUrl(entity.getShopImages().get(0).getImg_normal());
                    imageLoader.displayImage(shopImage, holder.entityImage, imageOptions);
                }
                else
                {
                    holder.entityImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
                }

                // isEntity_is_fixed() > 0 shows the street address. Zero or a negative value shows
                // the mobile-shop text.
                if (entity.isEntity_is_fixed() > 0)
                {
                    holder.contentText.setText(entity.getEntity_address());
                }
                else
                {
                    holder.contentText.setText(getString(R.string.mobile_shop));
                }
            } else {
                holder.summaryLabelPanel.setVisibility(View.VISIBLE);
                holder.contentText.setVisibility(View.INVISIBLE);
                holder.entityTitle.setText(entity.getEntity_name());

                if (entity.lastPublicMessage.getDefaultImagePath() != null) {
                    // The message image is requested scaled to 300×150 before conversion to a full
                    // URL. Without one, the first shop image is used, then the placeholder.
                    String imageURL = ImageUrlHelper.toFullUrl(ImageUrlHelper.scaleImageUrl(entity.lastPublicMessage.getDefaultImagePath(), 300, 150));
                    imageLoader.displayImage(imageURL, holder.entityImage, imageOptions);
                } else {
                    if (entity.getShopImages() != null && entity.getShopImages().size() > 0) {
                        String url = ImageUrlHelper.toFullUrl(entity.getShopImages().get(0).getImg_normal());
                        imageLoader.displayImage(url, holder.entityImage, imageOptions);
                    } else {
                        holder.entityImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
                    }
                }

                bindSummaryTokens(holder, entity.lastPublicMessage);
            }

            double stars;
            try
            {
                // Stars are parsed from text. Any parse failure, including a null value, falls
                // back to 3.
                stars = Double.parseDouble(entity.getEntity_stars());
            }
            catch (Exception e)
            {
                stars = 3;
            }

            // floor gives the count of full stars, and a half star appears when rounding goes up.
            // 3.5 gives 3 full plus a half, 3.4 gives 3 full only, and 4.7 gives 4 full plus a
            // half.
            int starsInt = (int) Math.floor(stars);
            boolean hasHalfStar = false;
            if ((int) Math.round(stars) > starsInt)
            {
                hasHalfStar = true;
            }

            bindStars(holder, starsInt, hasHalfStar);

            // The attention label and popularity are joined with a space and trimmed, so an empty
            // popularity leaves no trailing space.
            holder.popularityLabel.setText((activity.getString(R.string.attention) +
                    " " + entity.getEntity_popularity()).trim());

            holder.distanceText.setText(entity.getEntity_distance());
            bindEntityType(holder, entity, entity.getEntity_type());
        }
    }

    /**
     * Fills the header date and up to four summary labels from a message. All four labels are
     * first reset to a white background and empty text. Without that reset, labels beyond the
     * token count, or of a token type not handled below, would keep a recycled row's content.
     * Tokens past the fourth are ignored.
     */
    private void bindSummaryTokens(ItemViewHolder holder, MessageBase message)
    {
	    // PrettyTime renders the creation date relative to the current time.
	    holder.publishDateLabel.setText(prettyTime.format(message.getMessageCreateDate()));
        for (int i = 0; i < 4; i++)
        {
            holder.summaryLabels[i].setBackgroundColor(getResources().getColor(R.color.White));
            holder.summaryLabels[i].setText("");
        }

        ArrayList<SummaryToken> tokenList = message.getSummaryTokens();
        if (tokenList != null && tokenList.size() > 0)
        {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < tokenList.size(); j++)
            {
                sb.append(tokenList.get(j).mValue);
                sb.append(" ");
            }

            for (int i = 0; i < tokenList.size(); i++)
            {
                if (i >= 4)
                {
                    break;
                }

                SummaryToken token = tokenList.get(i);
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams)holder.summaryLabels[i].getLayoutParams();

                // Each label is styled by token type, and its layout params' bottom margin is set
                // per type. The params are reapplied after the switch so the changed margin takes
                // effect.
                switch (token.mSummaryTokenContentType)
                {
                    case SUMMARY_TOKEN_CONTENT_TYPE_PRICE:
                    case SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT:
                    {
                        int padding = getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding);
                        holder.summaryLabels[i].setPadding(0, 0, padding, 0);
                        holder.summaryLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.normal_text_size));
                        holder.summaryLabels[i].setTextColor(getResources().getColor(R.color.Red));
                        String text = token.mValue;

                        // A value containing 元 has it removed and gets a "?" prefix, and then 现价
                        // is stripped. "现价25元" becomes "?现价25" and then "?25".
                        if (text.contains("元"))
                        {
                            text = "?" + text.replace("元", "").trim();
                        }

                        text = text.replace("现价", "").trim();

                        holder.summaryLabels[i].setText(text);
                        layoutParams.bottomMargin = 0;
                        break;
                    }
                    case SUMMARY_TOKEN_CONTENT_TYPE_OLD_PRICE:
                    {
                        // The same 元 rewrite applies here and 原价 is stripped, so "原价30元" gives
                        // "?30".
                        holder.summaryLabels[i].setPadding(0, 0, 0, 0);
                        String text = token.mValue;

                        if (text.contains("元"))
                        {
                            text = "?" + text.replace("元", "").trim();
                        }

                        text = text.replace("原价", "").trim();
                        SpannableString spannableString = new SpannableString(text);

                        holder.summaryLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.smallest_text_size));
                        // The first character is plain light gray, and the rest is light gray and
                        // struck through. For "?30" the strike covers indices 1 to 3. The span
                        // from 0 to 1 needs a non-empty text.
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_gray)), 0,
                                1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new StrikethroughSpan(), 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_gray)), 1,
                                text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.summaryLabels[i].setText(spannableString);
                        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding);
                        break;
                    }
                    case SUMMARY_TOKEN_CONTENT_TYPE_STRING:
                    case SUMMARY_TOKEN_CONTENT_TYPE_OFF_PRICE:
                        // Plain-string and off-price tokens get padding on all four sides and a
                        // red-stroke background. The white reset at the top of this method
                        // replaces that background on the next bind.
                        holder.summaryLabels[i].setPadding(
                                getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding),
                                getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding),
                                getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding),
                                getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding));
                        ViewUtils.setBackground(holder.summaryLabels[i],
                                getResources().getDrawable(R.drawable.red_stroke_transparent_background));
                        holder.summaryLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.tiny_text_size));
                        holder.summaryLabels[i].setTextColor(getResources().getColor(R.color.Red));
                        holder.summaryLabels[i].setText(token.mValue);
                        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.nearby_entity_list_item_summary_padding);
                        break;
                }
                holder.summaryLabels[i].setLayoutParams(layoutParams);
            }
        }
        else
        {
            // With no tokens, the message title goes to contentText instead of the labels.
            holder.contentText.setText(message.getMessageTitle());
        }
    }

    /**
     * Labels the row by entity type with a matching background drawable: ENTITY_TYPE_SHOP,
     * ENTITY_TYPE_GROUP, and every other value falls to the activity label. When
     * isEntity_is_fixed() is 0, the mobile-shop abbreviation is appended to whichever label is
     * chosen; that is the only use of the entity argument.
     */
    private void bindEntityType(ItemViewHolder holder, Entity2 entity, int type)
    {
        String entityTime="";
        if (entity.isEntity_is_fixed()==0) {
            entityTime = getString(R.string.mobile_shop_abbr);
        }
        switch (type)
        {
            case Entity2.ENTITY_TYPE_SHOP: // 商家
                holder.entityTypeLabel.setText(getString(R.string.life_service) + entityTime);
                ViewUtils.setBackground(holder.entityTypeLabel,
                        getResources().getDrawable(R.drawable.entity_type_merchant_background));

                break;
            case Entity2.ENTITY_TYPE_GROUP: // 兴聚
                holder.entityTypeLabel.setText(getString(R.string.interest_group) + entityTime);
                ViewUtils.setBackground(holder.entityTypeLabel,
                        getResources().getDrawable(R.drawable.entity_type_interest_group_background));
                break;
            default: // 活动
                holder.entityTypeLabel.setText(getString(R.string.activity) + entityTime);
                ViewUtils.setBackground(holder.entityTypeLabel,
                        getResources().getDrawable(R.drawable.entity_type_activity_background));
                break;
        }
    }

    // 显示店铺星型
    private void bindStars(ItemViewHolder holder, int stars, boolean hasHalfStar)
    {
        // Sets the first `stars` views to full. Then, from where that run ended, it sets one half
        // star if hasHalfStar and empties up to five. Every slot is written for 0–4 full stars and
        // for exactly 5, which matters because rows are recycled. For example, 2 with a half star
        // gives full, full, half, empty, empty.
        int lastStarLocation = 0;

        for (int i = 1; i <= stars; i++)
        {
            if (i == 1)
            {
                holder.starOne.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_full));
            }
            else if (i == 2)
            {
                holder.starTwo.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_full));
            }
            else if (i == 3)
            {
                holder.starThree.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_full));
            }
            else if (i == 4)
            {
                holder.starFour.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_full));
            }
            else if (i == 5)
            {
                holder.starFive.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_full));
            }

            lastStarLocation = i;
        }

        // 如果有半星，就显示半星
        if (hasHalfStar)
        {
            if (lastStarLocation == 0)
            {
                holder.starOne.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_half));
                holder.starTwo.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starThree.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starFour.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starFive.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
            }
            else if (lastStarLocation == 1)
            {
                holder.starTwo.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_half));
                holder.starThree.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starFour.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starFive.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
            }
            else if (lastStarLocation == 2)
            {
                holder.starThree.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_half));
                holder.starFour.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starFive.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
            }
            else if (lastStarLocation == 3)
            {
                holder.starFour.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_half));
                holder.starFive.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
            }
            else if (lastStarLocation == 4)
            {
                holder.starFive.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_half));
            }
        }
        else
        {
            if (lastStarLocation == 0)
            {
                holder.starOne.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starTwo.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starThree.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starFour.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starFive.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
            }
            else if (lastStarLocation == 1)
            {
                holder.starTwo.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starThree.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starFour.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starFive.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
            }
            else if (lastStarLocation == 2)
            {
                holder.starThree.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starFour.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starFive.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
            }
            else if (lastStarLocation == 3)
            {
                holder.starFour.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
                holder.starFive.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
            }
            else if (lastStarLocation == 4)
            {
                holder.starFive.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_star_empty));
            }
        }
    }

    /**
     * One holder type serves all six row layouts. Each find*Views method fills only the fields of
     * its layout, so the rest stay null and only the matching bind* method may be called for that
     * row. getView stores the holder as the row view's tag.
     */
    public static class ItemViewHolder {

        public ImageView entityImage;
        public TextView entityTitle;
        
        public ImageView starOne;
        public ImageView starTwo;
        public ImageView starThree;
        public ImageView starFour;
        public ImageView starFive;
        
        public TextView contentText;
        public TextView distanceText;
        public TextView popularityLabel;
        public TextView entityTypeLabel;

        public RelativeLayout summaryLabelPanel;
        public TextView[] summaryLabels;
        public TextView publishDateLabel;
        
        public ImageView deliveryTag;
        public TextView deliverTime;
        /**
         * Filled by both findProductViews and findReservationViews.
         */
        public TextView deliverCharges;
        
        public TextView scoreText;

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
        
        public ImageView couponImage;
        public TextView couponTitle;
        public ImageView voucherMoney;
        public ImageView voucherWeibi;
        public TextView voucherPrice;
        public ImageView voucherAnchor;
        public TextView voucherDistance;
        public TextView voucherBuyPrice;
        public TextView voucherSell;
        public ImageView voucherDateImage;
        public TextView voucherValid;
        public TextView voucherValidDate;

        public ImageView productImage;
        public TextView productTitle;
        public TextView productDistance;
        public TextView productBuyPrice;

        public ImageView reservationImage;
        public TextView reservationTitle;
        public TextView reservationDistance;
        public TextView reservationBuyPrice;
        public TextView reservationDeliverTime;
        public ImageView reservationDeliveryTag;
        public TextView reservationEndTime;

        public ImageView welfareImage;
        public TextView welfareTitle;
        public TextView welfareDesc;
        public TextView welfareCount;
    }

    /**
     * Both pull callbacks do nothing here, so a pull loads data only if a subclass overrides them.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {}

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {}

    /**
     * Maps the tapped row back to mHotEntityList and opens the detail screen for the item's first
     * kind. The kinds are checked in the same order the adapter uses to pick a layout, so the
     * screen matches the row shown.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position − 1 maps a row back past the single header view, which sits at position 0 and
        // has no list item.
        Entity2 entity = getListState().mHotEntityList.get(position - 1);
        if (entity.hasSeckillCommodity()) { // 秒杀商品
            int commodityID = entity.getCommodityID();
            Intent intent = new Intent(activity, CustomerSeckillCommodityActivity.class);
            intent.putExtra("seckill_commodity_id", commodityID);
            startActivity(intent);
            
        } else if (entity.hasVoucherCommodity()) { // 优惠券
            int commodityID = entity.getCommodityID();
            Intent intent = new Intent(activity, CustomerCouponsDetailsActivity.class);
            intent.putExtra("coupons_id", commodityID);
            startActivity(intent);
            
        } else if (entity.hasProducts()) { // 商品
            int commodityID = entity.getCommodityID();
            Intent intent = new Intent(activity, CoustomerProductDetailsActivity.class);
            intent.putExtra("product_id", commodityID);
            startActivity(intent);
            
        } else if (entity.hasReservation()) { // 预约
            int commodityID = entity.getCommodityID();
            Intent intent = new Intent(activity, ReservationDetailsActivity.class);
            intent.putExtra("reservation_id", commodityID);
            startActivity(intent);
            
        } else if (entity.hasPublicWelfare()) { // 公益商品
            int commodityID = entity.getCommodityID();
            Intent intent = new Intent(activity, PublicWelfareDetailActivity.class);
            // This detail screen takes its id as a String extra, while the other commodity screens
            // get an int.
            intent.putExtra("product_id", "" + commodityID);
            startActivity(intent);
            
        } else { // 商家
            Intent intent = new Intent(activity, CustomerEntityActivity.class);
            intent.putExtra("entity_id", entity.getEntity_id());//点击item跳转传id
            startActivity(intent);
        }
    }

    /**
     * Casts the BaseFragment state; the cast holds because createState returns a ListState.
     */
    public ListState getListState() {
        return (ListState)getFragmentState();
    }

    @Override
    protected FragmentState createState() {
        return (FragmentState) new ListState();
    }
    
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setHasOptionsMenu(true);
        
        locationManager = new FindOutManager(getHostActivity());
        shouldScrollTop = false;
        
        imageLoader = ImageLoader.getInstance();
        imageOptions = new DisplayImageOptions.Builder()
            .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
            .showImageOnLoading(R.drawable.emptydate).showImageForEmptyUri(R.drawable.emptydate)
            .cacheInMemory(true).cacheOnDisk(true)
            .build();
        
        // Only a fresh creation gets an empty list. On re-creation, whatever list getListState()
        // already holds is kept.
        if (saved == null) {
            getListState().mHotEntityList = new ArrayList<Entity2>();
        }

        // Starts the one-second countdown loop at creation, before any list data exists. The
        // ticker tolerates a null or empty list.
        startTicker();

        Log.d("CustomerNearbyHotFragment", "Register location change listener");
    }

    @Override
    public void onActivityCreated(Bundle saved) {
        super.onActivityCreated(saved);

        // First creation: if LocationTracker reports ready, record that and let the subclass load
        // data through onAddressChanged. Otherwise record that no location is known; the address
        // menu checks this flag before accepting the current-location item.
        if (saved == null) { // first creation
            if (LocationTracker.getInstance().isReady()) { // 如果定位完成
                getListState().mLocationGotten = true;
                onAddressChanged();
            } else { // 如果定位没有完成
                getListState().mLocationGotten = false;
            }
        } else { // re-creation, 数据还在的情况下
            // Re-creation keeps the existing data, so only the address text is redrawn and no
            // reload is triggered.
            updateAddressText(); 
        }
    }

    @Override
    public void onStart2(String reqName) {
        // Callbacks arriving while isFragmentActive() is false change no views.
        if (isFragmentActive()) {
            Log.d("CustomerNearbyHotFragment", "didStartRequest " + reqName);
            if (emptyView != null) {
                emptyView.setVisibility(View.INVISIBLE);
            }
            stateView.setState(StateView.State.STATE_LOADING);
        }
    }

    @Override
    public void onComplete(String reqName, final Boolean success, String message,
            final Object dataVO) {
        if (isFragmentActive()) {

            stateView.setState(StateView.State.STATE_NULL);
            Log.d("CustomerNearbyHotFragment", "didFinish " + reqName + dataVO);

            // Two request names both carry the hot-entity list. Either one ends the
            // pull-to-refresh animation, whether it succeeded or not.
            boolean isFurtherInfo = reqName.equalsIgnoreCase("find_nearby_hot_entity")
                    || reqName.equalsIgnoreCase("find_nearby_hot_entity_with_category");
            if (isFurtherInfo) { // 热门列表
                entityListView.onRefreshComplete();

                // A failure with a null message shows nothing beyond ending the refresh.
                if (!success) {
                    if (message != null)
                    {
                        showError(message);
                    }
                } else {
                    EntityListResponse response = (EntityListResponse) dataVO;
                    if (response.getEntities() != null)
                    {
                        if (getListState().mHotEntityList == null)
                        {
                            getListState().mHotEntityList = new ArrayList<Entity2>();
                        }

                        // Results are appended, not replaced, so repeated loads accumulate. The
                        // address menu clears the list before a new address is loaded.
                        Collections.addAll(getListState().mHotEntityList, response.getEntities());

                        if (emptyView != null)
                        {
                            // The empty view reflects the whole list after appending, so it stays
                            // hidden if earlier loads brought items.
                            if (getListState().mHotEntityList.size() == 0)
                            {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                emptyView.setVisibility(View.INVISIBLE);
                            }
                        }

                        adapter.notifyDataSetChanged();

                        // Posted so the selection runs after the ListView has laid out the new
                        // data.
                        if (!shouldScrollTop) {
                            entityListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    entityListView.getRefreshableView().setSelection(0);
                                }
                            });
                        }
                    }
                }
            }

            // 实体分类
            if (reqName.equalsIgnoreCase("find_entity_category"))
            {
                if (!success)
                {
                    // Uses a default Chinese error text when the server gave no message.
                    showError(TextUtils.isEmpty(message) ? "获取分类失败" : message);
                }
                else
                {
                    HomepageResponse response = (HomepageResponse) dataVO;
                    // Categories are replaced only by a non-empty response. An empty or missing
                    // array keeps the previous categories and does not call onCategoriesLoaded.
                    if (response.homepage_categories != null
                            && response.homepage_categories.length > 0)
                    {
                        getListState().entityCategories = new ArrayList<HomepageCategory>();
                        Collections.addAll(getListState().entityCategories,
                                response.homepage_categories);

                        // let subclass to handle
                        onCategoriesLoaded();
                    }
                }
            }

        }
    }

    @Override
    public void onError(String reqName, int errorCode) {
        if (isFragmentActive()) {
            // Errors end the loading state for every request but stop the refresh animation only
            // for the two hot-list requests. The error is only logged, not shown.
            stateView.setState(StateView.State.STATE_NULL);
            Log.e("CustomerNearbyHotFragment", getString(R.string.server_error) + ", " + reqName + "  code:" + errorCode);
            if (reqName.equalsIgnoreCase("find_nearby_hot_entity") || reqName.equalsIgnoreCase("find_nearby_hot_entity_with_category")) {
                entityListView.onRefreshComplete();
            }
        }
    }

    /**
     * Without a chosen address, the tracker's place name is shown. Otherwise the text is built as
     * name, name(city) or name(city+address), depending on which fields are empty; name "Home",
     * city "X" and address "Y" give "Home(XY)" with no separator. Only the chosen-address case
     * copies the address into the ListState.
     */
    protected void updateAddressText() {
        if (AppSession.getInstance().currentAddressInfo == null) {
            addressView.setText(LocationTracker.getInstance().getPlaceName());
        } else {
            if(TextUtils.isEmpty(AppSession.getInstance().currentAddressInfo.getCityName())){
                addressView.setText(AppSession.getInstance().currentAddressInfo.getAddressName());
            }else{
                if(TextUtils.isEmpty(AppSession.getInstance().currentAddressInfo.getAddress())){
                    addressView.setText(AppSession.getInstance().currentAddressInfo.getAddressName()
                            + "(" + AppSession.getInstance().currentAddressInfo.getCityName() + ")");
                }else{
                    addressView.setText(AppSession.getInstance().currentAddressInfo.getAddressName()
                            + "(" + AppSession.getInstance().currentAddressInfo.getCityName()
                            + AppSession.getInstance().currentAddressInfo.getAddress() + ")");
                }
            }
            getListState().mAddressInfo = AppSession.getInstance().currentAddressInfo;
        }
    }

    /**
     * Builds a popup from the nearby_drop_down_menu resource plus one checkable item per common
     * address, and shows it only when the common-address list is non-null. The code expects the
     * resource to place two items ahead of the addresses, with index 1 acting as the
     * current-location item. Each later index i maps to commonAddrs.get(i − 2).
     */
    protected void showAddressMenu(View button) {
        if(activity != null){
            final PopupMenu menu = new PopupMenu(activity, button);
            menu.getMenuInflater().inflate(R.menu.nearby_drop_down_menu, menu.getMenu());
            Menu subMenu = menu.getMenu();
            final ArrayList<CommonAddress> commonAddrs =  AppSession.getInstance().getCommonUseAddress();
            if (commonAddrs != null) {
                // Id and order both equal list index + 2, which the click handler reverses with
                // itemId − 2.
                for (int i = 2; i < commonAddrs.size()+2; i++) {
                    subMenu.add(0, i, i, commonAddrs.get(i-2).getAddressName());
                }
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The manager item only opens CommonAddressActivity; the list and current
                        // address are left unchanged.
                        if (item.getItemId() == R.id.action_addr_manager) {
                            startActivity(new Intent(getActivity(), CommonAddressActivity.class));
                        }else{
                            item.setChecked(true);
                            if (item.getItemId() == R.id.action_current_addr) {
                                AppSession.getInstance().currentAddressInfo = null;
                                // Choosing the current location clears the session address first.
                                // If no location was obtained, the error is shown and the handler
                                // returns before clearing the list or reloading.
                                if(!getListState().mLocationGotten){
                                    showError(getString(R.string.get_current_location_failure));
                                    return true;
                                }
                            } else {
                                AppSession.getInstance().currentAddressInfo = commonAddrs.get(item.getItemId()-2);
                            }
                            // A new address invalidates all loaded rows. The list is emptied and
                            // the adapter notified before the subclass reloads in
                            // onAddressChanged, so old rows are gone before new ones arrive.
                            getListState().mHotEntityList.clear();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                            onAddressChanged();
                            menu.dismiss();
                        }
                        return true;
                    }
                });
                // Starts at index 1. That item is checked when no session address is set, and each
                // later item maps to commonAddrs.get(i − 2).
                for(int i = 1; i < menu.getMenu().size(); i ++){
                    MenuItem item = menu.getMenu().getItem(i);
                    item.setCheckable(true);
                    if (i == 1) {
                        if (AppSession.getInstance().currentAddressInfo == null) {
                            item.setChecked(true);
                        }
                    } else {
                        CommonAddress ca = commonAddrs.get(i - 2);
                        // Addresses with longitude 0 are disabled and hidden, so they cannot be
                        // chosen. For the others, the item whose address ID matches the session
                        // address is checked.
                        if(ca.getLng() == 0 && ca.getLng() == 0 ){
                            item.setEnabled(false);
                            item.setVisible(false);
                        } else {
                            item.setVisible(true);
                            if(AppSession.getInstance().currentAddressInfo != null){
                                if (ca.getAddressID() == AppSession.getInstance().currentAddressInfo.getAddressID()) {
                                    item.setChecked(true);
                                }
                            }
                        }
                    }
                }
                menu.show();
            }
        }
    }


    /**
     * Hook called after a location becomes available on first creation and after an address is
     * picked from the menu. Empty here.
     */
    protected void onAddressChanged() {
        // let subclass to override
    }

    /**
     * Hook called after a non-empty category list has been stored in ListState.entityCategories.
     * Empty here.
     */
    protected void onCategoriesLoaded() {
        // let subclass to override
    }

    /**
     * State reached through createState and getFragmentState. It holds the address copied by
     * updateAddressText, the entities the adapter shows, whether a location was ready at first
     * creation, and the loaded categories.
     */
    public static class ListState extends FragmentState  {
        protected CommonAddress mAddressInfo;
        protected ArrayList<Entity2> mHotEntityList;
        protected boolean mLocationGotten;
        protected List<HomepageCategory> entityCategories;
    }

    /**
     * Adapter over mHotEntityList with six view types. Rows are recycled per type, and each
     * getView call rebinds the row, whether it was just inflated or reused.
     */
    public class EntityListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public EntityListAdapter(Context context) {
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns (0–5). ListView
            // hands back only a convertView of the same type, which lets getView reuse the holder
            // without checking its layout.
            return 6;
        }

        @Override
        public int getItemViewType(int position) {
            final int TYPE_ENTITY = 1; // 实体，商品
            final int TYPE_SECKILL = 0; // 秒杀
            final int TYPE_COUPON = 2; // 优惠券
            final int TYPE_PRODUCT =3; // 商品
            final int TYPE_RESERVATION =4; // 预约活动
            final int TYPE_WELFARE =5; //公益商品

            // Checks run in a fixed priority: an entity with several kinds takes the first match,
            // the same order onItemClick uses.
            Entity2 entity = (Entity2) getItem(position);

            if (entity.hasSeckillCommodity()) {
                return TYPE_SECKILL;
            } else
            if (entity.hasVoucherCommodity()) {
                return TYPE_COUPON;
            } else
            if (entity.hasProducts()){
                return TYPE_PRODUCT;
            } else
            if (entity.hasReservation()){
                return TYPE_RESERVATION;
            }else
            if (entity.hasPublicWelfare()) {
                return TYPE_WELFARE;
            }else {
                Log.d("testishere", "Entity " + entity.getEntity_id() + " is a entity");
                return TYPE_ENTITY;
            }
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list can exist or not without breaking the row
            // count.
            return getListState().mHotEntityList == null ? 0 : getListState().mHotEntityList
                    .size();
        }

        @Override
        public Object getItem(int position) {
            return getListState().mHotEntityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entity2 entity = (Entity2) getItem(position);
            int type = getItemViewType(position);
            // 如果需要重新设置布局
            if (convertView == null) {
                // New row: inflate the type's layout, cache its views in a fresh holder, then
                // bind.
                ItemViewHolder holder = new ItemViewHolder();

                switch (type) {
                    case 0:
                    {
                        convertView = this.inflater.inflate(
                                R.layout.customer_findout_seckill_commodity_item, null);
                        findSeckillViews(holder, convertView);
                        bindSeckillItem(holder, entity);
                        break;
                    }
                    case 1:
                    {
                        convertView = this.inflater.inflate(R.layout.customer_nearby_hot_entity_item, null);
                        findEntityViews(holder, convertView);
                        bindEntityItem(holder, entity);
                        break;
                    }
                    case 2:
                    {
                        convertView = this.inflater.inflate(R.layout.find_coupon_item, null);
                        findCouponViews(holder, convertView);
                        bindCouponItem(holder, entity);
                        break;
                    }
                    case 3:
                    {
                        convertView = this.inflater.inflate(R.layout.find_products_item, null);
                        findProductViews(holder, convertView);
                        bindProductItem(holder, entity);
                        break;
                    }
                    case 4:
                    {
                        convertView = this.inflater.inflate(R.layout.find_reservation_item, null);
                        findReservationViews(holder, convertView);
                        bindReservationItem(holder, entity);
                        break;
                    }
                    case 5:
                    {
                        convertView = this.inflater.inflate(R.layout.item_public_welfare, null);
                        findWelfareViews(holder, convertView);
                        bindWelfareItem(holder, entity);
                        break;
                    }
                }
                // Storing the holder as the tag lets a recycled row skip findViewById.
                convertView.setTag(holder);

            } else {
                // The holder already matches this type, because convertView is only reused within
                // a view type.
                ItemViewHolder holder = (ItemViewHolder) convertView.getTag();

                switch (type) {
                    case 0:
                    {
                        bindSeckillItem(holder, entity);
                        break;
                    }
                    case 1:
                    {
                        bindEntityItem(holder, entity);
                        break;
                    }
                    case 2:
                    {
                        bindCouponItem(holder, entity);
                        break;
                    }
                    case 3:
                    {
                        bindProductItem(holder, entity);
                        break;
                    }
                    case 4:
                    {
                        bindReservationItem(holder, entity);
                        break;
                    }
                    case 5:
                    {
                        bindWelfareItem(holder, entity);
                        break;
                    }
                }
            }

            return convertView;
        }

    }

    /**
     * Turns an "HH:mm" clock time into epoch milliseconds on today's local date, or tomorrow's
     * when isNextDay is true, with seconds set to 0; "09:30" with false gives today at 09:30:00.
     * Calendar is lenient, so adding a day on the month's last day rolls into the next month. The
     * millisecond field keeps the current value because this set() call does not clear it. A
     * string without ':' throws ArrayIndexOutOfBoundsException, and non-digit parts throw
     * NumberFormatException.
     */
    private long parseTimeMillis(String timeStr, boolean isNextDay) {
        long timeMillis = 0;
        // An empty or null string returns 0.
        if (TextUtils.isEmpty(timeStr)) {
            return timeMillis;
        }
        Calendar calendar = Calendar.getInstance();
        String[] t = timeStr.split(":");
        int hour = Integer.parseInt(t[0]);
        int minute = Integer.parseInt(t[1]);
        int nextDay = 0;
        if (isNextDay) {
            nextDay = 1;
        }

        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH) + nextDay, hour, minute, 0);
        timeMillis = calendar.getTimeInMillis();
        return timeMillis;
    }

    /**
     * Formats a millisecond span as HH:MM:SS with two-digit padding. Hours are not wrapped at 24,
     * so 90,000,000 ms gives "25:00:00", and 3,725,000 ms gives "01:02:05". Integer division drops
     * partial seconds.
     */
    private String formatCountdown(long millisUntilFinished) {

        long hour = millisUntilFinished / 3600000;
        long minute = millisUntilFinished / 1000 / 60 % 60;
        long second = millisUntilFinished / 1000 % 60;

        return (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute :
                minute) + ":" + (second < 10 ? "0" + second : second);
    }

    @Override
    public void onResume() {
        // Posts refreshTicker on each resume so countdowns are redrawn right away.
        startTicker();
        super.onResume();
    }

    private void startTicker() {
        handler.post(refreshTicker);
    }

    @Override
    public void onDestroy() {
        if(handler != null) {
            // removeCallbacks drops every pending post of refreshTicker on the shared static
            // handler. Without this, the runnable would keep rescheduling itself after the
            // fragment is destroyed.
            handler.removeCallbacks(refreshTicker);
        }
        super.onDestroy();
    }
}
