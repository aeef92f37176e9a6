/*
 * Shows a pull-to-refresh list of nearby merchant entities, each of which may carry a seckill
 * commodity, a reservation, a product or another offer, and keeps live countdown text on the rows
 * that are on screen. Location changes and pull gestures go through loadProducts, which drops a
 * call when there is no city or when its timestamp is not newer than the last one. Responses for
 * "find_nearby_hot_entity_v2" arrive in onComplete, which either replaces or extends the shared
 * products list, depending on needsReload. A Runnable that reposts itself on a static Handler
 * recomputes the countdowns once a second from onResume until onStop. Tapping a row opens a detail
 * screen chosen by the entity's offer type.
 */
package com.wn.customer.fragments;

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
import com.wn.wnbase.activities.CashProductDetailsActivity;
import com.wn.wnbase.activities.PublicWelfareDetailActivity;
import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.managers.FindOutManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.catalog.Entity2;
import customer.catalog.EntityListResponse;
import customer.catalog.SeckillCommodity2;
import customer.model.ProductInfo;
import customer.coupon.model2.Product;
import customer.parse.TextViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * 商家商品广告
 */
public class CustomerAdProductsFragment extends CustomerBaseLocationSelectFragment implements
        AdapterView.OnItemClickListener,
        HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

    private PullToRefreshListView productListView;
    private NearbyEntityAdapter adapter;
    /**
     * Backing list for the adapter, the countdown task and onItemClick. Item i is shown at list
     * position i + 1 + header count, so its order must match the adapter's rows.
     */
    protected ArrayList<Entity2> products;

    /**
     * Timestamp of the last load loadProducts accepted. A later call must pass a strictly larger
     * value; onError resets it to 0 so that the next attempt goes through.
     */
    private long lastRefreshTime;
    private boolean loaded;
    /**
     * When true, the next successful response clears products before appending. A location change
     * and pull-down set it; pull-up clears it, so the new page is appended to the existing items.
     */
    protected boolean needsReload;
    protected FindOutManager locationManager;

    /**
     * Hook for subclasses, passed to the adapter in onCreateView. Its default value is an empty
     * string.
     */
    protected String getCategoryKey() {
        return "";
    }

    protected String initDistanceOptions() {
        return "";
    }

    /**
     * A single Handler shared by all instances of this class. Each instance only posts and removes
     * its own mCountdownTask.
     */
    private static Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onPrepareOptionsMenu and onOptionsItemSelected below are never
        // invoked for this fragment.
        setHasOptionsMenu(true);
        locationManager = new FindOutManager(getDataManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_ad_products, container, false);
        bindViews(view);

        // A new list is created each time the view is built, so any items loaded for an earlier
        // view are dropped. The adapter is then built around this same list.
        products = new ArrayList<>();
        productListView = (PullToRefreshListView) view.findViewById(R.id.content_list);
        // Set a listener to be invoked when the list should be refreshed.
        productListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Mode BOTH routes pull-down to onPullDownToRefresh (replace the list) and pull-up to
        // onPullUpToRefresh (append to the list).
        productListView.setOnRefreshListener(this);
        adapter = new NearbyEntityAdapter(getActivity(), getDataManager(),
                products, getCategoryKey(), initDistanceOptions());
        productListView.setAdapter(adapter);
        loaded = true;
        productListView.setOnItemClickListener(this);
        return view;
    }

    /**
     * Can run before onCreateView has built the adapter, hence the null check. The reload flag is
     * still set, so the next response replaces the list.
     */
    @Override
    protected void onLocationChanged(long refreshTime, String addressId, String cityCode, double lat, double lng) {
        if (adapter != null) {
            adapter.updateLocation(refreshTime, addressId, cityCode, lat, lng);
        }
        needsReload = true;
        loaded = true;
        loadProducts(refreshTime);
    }

    /**
     * Pull-up is paging: needsReload stays false, so the next response is appended. The call is
     * still gated by the lastRefreshTime check in loadProducts.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        needsReload = false;
        loadProducts(DateUtil.now());
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        needsReload = true;
        loadProducts(DateUtil.now());
    }

    /**
     * Runs once a second on the handler. For every item it works out the current state or the
     * remaining time, then writes the text into that item's row only if the row is currently laid
     * out.
     */
    private Runnable mCountdownTask=new Runnable() {
        public void run() {
            ArrayList<Entity2> seckillList=products;
            if(seckillList!=null && productListView != null){
                ListView lv = productListView.getRefreshableView();
                for(int i=0;i<seckillList.size();i++){
                    Entity2 entity=seckillList.get(i);
                    long beginTime;
                    long endTime;
                    long currenTime=DateUtil.toMillis(new Date());

                    // Seckill branch: the purchase window is read as today's start and end times
                    // of day. Before the start the state is 0, after the end it is 2, and
                    // otherwise it is 1. The state is stored on the commodity even when its row is
                    // off screen.
                    if(entity.hasSeckillCommodity()){
                        SeckillCommodity2 commodity=entity.seckillCommodities[0];
                        beginTime=parseTimeOfDay(commodity.getSeckill_comm_purchase_start_time(), false);
                        endTime=parseTimeOfDay(commodity.getSeckill_comm_purchase_end_time(), false);
                        int nowSt;

                        // The comparisons are strict. A time exactly equal to beginTime counts as
                        // running, and one exactly equal to endTime is not yet ended.
                        if(currenTime<beginTime){
                            nowSt=0;
                            commodity.setProcessState(nowSt);
                        }else if(currenTime>endTime){
                            nowSt=2;
                            commodity.setProcessState(nowSt);
                        }else{
                            nowSt=1;
                            commodity.setProcessState(nowSt);
                        }

                        int position=i+1;

                        //取出该view，现在显示的项的位置-可显示的item中的第一项的位置
                        int visiblePos = lv.getFirstVisiblePosition();
                        // ListView children exist only for visible rows, so child index = list
                        // position − first visible position. Example: item 4 with 1 header is at
                        // list position 6; with position 3 first on screen it is child 3.
                        // Off-screen rows give null and are skipped.
                        int offset = position - visiblePos+adapter.getHeaderCount();
                        View view = lv.getChildAt(offset);

                        if (view != null) {
                            TextView tvTime = (TextView)view.findViewById(R.id.findout_seckill_commodity_timetobegin);
                            if(view != null&&tvTime!=null){
                                // States 0 and 1 pass a split duration to the start or the end.
                                // State 2 passes null, which setSeckillTimeText never reads for
                                // that state.
                                switch(commodity.getProcessState()){
                                    case 0:
                                        setSeckillTimeText(tvTime, TimeUtil.splitDuration(currenTime,beginTime),nowSt);
                                        break;
                                    case 1:
                                        setSeckillTimeText(tvTime, TimeUtil.splitDuration(currenTime,endTime),nowSt);
                                        break;
                                    case 2:
                                        setSeckillTimeText(tvTime, null,nowSt);
                                        break;
                                }
                            }
                        }
                    }else if(entity.hasReservation()){
                        // Reservation branch. product_start_time and product_end_time are
                        // timestamps in seconds that mark the first and last day of the offer. The
                        // booking start and end fields are "HH:mm" times of day within each day.
                        ProductInfo productInfo=entity.wnReservations[0];
                        SimpleDateFormat fmt =new SimpleDateFormat("yyyy-MM-dd");
                        long beginDay = Long.valueOf(productInfo.getProduct_start_time()) * 1000L;
                        long endDay = Long.valueOf(productInfo.getProduct_end_time()) * 1000L;
                        String begin = productInfo.getBooking_start_time();
                        String end = productInfo.getBooking_end_time();
                        long current = new Date().getTime();
                        // Both times are anchored to today. Tomorrow's times are computed only
                        // when a window has already passed.
                        long begin_timeTamp = parseTimeOfDay(begin, false);
                        long end_timeTamp = parseTimeOfDay(end, false);
                        String result="";

                        // True when today is the last day of the offer. On that day a window that
                        // has passed shows as ended instead of rolling to tomorrow, and an
                        // overnight window is cut off at 23:59.
                        boolean isFinish_day=false;
                        if(fmt.format(new Date()).compareTo(fmt.format(new Date(endDay)))==0){//结束日期是今天
                            isFinish_day=true;
                        }


                        // Days are compared as formatted "yyyy-MM-dd" strings in the default time
                        // zone. This branch handles the first day, when no overnight window is
                        // carried over from yesterday.
                        if(fmt.format(new Date()).compareTo(fmt.format(new Date(beginDay)))==0){//开始时间在今天
                            //时间点不在预约区间，并且在开始之前
                            if(current < begin_timeTamp){
                                long time=begin_timeTamp-current;
                                result = "距离预约开始 "+ formatDuration(time);
                            }else if(begin.compareTo(end)>0){//预约时间段结束时间时间在开始之前
                                //现在时间在预约区间，设置报名结束时间为结束时间
                                long time=parseTimeOfDay(isFinish_day? "23:59": end, !isFinish_day)-current;
                                result = "距离预约结束 "+ formatDuration(time);
                            }else if(begin_timeTamp < current && current < end_timeTamp){
                                //现在时间在预约区间，设置报名结束时间为结束时间
                                long time=end_timeTamp-current;
                                result = "距离预约结束 "+ formatDuration(time);
                            }else{
                                //预约时间段结束了
                                if(isFinish_day){
                                    result = "预约活动已结束";
                                }else{
                                    long time=parseTimeOfDay(begin, true)-current;
                                    result="距离预约开始 "+formatDuration(time);
                                }
                            }
                        }else{
                            // A string comparison greater than zero means the window crosses
                            // midnight. This matches time order only for zero-padded "HH:mm".
                            // Example: "22:00" vs "06:00" is an overnight window.
                            if(begin.compareTo(end)>0){//预约时间段结束时间时间在开始之前

                                // Before today's end, the window opened yesterday is still
                                // running. Example: at 03:00 with 22:00–06:00, 3 hours are left.
                                if(current<end_timeTamp){//现在时间还没到预约结束时间
                                    long time=end_timeTamp-current;
                                    result = "距离预约结束 "+ formatDuration(time);
                                }else if(end_timeTamp < current && current < begin_timeTamp){
                                    //现在时间在预约结束到开始之间，设置报名开始时间
                                    long time=begin_timeTamp-current;
                                    result = "距离预约开始 "+ formatDuration(time);
                                }else{
                                    //现在时间在预约区间，设置报名结束时间为结束时间
                                    long time=parseTimeOfDay(isFinish_day? "23:59": end, !isFinish_day) -current;
                                    result = "距离预约结束 "+ formatDuration(time);
                                }
                            }else{
                                if(current < begin_timeTamp){
                                    //时间点不在预约区间，并且在开始之前，设置报名开始时间
                                    long time=begin_timeTamp-current;
                                    result = "距离预约开始 "+ formatDuration(time);
                                }else if(begin_timeTamp < current && current < end_timeTamp){
                                    //现在时间在预约区间，设置报名结束时间为结束时间
                                    long time=end_timeTamp-current;
                                    result = "距离预约结束 "+ formatDuration(time);
                                }else{
                                    //预约时间段结束了
                                    if(isFinish_day){
                                        result = "预约活动已结束";
                                    }else{
                                        long time=parseTimeOfDay(begin, true)-current;
                                        result="距离预约开始 "+formatDuration(time);
                                    }
                                }
                            }
                        }
                        // Same row lookup as in the seckill branch. The text goes into
                        // reservation_end_time if that row has the view.
                        int position=i+1;
                        //取出该view，现在显示的项的位置-可显示的item中的第一项的位置
                        int visiblePos = lv.getFirstVisiblePosition();
                        int offset = position - visiblePos+adapter.getHeaderCount();
                        View view = lv.getChildAt(offset);
                        if (view != null) {
                            TextView tvReservationTime = (TextView)view.findViewById(R.id.reservation_end_time);
                            if(tvReservationTime!=null) {
                                tvReservationTime.setText(result);
                            }
                        }
                    }else if(entity.hasProducts()){
                        // Product branch. It follows the same day and window logic as the
                        // reservation branch, using the product's booking fields and the "预订"
                        // wording. The result goes into product_end_time.
                        Product product=entity.wnProducts[0];
                        SimpleDateFormat fmt =new SimpleDateFormat("yyyy-MM-dd");
                        long beginDay=Long.valueOf(product.getProduct_start_time())*1000L;
                        long endDay=Long.valueOf(product.getProduct_end_time())*1000L;


                        String begin =product.getProduct_book_start_time();
                        String end = product.getProduct_book_end_time();
                        long current = new Date().getTime();
                        long begin_timeTamp = parseTimeOfDay(begin, false);
                        long end_timeTamp = parseTimeOfDay(end, false);

                        String result="";

                        boolean isFinish_day=false;
                        if(fmt.format(new Date()).compareTo(fmt.format(new Date(endDay)))==0){//结束日期是今天
                            isFinish_day=true;
                        }

                        if(fmt.format(new Date()).compareTo(fmt.format(new Date(beginDay)))==0){//开始时间在今天
                            //时间点不在预约区间，并且在开始之前
                            if(current < begin_timeTamp){
                                long time=begin_timeTamp-current;
                                result = "距离预订开始 "+ formatDuration(time);
                            }else if(begin.compareTo(end)>0){//预约时间段结束时间时间在开始之前
                                //现在时间在预约区间，设置报名结束时间为结束时间
                                long time=parseTimeOfDay(isFinish_day? "23:59": end, !isFinish_day)-current;
                                result = "距离预订结束 "+ formatDuration(time);
                            }else if(begin_timeTamp < current && current < end_timeTamp){
                                //现在时间在预约区间，设置报名结束时间为结束时间
                                long time=end_timeTamp-current;
                                result = "距离预订结束 "+ formatDuration(time);
                            }else{
                                //时间段结束了
                                if(isFinish_day){
                                    result = "预订活动已结束";
                                }else{
                                    long time=parseTimeOfDay(begin, true)-current;
                                    result="距离预订开始 "+formatDuration(time);
                                }
                            }
                        }else{
                            if(begin.compareTo(end)>0){//预约时间段结束时间时间在开始之前

                                if(current<end_timeTamp){//现在时间还没到结束时间
                                    long time=end_timeTamp-current;
                                    result = "距离预订结束 "+ formatDuration(time);
                                }else if(end_timeTamp < current && current < begin_timeTamp){
                                    //现在时间在预约结束到开始之间，设置报名开始时间
                                    long time=begin_timeTamp-current;
                                    result = "距离预订开始 "+ formatDuration(time);
                                }else{
                                    //现在时间在预约区间，设置报名结束时间为结束时间
                                    long time=parseTimeOfDay(isFinish_day? "23:59": end, !isFinish_day) -current;
                                    result = "距离预订结束 "+ formatDuration(time);
                                }
                            }else{
                                if(current < begin_timeTamp){
                                    //时间点不在预约区间，并且在开始之前，设置报名开始时间
                                    long time=begin_timeTamp-current;
                                    result = "距离预订开始 "+ formatDuration(time);
                                }else if(begin_timeTamp < current && current < end_timeTamp){
                                    //现在时间在预约区间，设置报名结束时间为结束时间
                                    long time=end_timeTamp-current;
                                    result = "距离预订结束 "+ formatDuration(time);
                                }else{
                                    //预约时间段结束了
                                    if(isFinish_day){
                                        result = "预订活动已结束";
                                    }else{
                                        long time=parseTimeOfDay(begin, true)-current;
                                        result="距离预订开始 "+formatDuration(time);
                                    }
                                }
                            }
                        }
                        int position=i+1;
                        //取出该view，现在显示的项的位置-可显示的item中的第一项的位置
                        int visiblePos = lv.getFirstVisiblePosition();
                        int offset = position - visiblePos+adapter.getHeaderCount();
                        View view = lv.getChildAt(offset);
                        if (view != null) {
                            TextView tvProductTime = (TextView)view.findViewById(R.id.product_end_time);
                            if(tvProductTime!=null) {
                                tvProductTime.setText(result);
                            }
                        }


                    }
                }
            }
            // Reposts itself unconditionally, so the loop stops only when removeCallbacks runs (in
            // onStop, or in updateLocation just before a new post).
            handler.postDelayed(mCountdownTask,1000);
        }
    };

    /**
     * Removes any pending run before posting, so repeated onResume calls never leave two loops
     * ticking twice a second.
     */
    private void updateLocation() {
        getDistanceKey();
        handler.post(mCountdownTask);
    }

    /**
     * Hook called after each accepted load. It does nothing by default.
     */
    protected void restoreDistanceFilter() {
    }

    /**
     * Exits early when no city is set or when refreshTime is not strictly newer than
     * lastRefreshTime. Example: with lastRefreshTime 500, a call with 500 is dropped and a call
     * with 501 is accepted.
     */
    public void loadProducts(long refreshTime) {
        if (TextUtils.isEmpty(currentCity)) {
            Log.d("CustomerAdProductsFragment", "currentCity is empty ");
            return;
        }

        if (refreshTime <= lastRefreshTime) {
            Log.d("CustomerAdProductsFragment", "currentCity refreshTime " + refreshTime + " " + lastRefreshTime);
            return;
        }

        Log.d("CustomerAdProductsFragment", "refreshTime = " + products.size()
                + currentLat + " "
                + currentLng + " "
                + distanceKey + " "
                + currentCity
                + loadAddressOptions());

        // Recorded only after both checks pass, so a dropped call does not move the watermark.
        lastRefreshTime = refreshTime;
        restoreDistanceFilter();
    }

    /**
     * Hook for subclasses. The default returns null, which the log line above prints as "null".
     */
    protected ArrayList<String> loadAddressOptions() {
        return null;
    }

    @Override
    public void onStart2(String queryString) {
        if (!isReady()) {
            return;
        }
    }

    /**
     * Handles only "find_nearby_hot_entity_v2". The refresh spinner is stopped before the success
     * check, so it also stops on failure. A null error text shows no message.
     */
    @Override
    public void onComplete(String queryString, Boolean succeeded, String result, Object object) {
        if (!isReady()) {
            return;
        }
        if (queryString.equalsIgnoreCase("find_nearby_hot_entity_v2")) {
            productListView.onRefreshComplete();
            if (!succeeded) {
                if (result != null) {
                    showErrorMessage(result);
                }
                return;
            }

            EntityListResponse entityListResponse = (EntityListResponse) object;
            // If the response has no entity array, the list is left as it is and needsReload stays
            // set for the next response.
            if (entityListResponse.getEntities() != null) {
                Log.d("CustomerAdProductsFragment", "mProducts size = " + products.size());
                // The flag is cleared here, so only the first successful response after a reload
                // request replaces the list.
                if (needsReload) {
                    needsReload = false;
                    products.clear();
                }
                // Appends in response order. The adapter is given the same list and notified, so
                // rows and indexes stay in step.
                Collections.addAll(products, entityListResponse.getEntities());
                adapter.setEntities(products);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onError(String queryString, int code) {
        if (!isReady()) {
            return;
        }
        // Resetting the watermark to 0 means any later refreshTime passes the check in
        // loadProducts, so a failed load can be retried.
        lastRefreshTime = 0;
        productListView.onRefreshComplete();
    }

    /**
     * Turns "HH:mm" into today's epoch milliseconds at that time with seconds set to 0, or
     * tomorrow's if is_reverse is true. An empty or null input gives 0. Example: "09:30" gives
     * today 09:30:00.
     */
    private long parseTimeOfDay(String hours, boolean is_reverse) {
        long result = 0;
        if (TextUtils.isEmpty(hours) == false) {
            Calendar current = Calendar.getInstance();
            String a[] = hours.split(":");
            int hour =Integer.parseInt(a[0]);
            int min =Integer.parseInt(a[1]);
            // The lenient Calendar rolls DAY_OF_MONTH + 1 past the month end, so the 31st + 1
            // becomes the 1st of the next month.
            current.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH) + (is_reverse == true ? 1 : 0), hour, min, 0);
            result = current.getTimeInMillis();
        }
        return result;
    }

    //0.即将开始 1.正在进行 2.已结束
    public void setSeckillTimeText(TextView tvTime,int[] result,int state) {
        // The state follows the countdown convention: 0 = upcoming, 1 = running, 2 = ended. For 0
        // and 1, result is read as [day, hour, minute, second].
        switch (state){
            case 0:
            case 1:
                int second=result[3];
                int minute=result[2];
                int hour=result[1];
                int day=result[0];
                // When the day count is positive, a four-argument start or end string is used;
                // otherwise an hour-level string is used. Each number is coloured through
                // StringUtils.colorText and rendered with Html.fromHtml.
                tvTime.setText(Html.fromHtml(day>0?getString(state==0?R.string.findout_seckill_item_time_start:R.string.findout_seckill_item_time_end,
                        StringUtils.colorText(String.valueOf(day),"#e65757"),StringUtils.colorText(String.valueOf(hour),"#e65757"),StringUtils.colorText(String.valueOf(minute),"#e65757"),StringUtils.colorText(String.valueOf(second),"#e65757"))
                        :getString(state==0?R.string.findout_seckill_item_time_start_hour:R.string.findout_seckill_item_time_end_hour,
                        StringUtils.colorText(String.valueOf(hour),"#e65757"),StringUtils.colorText(String.valueOf(minute),"#e65757"),StringUtils.colorText(String.valueOf(second),"#e65757"))));
                break;
            case 2:
                tvTime.setText(getText(R.string.findout_seckill_item_end_seckill));
                TextViewHelper.setTextColorRes(tvTime, context, R.color.LightRed);
                break;
        }
    }

    /**
     * Formats milliseconds as zero-padded "HH:mm:ss". Hours are not wrapped at 24. Example:
     * 3,725,000 ms → 1 h, 2 min, 5 s → "01:02:05"; 90,000,000 ms → "25:00:00".
     */
    private String formatDuration(long duration) {
        StringBuilder sb = new StringBuilder();
        long hour = duration / (1000 * 60 * 60);
        long min = (duration / (1000 * 60)) % 60;
        long second = (duration / 1000) % 60;
        sb.append(hour < 10 ? "0" + hour : hour).append(":").
                append(min < 10 ? "0" + min : min).append(":").
                append(second < 10 ? "0" + second : second);
        return sb.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLocation();
    }

    /**
     * Cancels any pending run of this fragment's countdown task on the shared handler.
     */
    private void getDistanceKey() {
        if(handler!=null)
            handler.removeCallbacks(mCountdownTask);
    }

    @Override
    public void onStop() {
        // Stops the countdown while the fragment is not visible, so the loop does not keep
        // reposting itself.
        getDistanceKey();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps a list position back to an index as position − 1 − header count. Example: with 1
     * header, position 2 opens products[0].
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or below the header count are header rows and are ignored.
        if(position>adapter.getHeaderCount()){
            Entity2 entity = products.get(position-1-adapter.getHeaderCount());
            // The checks run in a fixed order and the first match wins, so an entity with several
            // offers opens the screen of the earliest one.
            if(entity.hasSeckillCommodity()){
                int commodityId =  entity.getCommodityID();
                Intent intent = new Intent(context, CustomerSeckillCommodityActivity.class);
                intent.putExtra("seckill_commodity_id",commodityId);
                startActivity(intent);
            }else if(entity.hasVoucherCommodity()){
                int commodityId =  entity.getCommodityID();
                Intent intent = new Intent(context, CustomerCouponsDetailsActivity.class);
                intent.putExtra("coupons_id",commodityId);
                startActivity(intent);
            }else if(entity.hasProducts()){
                int commodityId =  entity.getCommodityID();
                Intent intent = new Intent(context, CoustomerProductDetailsActivity.class);
                intent.putExtra("product_id",commodityId);
                startActivity(intent);
            }else if(entity.hasReservation()){
                int commodityId =  entity.getCommodityID();
                Intent intent=new Intent(context, ReservationDetailsActivity.class);
                intent.putExtra("reservation_id",commodityId);
                startActivity(intent);
            }else if(entity.hasPublicWelfare()){
                int commodityId =  entity.getCommodityID();
                Intent intent=new Intent(context, PublicWelfareDetailActivity.class);
                // This screen receives the commodity ID as a String, unlike the int extras above.
                intent.putExtra("product_id",commodityId+"");
                startActivity(intent);
            }else if(entity.hasSpotProducts()){
                // Here the ID is put as a long extra, so the receiving screen must read it as a
                // long.
                long entityId = entity.getCommodityID();
                Intent detail = new Intent(context, CashProductDetailsActivity.class);
                detail.putExtra("product_id",entityId);
                startActivity(detail);
            }else {
                // Fallback when no offer type matches: opens the merchant's own page by entity_id.
                Intent intent = new Intent(context, CustomerEntityActivity.class);
                intent.putExtra("entity_id", entity.getEntity_id());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first drops every existing item, so the menu holds only the cart entry, however
        // often it is prepared.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_cart, menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cart action is consumed here. Other items fall through to the superclass.
        if (item.getItemId() == R.id.action_cart){
            Intent intent = new Intent(context, ShoppingCartActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
