/*
 * Shows one merchant's flash-sale ("seckill") commodities in a pull-to-refresh list, loaded in
 * pages of 20 through SecKillManager, and lets the merchant stop, modify, copy or delete each one.
 * Requests report back through the HttpCallback methods, which append pages to the list kept in
 * ListState or patch single rows. A Handler runnable fires every second while the activity is
 * visible, recomputes each commodity's phase from today's clock and rewrites the countdown text of
 * the rows on screen. WNBaseApplication's test mode changes nearly every step: row layout, the
 * views bound, the entity queried, click handling and the options menu.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.SecKillManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.catalog.Entity2;
import customer.catalog.SeckillCommodity2;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.seckill2.SecKillCommodityResponse;
import customer.seckill2.SecKillResponse;
import customer.state.StateView;
import customer.parse.TextViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Receives request callbacks and the pull-down and pull-up gestures of the list; both gestures
 * funnel into loadCommodities.
 */
public class MerchantSecKillCommodityActivity extends BaseActivity implements HttpDataManager.HttpCallback,
                                                                              PullToRefreshBase.OnRefreshListener2{
    /**
     * Per-activity state returned by getPersistence, so the list and entity id are not held in
     * plain activity fields; the adapter, countdown and callbacks all read the list through
     * getListState.
     */
    protected static class ListState extends ActivityPersistence {
        private ArrayList<SeckillCommodity2> mSecKillCommodityList;
        private int entity_id;
    }

    /**
     * Casts the base persistence object, which is only correct because createPersistence below
     * always builds a ListState.
     */
    public ListState getListState(){
        return (ListState)getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new ListState();
    }

    protected SecKillManager seckillManager;
    protected RelativeLayout containerView;
    protected StateView stateView;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions imageOptions;
    protected CommodityListAdapter adapter;
    protected PullToRefreshListView listView;

    /**
     * Length of a commodity's sale window in milliseconds, overwritten by computeTimeToStart for
     * each row it binds.
     */
    private long purchaseDuration;
    private PrettyTime prettyTime = new PrettyTime();

    /**
     * Handler made on the main thread, so countdownTask runs on the UI thread and may touch views
     * directly.
     */
    private Handler handler = new Handler();
    /**
     * Static, so the flag is shared by every instance of this activity; while true the countdown
     * keeps rescheduling itself.
     */
    private static volatile boolean countdownActive = true;
    /**
     * Once a second, sets each commodity's phase (0 before start, 1 running, 2 ended) from its
     * daily purchase start and end times and refreshes the countdown label of rows that are on
     * screen. Example: start "10:00", end "12:00", now 11:00 gives phase 1 and a countdown to
     * 12:00; at 12:30 it gives phase 2 and the ended text.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if(countdownActive) {
                if (getListState().mSecKillCommodityList != null && listView != null) {
                    ListView list = listView.getRefreshableView();
                    // Every commodity gets its phase updated, not just visible ones, so the state
                    // stays current for rows bound later.
                    for (int position = 0; position < getListState().mSecKillCommodityList.size(); position++) {
                        SeckillCommodity2 redeemCommodity2 = getListState().mSecKillCommodityList.get(position);

                        // 首先更新数据的状态，然后更新状态对应的View 的数据
                        long finish = parseTodayTime(redeemCommodity2.getSeckill_comm_purchase_end_time());
                        // Both bounds are today's date at the stored hour and minute, so a window
                        // is compared only against the current day.
                        long start = parseTodayTime(redeemCommodity2.getSeckill_comm_purchase_start_time());
                        // Read once per commodity and reused as the "from" value of the time
                        // difference below.
                        long startTiming = DateUtil.toMillis(new Date());

                        // The comparisons are strict, so the exact start instant already counts as
                        // running and the exact end instant still counts as running.
                        if (startTiming < start) {
                            redeemCommodity2.setProcessState(0);
                        }else if (startTiming > finish) {
                            redeemCommodity2.setProcessState(2);
                        } else {
                            redeemCommodity2.setProcessState(1);
                        }

                        View view = null;
                        // Maps a data position to a child of the ListView: children are counted
                        // from the first visible row, and the extra 1 matches the position - 1
                        // that the click handler removes. getChildAt returns null for rows
                        // scrolled off screen, so those are skipped.
                        int index = position + 1 - list.getFirstVisiblePosition();
                        view = list.getChildAt(index);

                        if (view != null) {
                            // Test-mode rows carry the countdown under a different id, and only
                            // there is the text driven by phase alone, with no status check.
                            if (WNBaseApplication.getInstance().isTestMode()) {
                                view = view.findViewById(R.id.seckill_commodity_timetobegin);
                                if (view != null) {
                                    TextView timetobegin = (TextView) view;
                                    int tmp = redeemCommodity2.getProcessState();
                                    switch (redeemCommodity2.getProcessState()) {
                                        case 0:
                                            int[] a = TimeUtil.getTimeDifference(startTiming, start);
                                            setCountdownText(timetobegin, a, tmp);
                                            break;
                                        case 1:
                                            int[] b = TimeUtil.getTimeDifference(startTiming, finish);
                                            setCountdownText(timetobegin, b, tmp);
                                            break;
                                        case 2:
                                            setCountdownText(timetobegin, null, tmp);
                                            break;
                                    }
                                }
                            } else {
                                view = view.findViewById(R.id.findout_seckill_commodity_timetobegin);
                                if (view != null) {
                                    TextView timetobegin = (TextView) view;
                                    // Deleted (status 0) and stopped (status 2) commodities show a
                                    // fixed word instead of a countdown, whatever their phase.
                                    if (NumberUtils.toInt(redeemCommodity2.getSeckill_comm_status()) == 0) {
                                        timetobegin.setText("已删除");
                                    } else if (NumberUtils.toInt(redeemCommodity2.getSeckill_comm_status()) == 2) {
                                        timetobegin.setText("已停止");
                                    } else {
                                        int tmp = redeemCommodity2.getProcessState();
                                        switch (redeemCommodity2.getProcessState()) {
                                            case 0:
                                                int[] a = TimeUtil.getTimeDifference(startTiming, start);
                                                setCountdownText(timetobegin, a, tmp);
                                                break;
                                            case 1:
                                                int[] b = TimeUtil.getTimeDifference(startTiming, finish);
                                                setCountdownText(timetobegin, b, tmp);
                                                break;
                                            case 2:
                                                setCountdownText(timetobegin, null, tmp);
                                                break;
                                        }
                                    }

                                }
                            }
                        }
                    }

                }
                // Reposts itself; onStop removes the pending post, and onResume starts it again.
                handler.postDelayed(countdownTask, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();
        setContentView(R.layout.activity_merchant_seckill_commodity);

        // The manager gets the lifecycle tracker; replies come back to this activity through a
        // WeakReference passed with each request.
        seckillManager = new SecKillManager(getLifecycleTracker());

        imageLoader = ImageLoader.getInstance();
        // Rounded corners from a dimension, the placeholder image for both loading and empty URIs,
        // and memory plus disk caching.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        listView = (PullToRefreshListView) findViewById(R.id.seckill_commodity_list);
        // BOTH lets a pull from the top reload and a pull from the bottom fetch the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        ListView list = listView.getRefreshableView();
        // ALWAYS_SCROLL makes the ListView jump to its last row whenever the data changes, so the
        // explicit scrollToPosition calls in onComplete pick the row shown afterwards.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setOnRefreshListener(this);

        containerView = (RelativeLayout) findViewById(R.id.container_view);
        stateView = new StateView(this, containerView);

        adapter = new CommodityListAdapter(this);
        listView.setAdapter(adapter);

        // Row taps do nothing outside test mode; there the merchant acts through the buttons on
        // each row instead.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(WNBaseApplication.getInstance().isTestMode()) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.wn.customer", "com.wn.customer.activities.CustomerSeckillCommodityActivity"));
                    // position - 1 because list positions count one row before the first
                    // commodity. Integer.parseInt throws on an id that is not a plain integer.
                    int seckill_comm_id = Integer.parseInt(getListState().mSecKillCommodityList.get(position - 1).getSeckill_comm_id());
                    intent.putExtra("seckill_commodity_id",seckill_comm_id);
                    startActivity(intent);
                }
            }
        });


        // Only read when the extra exists; otherwise entity_id keeps its default 0. It is used
        // only by the test-mode query.
        if(getIntent() != null && getIntent().hasExtra("entity_id")){
            getListState().entity_id = getIntent().getIntExtra("entity_id", 0);
        }

        // On a fresh start a new empty list is made and the first page requested; when recreated
        // with saved state, no list is made and no load is issued, so the list held in ListState
        // is used as is.
        if (savedInstanceState == null) {
            getListState().mSecKillCommodityList = new ArrayList<SeckillCommodity2>();

            stateView.setState(StateView.State.STATE_NULL);
            loadCommodities();
        }

        setTitle("爆款秒杀商品");
    }

    /**
     * Paging uses the current list size as the offset and 20 as the page size, so a load after
     * clear starts at 0 and a pull-up continues after the rows already shown. Example: with 40
     * rows loaded the next request asks for 20 starting at 40.
     */
    private void loadCommodities() {
        if (WNBaseApplication.getInstance().isTestMode()) {
            seckillManager.querySeckillCommodities(getListState().entity_id, getListState().mSecKillCommodityList.size(), 20, new WeakReference<HttpDataManager.HttpCallback>(this));
        } else {
            // Outside test mode the entity comes from the session rather than from the intent
            // extra.
            Entity2 entity = AppSession.getInstance().getEntity();
            seckillManager.querySeckillCommodities(entity.getEntity_id(), getListState().mSecKillCommodityList.size(), 20, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    public void onStart2(String requestCode) {
        Log.d("SecKillListActivity", "didStartRequest " + requestCode);
        this.stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onError(String requestCode, int statusCode) {
        // Resets the state first so refresh gestures work again after a failed request.
        stateView.setState(StateView.State.STATE_NULL);
        String reason = getString(R.string.server_error);
        Log.e("SecKillListActivity", reason + ", " + requestCode + "  code:" + statusCode);

        // Only a failed list query must end the pull-to-refresh spinner; other request codes leave
        // the list untouched.
        if (requestCode.equalsIgnoreCase("query_seckill_commodities")) {
            listView.onRefreshComplete();
        }else if (requestCode.equalsIgnoreCase("stop_seckill")) {
        }
    }

    @Override
    public void onComplete(String requestCode, Boolean success, String message, Object  resultObj) {
        // Every reply, successful or not, clears the loading state before the request code is
        // examined.
        stateView.setState(StateView.State.STATE_NULL);
        if (requestCode.equalsIgnoreCase("query_seckill_commodities")) {
            listView.onRefreshComplete();
            if (!success) {
                showToast("查询爆款秒杀商品失败");
            } else {
                SecKillCommodityResponse response = (SecKillCommodityResponse) resultObj;
                // Size before appending; zero means this was the first page (fresh start,
                // pull-down or reload after an edit), in which case the list is returned to its
                // top row.
                int total = getListState().mSecKillCommodityList.size();
                if (response.mSecKillCommodities != null) {
                    // Appends, never replaces, so pages accumulate; a null array leaves the list
                    // and adapter untouched.
                    Collections.addAll(getListState().mSecKillCommodityList, response.mSecKillCommodities);
                    adapter.notifyDataSetChanged();
                    if (total == 0) {
                        listView.scrollToPosition(0);
                    }
                }
            }
        } else if (requestCode.equalsIgnoreCase("stop_seckill")) {
            if (!success) {
                showToast("停止爆款秒杀商品失败");
            } else {
                // The reply carries the id of the stopped commodity, which is compared with each
                // row's id parsed through NumberUtils.toInt.
                SecKillResponse response = (SecKillResponse) resultObj;
                int secKillID = response.secKillID;
                // Only the first matching row is changed; the method returns right after
                // refreshing, so later duplicates keep their old status.
                for (int i = 0; i < getListState().mSecKillCommodityList.size(); i ++) {
                    SeckillCommodity2 redeemCommodity2 = getListState().mSecKillCommodityList.get(i);
                    int tmpID = NumberUtils.toInt(redeemCommodity2.getSeckill_comm_id());
                    if (tmpID == secKillID) {
                        // Status 2 is the stopped state: the countdown then shows the stopped word
                        // and bindCommodity turns the button into modify and shows delete.
                        redeemCommodity2.setSeckill_comm_status(String.valueOf(2));
                        adapter.notifyDataSetChanged();
                        listView.scrollToPosition(i);
                        return;
                    }
                }
            }
        } else if (requestCode.equalsIgnoreCase("del_seckill")) {
            if (!success) {
                showToast("删除爆款秒杀商品失败");
            } else {
                SecKillResponse response = (SecKillResponse) resultObj;
                int secKillID = response.secKillID;
                // Declared outside the loop so the index found by the break survives; if no id
                // matches, i ends equal to the list size.
                int i = 0;
                for (i = 0; i < getListState().mSecKillCommodityList.size(); i ++) {
                    SeckillCommodity2 redeemCommodity2 = getListState().mSecKillCommodityList.get(i);
                    int tmpID = NumberUtils.toInt(redeemCommodity2.getSeckill_comm_id());
                    if (tmpID == secKillID) {
                        // The row is marked status 0 just before it is removed from the list
                        // below.
                        redeemCommodity2.setSeckill_comm_status(String.valueOf(0));
                        break;
                    }
                }
                // the deleted commodity may no longer be in the list
                if (i < getListState().mSecKillCommodityList.size()) {
                    // Removal happens only when a match was found; the list is then scrolled to
                    // where the removed row was.
                    getListState().mSecKillCommodityList.remove(i);
                    listView.scrollToPosition(i);
                }
                // Called whether or not a row matched, so the list always redraws after a
                // successful delete reply.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fills only the holder fields for the current mode's layout; the other set stays null, so
     * bindCommodity must branch on the same mode. timeToBegin is the one field shared by both
     * sets, bound to a different id in each.
     */
    private void bindViews(CommodityViewHolder holder, View view){
        if(WNBaseApplication.getInstance().isTestMode()) {
            holder.image = (ImageView)view.findViewById(R.id.seckill_commodity_image);
            holder.supportCoin = (ImageView)view.findViewById(R.id.seckill_commodity_support_coin);
            holder.pickupWay = (ImageView)view.findViewById(R.id.seckill_commodity_pickup_way);
            holder.name = (TextView)view.findViewById(R.id.seckill_commodity_name);
            holder.currentPrice = (TextView)view.findViewById(R.id.seckill_commodity_current_price);
            holder.oldPrice = (TextView)view.findViewById(R.id.seckill_commodity_old_price);
            holder.sold = (TextView)view.findViewById(R.id.seckill_commodity_sold);
            holder.remained = (TextView)view.findViewById(R.id.seckill_commodity_remained);
            holder.timeToBegin = (TextView)view.findViewById(R.id.seckill_commodity_timetobegin);
        }else{
            holder.findoutImage = (ImageView) view.findViewById(R.id.findout_seckill_commodity_image);
            holder.findoutSupportCoin = (ImageView) view.findViewById(R.id.findout_seckill_commodity_support_coin);
            holder.findoutPickupWay = (ImageView) view.findViewById(R.id.findout_seckill_commodity_pickup_way);
            holder.findoutName = (TextView) view.findViewById(R.id.findout_seckill_commodity_name);
            holder.findoutCurrentPrice = (TextView) view.findViewById(R.id.findout_seckill_commodity_current_price);
            holder.findoutOldPrice = (TextView) view.findViewById(R.id.findout_seckill_commodity_old_price);
            holder.findoutSold = (TextView) view.findViewById(R.id.findout_seckill_commodity_sold);
            holder.findoutRemained = (TextView) view.findViewById(R.id.findout_seckill_commodity_remained);
            holder.timeToBegin = (TextView) view.findViewById(R.id.findout_seckill_commodity_timetobegin);
            holder.commodityStatus = (TextView) view.findViewById(R.id.commodity_status);
            holder.stopButton = (Button) view.findViewById(R.id.stop_seckill);
            holder.copyButton = (Button) view.findViewById(R.id.copy_seckill);
            holder.deleteButton = (Button) view.findViewById(R.id.del_seckill);
            holder.findoutPrice2 = (TextView) view.findViewById(R.id.findout_seckill_commodity_price2);
        }
    }

    /**
     * Works in epoch seconds from the commodity's overall start and end, multiplied by 1000 to
     * milliseconds, and returns start minus now. Example: start 1000 s, end 4600 s, now 2000 s
     * gives a duration of 3,600,000 ms and -1,000,000 ms to start; its magnitude is below the
     * duration, so phase 1. Non-numeric times make Long.valueOf throw NumberFormatException.
     */
    private long computeTimeToStart(SeckillCommodity2 commodity) {
        long finishedAt = Long.valueOf(commodity.getSeckill_comm_end_time()) * 1000;
        long beginAt = Long.valueOf(commodity.getSeckill_comm_start_time()) * 1000;
        purchaseDuration = (finishedAt - beginAt);
        long start = DateUtil.toMillis(new Date());

        // Positive means not yet started (phase 0); zero or negative means started, and how far
        // past the start is compared with the window length to tell running from ended.
        long timeToStart = beginAt - start;
        if (timeToStart > 0) {
            commodity.setProcessState(0);
        } else {
            if (Math.abs(timeToStart) > purchaseDuration) {
                commodity.setProcessState(2);
            } else {
                commodity.setProcessState(1);
            }
        }

        return timeToStart;
    }

    /**
     * Binds one commodity into a recycled or new holder, so every view touched in one branch is
     * set in all cases it covers, otherwise a reused row would keep the previous commodity's
     * values.
     */
    public void bindCommodity(CommodityViewHolder holder, final SeckillCommodity2 commodity) {
        ArrayList<String> images = commodity.getSeckill_comm_image_list();
        if(commodity != null) {
            // Also sets the phase, which the countdown runnable recomputes each second from the
            // daily times.
            long timeToStartSeckill = computeTimeToStart(commodity);
            commodity.setTimeToStartSeckill(timeToStartSeckill);

            if(WNBaseApplication.getInstance().isTestMode()) {
                holder.name.setText(commodity.getSeckill_comm_name());

                // In test mode the special price is shown only when the flag is "1" and the
                // account has not used its special purchase ("0"); otherwise the current price is
                // shown.
                if(commodity.seckill_comm_is_special_seckill.equals("1") && commodity.getAccount_has_special_seckill().equals("0")){
                    holder.currentPrice.setText(getString(R.string.findout_seckill_item_current_price, commodity.seckill_comm_special_seckill_price));
                }else {
                    holder.currentPrice.setText(getString(R.string.findout_seckill_item_current_price, commodity.getSeckill_comm_current_price()));
                }

                holder.oldPrice.setText(getString(R.string.findout_seckill_item_old_price, commodity.getSeckill_comm_old_price()));
                TextViewHelper.strikeThrough(holder.oldPrice);
                // Passing through Integer.valueOf normalises the remaining count to a plain
                // integer string, and throws if it is not numeric.
                String remained = String.valueOf(Integer.valueOf(commodity.getSeckill_comm_remain()));
                holder.sold.setText(getString(R.string.findout_seckill_item_sold, commodity.getSeckill_comm_sold()));
                holder.remained.setText(getString(R.string.findout_seckill_item_remain, remained));

                if (images != null && images.size() > 0) {
                    imageLoader.displayImage(images.get(0), holder.image, imageOptions);
                } else {
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
                }

            }else {
                if (images != null && images.size() > 0) {
                    imageLoader.displayImage(images.get(0), holder.findoutImage, imageOptions);
                } else {
                    holder.findoutImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
                }

                holder.findoutName.setText(commodity.getSeckill_comm_name());

                // The merchant layout shows the special price whenever the commodity is flagged
                // "1", with no check of the account.
                if(commodity.seckill_comm_is_special_seckill.equals("1")){
                    holder.findoutCurrentPrice.setText(getString(R.string.findout_seckill_item_current_price, commodity.seckill_comm_special_seckill_price));
                }else {
                    holder.findoutCurrentPrice.setText(getString(R.string.findout_seckill_item_current_price, commodity.getSeckill_comm_current_price()));
                }

                holder.findoutOldPrice.setText(getString(R.string.findout_seckill_item_old_price, commodity.getSeckill_comm_old_price()));
                TextViewHelper.strikeThrough(holder.findoutOldPrice);
                holder.findoutSold.setText(getString(R.string.findout_seckill_item_sold, commodity.getSeckill_comm_sold()));
                String remained = String.valueOf(Integer.valueOf(commodity.getSeckill_comm_remain()));
                holder.findoutRemained.setText(getString(R.string.findout_seckill_item_remain, remained));

                // Any shipping value above 0 shows the delivery icon; INVISIBLE keeps the icon's
                // space so the row layout does not shift.
                String shippingFlag = commodity.getSeckill_comm_shipping();
                if (NumberUtils.toInt(shippingFlag) > 0) {
                    holder.findoutPickupWay.setImageResource(R.drawable.find_yuding_songhuo);
                    holder.findoutPickupWay.setVisibility(View.VISIBLE);
                } else {
                    holder.findoutPickupWay.setVisibility(View.INVISIBLE);
                }

                // The coin icon is shown when getIsSupportCoin returns 0 and hidden for any other
                // value.
                if (commodity.getIsSupportCoin() == 0) {
                    holder.findoutSupportCoin.setImageResource(R.drawable.findout_seckill_item_coin);
                    holder.findoutSupportCoin.setVisibility(View.VISIBLE);
                } else {
                    holder.findoutSupportCoin.setVisibility(View.INVISIBLE);
                }

                // Defaults reset on every bind before the status rules below, because the views
                // may come from a recycled row.
                holder.stopButton.setVisibility(View.INVISIBLE);
                holder.commodityStatus.setVisibility(View.INVISIBLE);
                holder.copyButton.setVisibility(View.VISIBLE);
                // Status 1 (active): the shared button reads stop and asks for confirmation;
                // delete is hidden.
                if (NumberUtils.toInt(commodity.getSeckill_comm_status()) == 1) {
                    holder.stopButton.setText("停止");
                    holder.stopButton.setVisibility(View.VISIBLE);
                    holder.stopButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            confirmStop(commodity);
                        }
                    });
                    holder.deleteButton.setVisibility(View.GONE);
                } else if (NumberUtils.toInt(commodity.getSeckill_comm_status()) == 2){
                    // Status 2 (stopped): the same button becomes modify and opens SecKillActivity
                    // with func "change" under request 4007, whose OK result reloads the list.
                    holder.stopButton.setText("修改");
                    holder.stopButton.setVisibility(View.VISIBLE);
                    holder.stopButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MerchantSecKillCommodityActivity.this, SecKillActivity.class);
                            intent.putExtra("seckill", commodity);
                            intent.putExtra("func", "change");
                            startActivityForResult(intent, 4007);
                        }
                    });
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            confirmDelete(commodity);
                        }
                    });
                } else if (NumberUtils.toInt(commodity.getSeckill_comm_status()) == 0){
                    // Status 0 (deleted): no actions are offered at all.
                    holder.copyButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.stopButton.setVisibility(View.GONE);
                }

                // Copy opens SecKillActivity with the commodity and func "copy"; it shares request
                // code 4007 with modify, so either one reloads the list on RESULT_OK.
                holder.copyButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MerchantSecKillCommodityActivity.this, SecKillActivity.class);
                        intent.putExtra("seckill", commodity);
                        intent.putExtra("func", "copy");
                        startActivityForResult(intent, 4007);
                    }
                });

                // The second price is shown only when it parses to a value above 0; zero, negative
                // or unparsable values hide it.
                if (NumberUtils.toFloat(commodity.getSeckill_comm_twice_price()) <= 0) {
                    holder.findoutPrice2.setVisibility(View.GONE);
                } else {
                    holder.findoutPrice2.setVisibility(View.VISIBLE);
                    holder.findoutPrice2.setText(getString(R.string.findout_seckill_item_current_price, commodity.getSeckill_comm_twice_price()));
                }
            }
        }
    }

    /**
     * Sends the stop request with the commodity id parsed through NumberUtils.toInt; the reply
     * lands in onComplete.
     */
    private void stopCommodity(SeckillCommodity2 commodity) {
        int commodityID = NumberUtils.toInt(commodity.getSeckill_comm_id());
        seckillManager.suspendSeckill(commodityID, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Turns an "HH:mm" string into today's date at that hour and minute with seconds set to 0.
     * Example: "09:30" gives today at 09:30:00. Milliseconds keep the current value because
     * Calendar.set does not clear them. A null or empty string returns the current instant; a
     * string without ':' or with non-numeric parts throws.
     */
    private long parseTodayTime(String timeStr) {
        Calendar calendar= Calendar.getInstance();
        if(!TextUtils.isEmpty(timeStr)){
            String[] split = timeStr.split(":");
            int hour = Integer.parseInt(split[0]);
            int minute = Integer.parseInt(split[1]);

            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),hour, minute, 0);
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Builds the countdown text for a phase. Phases 0 and 1 need a non-null array from
     * TimeUtil.getTimeDifference; phase 2 ignores the array, so null is accepted there.
     */
    public void setCountdownText(TextView timetobegin, int[] time, int state) {
        switch(state){
            case 0:
            {
                // Elements 3, 2 and 1 are used as day, hour and minute, each passed through
                // StringUtils.toColoredHtml with #e65757, then given to the format string in
                // minute, hour, day order and rendered with Html.fromHtml.
                String day = time[3] + "";
                String hour = time[2] + "";
                String min = time[1] + "";
                String sec = time[0] + "";
                String src = getString(R.string.findout_seckill_item_time_start_hour, StringUtils.toColoredHtml(String.valueOf(min), String.valueOf("#e65757")), StringUtils.toColoredHtml(String.valueOf(hour), String.valueOf("#e65757")),
                        StringUtils.toColoredHtml(String.valueOf(day), String.valueOf("#e65757")));
                timetobegin.setText(Html.fromHtml(src));
                break;
            }
            case 1:
            {
                String day = time[3] + "";
                String hour = time[2] + "";
                String min = time[1] + "";
                String sec = time[0] + "";
                String src = getString(R.string.findout_seckill_item_time_end_hour, StringUtils.toColoredHtml(String.valueOf(min), String.valueOf("#e65757")), StringUtils.toColoredHtml(String.valueOf(hour), String.valueOf("#e65757")),
                        StringUtils.toColoredHtml(String.valueOf(day), String.valueOf("#e65757")));
                timetobegin.setText(Html.fromHtml(src));
                break;
            }
            // Ended text also switches the colour to LightRed; other phases do not reset the
            // colour, so a reused label keeps whatever colour it had.
            case 2:
                timetobegin.setText(getText(R.string.findout_seckill_item_end_seckill));
                TextViewHelper.setTextColorRes(timetobegin, this, R.color.LightRed);
                break;
            default:
        }
    }

    /**
     * One holder type serves both layouts; which fields are non-null depends on the mode used by
     * bindViews, and the holder is stored in the row's tag for reuse.
     */
    public class CommodityViewHolder{
        public ImageView findoutImage;
        public ImageView findoutSupportCoin;
        public ImageView findoutPickupWay;

        public Button stopButton;
        public Button copyButton;
        public Button deleteButton;
        public TextView commodityStatus;

        public TextView findoutName;
        public TextView findoutCurrentPrice;
        public TextView findoutOldPrice;
        public TextView findoutSold;
        public TextView findoutRemained;
        public TextView timeToBegin;
        public TextView findoutPrice2;

        public ImageView image;
        public ImageView supportCoin;
        public ImageView pickupWay;
        public TextView name;
        public TextView currentPrice;
        public TextView oldPrice;
        public TextView sold;
        public TextView remained;
    }

    /**
     * Reads straight from the ListState list, so any change to that list needs
     * notifyDataSetChanged before the ListView sees it.
     */
    public class CommodityListAdapter extends BaseAdapter{
        private LayoutInflater inflater;

        public CommodityListAdapter(Context context) {
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
                // A null list counts as empty, so the adapter can be attached before onCreate
                // creates the list.
                return getListState().mSecKillCommodityList== null ? 0 : getListState().mSecKillCommodityList.size();
        }

        @Override
        public Object getItem(int position) {
            return getListState().mSecKillCommodityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when rows are removed or the list is reloaded.
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup viewGroup) {
            // Item lookup happens before any view work, so a position outside the list throws
            // here.
            final SeckillCommodity2 commodity = (SeckillCommodity2) getItem(pos);
            int type = getItemViewType(pos);

            View  view = null;

            // New rows inflate the mode's layout, look up their views once into a holder and keep
            // it in the tag; recycled rows reuse that holder and are only rebound.
            if (convertView == null) {
                CommodityViewHolder holder = new CommodityViewHolder();
                if(WNBaseApplication.getInstance().isTestMode()) {
                    view = inflater.inflate(R.layout.item_seckill, null);
                }else{
                    view = inflater.inflate(R.layout.merchant_seckill_commodity_list_item, null);
                }
                bindViews(holder, view);
                bindCommodity(holder, commodity);
                view.setTag(holder);
            } else {
                CommodityViewHolder holder = (CommodityViewHolder)convertView.getTag();
                bindCommodity(holder, commodity);

                view = convertView;
            }
            return view;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add action exists only outside test mode.
        if(!WNBaseApplication.getInstance().isTestMode()){
            getMenuInflater().inflate(R.menu.menu_add, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens SecKillActivity with no extras under request 1000, whose OK result reloads the
        // list.
        if (id == R.id.action_add) {
            Intent intent = new Intent(this, SecKillActivity.class);
            startActivityForResult(intent, 1000);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both add (1000) and modify or copy (4007) results restart paging from offset 0 by
        // clearing before loadCommodities.
        if ((requestCode == 1000
                || requestCode == 4007) && resultCode == RESULT_OK) {
            getListState().mSecKillCommodityList.clear();
            adapter.notifyDataSetChanged();
            loadCommodities();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the countdown each time the activity resumes; onStop cancels it.
        handler.post(countdownTask);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing callbacks drops the pending repost, which is what stops the self-rescheduling
        // countdown while not visible.
        if (handler != null) {
            handler.removeCallbacks(countdownTask);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Ignored while a request is loading; otherwise the list is emptied so the load starts
        // again at offset 0.
        if (stateView.getState() == StateView.State.STATE_NULL) {
            getListState().mSecKillCommodityList.clear();
            adapter.notifyDataSetChanged();

            loadCommodities();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Keeps the rows and asks for the next page after them, again only when no request is
        // loading.
        if (stateView.getState() == StateView.State.STATE_NULL){
            loadCommodities();
        }
    }


    /**
     * Shows a confirmation dialog; cancel just dismisses it, confirm sends the stop request and
     * then dismisses.
     */
    private void confirmStop(final SeckillCommodity2 commodity){
        final Dialog dialog = new Dialog(this);

        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        // The views are looked up after setContentView, from the dialog's own layout.
        TextView text_title = (TextView) dialog.findViewById(R.id.text_title);
        text_title.setText("停止爆款确认");

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText("您是否确认要停止该爆款商品");

        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText(getString(R.string.cancel));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText(getString(R.string.confirm));
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCommodity(commodity);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Same dialog layout as confirmStop with delete wording; confirm sends the delete request
     * through deleteCommodity.
     */
    private void confirmDelete(final SeckillCommodity2 commodity){
        final Dialog dialog = new Dialog(this);

        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView text_title = (TextView) dialog.findViewById(R.id.text_title);
        text_title.setText("删除爆款确认");

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText("您是否确认要删除该爆款商品");

        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText(getString(R.string.cancel));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText(getString(R.string.confirm));
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCommodity(commodity);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sends the delete request through closeSeckill with the parsed id; onComplete's del_seckill
     * branch removes the matching row on success.
     */
    private void deleteCommodity(final SeckillCommodity2 commodity){
        int commodityID = NumberUtils.toInt(commodity.getSeckill_comm_id());
        seckillManager.closeSeckill(commodityID, new WeakReference<HttpDataManager.HttpCallback>(this));
    }
}
