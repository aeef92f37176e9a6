/*
 * Shows a pull-to-refresh list of nearby flash-sale commodities, filtered by a distance option and
 * centred on either the device location or a chosen saved address. loadCommodities asks
 * locationManager for the next page, using the current list size as the offset. onComplete appends
 * the returned items to the list kept in the fragment state, and the adapter reads that list
 * directly. A handler re-runs updateRunnable every second to recompute each item's state and
 * refresh the countdown text of visible rows. The distance index is shared through SettingsStore
 * and AppSession, and bus events or onResume make the fragment reload when it changes elsewhere.
 */
package com.wn.customer.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.wnbase.activities.CommonAddressActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.SettingsStore;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import com.squareup.otto.Subscribe;
import customer.account.AppSession;
import customer.account.CommonAddress;
import customer.entity.DistanceOption;
import customer.tagged.EmptyTagOne;
import customer.tagged.DataChange;
import customer.catalog.SeckillCommodity2;
import customer.catalog.SeckillCommoditiesResult;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.parse.TextViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 秒杀商品列表
 */
public class CustomerNearbySeckillListFragment extends CustomerEntityListFragment implements
        ActionBar.OnNavigationListener,
        AdapterView.OnItemClickListener {
    /**
     * Static, so every instance posts to the same handler; onDestroyView removes this fragment's
     * runnable from it.
     */
    private static Handler handler2 = new Handler();
    /**
     * Written by updateSeckillState on each bind, so it holds the length, in ms, of whichever item
     * was bound most recently.
     */
    private long seckillDurationMillis; // 这个秒杀的总时长
    private SeckillCommodityAdapter adapter2;
    /**
     * Lives in the fragment state object returned by getFragmentState, so the index, the
     * first-load flag and the loaded list are reached through startTicker rather than through
     * plain fields.
     */
    protected static class SeckillListState extends ListState {
        /**
         * Position in distanceOptions; a value at or past its size is reset to 1 when read from
         * settings.
         */
        private int mCurrentDistanceFilterIndex;
        /**
         * Set only when the fragment is created without saved state, so the first onResume skips
         * the distance check that onCreate has just done.
         */
        private boolean mFirstLoad;
        /**
         * Null until the first successful response; before a full reload it is cleared, not set
         * back to null.
         */
        private ArrayList<SeckillCommodity2> seckillCommodityList;
    }
    /**
     * While posted, ticks once a second. For every loaded item it derives state 0 (before start),
     * 1 (running) or 2 (ended) from today's purchase start and end times, then rewrites the
     * countdown of the rows currently on screen.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs even when there is no list yet; the repost at the end keeps the tick alive
            // until data arrives.
            ArrayList<SeckillCommodity2> seckillCommodityList = startTicker().seckillCommodityList;
            if (seckillCommodityList != null) {
                ListView listView = entityListView.getRefreshableView();
                for (int i = 0; i < seckillCommodityList.size(); i++) {
                    SeckillCommodity2 seckillCommodity = seckillCommodityList.get(i);
                    // 根据每个项活动的时间来设定他的状态
                    long timeOfStartSeckill = parseTimeToMillis(seckillCommodity.getSeckill_comm_purchase_start_time());
                    long timeOfEndSeckill = parseTimeToMillis(seckillCommodity.getSeckill_comm_purchase_end_time());
                    long timeNow = DateUtil.toMillis(new Date());
                    // Example: start 10:00, end 12:00 and now 11:15 give state 1 and a countdown
                    // to 12:00. At exactly 12:00 neither test holds, so the state is still 1.
                    if (timeNow < timeOfStartSeckill) {
                        seckillCommodity.setProcessState(0);
                    } else if (timeNow > timeOfEndSeckill) {
                        seckillCommodity.setProcessState(2);
                    } else {
                        seckillCommodity.setProcessState(1);
                    }

                    // Child views cover only the visible window, so the item index is shifted by
                    // the first visible position, plus the one-row offset that onItemClick also
                    // removes. With first visible position 3, item 5 maps to child 3. Items that
                    // are off screen give null and are skipped.
                    View view = listView.getChildAt(i + 1 - listView.getFirstVisiblePosition());
                    if (view == null) {
                        continue;
                    }
                    View timeToBeginView = view.findViewById(R.id.findout_seckill_commodity_timetobegin);
                    if (timeToBeginView == null) {
                        continue;
                    }
                    TextView timeToBeginText = (TextView) timeToBeginView;
                    // 根据当前状态更新倒计时文字
                    int oldState = seckillCommodity.getProcessState();
                    switch (seckillCommodity.getProcessState()) {
                        case 0:
                            setTimeText(timeToBeginText, TimeUtil.formatTimeDiff(timeNow, timeOfStartSeckill), oldState);
                            break;
                        case 1:
                            setTimeText(timeToBeginText, TimeUtil.formatTimeDiff(timeNow, timeOfEndSeckill), oldState);
                            break;
                        case 2:
                            // 已经结束
                            setTimeText(timeToBeginText, null, oldState);
                            break;
                    }
                }
            }
            // Reposts itself. startPolling starts the loop, and only removeCallbacks in
            // onDestroyView stops it.
            handler2.postDelayed(updateRunnable, 1000);
        }
    };
    /**
     * Returns the shared state cast to SeckillListState; createFragmentState supplies that type.
     */
    public SeckillListState startTicker() {
        return (SeckillListState) getFragmentState();
    }
    @Override
    protected BaseFragment.FragmentState createFragmentState() {
        return new SeckillListState();
    }
    /**
     * Read from the arguments, with 102 when the key is missing; stays 0 when there are no
     * arguments at all.
     */
    private int category;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            category = this.getArguments().getInt("category", 102);
        }
        // init distances info
        initDistanceOptions();
        // On recreation the saved fragment state already holds the index and the list, so settings
        // are only read on a fresh start.
        if (savedInstanceState == null) {
            // first time to load
            // distance filter index
            String savedIndex = SettingsStore.getSetting("PREFERRED_DISTANCE_INDEX");
            if (TextUtils.isEmpty(savedIndex)) {
                startTicker().mCurrentDistanceFilterIndex = 1;   // 默认距离索引为1
            } else {
                startTicker().mCurrentDistanceFilterIndex = Integer.parseInt(savedIndex);
            }
            // Handles a stored index beyond the option list; for example, 9 with seven options
            // falls back to 1.
            if (startTicker().mCurrentDistanceFilterIndex >= distanceOptions.size()) {
                startTicker().mCurrentDistanceFilterIndex = 1;
            }
            // Publishes the filter value; for example, index 1 gives "1km".
            AppSession.getInstance().distanceFilter = getDistanceFilterString();
            startTicker().mFirstLoad = true;
        }
        getActivity().setTitle(getString(R.string.SECOND_KILL));
        // Starts the one-second countdown loop; onResume posts it as well.
        startPolling();
    }
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Changes are ignored while loading: the bar is set back to the current distance, and false
        // reports the selection as not handled.
        if (stateView.getState() == StateView.State.STATE_LOADING) {
            activity.getSupportActionBar().setSelectedNavigationItem(startTicker().mCurrentDistanceFilterIndex);
            return false;
        }
        // The index is saved to settings before the event is posted. A type 8 DataChange handled
        // by this fragment's dataChange then finds the stored index equal to the current one and
        // does not reload a second time.
        startTicker().mCurrentDistanceFilterIndex = itemPosition;
        AppSession.getInstance().distanceFilter = getDistanceFilterString();
        SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX", "" + startTicker().mCurrentDistanceFilterIndex);
        // Clearing the list rather than nulling it makes the following reload request offset 0
        // with the new distance.
        if (startTicker().seckillCommodityList != null) {
            startTicker().seckillCommodityList.clear();
        }
        adapter2.notifyDataSetChanged();
        onAddressChanged();
        WNBaseApplication.getBus().post(new DataChange(8, 2));
        return true;
    }
    @Override
    public void onResume() {
        startPolling();
        super.onResume();
        // Skipped once after a fresh onCreate, which has just read the setting. On later resumes,
        // a distance changed on another screen triggers a reload here.
        if (!startTicker().mFirstLoad) {
            // reload list if mCurrentDistanceFilterIndex changed
            reloadIfDistanceChanged();
        }
        startTicker().mFirstLoad = false;
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears the menu first so that inflating on each preparation does not add duplicate
        // items.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_location, menu);
        super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The popup is anchored to the toolbar view with this id, looked up in the activity.
        if (item.getItemId() == R.id.action_nearby) {
            View mainMenuView = activity.findViewById(R.id.action_nearby);
            showDistanceMenu(mainMenuView);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds a popup of location choices: the inflated menu items plus one entry per saved
     * address, with ids 1..n in list order. Choosing an entry sets or clears AppSession's current
     * address and reloads the list from offset 0. The address-manager entry only opens
     * CommonAddressActivity. Nothing is shown when there is no saved-address list.
     */
    protected void showDistanceMenu(View view) {
        if (activity != null) {
            final PopupMenu popMenu = new PopupMenu(activity, view);
            popMenu.getMenuInflater().inflate(R.menu.nearby_drop_down_menu, popMenu.getMenu());
            final Menu menu = popMenu.getMenu();
            final ArrayList<CommonAddress> result = AppSession.getInstance().getCommonUseAddress();
            if (result != null) {
                // Ids start at 1, so an item id k maps back to result.get(k - 1).
                for (int k = 1; k <= result.size(); k++) {
                    CommonAddress address = result.get(k - 1);
                    menu.add(0, k, k, address.getAddressName());
                }
                popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem i) {
                        i.setChecked(true);
                        if (i.getItemId() == R.id.action_addr_manager) {
                            Intent intent = new Intent(getActivity(), CommonAddressActivity.class);
                            startActivity(intent);
                        } else {
                            if (i.getItemId() == R.id.action_current_addr) {
                                AppSession.getInstance().currentAddressInfo = null;
                                // 获得不到定位信息，吐司一下
                                if (!getListState().mLocationGotten) {
                                    showMessage(getString(R.string.get_current_location_failure));
                                    return true;
                                }
                            } else if (i.getItemId() == result.size() + 1) {
                                AppSession.getInstance().currentAddressInfo = null;
                            } else {
                                AppSession.getInstance().currentAddressInfo = result.get(i.getItemId() - 1);
                            }
                            if (startTicker().seckillCommodityList != null) {
                                startTicker().seckillCommodityList.clear();
                            }
                            if (adapter2 != null) adapter2.notifyDataSetChanged();
                            // The list was just cleared, so this requests offset 0 around the new
                            // centre.
                            loadCommodities();
                            popMenu.dismiss();
                        }
                        return true;
                    }
                });
                // Walks every item from index 1, treating index 1 as the current-address entry and
                // each later index i as address i - 2. It ticks the entry that matches
                // AppSession's current address.
                for (int i = 1; i < popMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popMenu.getMenu().getItem(i);
                    menuItem.setCheckable(true);
                    if (i == 1) {
                        // current address
                        if (AppSession.getInstance().currentAddressInfo == null) {
                            menuItem.setChecked(true);
                        }
                    } else if (i <= popMenu.getMenu().size() - 1) {
                        CommonAddress address = result.get(i - 2);
                        // Addresses with a longitude of 0.0 are hidden and disabled, so they
                        // cannot be chosen.
                        if (address.getLng() == 0.0 && address.getLng() == 0.0) {
                            menuItem.setEnabled(false);
                            menuItem.setVisible(false);
                        } else {
                            menuItem.setVisible(true);
                            if (AppSession.getInstance().currentAddressInfo != null &&
                                    address.getAddressID() == AppSession.getInstance().currentAddressInfo.getAddressID()) {
                                menuItem.setChecked(true);
                            }
                        }
                    }
                }
                popMenu.show();
            }
        }
    }
    @Subscribe
    public void locationInitialized(EmptyTagOne event) {
        // The first location event marks the location as known and, when no saved address is
        // chosen, reloads around it; later events only log.
        Log.d("CustomerFindoutSeckillListFragment", "onLocationInitializedEventEvent");
        // get location first time
        if (getListState().mLocationGotten) {
            Log.d("CustomerFindoutSeckillListFragment", "onLocationInitializedEventEvent");
        } else {
            getListState().mLocationGotten = true;
            if (AppSession.getInstance().currentAddressInfo == null) {
                Log.d("CustomerFindoutSeckillListFragment", "refreshEntityInfo");
                onAddressChanged();
            }
        }
    }
    @Override
    public void onDestroyView() {
        // Stops the tick; removeCallbacks takes only this fragment's runnable off the shared
        // handler.
        if (handler2 != null) handler2.removeCallbacks(updateRunnable);
        // Pairs with the register call in onCreateView, so the bus handlers run only between view
        // creation and view destruction.
        WNBaseApplication.getBus().unregister(this);
        super.onDestroyView();
    }
    private void startPolling() {
        if (handler2 != null) {
            handler2.post(updateRunnable);
        }
    }
    /**
     * 根据起始时间和当前时间的差值，设置时间并改变 秒杀的状态(未开始、已开始进行中和已经结束)
     * @param seckillCommodity 秒杀商品
     * @return 返回距离开始时间的时间差，单位是ms
     */
    private long updateSeckillState(SeckillCommodity2 seckillCommodity) {
        // Unlike updateRunnable, this treats the start and end fields as epoch seconds and
        // multiplies them by 1000 into ms. Example: start 1000 and end 4600 give a duration of
        // 3,600,000 ms. At 4600 s plus 1 ms, timeToStart is -3,600,001; its size exceeds the
        // duration, so the state is 2. At exactly 4600 s the two sizes are equal, so the state
        // stays 1.
        long timeOfStartSeckill = Long.valueOf(seckillCommodity.getSeckill_comm_start_time()) * 1000;
        long timeOfEndSeckill = Long.valueOf(seckillCommodity.getSeckill_comm_end_time()) * 1000;
        // 获取这个秒杀的总时长
        seckillDurationMillis = timeOfEndSeckill - timeOfStartSeckill;
        // Positive means the sale has not started; negative means it started that many ms ago.
        long timeToStartSeckill = timeOfStartSeckill - TimeUtil.getCurrentTimeMillis(Locale.CHINA); //  如果该商品距离秒杀的时间差
        if (timeToStartSeckill > 0) {
            seckillCommodity.setProcessState(0);
        } else if (Math.abs(timeToStartSeckill) > seckillDurationMillis) {
            // 已经结束
            seckillCommodity.setProcessState(2);
        } else {
            // 进行中
            seckillCommodity.setProcessState(1);
        }
        return timeToStartSeckill;
    }
    /**
     * Reads the state's list on every call instead of keeping its own copy, so a refresh only
     * needs to clear or append to that list and then call notifyDataSetChanged.
     */
    public class SeckillCommodityAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public SeckillCommodityAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            // Zero until a response has created the list.
            return startTicker().seckillCommodityList == null ? 0 : startTicker().seckillCommodityList.size();
        }
        @Override
        public Object getItem(int position) {
            return startTicker().seckillCommodityList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SeckillCommodity2 seckillCommodity2 = ((SeckillCommodity2) getItem(position));
            // New rows get a ViewHolder stored as the tag, and recycled rows reuse it, so
            // findViewById runs once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.customer_findout_seckill_commodity_item, null);
                ViewHolder holder = new ViewHolder(convertView);
                // 把数据绑定到界面上，数据格式化一下
                bindCommodityView(holder, seckillCommodity2);
                convertView.setTag(holder);
                return convertView;
            } else {
                // 把数据绑定到界面上，数据格式化一下
                ViewHolder holder = (ViewHolder) convertView.getTag();
                bindCommodityView(holder, seckillCommodity2);
                return convertView;
            }
        }
    }
    /**
     *把数据绑定到界面上，数据格式化一下
     */
    public void bindCommodityView(ViewHolder holder, SeckillCommodity2 item) {
        // Also stores the state and the ms-to-start on the item; the countdown text itself is left
        // to updateRunnable.
        if (item != null) {
            // 根据开始和结束时间以及当前时间，计算时间状态，有以下三种状态：
            // 0: 未开始; 1: 已经开始; 2: 已经结束;
            long timeToStartSeckill = updateSeckillState(item); // 获取该商品距离开始的时间，单位ms
            item.setTimeToStartSeckill(timeToStartSeckill);
            // 配置图片
            ArrayList<String> imageList = item.getSeckill_comm_image_list();
            // Only the first image is shown; an empty or missing list falls back to a placeholder
            // drawable.
            if (imageList != null && imageList.size() > 0) {
                imageLoader.displayImage(ImageUrlHelper.toFullUrl(imageList.get(0)), holder.image, imageOptions);
            } else {
                holder.image.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
            }
            // 设置产品名称
            holder.nameText.setText(item.getSeckill_comm_name());

            // 专享秒杀且账户尚未参与时显示专享价
            if (item.seckill_comm_is_special_seckill.equals("1") && item.account_has_special_seckill.equals("0")) {
                String priceText = getString(R.string.findout_seckill_item_current_price, item.seckill_comm_special_seckill_price);
                holder.currentPriceText.setText(priceText);
            } else {
                String priceText = getString(R.string.findout_seckill_item_current_price, item.getSeckill_comm_current_price());
                holder.currentPriceText.setText(priceText);
            }
            String priceText = getString(R.string.findout_seckill_item_old_price, item.getSeckill_comm_old_price());
            holder.oldPriceText.setText(priceText);
            // 添加删除线
            TextViewHelper.strikeThrough(holder.oldPriceText);
            String soldNum = getString(R.string.findout_seckill_item_sold, item.getSeckill_comm_sold());
            holder.soldText.setText(soldNum);
            // Remaining stock is amount minus sold, both parsed as integers; for example, 50 and
            // 12 give "38".
            String remainNum = String.valueOf(Integer.valueOf(item.getSeckill_comm_amount()) - Integer.valueOf(item.getSeckill_comm_sold()));
            holder.remainText.setText(getString(R.string.findout_seckill_item_remain, remainNum));

            // 显示只自提还是可送货
            item.getSeckill_comm_shipping();
            // Any positive shipping value shows the delivery icon. Zero or less hides it with
            // INVISIBLE, so it keeps its space.
            int shippingValue = NumberUtils.toInt(item.getSeckill_comm_shipping());
            holder.pickupIcon.setVisibility(View.VISIBLE);

            if (shippingValue > 0) {
                holder.pickupIcon.setImageResource(R.drawable.findout_seckill_item_send);
            } else {
                holder.pickupIcon.setVisibility(View.INVISIBLE);
            }

            // The coin icon is shown when getIsSupportCoin() returns 0 and hidden for any other
            // value.
            if (item.getIsSupportCoin() == 0) {
                holder.coinIcon.setVisibility(View.VISIBLE);
                holder.coinIcon.setImageResource(R.drawable.findout_seckill_item_coin);
            } else {
                holder.coinIcon.setVisibility(View.INVISIBLE);
            }
            // 距离
            holder.distanceText.setText(item.getEntity_distance());
        }
    }
    /**
     * Turns "HH:mm" into today's date at that hour and minute, with seconds set to 0, in local
     * time; for example, "09:30" gives 09:30:00 today. An empty or null string gives 0.
     */
    private long parseTimeToMillis(String timeString) {
        // 时间为空时返回0，否则为今天该时刻(HH:mm)的毫秒数
        long millis;
        if (TextUtils.isEmpty(timeString)) {
            millis = 0;
        } else {
            Calendar calendar = Calendar.getInstance();
            String[] temp = timeString.split(":");
            int hourOfDay = Integer.parseInt(temp[0]);
            int minute = Integer.parseInt(temp[1]);
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE), hourOfDay, minute, 0);
            millis = calendar.getTimeInMillis();
        }
        return millis;
    }
    @Override
    public void onComplete(String apiName, Boolean success, String error,
                           Object result) {
        // Results that arrive after the fragment is no longer active are dropped.
        if (isFragmentActive()) {
            // Clears the loading state for any API result, before checking which call it was.
            stateView.setState(StateView.State.STATE_NULL);
            if (apiName.equalsIgnoreCase("find_nearby_second_kill_commodity")) {
                entityListView.onRefreshComplete();
                // On failure the list is left as it was, and an error is shown only when it is not
                // null.
                if (!success) {
                    if (error != null) showMessage(error);
                } else {
                    SeckillCommoditiesResult data;
                    data = (SeckillCommoditiesResult) result;
                    // Appends rather than replaces, since loadCommodities asked for the page that
                    // starts at the current size.
                    if (data.getEntities() != null) {
                        if (startTicker().seckillCommodityList == null) {
                            startTicker().seckillCommodityList = new ArrayList<SeckillCommodity2>();
                        }
                        for (SeckillCommodity2 item : data.getEntities()) {
                            startTicker().seckillCommodityList.add(item);
                        }
                        // The empty view reflects the whole list, not just this page.
                        if (startTicker().seckillCommodityList.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.INVISIBLE);
                        }
                        adapter2.notifyDataSetChanged();
                        // shouldScrollTop is false when the request was made with an empty list,
                        // so a fresh load jumps back to the first row, while appended pages keep
                        // the scroll position.
                        if (!shouldScrollTop) {
                            entityListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    entityListView
                                            .getRefreshableView()
                                            .setSelection(0);
                                }
                            });
                        }
                    }
                }
            }
        }
    }
    /**
     * Holds each row's child views, looked up once; timeToBeginText is found here, but
     * updateRunnable looks that view up again by id.
     */
    class ViewHolder {
        public ImageView image;
        public ImageView coinIcon;
        public ImageView pickupIcon;
        public TextView nameText;
        public TextView currentPriceText;
        public TextView oldPriceText;
        public TextView soldText;
        public TextView remainText;
        public TextView timeToBeginText;
        public TextView distanceText;
        ViewHolder(View convertView) {
            image = (ImageView) convertView
                    .findViewById(R.id.findout_seckill_commodity_image);
            coinIcon = (ImageView) convertView
                    .findViewById(R.id.findout_seckill_commodity_support_coin);
            pickupIcon = (ImageView) convertView
                    .findViewById(R.id.findout_seckill_commodity_pickup_way);
            nameText = (TextView) convertView
                    .findViewById(R.id.findout_seckill_commodity_name);
            currentPriceText = (TextView) convertView
                    .findViewById(R.id.findout_seckill_commodity_current_price);
            oldPriceText = (TextView) convertView
                    .findViewById(R.id.findout_seckill_commodity_old_price);
            soldText = (TextView) convertView
                    .findViewById(R.id.findout_seckill_commodity_sold);
            remainText = (TextView) convertView
                    .findViewById(R.id.findout_seckill_commodity_remained);
            timeToBeginText = (TextView) convertView
                    .findViewById(R.id.findout_seckill_commodity_timetobegin);
            distanceText = (TextView) convertView
                    .findViewById(R.id.findout_seckill_commodity_distance);
        }
    }
    // distance filter options
    private ArrayList<DistanceOption> distanceOptions;
    /**
     * Order matters: the stored index, the action bar navigation position and the fallback 1 all
     * refer to positions in this list, and index 1 is "1km".
     */
    private void initDistanceOptions() {
        distanceOptions = new ArrayList<DistanceOption>();
        distanceOptions.add(new DistanceOption(getString(R.string.within_500m), "500m"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_1km), "1km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_2km), "2km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_5km), "5km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_10km), "10km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_20km), "20km"));
        distanceOptions.add(new DistanceOption(getString(R.string.within_50km), "50km"));
    }
    private String getDistanceFilterString() {
        int currentIndex = startTicker().mCurrentDistanceFilterIndex;
        String distanceString;
        // An out-of-range index falls back to "1km", the same value as the default index 1.
        // Example: index 3 gives "5km".
        if (currentIndex >= distanceOptions.size()) {
            distanceString = "1km";
        } else {
            distanceString = distanceOptions.get(currentIndex).value;
        }
        return distanceString;
    }
    /**
     * Centres the query on AppSession's chosen address, or on the tracked device location when
     * none is chosen, and pages by the current list size.
     */
    protected void loadCommodities() {
        String distanceFilter = getDistanceFilterString();
        updateAddressText();
        double lat;
        double lng;
        if (AppSession.getInstance().currentAddressInfo == null) {
            lat = LocationTracker.getInstance().getLatitude();
            lng = LocationTracker.getInstance().getLongitude();
        } else {
            lat = AppSession.getInstance().currentAddressInfo.getLat();
            lng = AppSession.getInstance().currentAddressInfo.getLng();
        }
        if (startTicker().seckillCommodityList == null) {
            // No list yet means the first page, at offset 0; shouldScrollTop keeps its previous
            // value in this case.
            locationManager.findNearbySecondKillCommodity(0, lat, lng, distanceFilter, new WeakReference<HttpDataManager.HttpCallback>(this));
        } else {
            // Example: with 20 items loaded, the next request uses offset 20 and shouldScrollTop
            // is true, so onComplete keeps the scroll position.
            shouldScrollTop = startTicker().seckillCommodityList.size() != 0;
            int currentOffset = startTicker().seckillCommodityList.size();
            locationManager.findNearbySecondKillCommodity(currentOffset, lat, lng, distanceFilter, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_customer_nearby_seckill, container, false);
        // list view
        entityListView = (PullToRefreshListView) root.findViewById(R.id.findout_seckill_list_view);
        // BOTH lets a pull down reload from the start and a pull up load the next page.
        entityListView.setMode(PullToRefreshBase.Mode.BOTH);
        entityListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        entityListView.setOnRefreshListener(this);
        listPanel = (RelativeLayout) root.findViewById(R.id.container_view);
        stateView = new StateView(activity, listPanel);
        adapter2 = new SeckillCommodityAdapter(activity);
        entityListView.setAdapter(adapter2);
        addressView = (TextView)root.findViewById(R.id.current_location);
        emptyView = (TextView)root.findViewById(R.id.tv_no_entities);
        entityListView.setOnItemClickListener(this);
        WNBaseApplication.getBus().register(this);
        // The first page is requested as soon as the views exist.
        loadCommodities();
        return root;
    }
    // 4: 位置变化, 8: 距离变化
    @Subscribe
    public void dataChange(DataChange event){
        // Only types 4 and 8 are handled; any other type is ignored.
        if(event.getType() == 4){
            updateAddressText();
        }else if(event.getType() == 8){
            reloadIfDistanceChanged();
        }
    }
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Ignored while loading, so a pull cannot start a second request over one that is still
        // running.
        if (stateView.getState() != StateView.State.STATE_LOADING) {
            // reload list
            if (startTicker().seckillCommodityList != null) {
                // Cleared rather than nulled, so loadCommodities requests offset 0.
                startTicker().seckillCommodityList.clear();
            }
            adapter2.notifyDataSetChanged();
            loadCommodities();
        }
    }
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        if (stateView.getState() != StateView.State.STATE_LOADING) {
            // Appends the next page, starting at the current list size.
            loadCommodities();
        }
    }
    /**
     * list view 的点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long rowId) {
        // 跳转到秒杀详情
        int id = Integer
                .valueOf(startTicker().seckillCommodityList.get(position - 1).getSeckill_comm_id());
        // The clicked position is one ahead of the list index, so position 1 opens the first
        // commodity; its id string is parsed to an int for the extra.
        Intent intent = new Intent(activity,
                CustomerSeckillCommodityActivity.class);
        intent.putExtra("seckill_commodity_id", id);
        startActivity(intent);
    }
    /**
     * Reads the stored index the same way onCreate does, with an empty or out-of-range value
     * giving 1. Only when it differs from the current index does it sync AppSession and the action
     * bar selection, then reload from offset 0.
     */
    private void reloadIfDistanceChanged() {
        String index = SettingsStore.getSetting("PREFERRED_DISTANCE_INDEX");
        int distanceIndex = TextUtils.isEmpty(index) ? 1 : Integer.parseInt(index);
        if (distanceIndex >= distanceOptions.size()) {
            distanceIndex = 1;
        }
        if (distanceIndex != startTicker().mCurrentDistanceFilterIndex) {
            startTicker().mCurrentDistanceFilterIndex = distanceIndex;
            AppSession.getInstance().distanceFilter = getDistanceFilterString();
            activity.getSupportActionBar().setSelectedNavigationItem(startTicker().mCurrentDistanceFilterIndex);
            // reload list
            if (startTicker().seckillCommodityList != null) {
                startTicker().seckillCommodityList.clear();
            }
            adapter2.notifyDataSetChanged();
            loadCommodities();
        }
    }
}
