/*
 * Shows a pull-to-refresh list of nearby hot entities for the current city and position, and
 * updates per-row countdowns once a second. Location changes and pull-down reload from offset
 * zero, while pull-up asks for the page after the rows already loaded. requestData sends the call
 * through FindOutManager, and onComplete either replaces or extends the items list that the
 * HomeAdapter also holds. countdownTask is started in onResume and removed in onStop; on each tick
 * it recomputes seckill, reservation and product booking times and writes the text straight into
 * the visible row views. A local broadcast for new chat messages redraws the options menu so the
 * message icon switches to its new-message form.
 */
package com.wn.customer.fragments.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.activities.CoustomerProductDetailsActivity;
import com.wn.customer.activities.CustomerCouponsDetailsActivity;
import com.wn.customer.activities.CustomerEntityActivity;
import com.wn.customer.activities.CustomerMainTabActivity;
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.customer.fragments.CustomerBaseLocationSelectFragment;
import com.wn.wnbase.activities.CashProductDetailsActivity;
import com.wn.wnbase.activities.PublicWelfareDetailActivity;
import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.FindOutManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.NewChatManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.catalog.Entity2;
import customer.catalog.EntityListResponse;
import customer.catalog.SeckillCommodity2;
import com.squareup.otto.Subscribe;
import customer.coupon.model2.Product;
import customer.model.ProductInfo;
import customer.parse.TextViewHelper;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Acts as its own item-click listener, HTTP callback and two-way refresh listener, so gestures and
 * server results all act on the same items list and flags below.
 */
