/*
 * Shows a pull-to-refresh list of nearby entities filtered by one category code held in hotDegree.
 * A location change or a pull-down reloads from offset 0 and replaces the items, while a pull-up
 * appends the next page from the current item count. All paths funnel into loadEntities, which
 * drops stale calls and picks one of two request variants; onComplete then fills the list that the
 * adapter shares. A countdown Runnable on a static main-thread Handler rewrites the timer labels
 * of visible rows every second. It is started in onResume and removed in onStop, and a tap opens a
 * detail screen chosen by the entity's kind.
 */
package com.wn.customer.fragments.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.customer.activities.ShoppingCartActivity;
import com.wn.customer.fragments.CustomerBaseLocationSelectFragment;
import com.wn.wnbase.activities.CashProductDetailsActivity;
import com.wn.wnbase.activities.PublicWelfareDetailActivity;
import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.managers.FindOutManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.catalog.Entity2;
import customer.catalog.EntityListResponse;
import customer.catalog.SeckillCommodity2;
import customer.model.ProductInfo;
import customer.parse.TextViewHelper;
import customer.coupon.model2.Product;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class CustomerNearbyProductsFragment extends CustomerBaseLocationSelectFragment implements AdapterView.OnItemClickListener, HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

    private PullToRefreshListView refreshListView;
    private boolean dataLoaded;
    /**
     * When true, the next successful response clears the list before adding entities, and the flag
     * is reset to false so later pages append.
     */
    private boolean refreshing;

    /**
     * loadEntities drops any call whose refreshTime is not greater than this value; onError resets
     * it to 0 so the next load is let through.
     */
    private long lastRefreshTime;

    private HomepageAdapter adapter;

    /**
     * The same list instance is passed to the adapter and read by countdownTask and onItemClick,
     * so it must only change in ways followed by notifyDataSetChanged.
     */
    private ArrayList<Entity2> commodities;

    private FindOutManager requestManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        requestManager = new FindOutManager(getRequestTracker());
    }

    /**
     * Sent as the only category code in each request; values of 200 or more select the Alt request
     * variant. The default is 0 until selectDistance is called.
     */
    private int hotDegree;
    public void selectDistance(int t){
        this.hotDegree = t;
    }

    /**
     * Returns an empty string that onCreateView hands to the HomepageAdapter constructor.
     */
    protected String initDistanceOptions() {
        return "";
    }

    /**
     * Returns an empty string, also passed to the HomepageAdapter constructor.
     */
    protected String restoreDistanceFilter() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_customer_ad_products, container, false);
        bindViews(res);

        // The list is created before the adapter so both hold the same instance; each view
        // creation starts with an empty list.
        commodities = new ArrayList<>();

        refreshListView = (PullToRefreshListView) res.findViewById(R.id.content_list);
        // BOTH enables pulling in either direction: a pull down calls onPullDownToRefresh and a
        // pull up calls onPullUpToRefresh.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.setOnRefreshListener(this);
        adapter = new HomepageAdapter(getActivity(), getRequestTracker(), commodities, initDistanceOptions(), restoreDistanceFilter());
        refreshListView.setAdapter(adapter);
        dataLoaded = true;
        refreshListView.setOnItemClickListener(this);
        return res;
    }

    @Override
    protected void onLocationChanged(long distanceDefault, String cityNo, String address, double latitude, double longitude) {

        // The adapter may not exist yet if the location arrives before onCreateView, so the null
        // check lets the load still be attempted.
        if (adapter != null) {
            adapter.setLocation(distanceDefault, cityNo, address, latitude, longitude);
        }

        // Setting refreshing makes the response replace the current items, because the location
        // has changed.
        refreshing = true;
        dataLoaded = true;
        loadEntities(distanceDefault);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Clearing refreshing makes loadEntities send commodities.size() as the offset, so the
        // response is appended as the next page.
        refreshing = false;
        loadEntities(DateUtil.now());
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        refreshing = true;
        loadEntities(DateUtil.now());
    }

    /**
     * Removes any pending countdownTask before posting it again, so resuming never starts a second
     * one-second chain alongside an old one.
     */
    private void refreshLabels() {
        updateLocation();
        handler.post(countdownTask);
    }

    public void loadEntities(long refreshTime) {
        // With no city, or with a refreshTime not newer than the last accepted one, no request is
        // sent. The pull indicator is still completed so it does not spin forever; for example,
        // with lastRefreshTime 5000, a call with 5000 returns here.
        if (TextUtils.isEmpty(currentCity) || refreshTime <= lastRefreshTime) {
            if (refreshListView != null) {
                refreshListView.onRefreshComplete();
            }
            return;
        }
        if (refreshTime < 100) {
            Log.d("CustomerHomePageListFragment", "refreshTime = " + refreshTime);
        }
        // Stored before the request goes out, so a repeat call with the same time is ignored until
        // onError clears it.
        lastRefreshTime = refreshTime;
        ArrayList<String> cat = new ArrayList<String>() {{
            add("" + hotDegree);
        }};
        // The offset is 0 for a reload, or the loaded count for paging. For example, with 20 items
        // loaded a pull-up requests from offset 20; either way the results are sorted by the
        // "hot_degree" key.
        if (refreshing) {
            if(hotDegree>=200){
                requestManager.findNearbyHotEntityWithCategoryV2Alt(0, currentLat, currentLng, cat, "", distanceKey, "hot_degree", new WeakReference<HttpDataManager.HttpCallback>(this));
            }else {
                requestManager.findNearbyHotEntityWithCategoryV2(0, currentLat, currentLng, cat, "", distanceKey, "hot_degree", new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        } else {
            if(hotDegree>=200){
                requestManager.findNearbyHotEntityWithCategoryV2Alt(commodities.size(), currentLat, currentLng, cat, "", distanceKey, "hot_degree", new WeakReference<HttpDataManager.HttpCallback>(this));
            }else {
                requestManager.findNearbyHotEntityWithCategoryV2(commodities.size(), currentLat, currentLng, cat, "", distanceKey, "hot_degree", new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }
    }

    @Override
    public void onStart2(String type) {
        // Only the readiness check runs; no start-of-request state is set.
        if (!isReady()) {
            return;
        }
    }

    @Override
    public void onComplete(String type, Boolean isSuccess, String errorString, Object data) {
        // Responses can arrive after the fragment is no longer ready, and returning early avoids
        // touching its views then.
        if (!isReady()) {
            return;
        }
        // Only this request type is handled. Responses of any other type, including those of the
        // Alt variant if they carry a different type, fall through without completing the refresh
        // indicator.
        if (type.equalsIgnoreCase("find_nearby_hot_entity_with_category_v2")) {
            refreshListView.onRefreshComplete();
            // On failure the list is kept as it was, and a toast appears only when an error text
            // was supplied.
            if (!isSuccess) {
                if (errorString != null) {
                    showToast(errorString);
                }
            } else {
                // If the entity array is null, nothing changes and refreshing stays set, so the
                // next successful response still replaces the list.
                EntityListResponse response = (EntityListResponse) data;
                if (response.getEntities() != null) {
                    if (refreshing) {
                        refreshing = false;
                        commodities.clear();
                    }
                    Collections.addAll(commodities, response.getEntities());
                    Log.d("CustomerHomePageListFragment", "refreshTime = " + commodities.size());
                    // The adapter already holds this list; setItems followed by
                    // notifyDataSetChanged makes the rows redraw with the new contents.
                    adapter.setItems(commodities);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onError(String type, int errorCode) {
        if (!isReady()) {
            return;
        }

        // Clearing the gate lets a retry with any positive refreshTime through loadEntities.
        lastRefreshTime = 0;

        refreshListView.onRefreshComplete();
    }

    /**
     * Turns an "HH:mm" string into epoch milliseconds for today, or tomorrow when next is true,
     * with seconds set to 0. The milliseconds field is left at the current value. For example,
     * "09:30" with next true gives tomorrow 09:30:00. A null or empty string gives 0. A string
     * without a colon or with non-numeric parts throws, and the day + 1 rolls into the next month
     * through Calendar's lenient fields.
     */
    private long parseTimeMillis(String time, boolean next) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        String[] splits = time.split(":");
        int hour = Integer.parseInt(splits[0]);
        int minute = Integer.parseInt(splits[1]);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) + (next ? 1 : 0), hour, minute, 0);
        return c.getTimeInMillis();
    }

    /**
     * Static, so one Handler bound to the looper of the thread that loads the class is shared by
     * every instance of this fragment.
     */
    private static Handler handler = new Handler();
    /**
     * Each run walks every loaded entity and updates the first seckill, reservation or product of
     * each. It then reschedules itself, so it keeps running until updateLocation removes it.
     * Seckill is checked before reservation and reservation before products, so an entity holding
     * several kinds uses the first match.
     */
    private Runnable countdownTask = new Runnable() {

        @Override
        public void run() {
            if (commodities != null && refreshListView != null) {
                ListView lv = refreshListView.getRefreshableView();
                for (int i = 0; i < commodities.size(); i++) {
                    Entity2 commodity = commodities.get(i);
                    long nowMillis = DateUtil.toMillis(new Date());
                    if (commodity.hasSeckillCommodity()) {
                        SeckillCommodity2 seckillCommodity = commodity.seckillCommodities[0];
                        long start = parseTimeMillis(seckillCommodity.getSeckill_comm_purchase_start_time(), false);
                        long end = parseTimeMillis(seckillCommodity.getSeckill_comm_purchase_end_time(), false);
                        // 设置秒杀时间状态
                        if (nowMillis < start) {
                            // State 0 means before the start time, 2 means after the end time, and
                            // 1 means between them, including exactly at start or end. The state
                            // is stored on the model even for rows that are off screen.
                            seckillCommodity.setProcessState(0);
                        } else if (nowMillis > end) {
                            seckillCommodity.setProcessState(2);
                        } else {
                            seckillCommodity.setProcessState(1);
                        }
                        // Maps data index i to a visible child by adding one leading row and
                        // subtracting the first visible position. Rows scrolled off screen return
                        // null and are skipped.
                        View v = lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
                        if (v == null) {
                            continue;
                        }
                        View tv = v.findViewById(R.id.findout_seckill_commodity_timetobegin);
                        if (tv == null) {
                            continue;
                        }
                        TextView seckillTimeTv = (TextView) tv;
                        int processState = seckillCommodity.getProcessState();
                        // getTimeDiff yields the array that showSeckillTime reads as days, hours,
                        // minutes and seconds; the ended state passes null because no countdown is
                        // shown.
                        switch (seckillCommodity.getProcessState()) {
                            case 0:
                                showSeckillTime(seckillTimeTv, TimeUtil.getTimeDiff(nowMillis, start), processState);
                                break;
                            case 1:
                                showSeckillTime(seckillTimeTv, TimeUtil.getTimeDiff(nowMillis, end), processState);
                                break;
                            case 2:
                                showSeckillTime(seckillTimeTv, null, processState);
                                break;
                            default:
                                break;
                        }
                    } else if (commodity.hasReservation()) {
                        ProductInfo reservation = commodity.wnReservations[0];
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        // Product start and end times are treated as seconds and scaled to
                        // milliseconds; booking times are daily "HH:mm" strings resolved against
                        // today.
                        Long pstartLong = Long.valueOf(reservation.getProduct_start_time()) * 1000L;
                        Long pendLong = Long.valueOf(reservation.getProduct_end_time()) * 1000L;
                        String bstartS = reservation.getBooking_start_time();
                        String bendS = reservation.getBooking_end_time();
                        long now = new Date().getTime();
                        long bstartLong = parseTimeMillis(bstartS, false);
                        long bendLong = parseTimeMillis(bendS, false);
                        String s = "";
                        boolean cross = false;
                        // cross is true when today is the calendar day of the product end,
                        // comparing "yyyy-MM-dd" strings in the default time zone.
                        cross = (sdf.format(new Date()).compareTo(sdf.format(new Date(pendLong))) == 0);

                        // The first branch covers the product's first day; the else branch covers
                        // any later day.
                        if (sdf.format(new Date()).compareTo(sdf.format(new Date(pstartLong))) == 0) {
                            // 当天
                            if (now < bstartLong) {
                                // 未开始
                                s = "距离预约开始 " + formatCountdown(bstartLong - now);
                            } else if (bstartS.compareTo(bendS) > 0) {
                                // 跨天
                                s = "距离预约结束 " + formatCountdown(parseTimeMillis(cross ? "23:59" : bendS, !cross) - now);
                            } else if (bstartLong < now && now < bendLong) {
                                // The plain-string comparison above works because zero-padded
                                // "HH:mm" values sort in time order, so start > end means the
                                // booking window wraps past midnight. For example, with
                                // 22:00–02:00 at 23:00 on a day that is not the last, the
                                // countdown runs to tomorrow 02:00 and shows "03:00:00"; on the
                                // last day it runs to 23:59 today.
                                s = "距离预约结束 " + formatCountdown(bendLong - now);
                            } else {
                                // Past today's window: on the last product day the booking is
                                // reported as over; otherwise the countdown targets tomorrow's
                                // booking start.
                                if (cross) {
                                    s = "预约活动已结束";
                                } else {
                                    s = "距离预约开始 " + formatCountdown(parseTimeMillis(bstartS, true) - now);
                                }
                            }
                        } else {
                            // 多天，包含跨天
                            if (bstartS.compareTo(bendS) > 0) {
                                // 跨天
                                if (now < bendLong) {
                                    // For a wrapping window, times before today's end belong to
                                    // the window opened the previous night. With 22:00–02:00 at
                                    // 01:00, this shows "01:00:00" until the end.
                                    s = "距离预约结束 " + formatCountdown(bendLong - now);
                                } else if (bendLong < now && now < bstartLong) {
                                    s = "距离预约开始 " + formatCountdown(bstartLong - now);
                                } else {
                                    // After today's start the window is open again; it counts to
                                    // tomorrow's end, or to 23:59 on the last product day.
                                    s = "距离预约结束 " + formatCountdown(parseTimeMillis(cross ? "23:59" : bendS, (!cross)) - now);
                                }
                            } else {
                                if (now < bstartLong) {
                                    // 未开始
                                    s = "距离预约开始 " + formatCountdown(bstartLong - now);
                                } else if (bstartLong < now && now < bendLong) {
                                    s = "距离预约结束 " + formatCountdown(bendLong - now);
                                } else {
                                    if (cross) {
                                        s = "预约活动已结束";
                                    } else {
                                        s = "距离预约开始 " + formatCountdown(parseTimeMillis(bstartS, true) - now);
                                    }
                                }
                            }
                        }

                        // Same row mapping as for seckill rows; reservation text goes into the
                        // reservation end-time label.
                        View v = lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
                        if (v == null) {
                            continue;
                        }
                        TextView tv = (TextView) v.findViewById(R.id.reservation_end_time);
                        if (tv == null) {
                            continue;
                        }
                        tv.setText(s);
                    } else if (commodity.hasProducts()) {
                        // Same day and window logic as the reservation branch, using the product's
                        // booking fields and its own label.
                        Product product = commodity.wnProducts[0];
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Long pstartLong = Long.valueOf(product.getProduct_start_time()) * 1000L;
                        Long pendLong = Long.valueOf(product.getProduct_end_time()) * 1000L;
                        String bstartS = product.getProduct_book_start_time();
                        String bendS = product.getProduct_book_end_time();
                        long now = new Date().getTime();
                        long bstartLong = parseTimeMillis(bstartS, false);
                        long bendLong = parseTimeMillis(bendS, false);
                        String s = "";
                        boolean cross = false;
                        cross = (sdf.format(new Date()).compareTo(sdf.format(new Date(pendLong))) == 0);

                        if (sdf.format(new Date()).compareTo(sdf.format(new Date(pstartLong))) == 0) {
                            // 当天
                            if (now < bstartLong) {
                                // 未开始
                                s = "距离预订开始 " + formatCountdown(bstartLong - now);
                            } else if (bstartS.compareTo(bendS) > 0) {
                                // 跨天
                                s = "距离预订结束 " + formatCountdown(parseTimeMillis(cross ? "23:59" : bendS, !cross) - now);
                            } else if (bstartLong < now && now < bendLong) {
                                s = "距离预订结束 " + formatCountdown(bendLong - now);
                            } else {
                                if (cross) {
                                    s = "预订活动已结束";
                                } else {
                                    s = "距离预订开始 " + formatCountdown(parseTimeMillis(bstartS, true) - now);
                                }
                            }
                        } else {
                            // 多天，包含跨天
                            if (bstartS.compareTo(bendS) > 0) {
                                // 跨天
                                if (now < bendLong) {
                                    s = "距离预订结束 " + formatCountdown(bendLong - now);
                                } else if (bendLong < now && now < bstartLong) {
                                    s = "距离预订开始 " + formatCountdown(bstartLong - now);
                                } else {
                                    s = "距离预订结束 " + formatCountdown(parseTimeMillis(cross ? "23:59" : bendS, (!cross)) - now);
                                }
                            } else {
                                if (now < bstartLong) {
                                    // 未开始
                                    s = "距离预订开始 " + formatCountdown(bstartLong - now);
                                } else if (bstartLong < now && now < bendLong) {
                                    s = "距离预订结束 " + formatCountdown(bendLong - now);
                                } else {
                                    if (cross) {
                                        s = "预订活动已结束";
                                    } else {
                                        s = "距离预订开始 " + formatCountdown(parseTimeMillis(bstartS, true) - now);
                                    }
                                }
                            }
                        }

                        // Same row mapping, writing to the product end-time label.
                        View v = lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
                        if (v == null) {
                            continue;
                        }
                        TextView tv = (TextView) v.findViewById(R.id.product_end_time);
                        if (tv == null) {
                            continue;
                        }
                        tv.setText(s);
                    }


                }
            }

            // Rescheduling runs even when the list or view is missing, so the chain continues
            // until removeCallbacks is called.
            handler.postDelayed(this, 1000);
        }

    };

    /**
     * State 0 sets isstart and then falls through into case 1, so both share the formatting and
     * differ only in the start or end string resource. For states 0 and 1, dhms must hold at least
     * four entries: days, hours, minutes and seconds.
     */
    public void showSeckillTime(TextView tv, int[] dhms, int processState) {
        boolean isstart = false;
        switch (processState) {
            case 0:
                isstart = true;
            case 1:
                // 取出时间值
                int s = dhms[3];
                int m = dhms[2];
                int h = dhms[1];
                int d = dhms[0];
                // With at least one day left the day-based string is used; otherwise the
                // hour-based string omits days. Each number is wrapped as coloured HTML before
                // Html.fromHtml renders it.
                if (d > 0) {
                    tv.setText(Html.fromHtml(getString(isstart ? R.string.findout_seckill_item_time_start : R.string.findout_seckill_item_time_end, StringUtils.toColoredHtml(String.valueOf(d), "#e65757"), StringUtils.toColoredHtml(String.valueOf(h), "#e65757"), StringUtils.toColoredHtml(String.valueOf(m), "#e65757"), StringUtils.toColoredHtml(String.valueOf(s), "#e65757"))));
                } else {
                    tv.setText(Html.fromHtml(getString(isstart ? R.string.findout_seckill_item_time_start_hour : R.string.findout_seckill_item_time_end_hour, StringUtils.toColoredHtml(String.valueOf(h), "#e65757"), StringUtils.toColoredHtml(String.valueOf(m), "#e65757"), StringUtils.toColoredHtml(String.valueOf(s), "#e65757"))));
                }
                break;
            case 2:
                tv.setText(getText(R.string.findout_seckill_item_end_seckill));
                TextViewHelper.setTextColorRes(tv, context, R.color.LightRed);
                break;
            default:
                break;
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and zero-pads each below 10. For
     * example, 3,723,000 ms gives 1 h, 2 min and 3 s, shown as "01:02:03". Hours are not capped at
     * 24, so 30 hours shows as "30:00:00".
     */
    private String formatCountdown(long countdownTime) {
        long hour = countdownTime / 3600000;
        long min = (countdownTime / 60000) % 60;
        long sec = (countdownTime / 1000) % 60;
        return (hour < 10 ? ("0" + hour) : hour) + ":" + (min < 10 ? ("0" + min) : min) + ":" + (sec < 10 ? ("0" + sec) : sec);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the per-second label updates whenever the fragment becomes visible again.
        refreshLabels();
    }

    /**
     * Only removes pending countdownTask posts; it does not change any location state.
     */
    private void updateLocation() {
        if (handler != null) {
            handler.removeCallbacks(countdownTask);
        }
    }

    @Override
    public void onStop() {
        // Stopping the countdown here keeps the static handler from running the task on views that
        // are no longer shown.
        updateLocation();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions up to the header count are not data rows. Position p maps to index p - 1 -
        // headerCount, so with one header, position 2 opens item 0.
        if (position <= adapter.getHeaderCount()) {
            return;
        }
        Entity2 commodity = commodities.get(position - 1 - adapter.getHeaderCount());

        // Kinds are tested in a fixed order, and any entity that matches none opens the entity
        // screen by entity id. Here products are checked before reservations, the reverse of the
        // countdown order.
        if (commodity.hasSeckillCommodity()) { // 秒杀
            int commodityID = commodity.getCommodityID();
            Intent intent = new Intent(context, CustomerSeckillCommodityActivity.class);
            intent.putExtra("seckill_commodity_id", commodityID); // 秒杀商品id
            startActivity(intent);
        } else if (commodity.hasVoucherCommodity()) { // 代金券
            int commodityID = commodity.getCommodityID();
            Intent intent = new Intent(context, CustomerCouponsDetailsActivity.class);
            intent.putExtra("coupons_id", commodityID); // 代金券id
            startActivity(intent);
        } else if (commodity.hasProducts()) { // 产品
            int commodityID = commodity.getCommodityID();
            Intent intent = new Intent(context, CoustomerProductDetailsActivity.class);
            intent.putExtra("product_id", commodityID); // 获取详情
            startActivity(intent);
        } else if (commodity.hasReservation()) { // 预约
            int commodityID = commodity.getCommodityID();
            Intent intent = new Intent(context, ReservationDetailsActivity.class);
            intent.putExtra("reservation_id", commodityID); // 预约Id
            startActivity(intent);
        } else if (commodity.hasPublicWelfare()) {
            int commodityID = commodity.getCommodityID();
            Intent intent = new Intent(context, PublicWelfareDetailActivity.class);
            // This screen receives the id as a String, while the other branches put an int or, for
            // spot products, a long; each receiver must read the matching extra type.
            intent.putExtra("product_id", commodityID + ""); // 获取详情
            startActivity(intent);
        } else if (commodity.hasSpotProducts()) { // 现金购
            long commodityID = commodity.getCommodityID();
            Intent intent = new Intent(context, CashProductDetailsActivity.class);
            intent.putExtra("product_id", commodityID); // 获取详情
            startActivity(intent);
        } else {

            Intent intent = new Intent(context, CustomerEntityActivity.class);
            intent.putExtra("entity_id", commodity.getEntity_id());
            startActivity(intent);

        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops menu items from other fragments or earlier calls from piling up
        // before the cart menu is inflated.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_cart, menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cart item is handled here; every other item is passed to the superclass.
        if (item.getItemId() == R.id.action_cart) {
            Intent intent = new Intent(context, ShoppingCartActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
