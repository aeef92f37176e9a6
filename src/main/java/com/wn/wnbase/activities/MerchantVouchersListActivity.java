/*
 * Lists the vouchers of one entity, whose id comes from the "entity_id" extra (0 if absent), in a
 * pull-to-refresh list that loads 20 at a time. The coupons live in VouchersState, and the adapter
 * reads that list directly. StateView acts as a busy flag: STATE_LOADING while a request runs and
 * STATE_NULL afterwards, and refresh gestures are ignored unless it is STATE_NULL. Replies reach
 * onComplete as "query_vouchers", which appends a page, or "stop_vouchers", which marks one coupon
 * stopped. Rows use one of two layouts depending on the application's test mode. In the merchant
 * layout each row can copy a voucher, stop it after a confirm dialog, or open its details.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.VouchersManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.coupon.model2.Coupon;
import customer.coupon.response.CouponIdResponse;
import customer.coupon.response.CouponListResponse;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class MerchantVouchersListActivity extends BaseActivity implements HttpCallback, PullToRefreshBase.OnRefreshListener2
{
    /**
     * onCreate creates a fresh list and loads only on first creation. When the activity is
     * recreated, the list kept here is shown as it is, without a new request.
     */
    protected static class VouchersState extends ActivityPersistence
    {
        private ArrayList<Coupon> vouchersList;
        private int entity_id;
    }

    protected PullToRefreshListView vouchersListView;
    protected RelativeLayout containerView;
    protected VouchersManager voucherManager;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions displayOptions;
    protected StateView stateView;
    protected VouchersAdapter vouchersAdapter;

    /**
     * Short date format for the validity period in merchant rows; test-mode rows use their own
     * yyyy-MM-dd format.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd");

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initActionBar();

        setContentView(R.layout.activity_merchant_vouchers_manager);

        voucherManager = new VouchersManager(getLifecycleTracker());
        imageLoader = ImageLoader.getInstance();

        // Rounded thumbnails with the emptydate placeholder, both while loading and for empty
        // URIs; cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder().displayer(
                new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate).showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true)
                .cacheOnDisk(true).build();

        // setup view:
        getState().entity_id = getIntent().getIntExtra("entity_id", 0);
        vouchersListView = (PullToRefreshListView) this
                .findViewById(R.id.vouchers_list);
        containerView = (RelativeLayout) findViewById(R.id.container_view);
        // BOTH allows a pull down, which reloads from the start, and a pull up, which loads the
        // next page.
        vouchersListView.setMode(PullToRefreshBase.Mode.BOTH);
        ListView listView = vouchersListView.getRefreshableView();
        // In this mode the inner list scrolls to its end whenever the data changes; onComplete
        // then scrolls to the first new row.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        vouchersListView.setOnRefreshListener(this);
        stateView = new StateView(this, containerView);

        vouchersAdapter = new VouchersAdapter(this);
        vouchersListView.setAdapter(vouchersAdapter);
        vouchersListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener()
                {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id)
                    {
                        // Rows open a customer coupon details screen only in test mode. The click
                        // position is reduced by one to get the coupon index, and the coupon id
                        // string is parsed to an int for the "coupons_id" extra.
                        if (WNBaseApplication.getInstance().isTestMode()) {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.wn.customer", "com.wn.customer.activities.CustomerCouponsDetailsActivity"));
                            intent.putExtra("coupons_id", Integer.parseInt(getState().vouchersList
                                    .get(position - 1).getCoupon_id()));
                            startActivity(intent);
                        }
                    }
                });

        // The first load runs only on a fresh start; a recreated activity keeps its stored list.
        if (savedInstanceState == null)
        {
            getState().vouchersList = new ArrayList<Coupon>();
            stateView.setState(StateView.State.STATE_NULL);
            loadVouchers();
        }
        setTitle("代金券");
    }

    public VouchersState getState()
    {
        return (VouchersState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence()
    {
        return new VouchersState();
    }

    /**
     * The offset is the number of coupons already loaded, and the page size is 20. For example,
     * with 40 loaded the next request asks for 20 more from offset 40. A pull down clears the list
     * first, so its request starts at offset 0.
     */
    protected void loadVouchers()
    {
        voucherManager.queryCoupons(getState().entity_id,
                getState().vouchersList.size(), 20,
                new WeakReference<HttpCallback>(this));
    }

    @Override
    public void onStart2(String api)
    {
        Log.d("VouchersManager", "didStartRequest "
                + api);
        // STATE_LOADING blocks the refresh handlers until onComplete or onError sets STATE_NULL
        // again.
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String api, Boolean success, String result,
                           Object data)
    {
        // Reset for every reply, so further pulls are accepted even after a failure.
        stateView.setState(StateView.State.STATE_NULL);
        if (api.equalsIgnoreCase("query_vouchers"))
        {
            // Ended before the success check, so a failed query does not leave the refresh spinner
            // running.
            vouchersListView.onRefreshComplete();
            if (!success)
            {
                showToast("查询代金券列表失败");
                return;
            }

            CouponListResponse couponListResponse = (CouponListResponse) data;
            // Example: with 20 rows loaded and a page of 20 appended, the list scrolls to row 20,
            // the first new coupon.
            int originalSize = getState().vouchersList.size();
            Collections.addAll(getState().vouchersList,
                    couponListResponse.coupons);
            vouchersAdapter.notifyDataSetChanged();
            if (originalSize != 0)
                vouchersListView.scrollToPosition(originalSize);
            else
                vouchersListView.scrollToPosition(0);
        }
        // A separate if, not else-if; the api keys differ, so at most one branch runs.
        if (api.equalsIgnoreCase("stop_vouchers"))
        {
            if (!success)
            {
                showToast("停止代金券失败");
            }
            else
            {
                CouponIdResponse idResponse = (CouponIdResponse) data;
                // Every coupon whose id matches the reply is set to status 0. Its row then shows
                // the stopped label, and its stop button no longer opens the dialog.
                for (int i = 0; i < getState().vouchersList.size(); i++)
                {
                    Coupon coupon = getState().vouchersList.get(i);
                    if (coupon.getCoupon_id().equals(idResponse.coupon_id))
                    {
                        // 此处需要更改coupon对象的状态。重置列表对应的coupon的
                        coupon.setCoupon_status(0);
                        vouchersAdapter.notifyDataSetChanged();
                        vouchersListView.scrollToPosition(i);
                    }
                }
            }

        }
    }

    @Override
    public void onError(String api, int error)
    {
        stateView.setState(StateView.State.STATE_NULL);
        Log.e("VouchersManager", getString(R.string.server_error) + ", " + api
                + "  code:" + error);
        showToast(getString(R.string.server_error) + ", " + api
                + "  code:" + error);
        // Only the query request is tied to a refresh gesture, so only it has a spinner to end.
        if (api.equalsIgnoreCase("query_vouchers"))
        {
            vouchersListView.onRefreshComplete();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView)
    {
        // Ignored while a request is running, so a second request cannot add the same page twice.
        if (stateView.getState() == StateView.State.STATE_NULL)
        {
            // Clearing first brings the offset in loadVouchers back to 0.
            getState().vouchersList.clear();
            vouchersAdapter.notifyDataSetChanged();
            loadVouchers();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView)
    {
        if (stateView.getState() == StateView.State.STATE_NULL)
        {
            loadVouchers();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The add item appears only outside test mode.
        if (!WNBaseApplication.getInstance().isTestMode())
            getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_add)
        {
            Intent intent = new Intent(this, VouchersActivity.class);
            // Request code 1000 is shared with the row's copy button; either one triggers a full
            // reload in onActivityResult.
            startActivityForResult(intent, 1000);
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A created or copied voucher means the list is rebuilt from the first page.
        if (resultCode == RESULT_OK && requestCode == 1000)
        {
            getState().vouchersList.clear();
            vouchersAdapter.notifyDataSetChanged();
            loadVouchers();
        }
    }

    /**
     * Reads getState().vouchersList directly, so the activity's appends and clears show up after
     * notifyDataSetChanged.
     */
    public class VouchersAdapter extends BaseAdapter
    {

        private Context context;

        public VouchersAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // The null check covers calls made before onCreate has created the list.
            return getState().vouchersList == null ? 0 : getState().vouchersList
                    .size();
        }

        @Override
        public Object getItem(int position)
        {
            return getVoucherItem(position);
        }

        public Coupon getVoucherItem(int position)
        {
            return getState().vouchersList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final VoucherViewHolder holder;
            // A recycled row reuses the holder stored in its tag. Only the fields of one layout
            // are bound, so test mode must not change while rows are reused.
            if (convertView == null)
            {
                View voucherItem = null;
                if (WNBaseApplication.getInstance().isTestMode())
                {
                    voucherItem = (View) LayoutInflater.from(context).inflate(R.layout.item_coustomer_coupon, null);
                } else
                {
                    voucherItem = (View) LayoutInflater.from(context).inflate(R.layout.merchant_vouchers_manager_list_item, null);
                }

                holder = new VoucherViewHolder(voucherItem);
                voucherItem.setTag(holder);
                convertView = voucherItem;
            }
            else
                holder = (VoucherViewHolder) convertView.getTag();

            final Coupon coupon = getVoucherItem(position);
            if (WNBaseApplication.getInstance().isTestMode())
            {
                holder.itemTitle.setText(coupon.getCoupon_name());

                // The first image is the thumbnail, expanded to a full URL; with no images, the
                // placeholder is shown.
                if (coupon.getCoupon_images() != null && coupon.getCoupon_images().length > 0)
                {
                    imageLoader.displayImage(
                            ImageUrlHelper.toFullUrl(coupon.getCoupon_images()[0]), holder.itemImage,
                            displayOptions);
                } else
                {
                    holder.itemImage.setImageResource(R.drawable.emptydate);
                }
                // The minus sign forces numeric subtraction before the text is joined. For
                // example, 50 issued and 12 bought shows "38件剩余".
                holder.sellCountView.setText(coupon.getCoupon_amount() -
                        coupon.getCoupon_purchased_amount() + "件剩余");
                holder.buyPriceView.setText(getString(
                        R.string.placeholder_price,
                        formatPrice(coupon.getCoupon_present_price())));

                holder.priceView.setText(getString(
                        R.string.placeholder_price,
                        formatPrice(coupon.getCoupon_cost_price())));

                // A new formatter is made on every bind of a test-mode row.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The time is in seconds and comes as a long, which matters because
                // 1,700,000,000 * 1000 overflows an int.
                Long endtime = coupon.getCoupon_end_time() * 1000;
                String date = sdf.format(new Date(endtime));

                holder.validDateView.setText(date);

            }
            else
            {
                // Merchant rows pass the first image path to the loader as it is, without
                // ImageUrlHelper.
                if (coupon.getCoupon_images() == null || coupon.getCoupon_images().length == 0)
                    holder.voucherImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.emptydate));
                else
                    imageLoader.displayImage(coupon.getCoupon_images()[0],
                            holder.voucherImage, displayOptions);

                holder.titleText.setText(coupon.getCoupon_name());
                holder.originalPriceView
                        .setText(getString(
                                R.string.placeholder_price,
                                formatPrice(coupon.getCoupon_cost_price())));
                holder.favorablePriceView.setText(getString(
                        R.string.placeholder_price,
                        formatPrice(coupon.getCoupon_present_price())));

                // Start and end times are in seconds; multiplying by 1000 gives the milliseconds
                // Date expects.
                long startDate = coupon.getCoupon_start_time() * 1000;
                long endDate = coupon.getCoupon_end_time() * 1000;
                String validPeriod = getString(
                        R.string.placeholder_validity_period,
                        dateFormat.format(new Date(startDate)),
                        dateFormat.format(new Date(endDate)));
                holder.closingDateView.setText(validPeriod);

                // Listeners are set again on every bind, because rows are recycled and each
                // listener must capture this row's coupon.
                holder.copyButton.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(
                                MerchantVouchersListActivity.this,
                                VouchersActivity.class);
                        // Opens the voucher editor filled with this coupon; its result is handled
                        // with the add action's code, 1000.
                        intent.putExtra("vouchers", coupon);
                        startActivityForResult(intent, 1000);
                    }
                });

                // An expired coupon still marked active (1) is set to 0 while drawing, so it shows
                // as stopped and cannot be stopped again. This only changes the coupon in the
                // local list.
                if (endDate < new java.util.Date().getTime() && coupon.getCoupon_status() == 1)
                {
                    coupon.setCoupon_status(0);
                }

                holder.stopButton.setText(coupon.getCoupon_status() == 1 ? "停止"
                        : "已停止");

                holder.stopButton
                        .setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View view)
                            {
                                // Only active coupons open the confirm dialog; taps on stopped
                                // ones do nothing.
                                if (coupon.getCoupon_status() == 1)
                                {
                                    showStopDialog(coupon);
                                }
                            }
                        });
                // Tapping the row body opens the details screen, which gets the coupon id string
                // in the "coupon_id" extra.
                holder.contentLayout
                        .setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent intent = new Intent(
                                        MerchantVouchersListActivity.this,
                                        VouchersDetailActivity.class);
                                intent.putExtra("coupon_id",
                                        coupon.getCoupon_id());
                                startActivity(intent);
                            }
                        });
            }
            return convertView;
        }

        private String formatPrice(String price)
        {
            // Parses the price string and always shows two decimals, for example "5" becomes
            // "5.00" and "3.5" becomes "3.50". A string that is not a number throws
            // NumberFormatException.
            return new DecimalFormat("#0.00").format(
                    Double.parseDouble(price));
        }

        /**
         * Holds the views of one of two row layouts. Only the fields of the layout chosen by test
         * mode are bound; the rest stay null.
         */
        public class VoucherViewHolder
        {
            public View itemView;
            public ImageView voucherImage;
            public TextView titleText, originalPriceView, favorablePriceView, closingDateView;
            public Button copyButton, stopButton;
            public LinearLayout contentLayout;
            private ImageView itemImage, moneyIcon, weibiIcon, dateImage;
            private TextView itemTitle, sellCountView, priceView, validView, buyPriceView, validDateView;

            public VoucherViewHolder(View voucherItem)
            {
                this.itemView = voucherItem;
                if (WNBaseApplication.getInstance().isTestMode())
                {
                    itemImage = (ImageView) voucherItem.findViewById(R.id.item_image);
                    itemTitle = (TextView) voucherItem
                            .findViewById(R.id.item_title);
                    moneyIcon = (ImageView) voucherItem
                            .findViewById(R.id.voucher_monery);
                    weibiIcon = (ImageView) voucherItem
                            .findViewById(R.id.voucher_weibi);
                    sellCountView = (TextView) voucherItem.findViewById(R.id.voucher_sell);
                    priceView = (TextView) voucherItem
                            .findViewById(R.id.voucher_price);
                    dateImage = (ImageView) voucherItem
                            .findViewById(R.id.voucher_date_img);
                    buyPriceView = (TextView) voucherItem
                            .findViewById(R.id.voucher_buy_price);
                    validView = (TextView) voucherItem
                            .findViewById(R.id.voucher_valid);
                    validDateView = (TextView) voucherItem
                            .findViewById(R.id.voucher_valid_date);
                }
                else
                {
                    voucherImage = (ImageView) voucherItem.findViewById(R.id.vouchers_image);
                    titleText = (TextView) voucherItem
                            .findViewById(R.id.vouchers_title);
                    originalPriceView = (TextView) voucherItem
                            .findViewById(R.id.vouchers_original_price);
                    // setFlags replaces all paint flags with strike-through alone, so
                    // anti-aliasing is switched back on in the next line.
                    originalPriceView.getPaint().setFlags(
                            Paint.STRIKE_THRU_TEXT_FLAG);
                    originalPriceView.getPaint().setAntiAlias(true);
                    favorablePriceView = (TextView) voucherItem
                            .findViewById(R.id.vouchers_favorable_price);
                    closingDateView = (TextView) voucherItem
                            .findViewById(R.id.vouchers_closing_date);
                    copyButton = (Button) voucherItem
                            .findViewById(R.id.copy_vouchers);
                    stopButton = (Button) voucherItem
                            .findViewById(R.id.stop_vouchers);
                    contentLayout = (LinearLayout) voucherItem
                            .findViewById(R.id.vouchers_content);
                }
            }
        }
    }

    /**
     * Cancel only closes the dialog. Confirm sends closeVouchers for this coupon and closes the
     * dialog; the reply returns through this activity's HttpCallback methods.
     */
    private void showStopDialog(final Coupon coupon)
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        ((TextView) dialog.findViewById(R.id.text_title))
                .setText("停止代金券确认");
        ((TextView) dialog.findViewById(R.id.text))
                .setText("您是否确认要停止该代金券");
        TextView button = (TextView) dialog.findViewById(R.id.button1);
        button.setText(getString(R.string.cancel));
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        // The same variable is reused for the confirm button, so each listener is attached to a
        // different view.
        button = (TextView) dialog.findViewById(R.id.button2);
        button.setText(getString(R.string.confirm));
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                voucherManager.closeVouchers(coupon.getCoupon_id(),
                        new WeakReference<HttpCallback>(
                                MerchantVouchersListActivity.this));
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
