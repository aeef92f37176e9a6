/*
 * Shows a pull-to-refresh list of nearby flash-sale ("seckill") commodities and keeps each visible
 * row's countdown up to date. A location change or a pull calls refreshSeckills, which asks
 * FindOutManager for one page. onComplete either replaces the shared seckillItems list or appends
 * to it, then hands that list to SeckillItemAdapter. Separately, refreshTask runs once per second
 * on a static Handler from onResume until onStop. On each run it recomputes every item's
 * processState from the "HH:mm" purchase window and rewrites the time text of the rows that are on
 * screen. The refreshing flag decides between the replace and append paths and must stay set until
 * the response arrives.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.customer.R;
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.customer.activities.ShoppingCartActivity;
import com.wn.customer.fragments.CustomerBaseLocationSelectFragment;
import com.wn.wnbase.managers.FindOutManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.catalog.SeckillCommoditiesResult;
import customer.catalog.SeckillCommodity2;
import customer.parse.TextViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class CustomerNearbySeckillFragment extends CustomerBaseLocationSelectFragment
        implements AdapterView.OnItemClickListener, HttpDataManager.HttpCallback,
        PullToRefreshBase.OnRefreshListener2 {


    private PullToRefreshListView refreshList;
    private SeckillItemAdapter adapter;

    /**
     * Static, so every instance of this fragment shares one main-thread Handler. Callbacks are
     * removed by Runnable identity, so each fragment only cancels its own refreshTask.
     */
    private static Handler handler = new Handler();

    /**
     * The same list object is passed to the adapter in onComplete, so clearing it or adding to it
     * here changes the adapter's data directly.
     */
    private ArrayList<SeckillCommodity2> seckillItems;

    /**
     * True means the next successful response replaces the list, as for a pull-down or a location
     * change. False means the response is appended as the next page. onComplete resets it to false
     * after a replacement.
     */
    private boolean refreshing;
    private boolean loaded;

    private FindOutManager seckillRequest;

    private DisplayImageOptions imageOptions;

    /**
     * Set through selectDistance and forwarded to the adapter. Its truth value (listType != 0) is
     * sent as a flag with every request.
     */
    private int listType;

    /**
     * Guard for refreshSeckills: only a strictly greater time passes. onError resets it to 0.
     */
    private long lastRefreshTime;

    /**
     * Reposts itself every 1000 ms, so once started it keeps ticking until loadAddressOptions
     * removes it. It always updates processState for every item, but it rewrites text only for
     * rows that have a view on screen.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {

            CustomerNearbySeckillFragment context = CustomerNearbySeckillFragment.this;

            ArrayList<SeckillCommodity2> items = seckillItems;

            if (items != null) {

                ListView list = refreshList.getRefreshableView();

                for (int i = 0; i < items.size(); i++) {
                    SeckillCommodity2 item = items.get(i);

                    // parseTime maps an empty time to 0. With both bounds at 0, timeNow > max
                    // holds, so the item ends up in state 2 (ended).
                    long min = parseTime(item.getSeckill_comm_purchase_start_time());
                    long max = parseTime(item.getSeckill_comm_purchase_end_time());
                    long timeNow = DateUtil.toMillis(new Date());

                    // States 0, 1 and 2 mean before, during and after the purchase window. For
                    // example, with a window of 10:00–12:00 and a current time of 11:30, neither
                    // test matches, so the state is 1.
                    if (timeNow < min)
                        item.setProcessState(0);
                    else if (timeNow > max)
                        item.setProcessState(2);
                    else
                        item.setProcessState(1);

                    // Get item view
                    View view = list.getChildAt(i + 1 - list.getFirstVisiblePosition());

                    // The child index is offset by one, the same way onItemClick uses position -
                    // 1, and adjusted for scrolling. Items that are scrolled off screen get a null
                    // view and are skipped.
                    if (view == null) {
                        continue;
                    }

                    View timeToBeginView = view.findViewById(R.id.findout_seckill_commodity_timetobegin);
                    if (timeToBeginView == null) {
                        // the view doesn't exist
                        continue;
                    }
                    TextView timeToBegin = (TextView) timeToBeginView;
                    int processState = item.getProcessState();

                    // In state 0 the countdown runs to the window start, in state 1 to its end,
                    // and in state 2 no duration is computed because setTimeText ignores it in
                    // that case.
                    switch (item.getProcessState()) {
                        case 0:
                            context.setTimeText(timeToBegin, TimeUtil.splitDuration(timeNow, min), processState);
                            break;
                        case 1:
                            context.setTimeText(timeToBegin, TimeUtil.splitDuration(timeNow, max), processState);
                            break;
                        case 2:
                            context.setTimeText(timeToBegin, null, processState);
                            break;
                    }
                }
            }

            // Reposting at the end means the next tick is one second after this run, whether or
            // not there were any items.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Builds the request manager and the image options once. onCreateView passes these options to
     * the adapter, so they must exist before the view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //设置request
        seckillRequest = new FindOutManager(getPersistence());

        // 配置图片样式
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

    }

    /**
     * Only stores the value. It reaches the adapter and the request on the next refreshSeckills,
     * or in onCreateView if the view has not been created yet.
     */
    public void selectDistance(int distance) {
        listType = distance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_customer_ad_products, container, false);

        bindViews(v);

        // A new list is created each time the view is built. Any items from an earlier view are
        // dropped, and the adapter has no items until the first response.
        seckillItems = new ArrayList<SeckillCommodity2>();

        refreshList = (PullToRefreshListView) v.findViewById(R.id.content_list);
        // BOTH mode lets the user pull down to reload from offset 0 and pull up to load the next
        // page.
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
        refreshList.setOnRefreshListener(this);
        adapter = new SeckillItemAdapter(getActivity(), imageOptions, listType);
        refreshList.setAdapter(adapter);
        loaded = true;

        refreshList.setOnItemClickListener(this);

        return v;
    }

    /**
     * A location change is handled like a pull-down, so the list is replaced from offset 0. The
     * supplied currentTime becomes the time compared against the refresh guard.
     */
    @Override
    protected void onLocationChanged(long currentTime, String currentCity, String currentArea,
                                     double currentLat, double currentLng) {
        // Trigger a refresh for new location and time
        refreshing = true;
        loaded = true;
        refreshSeckills(currentTime);
    }

    /**
     * Pull-up appends: with refreshing false, the request offset is the current item count.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        refreshing = false;
        refreshSeckills(DateUtil.now());
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        refreshing = true;
        refreshSeckills(DateUtil.now());
    }

    /**
     * Removes any pending refreshTask before posting a new one, so repeated onResume calls never
     * start a second one-second loop.
     */
    private void restoreDistanceFilter() {
        // Start refresh seckill
        loadAddressOptions();
        handler.post(refreshTask);
    }

    /**
     * Sends no request without a city or unless refreshTime is strictly greater than the last accepted
     * time. A second call in the same millisecond is dropped. onError resets the guard so a retry
     * can pass.
     */
    public void refreshSeckills(long refreshTime) {

        // Collect parameters
        if (!TextUtils.isEmpty(currentCity) && refreshTime > lastRefreshTime) {
            // Values under 100 are only logged. The request still goes ahead.
            if (refreshTime < 100) {
                Log.d("CustomerHomePageListFragment", "refreshTime = " + refreshTime);
            }
            lastRefreshTime = refreshTime;


            // Any exception here is swallowed, including one where adapter is still null before
            // onCreateView, and the request is still sent.
            try {
                adapter.setListType(listType);
            } catch (Exception e) {

            }

            //刷新
            if (refreshing) {
                // Offset 0 requests the first page. The reply replaces the list because refreshing
                // is still true when it arrives.
                seckillRequest.findNearbySecondKillCommodityV2(0, currentLat,
                        currentLng, distanceKey, listType != 0, new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                // The offset equals the number of items already loaded. For example, with 20 items
                // the next page starts at 20 and its items are appended after them.
                seckillRequest.findNearbySecondKillCommodityV2(seckillItems.size(), currentLat,
                        currentLng, distanceKey, listType != 0, new WeakReference<HttpDataManager.HttpCallback>(
                                this));
            }


        } else if (refreshList != null) {
            // When a request is skipped, the pull indicator still has to be closed, or it would
            // keep spinning.
            refreshList.onRefreshComplete();
        }

    }

    @Override
    public void onStart2(String request) {

        if (!isActive())
            return;
    }

    /**
     * Responses are ignored once the fragment is inactive. Only the
     * find_nearby_second_kill_commodity_v2 request is handled, and for it the pull indicator is
     * always closed first.
     */
    @Override
    public void onComplete(String request, Boolean ok, String message, Object object) {

        if (!isActive())
            return;

        if (request.equalsIgnoreCase("find_nearby_second_kill_commodity_v2")) {
            refreshList.onRefreshComplete();

            if (!ok) {
                if (message != null)
                    showError(message);
            } else {
                SeckillCommoditiesResult result = (SeckillCommoditiesResult) object;
                // A successful reply with null entities leaves the list and the refreshing flag
                // unchanged.
                if (result.getEntities() != null) {
                    if (refreshing) {

                        refreshing = false;

                        seckillItems.clear();
                    }

                    // Entities are appended after the optional clear. This one line serves both
                    // the replace path and the next-page path.
                    Collections.addAll(seckillItems, result.getEntities());

                    Log.d("CustomerHomePageListFragment", "refreshTime = " + seckillItems.size());

                    adapter.setItems(seckillItems);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resetting lastRefreshTime to 0 lets the next refresh pass the guard, even one with the same
     * timestamp as the call that failed.
     */
    @Override
    public void onError(String request, int errorCode) {

        if (isActive()) {
            lastRefreshTime = 0;
            refreshList.onRefreshComplete();
        }
    }

    /**
     * Turns an "HH:mm" string into today's date at that time, with seconds set to 0. Calendar.set
     * does not clear the millisecond field, so the result keeps the current millisecond. For
     * example, "14:30" becomes today at 14:30:00. A string without a colon, or with non-numeric
     * parts, throws an exception.
     */
    private long parseTime(String str) {

        if (TextUtils.isEmpty(str))
            return 0;

        Calendar today = Calendar.getInstance();
        String[] items = str.split(":");
        int hour = Integer.parseInt(items[0]);
        int minute = Integer.parseInt(items[1]);

        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), hour,
                minute, 0);

        return today.getTimeInMillis();
    }

    /**
     * time comes from TimeUtil.splitDuration and is read as days, hours, minutes and seconds at
     * indices 0 to 3. It may be null only when state is 2. The numbers are wrapped in color markup
     * and rendered with Html.fromHtml.
     */
    public void setTimeText(TextView timeToBeginView, int[] time, int state) {
        final String COLOR = "#e65757";
        switch (state) {
            case 0:
            case 1: {
                int s = time[3];
                int m = time[2];
                int h = time[1];
                int d = time[0];
                // When there are whole days left, the four-value strings are used. Otherwise the
                // hour-based strings are used. For example, {0, 3, 5, 9} is shown as 3 h 5 m 9 s
                // with no day field.
                if (d > 0) {
                    timeToBeginView.setText(Html.fromHtml((state == 0) ? getString(
                                    R.string.findout_seckill_item_time_start,
                                    StringUtils.wrapWithColor(String.valueOf(d), COLOR),
                                    StringUtils.wrapWithColor(String.valueOf(h), COLOR),
                                    StringUtils.wrapWithColor(String.valueOf(m), COLOR),
                                    StringUtils.wrapWithColor(String.valueOf(s), COLOR))
                                    : getString(
                                    R.string.findout_seckill_item_time_end,
                                    StringUtils.wrapWithColor(String.valueOf(d), COLOR),
                                    StringUtils.wrapWithColor(String.valueOf(h), COLOR),
                                    StringUtils.wrapWithColor(String.valueOf(m), COLOR),
                                    StringUtils.wrapWithColor(String.valueOf(s), COLOR))
                    ));
                } else {
                    timeToBeginView.setText(Html.fromHtml((state == 0) ? getString(
                                    R.string.findout_seckill_item_time_start_hour,
                                    StringUtils.wrapWithColor(String.valueOf(h), COLOR),
                                    StringUtils.wrapWithColor(String.valueOf(m), COLOR),
                                    StringUtils.wrapWithColor(String.valueOf(s), COLOR))
                                    : getString(
                                    R.string.findout_seckill_item_time_end_hour,
                                    StringUtils.wrapWithColor(String.valueOf(h), COLOR),
                                    StringUtils.wrapWithColor(String.valueOf(m), COLOR),
                                    StringUtils.wrapWithColor(String.valueOf(s), COLOR))
                    ));
                }
                break;
            }
            // Ended items show fixed text in the LightRed color resource. The duration argument is
            // not read.
            case 2: {
                timeToBeginView.setText(getText(R.string.findout_seckill_item_end_seckill));
                TextViewHelper.setTextColorRes(timeToBeginView, activity, R.color.LightRed);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start refresh seckill
        restoreDistanceFilter();
    }

    private void loadAddressOptions() {
        if (handler != null)
            handler.removeCallbacks(refreshTask);
    }

    /**
     * Stops the one-second ticker while the fragment is not visible. onResume starts it again.
     */
    @Override
    public void onStop() {
        loadAddressOptions();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts one to match the list's position numbering, as refreshTask does. The commodity
        // id must be a numeric string, or Integer.valueOf throws.
        SeckillCommodity2 item = seckillItems.get(position - 1);
        int seckillId = Integer.valueOf(item.getSeckill_comm_id());
        Intent intent = new Intent(activity, CustomerSeckillCommodityActivity.class);
        intent.putExtra("seckill_commodity_id", seckillId);
        startActivity(intent);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first, so preparing it more than once does not add a second cart
        // item.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_cart, menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_cart) {
            Intent intent = new Intent(activity, ShoppingCartActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