public class CustomerHomePageListFragment extends CustomerBaseLocationSelectFragment
        implements AdapterView.OnItemClickListener, HttpDataManager.HttpCallback,
        PullToRefreshBase.OnRefreshListener2 {

    /**
     * Static, so every instance posts countdownTask to the same main-thread queue. Removing the
     * callback before each post keeps one tick loop per fragment.
     */
    private static Handler tickHandler = new Handler();
    /**
     * Handed to the adapter and emptied in onDestroy. Because it is static, that empties messages
     * posted through it by any instance.
     */
    private static Handler uiHandler = new Handler();
    /**
     * The same list object the adapter holds. onComplete clears it or appends to it in place, then
     * notifies the adapter.
     */
    private ArrayList<Entity2> items;


    private HomeAdapter homeAdapter;
    private PullToRefreshListView contentList;


    private MenuItem newMessageItem;
    private MenuItem messageItem;

    private ChatMessageReceiver chatMessageReceiver;

    /**
     * Sends the nearby-entity request. Results come back through onComplete or onError on this
     * fragment, which it reaches through a weak reference.
     */
    private FindOutManager homeRequester;
    private boolean loadPending;
    /**
     * Timestamp of the last request sent. requestData drops any call whose timestamp is not newer,
     * unless forceRefresh is set, so a value of zero lets any positive timestamp through.
     */
    private long lastRefreshTime;
    /**
     * When true, the next request starts at offset 0 and the next successful result replaces the
     * list instead of extending it.
     */
    private boolean isRefreshing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Without this flag onPrepareOptionsMenu is not called, and the message icons are never
        // built.
        setHasOptionsMenu(true);
        homeRequester = new FindOutManager(getPersistence());
        chatMessageReceiver = new ChatMessageReceiver();
        // Registered here and unregistered in onDestroy, so chat alerts still reach the menu while
        // the fragment is stopped but not yet destroyed.
        IntentFilter intentFilter = new IntentFilter("wn.weneber.new_chat_message_arrived_action");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatMessageReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homepage_list, container, false);

        bindViews(view);
        items = new ArrayList<>();
        // Nothing is loaded into the fresh list yet, so the next request for the same place goes through.
        lastRefreshTime = 0;

        contentList = (PullToRefreshListView) view.findViewById(R.id.content_list);
        // BOTH enables the pull-down gesture (reload) and the pull-up gesture (next page), which
        // are routed to the two callbacks below.
        contentList.setMode(PullToRefreshBase.Mode.BOTH);
        contentList.setOnRefreshListener(this);
        contentList.setOnItemClickListener(this);
        // The adapter gets the same items list and uiHandler, so later in-place changes to items
        // show up after notifyDataSetChanged.
        homeAdapter = new HomeAdapter(getActivity(), uiHandler, getPersistence(), items);
        contentList.setAdapter(homeAdapter);

        loadPending = true;

        return view;
    }

    /**
     * A new position resets paging to offset 0. The request uses the location's own timestamp, so
     * an update carrying an already-requested timestamp is dropped by requestData.
     */
    @Override
    protected void onLocationChanged(long timestamp, String refLocId, String cityName, double latitude, double longitude) {
        if (homeAdapter != null) {
            homeAdapter.updateLocation(timestamp, refLocId, cityName, latitude, longitude);
        }
        isRefreshing = true;
        loadPending = true;
        requestData(timestamp);
    }


    /**
     * Appends rows: with isRefreshing false the offset is items.size(). For example, 20 loaded
     * rows ask for the rows from 20 on, and the result is added after them.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isRefreshing = false;
        requestData(DateUtil.now());
    }

    /**
     * Reloads from offset 0. The current time is used so the timestamp check in requestData
     * normally lets it through.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        isRefreshing = true;
        loadPending = true;
        requestData(DateUtil.now());

    }

    @Subscribe
    @Override
    public void dataChange(DataChange valueType) {
        if (valueType.getType() == 9) {
        }
    }

    /**
     * Restarts the countdown loop. Any pending tick is removed first, so a second onResume does
     * not double the tick rate.
     */
    private void restoreDistanceFilter() {

        loadAddressOptions();
        tickHandler.post(countdownTask);
    }

    /**
     * Gate for every list request. Without a city nothing is sent and the refresh spinner is
     * stopped. Example: lastRefreshTime is 5000 and a location update arrives stamped 5000, so no
     * request is made and only the spinner is closed; a pull gesture stamped with the current time
     * passes.
     */
    public void requestData(long timestamp) {
        if (TextUtils.isEmpty(currentCity)) {
            // We don't know where you are yet.
            if (contentList != null) {
                contentList.onRefreshComplete();
            }
            return;
        }


        if (timestamp > lastRefreshTime || BaseFragment.forceRefresh) {
            if (timestamp < 100) {
                Log.d("CustomerHomePageListFragment", "refreshTime = " + timestamp);
            }
            // Recorded before the response comes back, so a second call with the same timestamp
            // while this one is in flight is ignored.
            lastRefreshTime = timestamp;
            if (isRefreshing) {
                // Offset 0 for a reload; otherwise the current row count, which requests the next
                // page.
                homeRequester.findNearbyHotEntity(0, currentLat, currentLng, distanceKey, currentCity, new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                homeRequester.findNearbyHotEntity(items.size(), currentLat, currentLng, distanceKey, currentCity, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        } else if (contentList != null) {
            contentList.onRefreshComplete();
        }
    }

    @Override
    public void onStart2(String service) {
        if (!isActiveFragment()) {
        }
    }

    /**
     * Ignored unless the fragment is active. For this service the spinner is stopped whether the
     * call succeeded or not, and on failure only a non-null message is shown.
     */
    @Override
    public void onComplete(String service, Boolean success, String message, Object object) {
        if (isActiveFragment()) {


            if (service.equalsIgnoreCase("find_nearby_hot_entity")) {

                contentList.onRefreshComplete();
                if (!success) {
                    if (message != null) {
                        showError(message);
                    }
                } else {
                    EntityListResponse entityListResponse = (EntityListResponse) object;

                    if (entityListResponse.getEntities() != null) {

                        // isRefreshing is cleared only when a successful result carries entities,
                        // so the clear-and-replace is applied to that page and later pages are
                        // appended.
                        if (isRefreshing) {
                            isRefreshing = false;
                            items.clear();
                        }

                        Collections.addAll(items, entityListResponse.getEntities());

                        Log.d("CustomerHomePageListFragment","refreshTime = "+items.size());

                        // items is already the adapter's list, but updateItems is still called
                        // before the notify.
                        homeAdapter.updateItems(items);
                        homeAdapter.notifyDataSetChanged();

                    }
                }
            }
        }
    }

    /**
     * True only if some visible fragment in the host activity's manager is of this class, so a
     * location is needed only while such a list is on screen.
     */
    @Override
    protected boolean isLocationRequired() {
        boolean isActive = false;
        for (Fragment f : getActivity().getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible() && f instanceof CustomerHomePageListFragment) {
                isActive = true;
                break;
            }
        }
        return isActive;
    }

    /**
     * Zeroing lastRefreshTime lets a retry carrying the same timestamp go through instead of being
     * dropped by requestData.
     */
    @Override
    public void onError(String service, int errorcode) {
        if (isActiveFragment()) {
            lastRefreshTime = 0;
            contentList.onRefreshComplete();
        }
    }
    /**
     * Turns an "HH:mm" clock time into epoch millis on today's date, or on tomorrow's date when
     * dayAfterNow is true, with seconds set to 0. Null or empty input gives 0, and input without a
     * colon throws. Example: "09:30" with dayAfterNow true gives tomorrow at 09:30:00 local time;
     * the lenient Calendar rolls a day past month end into the next month.
     */
    private long toTimeMillis(String timeStr, boolean dayAfterNow) {
        long timeInMillis = 0;
        if (!TextUtils.isEmpty(timeStr)) {
            Calendar cal = Calendar.getInstance();
            String[] splitTime = timeStr.split(":");
            int hour = Integer.parseInt(splitTime[0]);
            int min = Integer.parseInt(splitTime[1]);
            int day = dayAfterNow ? 1 : 0;
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) + day, hour, min, 0);
            timeInMillis = cal.getTimeInMillis();
        }
        return timeInMillis;
    }

    /**
     * Runs on the main thread through tickHandler and reposts itself every second until
     * loadAddressOptions removes it. For seckill items the state is stored on the model for every
     * row. All text is written only into rows that are currently on screen.
     */
    private Runnable countdownTask = new Runnable() {

        @Override
        public void run() {
            if (items != null && contentList != null) {
                ListView lv = contentList.getRefreshableView();
                for (int i = 0; i < items.size(); i++) {
                    Entity2 product = items.get(i);
                    long serverMillis = DateUtil.toMillis(new Date());


                    // Only the first seckill commodity is used. State 0 means not started, 1
                    // running, and 2 over, judged against today's start and end times.
                    if (product.hasSeckillCommodity()) {
                        SeckillCommodity2 seckillCommodity = product.seckillCommodities[0];
                        long beginMillis = toTimeMillis(seckillCommodity.getSeckill_comm_purchase_start_time(), false);
                        long endMillis = toTimeMillis(seckillCommodity.getSeckill_comm_purchase_end_time(), false);
                        if (serverMillis < beginMillis) {
                            seckillCommodity.setProcessState(0);
                        } else {
                            if (serverMillis > endMillis) {
                                seckillCommodity.setProcessState(2);
                            } else {
                                seckillCommodity.setProcessState(1);
                            }
                        }

                        // Item i sits at list position i + 1 + headerCount, the same offset
                        // onItemClick subtracts. Subtracting the first visible position gives the
                        // child index, and getChildAt returns null when that row is scrolled off.
                        View item = lv.getChildAt(i + 1 - lv.getFirstVisiblePosition() + homeAdapter.getHeaderCount());
                        if (item != null) {
                            View seckillTimeView = item.findViewById(R.id.findout_seckill_commodity_timetobegin);
                            if (seckillTimeView != null) {
                                TextView tvSeckillTime = (TextView) seckillTimeView;
                                int processState = seckillCommodity.getProcessState();
                                // The array from getTimeDifference is read as day, hour, minute,
                                // second by setSeckillTimeText; state 2 passes no array.
                                switch (seckillCommodity.getProcessState()) {
                                    case 0:
                                        setSeckillTimeText(tvSeckillTime, TimeUtil.getTimeDifference(serverMillis, beginMillis), processState);
                                        break;
                                    case 1:
                                        setSeckillTimeText(tvSeckillTime, TimeUtil.getTimeDifference(serverMillis, endMillis), processState);
                                        break;
                                    case 2:
                                        setSeckillTimeText(tvSeckillTime, null, processState);
                                        break;
                                }
                            }
                        }
                    } else if (product.hasReservation()) {
                        // Product start and end are Unix seconds, scaled here to millis. Booking
                        // start and end are daily "HH:mm" times, placed on today by toTimeMillis.
                        ProductInfo reservation = product.wnReservations[0];
                        String countdown;
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        long productStartTime = Long.valueOf(reservation.getProduct_start_time()) * 1000L;
                        long productEndTime = Long.valueOf(reservation.getProduct_end_time()) * 1000L;
                        String bookTimeStart = reservation.getBooking_start_time();
                        String bookTimeEnd = reservation.getBooking_end_time();
                        Date d = new Date();
                        long nowTime = d.getTime();
                        long begin = toTimeMillis(bookTimeStart, false);
                        long end = toTimeMillis(bookTimeEnd, false);
                        boolean isTheEnd = false;
                        // Dates are compared as yyyy-MM-dd strings, so only the calendar day
                        // matters; isTheEnd marks the product's last day.
                        if (df.format(new Date()).compareTo(df.format(new Date(productEndTime))) == 0) {
                            //是否为结束那天的活动
                            isTheEnd = true;
                        }
                        // On the product's first day. A window whose start sorts after its end,
                        // such as 22:00 to 02:00, crosses midnight, so its end becomes tomorrow's
                        // end time, or 23:59 today if it is also the last day. Zero-padded "HH:mm"
                        // strings sort in clock order.
                        if (df.format(new Date()).compareTo(df.format(new Date(productStartTime))) == 0) {
                            if (nowTime < begin) {
                                countdown = "距离预约开始 " + formatCountdown(begin - nowTime);
                            } else if (bookTimeStart.compareTo(bookTimeEnd) > 0) {
                                end = toTimeMillis(isTheEnd ? "23:59" : bookTimeEnd, !isTheEnd);
                                //如果结束时间小于开始时间，则按照结束时间显示时间
                                countdown = "距离预约结束 " + formatCountdown(end - nowTime);

                            } else {
                                if (begin < nowTime && nowTime < end) {
                                    countdown = "距离预约结束 " + formatCountdown(end - nowTime);
                                } else {
                                    if (!isTheEnd) {
                                        begin = toTimeMillis(bookTimeStart, true);
                                        countdown = "距离预约开始 " + formatCountdown(begin - nowTime);
                                    } else {
                                        countdown = "预约活动已结束";
                                    }
                                }
                            }
                        } else {
                            // On later days, for a window that crosses midnight: before today's
                            // end is the tail of last night's window; between end and begin is the
                            // gap before tonight's start; after begin, the window runs to
                            // tomorrow's end. Example: with 22:00–02:00 at 01:00, it shows about
                            // 01:00:00 until the end.
                            if (bookTimeStart.compareTo(bookTimeEnd) > 0) {
                                if (nowTime < end) {
                                    countdown = "距离预约结束 " + formatCountdown(end - nowTime);
                                } else if (end < nowTime && nowTime < begin) {
                                    countdown = "距离预约开始 " + formatCountdown(begin - nowTime);
                                } else {
                                    end = toTimeMillis(isTheEnd ? "23:59" : bookTimeEnd, !isTheEnd);
                                    //如果结束时间小于开始时间，则按照结束时间显示时间
                                    countdown = "距离预约结束 " + formatCountdown(end - nowTime);

                                }
                            } else {
                                // Same-day window: before begin it counts to begin, and inside the
                                // window it counts to end. After the end it counts to tomorrow's
                                // begin, unless this is the product's last day, which shows the
                                // ended text.
                                if (nowTime < begin) {
                                    countdown = "距离预约开始 " + formatCountdown(begin - nowTime);
                                } else {
                                    if (begin < nowTime && nowTime < end) {
                                        countdown = "距离预约结束 " + formatCountdown(end - nowTime);
                                    } else {
                                        if (!isTheEnd) {
                                            begin = toTimeMillis(bookTimeStart, true);
                                            countdown = "距离预约开始 " + formatCountdown(begin - nowTime);
                                        } else {
                                            countdown = "预约活动已结束";
                                        }
                                    }
                                }
                            }
                        }
                        // The same row lookup as for seckill items, writing into the reservation
                        // time field.
                        View item = lv.getChildAt(i + 1 - lv.getFirstVisiblePosition() + homeAdapter.getHeaderCount());
                        if (item != null) {
                            TextView tv_end_time = (TextView) item.findViewById(R.id.reservation_end_time);
                            if (tv_end_time != null) {
                                tv_end_time.setText(countdown);
                            }
                        }
                    } else if(product.hasProducts()){
                        // Follows the same day and window rules as the reservation branch, using
                        // the product's booking times, the booking wording and the product time
                        // field.
                        Product products = product.wnProducts[0];
                        String countdown;
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        long productStartTime = Long.valueOf(products.getProduct_start_time()) * 1000L;
                        long productEndTime = Long.valueOf(products.getProduct_end_time()) * 1000L;
                        String bookTimeStart = products.getProduct_book_start_time();
                        String bookTimeEnd = products.getProduct_book_end_time();
                        Date d = new Date();
                        long nowTime = d.getTime();
                        long begin = toTimeMillis(bookTimeStart, false);
                        long end = toTimeMillis(bookTimeEnd, false);
                        boolean isTheEnd = false;
                        if (df.format(new Date()).compareTo(df.format(new Date(productEndTime))) == 0) {
                            //是否为结束那天的活动
                            isTheEnd = true;
                        }
                        if (df.format(new Date()).compareTo(df.format(new Date(productStartTime))) == 0) {
                            if (nowTime < begin) {
                                countdown = "距离预订开始 " + formatCountdown(begin - nowTime);
                            } else if (bookTimeStart.compareTo(bookTimeEnd) > 0) {
                                end = toTimeMillis(isTheEnd ? "23:59" : bookTimeEnd, !isTheEnd);
                                //如果结束时间小于开始时间，则按照结束时间显示时间
                                countdown = "距离预订结束 " + formatCountdown(end - nowTime);
                            } else {
                                if (begin < nowTime && nowTime < end) {
                                    countdown = "距离预订结束 " + formatCountdown(end - nowTime);
                                } else {
                                    if (!isTheEnd) {
                                        begin = toTimeMillis(bookTimeStart, true);
                                        countdown = "距离预订开始 " + formatCountdown(begin - nowTime);
                                    } else {
                                        countdown = "预订活动已结束";
                                    }
                                }
                            }
                        } else {
                            if (bookTimeStart.compareTo(bookTimeEnd) > 0) {
                                if (nowTime < end) {
                                    countdown = "距离预订结束 " + formatCountdown(end - nowTime);
                                } else if (end < nowTime && nowTime < begin) {
                                    countdown = "距离预订开始 " + formatCountdown(begin - nowTime);
                                } else {
                                    end = toTimeMillis(isTheEnd ? "23:59" : bookTimeEnd, !isTheEnd);
                                    //如果结束时间小于开始时间，则按照结束时间显示时间
                                    countdown = "距离预订结束 " + formatCountdown(end - nowTime);
                                }
                            } else {
                                if (nowTime < begin) {
                                    countdown = "距离预订开始 " + formatCountdown(begin - nowTime);
                                } else {
                                    if (begin < nowTime && nowTime < end) {
                                        countdown = "距离预订结束 " + formatCountdown(end - nowTime);
                                    } else {
                                        if (!isTheEnd) {
                                            begin = toTimeMillis(bookTimeStart, true);
                                            countdown = "距离预订开始 " + formatCountdown(begin - nowTime);
                                        } else {
                                            countdown = "预订活动已结束";
                                        }
                                    }
                                }
                            }
                        }
                        View item = lv.getChildAt(i + 1 - lv.getFirstVisiblePosition() + homeAdapter.getHeaderCount());
                        if (item != null) {
                            TextView tv_end_time = (TextView) item.findViewById(R.id.product_end_time);
                            if (tv_end_time != null) {
                                tv_end_time.setText(countdown);
                            }
                        }
                    }
                }
            }
            // Reposts even when no row needed an update, so the loop runs until it is removed.
            tickHandler.postDelayed(this, 1000);

        }
    };

    /**
     * 设置秒杀倒计时的样式和内容
     *
     * @param type 0、为开始时，1、为结束时，2、秒杀结束
     */
    public void setSeckillTimeText(TextView view, int[] time, int type) {
        // For types 0 and 1, time must be a four-element array ordered day, hour, minute, second.
        // Each number is wrapped in red by StringUtils.colorText and the string is parsed as HTML;
        // the string without days is used when day is 0. Type 2 ignores time and shows the ended
        // text in LightRed.
        switch (type) {
            case 0:
            case 1:
                int second = time[3];
                int minute = time[2];
                int hour = time[1];
                int day = time[0];
                if (day > 0) {
                    view.setText(Html.fromHtml(getString(type == 0 ? R.string.findout_seckill_item_time_start : R.string.findout_seckill_item_time_end, StringUtils.colorText(String.valueOf(day), "#e65757"), StringUtils.colorText(String.valueOf(hour), "#e65757"), StringUtils.colorText(String.valueOf(minute), "#e65757"), StringUtils.colorText(String.valueOf(second), "#e65757"))));
                } else {
                    view.setText(Html.fromHtml(getString(type == 0 ? R.string.findout_seckill_item_time_start_hour : R.string.findout_seckill_item_time_end_hour, StringUtils.colorText(String.valueOf(hour), "#e65757"), StringUtils.colorText(String.valueOf(minute), "#e65757"), StringUtils.colorText(String.valueOf(second), "#e65757"))));
                }
                break;
            case 2:
                view.setText(getText(R.string.findout_seckill_item_end_seckill));
                TextViewHelper.setTextColorRes(view, context, R.color.LightRed);
                break;
        }
    }

    /**
     * Formats millis as HH:mm:ss, with hours not wrapped at 24. Example: 90061000 ms gives hour
     * 25, minute 1 and second 1, so "25:01:01".
     */
    private String formatCountdown(long time) {
        long hour = time / (1000 * 60 * 60);
        long minute = (time / 60000) % 60;
        long second = (time / 1000) % 60;
        return (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Starts the countdown each time the fragment comes to the front.
        restoreDistanceFilter();
    }

    /**
     * Removes this fragment's pending countdown tick. It is called both before the restart in
     * restoreDistanceFilter and to stop the loop in onStop.
     */
    private void loadAddressOptions() {
        if (tickHandler != null) {
            tickHandler.removeCallbacks(countdownTask);
        }
    }

    @Override
    public void onStop() {
        // Stops the ticks while the fragment is not visible, so countdownTask does not keep
        // writing to row views in the background.
        loadAddressOptions();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatMessageReceiver);
        super.onDestroy();
    }

    private class ChatMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a true NEW_CAHT_FOUND extra triggers a menu rebuild. onPrepareOptionsMenu then
            // reads NewChatManager to choose which icon to show.
            if (intent.getAction().equals("wn.weneber.new_chat_message_arrived_action")) {
                boolean isChatFound = intent.getBooleanExtra("NEW_CAHT_FOUND", false);
                if (isChatFound) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions up to headerCount are headers and are ignored. The item index is position - 1
        // - headerCount; for example, headerCount 1 and position 3 open items[1].
        if (position > homeAdapter.getHeaderCount()) {

            Entity2 product = items.get(position - 1 - homeAdapter.getHeaderCount());

            // The first matching kind wins, in this order: seckill, voucher, product, reservation,
            // public welfare, spot product, and otherwise the entity page.
            if(product.hasSeckillCommodity()){
                int seckillID = product.getCommodityID();
                Intent intent = new Intent(context, CustomerSeckillCommodityActivity.class);
                intent.putExtra("seckill_commodity_id", seckillID);
                startActivity(intent);
            } else if(product.hasVoucherCommodity()){
                int coupons_id = product.getCommodityID();
                Intent intent = new Intent(context, CustomerCouponsDetailsActivity.class);
                intent.putExtra("coupons_id", coupons_id);
                startActivity(intent);
            } else if(product.hasProducts()){
                int product_id = product.getCommodityID();
                Intent intent = new Intent(context, CoustomerProductDetailsActivity.class);
                intent.putExtra("product_id", product_id);
                startActivity(intent);
            } else if(product.hasReservation()){
                int reservation_id = product.getCommodityID();
                Intent intent = new Intent(context, ReservationDetailsActivity.class);
                intent.putExtra("reservation_id", reservation_id);
                startActivity(intent);
            } else if(product.hasPublicWelfare()){
                int public_id = product.getCommodityID();
                Intent intent = new Intent(context,PublicWelfareDetailActivity.class);
                // This detail screen receives its id as a String, unlike the int and long ids sent
                // to the other screens.
                intent.putExtra("product_id",public_id+"");
                startActivity(intent);
            } else if(product.hasSpotProducts()){
                long spot_product_id = product.getCommodityID();
                Intent intent = new Intent(context, CashProductDetailsActivity.class);
                intent.putExtra("product_id",spot_product_id);
                startActivity(intent);
            }else{
                Intent intent = new Intent(context, CustomerEntityActivity.class);
                intent.putExtra("entity_id", product.getEntity_id());
                startActivity(intent);
            }
        }
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every invalidateOptionsMenu, and exactly one of the
        // two message items is left visible, chosen by NewChatManager's flag.
        menu.clear();
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_customer_homepage, menu);

        messageItem = menu.findItem(R.id.action_message);
        newMessageItem = menu.findItem(R.id.action_message_new);

        if (NewChatManager.getInstance().hasNewChat()) {
            newMessageItem.setVisible(true);
            messageItem.setVisible(false);
        } else {
            newMessageItem.setVisible(false);
            messageItem.setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_message:
            case R.id.action_message_new: {

                // Tapping either message icon clears the new-chat flag and redraws the menu with
                // the plain icon. It then asks the host, which must be a CustomerMainTabActivity,
                // to update its cart badge.
                if (NewChatManager.getInstance().hasNewChat()) {
                    NewChatManager.getInstance().clearNewChat();
                    getActivity().invalidateOptionsMenu();
                }

                ((CustomerMainTabActivity)getActivity()).updateCartBadge();
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}
