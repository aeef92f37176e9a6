/*
 * Shows a merchant's reservable service products in a pull-to-refresh list, loads them page by
 * page through ReservationManager, and lets the merchant copy, stop, edit or delete each one.
 * Loaded products build up in the ReservationState list, which the adapter, the HTTP callbacks and
 * the countdown runnable all read, and onComplete changes it for query, stop and delete results
 * before refreshing the adapter. Each query asks for items after the ones already held, so
 * pull-down and a successful create or edit clear the list first. A self-reposting runnable
 * rewrites the booking countdown on visible rows every second until onDestroy removes it. The
 * application's test-mode flag chooses the row layout, the click behaviour and whether the add
 * menu appears.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.ReservationManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.model.ProductInfo;
import com.wn.customer.R;
import customer.response2.ProductDetailResponse;
import customer.response2.ProductListResponse;
import customer.response2.ProductStatusResponse;
import customer.task.TaskState;
import customer.state.ImageUrlHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MerchantReservationListActivity extends BaseActivity implements HttpCallback, PullToRefreshBase.OnRefreshListener2 {
    private PullToRefreshListView refreshList;
    private ReservationAdapter reservationAdapter;
    private ReservationManager reservationManager;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Static, so one handler is shared by all instances; the countdown runnable is posted on it
     * and removed from it in onDestroy.
     */
    private static Handler handler = new Handler();

    /**
     * Per-activity state held through getPersistence(): the products loaded so far, in list order,
     * and the entity whose reservations are queried.
     */
    protected static class ReservationState extends ActivityPersistence {
        /**
         * Single source of rows for the adapter; its size also serves as the paging offset for the
         * next query.
         */
        private List<ProductInfo> mReserveGoodses;

        private int entity_id;
    }

    /**
     * The cast holds because createPersistence below is the factory that builds this activity's
     * persistence object.
     */
    public ReservationState getReservationState() {
        return (ReservationState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        // Starts with an empty list so size() and clear() work before the first query returns.
        ReservationState state = new ReservationState();
        state.mReserveGoodses = new ArrayList<ProductInfo>();
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();
        setContentView(R.layout.activity_reservation_list);
        setTitle("预约服务");
        // The adapter only reads from the state list; the list is filled through this manager's
        // callbacks to onComplete.
        reservationManager = new ReservationManager(new TaskState());

        imageLoader = ImageLoader.getInstance();
        // Rounded corners come from a dimension resource; the same placeholder shows while loading
        // and on failure, and images are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder().displayer(
                new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true).cacheOnDisk(true).build();
        // Falls back to 0 when the launching intent carries no entity_id extra.
        getReservationState().entity_id = getIntent().getIntExtra("entity_id", 0);

        refreshList = (PullToRefreshListView) findViewById(R.id.reserve_list);
        // BOTH turns on pull-down (reload from scratch) and pull-up (load the next page), handled
        // by the two OnRefreshListener2 callbacks.
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
        refreshList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        refreshList.setOnRefreshListener(this);
        reservationAdapter = new ReservationAdapter();
        refreshList.setAdapter(reservationAdapter);
        refreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only test mode opens the details screen; in the other layout each row acts
                // through its own copy, stop and delete buttons.
                if (WNBaseApplication.getInstance().isTestMode()) {
                    Intent intent = new Intent(MerchantReservationListActivity.this, ReservationDetailsActivity.class);
                    // the list has a header row, so positions are shifted by one
                    intent.putExtra("reservation_id", Integer.parseInt(getReservationState().mReserveGoodses.get(position - 1).getProduct_id()));
                    startActivity(intent);
                }

            }
        });
        // The first query runs with an offset of 0 because the list is still empty.
        queryReservations();

        // The countdown starts right away and simply finds no items until the first page arrives.
        startCountdown();
    }

    @Override
    public void onStart2(String requestName) {

    }

    /**
     * Passes the number of products already held as the offset, so a list of 20 asks for items
     * from the 21st on. The callback is held weakly, so the request does not keep the activity
     * alive.
     */
    private void queryReservations() {
        reservationManager.queryReservationProducts(getReservationState().entity_id, getReservationState().mReserveGoodses.size(), new WeakReference<HttpCallback>(this));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(String requestName, Boolean success, String message, Object rspObj) {

        // Request names are compared without case; a single response can match only one of the
        // three branches below.
        if (requestName.equalsIgnoreCase("Reservation_query")) {
            // The refresh indicator stops whether the query succeeded or not; onError does the
            // same for transport errors.
            refreshList.onRefreshComplete();
            if (!success) {
                // Shows the server's message when there is one, otherwise a fixed failure text.
                showToast(TextUtils.isEmpty(message) ? "获取列表失败" : message);
            } else {
                ProductListResponse response = (ProductListResponse) rspObj;
                // An empty or missing page changes nothing, so pulling up at the end of the data
                // leaves the list as it is.
                if (response.product != null && response.product.length > 0) {
                    // Taken before appending, so after the add it points at the first new row and
                    // the list scrolls to the start of the fresh page.
                    int startIndex = getReservationState().mReserveGoodses.size();
                    Collections.addAll(getReservationState().mReserveGoodses, response.product);
                    reservationAdapter.notifyDataSetChanged();
                    refreshList.scrollToPosition(startIndex);
                }
            }
        }
        if (requestName.equalsIgnoreCase("Reservation_stop")) {
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "停止预约失败" : message);
            } else {
                // The response's product_id is matched by string equality against each loaded
                // product.
                ProductDetailResponse response = (ProductDetailResponse) rspObj;

                int count = getReservationState().mReserveGoodses.size();
                for (int i = 0; i < count; i++) {
                    ProductInfo item = getReservationState().mReserveGoodses.get(i);
                    if (item.getProduct_id().equals(response.product_id)) {
                        // Status 2 is the stopped state: the adapter then shows the edit label and
                        // makes the delete button visible.
                        item.setProduct_status(2);
                        reservationAdapter.notifyDataSetChanged();
                        refreshList.scrollToPosition(i);
                    }
                }
            }
        }
        if (requestName.equalsIgnoreCase("Reservation_delete")) {
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "删除预约失败" : message);
            } else {
                // Removal goes through the iterator so the list can change during the loop without
                // a ConcurrentModificationException.
                ProductStatusResponse response = (ProductStatusResponse) rspObj;
                int i = 0;
                Iterator<ProductInfo> it = getReservationState().mReserveGoodses.iterator();
                while (it.hasNext()) {
                    ProductInfo item = it.next();
                    if (item.getProduct_id().equals(response.product_id)) {
                        it.remove();
                        reservationAdapter.notifyDataSetChanged();
                        // Scrolls to the row just before the removed one, or to the top when the
                        // first row was removed; removing index 3 scrolls to 2.
                        if (i > 0)
                            refreshList.scrollToPosition(i - 1);
                        else
                            refreshList.scrollToPosition(0);
                    }
                    // i counts items visited, including the removed one, so it stays the index the
                    // matched item had before removal.
                    i++;
                }
            }
        }

    }

    @Override
    public void onError(String requestName, int code) {
        // Only logs; unlike the failure branches in onComplete, no toast is shown here.
        Log.e(MerchantReservationListActivity.class.getSimpleName(), getString(R.string.server_error) + ", " + requestName + "  code:" + code);
        if (requestName.equalsIgnoreCase("Reservation_query")) {
            refreshList.onRefreshComplete();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing first makes the next query's offset 0, so pull-down reloads the list from the
        // start rather than appending.
        getReservationState().mReserveGoodses.clear();
        reservationAdapter.notifyDataSetChanged();
        queryReservations();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Keeps the current items; the offset is the current size, so the next page is appended.
        queryReservations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add action appears only outside test mode; outside it, the menu stays empty.
        if (!WNBaseApplication.getInstance().isTestMode()) {
            getMenuInflater().inflate(R.menu.menu_add, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(MerchantReservationListActivity.this, MerchantReservationCreateActivity.class);
            // Request code 1000 is shared by the add, copy and edit launches, and onActivityResult
            // treats all of them the same way.
            startActivityForResult(intent, 1000);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from request 1000 reloads; any other result leaves the list as
        // it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            getReservationState().mReserveGoodses.clear();
            reservationAdapter.notifyDataSetChanged();
            queryReservations();
        }
    }

    /**
     * Reads straight from the state list with no copy of its own, so every change to that list
     * must be followed by notifyDataSetChanged.
     */
    private class ReservationAdapter extends BaseAdapter {

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public int getCount() {
            return getReservationState().mReserveGoodses.size();
        }

        public ProductInfo getItemAt(int position) {
            return getReservationState().mReserveGoodses.get(position);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so ids change when rows are removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Reuses the recycled row's holder when there is one; the layout is chosen by test
            // mode, and the holder looks up only that layout's views.
            if (view == null) {
                if (WNBaseApplication.getInstance().isTestMode()) {
                    view = LayoutInflater.from(MerchantReservationListActivity.this).inflate(R.layout.item_reservice, null);
                } else {
                    view = LayoutInflater.from(MerchantReservationListActivity.this).inflate(R.layout.item_lv_reservation_list, null);
                }
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final ProductInfo product = getItemAt(i);

            // Test-mode rows show a title, the first image, a home-service tag, the price and the
            // service hours.
            if (WNBaseApplication.getInstance().isTestMode()) {
                holder.itemTitle.setText(product.getProduct_name());

                String[] images = product.getProduct_images();
                // Copies the image array into a list so a null array becomes an empty list and
                // falls through to the placeholder.
                List<String> imageUrls = images == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(images));
                if (imageUrls != null && imageUrls.size() > 0) {
                    // Relative image paths are turned into full URLs here, while the other layout
                    // passes the first path to the loader as it is.
                    imageLoader.displayImage(ImageUrlHelper.toFullUrl(imageUrls.get(0)), holder.itemImage, displayOptions);
                } else {
                    holder.itemImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
                }

                if (product.getProduct_is_home_service() == 1) {
                    holder.deliveryTag.setVisibility(View.VISIBLE);
                } else {
                    holder.deliveryTag.setVisibility(View.GONE);
                }
                // The price string must parse as a double; "12.5" is shown as "12.50" after the
                // currency sign.
                String price = String.format("%.2f", Double.parseDouble(product.getProduct_price()));
                holder.buyPrice.setText("￥" + price);

                holder.deliverTime.setText(getString(R.string.receiver_time, product.getBooking_service_start_time(), product.getBooking_service_end_time()));

            } else {
                // Listeners below are set on every bind because rows are recycled; each captures
                // the product of the current position.
                if (product.getProduct_images() == null || product.getProduct_images().length == 0) {
                    holder.reserveImage.setImageDrawable(MerchantReservationListActivity.this.getResources().getDrawable(R.drawable.emptydate));
                } else {
                    imageLoader.displayImage(product.getProduct_images()[0], holder.reserveImage, displayOptions);
                }
                holder.reserveName.setText(product.getProduct_name());
                holder.serverTime.setText("服务起止时段: " + product.getBooking_service_start_time() + "-" + product.getBooking_service_end_time());
                holder.reservePrice.setText(getString(R.string.placeholder_price, product.getProduct_price()));
                holder.copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MerchantReservationListActivity.this, MerchantReservationCreateActivity.class);
                        // Copying opens the create screen with this product as a template; passing
                        // it as an extra requires ProductInfo to be Serializable or Parcelable.
                        intent.putExtra("product", product);
                        startActivityForResult(intent, 1000);
                    }
                });
                Drawable drawable;
                // Status 2 (stopped) shows the edit label and icon; any other status shows the
                // take-down label.
                if (product.getProduct_status() == 2) {
                    holder.stopContent.setText("修改");
                    drawable = MerchantReservationListActivity.this.getResources().getDrawable(R.drawable.shangjiafuwu_xiugai);

                } else {
                    holder.stopContent.setText("下架");
                    drawable = MerchantReservationListActivity.this.getResources().getDrawable(R.drawable.shangjiafuwu_xiajia);
                }

                // setCompoundDrawables draws only drawables that have bounds set, so the icon's
                // minimum size is applied first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.stopContent.setCompoundDrawables(drawable, null, null, null);

                holder.stopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Status 1 asks for confirmation before stopping; status 2 opens the
                        // create screen with the update flag; any other status does nothing.
                        if (product.getProduct_status() == 1) {
                            showActionDialog(product, false);
                        } else if (product.getProduct_status() == 2) {
                            Intent intent = new Intent(MerchantReservationListActivity.this, MerchantReservationCreateActivity.class);
                            intent.putExtra("product", product);
                            intent.putExtra("update", true);
                            startActivityForResult(intent, 1000);
                        }

                    }
                });
                // Delete is offered only for stopped products.
                if (product.getProduct_status() == 2) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showActionDialog(product, true);
                    }
                });
            }
            return view;
        }

        /**
         * Holds the views of whichever row layout was inflated; the fields of the other layout
         * stay null, so getView must use the same test-mode branch.
         */
        public class ViewHolder {
            public ImageView itemImage;
            public TextView itemTitle;
            public TextView buyPrice;
            public ImageView deliveryTag;
            public TextView deliverTime;
            public TextView endTime;

            public ImageView reserveImage;
            public TextView reserveName;
            public TextView serverTime;
            public TextView reservePrice;
            public LinearLayout copyButton;
            public LinearLayout stopButton;
            public TextView stopContent;
            public LinearLayout deleteButton;

            public ViewHolder(View view) {
                if (WNBaseApplication.getInstance().isTestMode()) {
                    itemImage = (ImageView) view.findViewById(R.id.item_image);
                    itemTitle = (TextView) view.findViewById(R.id.item_title);
                    buyPrice = (TextView) view.findViewById(R.id.reservation_buy_price);
                    deliveryTag = (ImageView) view.findViewById(R.id.reservation_delivery_tag);
                    deliverTime = (TextView) view.findViewById(R.id.reservation_deliver_time);
                    endTime = (TextView) view.findViewById(R.id.reservation_end_time);
                } else {
                    reserveImage = (ImageView) view.findViewById(R.id.reserve_image);
                    reserveName = (TextView) view.findViewById(R.id.reserve_name);
                    serverTime = (TextView) view.findViewById(R.id.server_time);
                    reservePrice = (TextView) view.findViewById(R.id.reserve_price);
                    copyButton = (LinearLayout) view.findViewById(R.id.copy);
                    stopButton = (LinearLayout) view.findViewById(R.id.stop);
                    stopContent = (TextView) view.findViewById(R.id.stop_content);
                    deleteButton = (LinearLayout) view.findViewById(R.id.delete);
                }
            }

        }

        /**
         * One confirmation dialog serves both actions; isDeleted picks the title, the message and
         * which manager call runs on confirm.
         */
        private void showActionDialog(final ProductInfo product, final boolean isDeleted) {
            final Dialog dialog = new Dialog(MerchantReservationListActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.register_coupon_confirm_layout);
            TextView title = (TextView) dialog.findViewById(R.id.text_title);
            title.setText(isDeleted ? "删除预约确认" : "停止预约确认");
            TextView textView = (TextView) dialog.findViewById(R.id.text);
            textView.setText(isDeleted ? "确认要删除该预约服务?" : "确认要停售该预约服务?");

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
                    if (isDeleted) {
                        // The result comes back through onComplete, which removes or marks the
                        // matching row by product_id.
                        reservationManager.closeReservation(product.getProduct_id(), new WeakReference<HttpCallback>(MerchantReservationListActivity.this));
                    } else {
                        reservationManager.suspendReservation(product.getProduct_id(), new WeakReference<HttpCallback>(MerchantReservationListActivity.this));
                    }
                    // Dismissed right after the request is sent, without waiting for its result.
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    // Recomputes the booking countdown of every item once per second.
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {

            // For each loaded product, works out whether its booking window is about to open or
            // about to close, and writes the remaining time to its row if that row is on screen.
            for (int i = 0; i < getReservationState().mReserveGoodses.size(); i++) {

                ListView listView = refreshList.getRefreshableView();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // Product start and end times are stored as seconds and are scaled to milliseconds
                // for Date.
                long productStartTime = Long.valueOf(getReservationState().mReserveGoodses.get(i).getProduct_start_time()) * 1000;
                long productEndTime = Long.valueOf(getReservationState().mReserveGoodses.get(i).getProduct_end_time()) * 1000;
                String startTime = getReservationState().mReserveGoodses.get(i).getBooking_service_start_time();
                String endTime = getReservationState().mReserveGoodses.get(i).getBooking_service_end_time();

                long time = new Date().getTime();
                // Booking hours are "HH:mm" strings placed on today's date; "22:00" becomes 22:00
                // today.
                long myStartTime = parseTimeToMillis(startTime, false);
                long myEndTime = parseTimeToMillis(endTime, false);
                // isTomorrow is true when today's yyyy-MM-dd matches the product end date, and
                // isLastDay when it matches the product start date; both are compared by date
                // only.
                boolean isTomorrow = false || sdf.format(new Date()).compareTo(sdf.format(new Date(productEndTime))) == 0;
                boolean isLastDay = false || sdf.format(new Date()).compareTo(sdf.format(new Date(productStartTime))) == 0;
                String text = null;
                if (isLastDay) {
                    if (time < myStartTime) {
                        text = "距离预订开始 " + formatCountdown(myStartTime - time);
                    } else if (startTime.compareTo(endTime) > 0) {
                        // On the end date the countdown runs to 23:59 today; otherwise it runs to
                        // the end time tomorrow.
                        long endTimeMillis = parseTimeToMillis(isTomorrow ? "23:59" : endTime, !isTomorrow);
                        text = "距离预订结束 " + formatCountdown(endTimeMillis - time);
                    } else if (myStartTime < time && time < myEndTime) {
                        text = "距离预订结束 " + formatCountdown(myEndTime - time);
                    } else if (!isTomorrow) {
                        long startTimeMillis = parseTimeToMillis(startTime, true);
                        text = "距离预订开始 " + formatCountdown(startTimeMillis - time);
                    }
                } else {
                    // a start time after the end time means the service window runs past midnight
                    if (startTime.compareTo(endTime) > 0) {
                        // Before today's end time, the overnight window that began yesterday is
                        // still open, so the countdown runs to its end.
                        if (time < myEndTime) {
                            text = "距离预订结束 " + formatCountdown(myEndTime - time);
                        } else if (myEndTime < time && time < myStartTime) {
                            text = "距离预订开始 " + formatCountdown(myStartTime - time);
                        } else {
                            // After today's start time the window is open again and closes
                            // tomorrow at the end time, or at 23:59 today on the end date.
                            long endTimeMillis = parseTimeToMillis(isTomorrow ? "23:59" : endTime, !isTomorrow);
                            text = "距离预订结束 " + formatCountdown(endTimeMillis - time);
                        }
                    } else {
                        if (time < myStartTime) {
                            text = "距离预订开始 " + formatCountdown(myStartTime - time);
                        } else if (myStartTime < time && time < myEndTime) {
                            text = "距离预订结束 " + formatCountdown(myEndTime - time);
                        } else if (isTomorrow) {
                            text = "预订活动已结束";

                        } else {
                            // Otherwise today's window is over and the next one opens tomorrow at
                            // the start time.
                            long startTimeMillis = parseTimeToMillis(startTime, true);
                            text = "距离预订开始 " + formatCountdown(startTimeMillis - time);
                        }

                    }
                }

                // getChildAt counts only attached rows from the first visible one, so off-screen
                // items give null and are skipped. With row 5 first visible, item 4 (list row 5,
                // after the header) is child 0.
                View v = listView.getChildAt(i + 1 - listView.getFirstVisiblePosition());
                if (v != null) {
                    // Only layouts that contain a reservation_end_time view show the countdown; in
                    // other rows the lookup gives null and nothing is written.
                    TextView textView = (TextView) v.findViewById(R.id.reservation_end_time);
                    if (textView != null) {
                        textView.setText(text);
                    }
                }
            }

            // Reposts itself, so the loop keeps running every second until onDestroy removes the
            // callback.
            handler.postDelayed(countdownRunnable, 1000);
        }
    };

    // Converts an "HH:mm" time to today's (or, if isNext, tomorrow's) timestamp in milliseconds.
    private long parseTimeToMillis(String time, boolean isNext) {
        // An empty or null string gives 0, which every "now" timestamp is greater than in the
        // comparisons above.
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        // Expects "H:mm" or "HH:mm"; a string without a colon throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String[] times = time.split(":");
        int hour = Integer.parseInt(times[0]);
        int minute = Integer.parseInt(times[1]);

        // Adding one to the day relies on Calendar's lenient rollover, so the 31st plus one
        // becomes the 1st of the next month. Seconds are set to 0, but the milliseconds field
        // keeps its current value.
        now.set(now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH) + (isNext ? 1 : 0),
                hour,
                minute,
                0);
        return now.getTimeInMillis();
    }

    /**
     * Splits the time into whole hours, minutes and seconds: 3,723,000 ms gives "01:02:03". Hours
     * are not reduced modulo 24, so 90,000,000 ms gives "25:00:00".
     */
    private String formatCountdown(long millis) {
        long hour = millis / (60 * 60 * 1000);
        long minute = millis / (60 * 1000) % 60;
        long second = (millis / 1000) % 60;

        // Values under 10 get a leading zero, so each field is at least two digits.
        return (hour < 10 ? ("0" + hour) : hour)
                + ":"
                + (minute < 10 ? ("0" + minute) : minute)
                + ":"
                + (second < 10 ? ("0" + second) : second);
    }

    /**
     * Posts without delay, so the first update runs on the handler's next loop pass rather than a
     * second later.
     */
    private void startCountdown() {
        handler.post(countdownRunnable);
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Removes any pending countdown post so the runnable does not keep running after the
            // activity is destroyed.
            handler.removeCallbacks(countdownRunnable);
        }
        super.onDestroy();
    }
}
