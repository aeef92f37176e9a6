/*
 * Shows notifications in a pull-to-refresh list that pages by offset and lets the user confirm
 * order steps from a row. The loaded rows live in a NotificationState persistence object. Every
 * full reload clears that list and queries from offset 0, while pulling up queries from the
 * current size and appends the reply. Row buttons open a confirmation dialog that sends a receive,
 * collect or deliver request. Every request reports back through onStart2, onComplete and onError,
 * and a successful order step triggers a full reload so the new trade status is redrawn.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.paihuo.ApplicantDetailActivity;
import com.wn.wnbase.activities.paihuo.CommonHuoDetailActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.OrderQueryManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.config.AppConfig;
import com.wn.customer.R;
import customer.notify.Notification;
import customer.notify.NotificationResult;
import customer.notify.TradeProduct;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Serves as the HttpCallback for both managers and as the listener for both pull directions, so
 * onComplete tells every network result apart only by its action string.
 */
public class AccountNotificationActivity extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {
    /**
     * Sends the order-step requests chosen in showConfirmDialog, each tied to a notification's
     * business number.
     */
    private OrderQueryManager actionManager;
    private NotificationAdapter adapter;
    /**
     * Runs the paged notification query whose replies arrive in onComplete under
     * "query_notifications".
     */
    private CommonAccountManager notificationManager;
    /**
     * Overlay on the container: onStart2 sets it to loading for any request, and both onComplete
     * and onError reset it to STATE_NULL.
     */
    private StateView stateLayout;
    private PullToRefreshListView listView;
    /**
     * createPersistence always builds a NotificationState, so this cast holds for the persistence
     * object it returns.
     */
    public NotificationState getNotificationData() {
        return (NotificationState) this.getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        // Starts with an empty, non-null list so getCount, clear and size work before the first
        // reply arrives.
        NotificationState data = new NotificationState();
        data.notificationList = new ArrayList<Notification>();
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        initActionBar();
        setTitle("通知");
        notificationManager = new CommonAccountManager(getLifecycleTracker());
        actionManager = new OrderQueryManager(getLifecycleTracker());
        stateLayout = new StateView(this, (RelativeLayout)findViewById(R.id.container));
        // No overlay at first; the loading state appears only once a request calls onStart2.
        stateLayout.setState(StateView.State.STATE_NULL);
        listView = (PullToRefreshListView)findViewById(R.id.notificationList);
        // BOTH enables pull-down, a full reload, and pull-up, the next page; these are handled by
        // onPullDownToRefresh and onPullUpToRefresh.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // Always-scroll transcript mode moves the list to the bottom when data grows, and
        // onComplete also calls scrollToPosition with the count from before the append.
        listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setOnRefreshListener(this);
        adapter = new NotificationAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions are one higher than list indices, so position 1 maps to index 0.
                // Only "help" notifications navigate, and a business type that matches no branch
                // ignores the click.
                Notification notification =  getNotificationData().notificationList.get(position-1);
                if ("help".equals(notification.getNotifica_type())) {
                    if ("signup".equals(notification.getNotifica_business_type())) {
                        //报名
                        Intent intent = new Intent(AccountNotificationActivity.this, ApplicantDetailActivity.class);
                        // Sign-up notifications open the applicant screen with invoke_source 1,
                        // passing the trade number as the applicant id.
                        intent.putExtra("invoke_source", 1);
                        intent.putExtra("applicant_id", notification.getNotifica_trade_no());
                        startActivity(intent);
                    } else if ("assign_assigned".equals(notification.getNotifica_business_type())
                            || "accepted".equals(notification.getNotifica_business_type())
                            || "rejected".equals(notification.getNotifica_business_type())
                            || "assign_completed".equals(notification.getNotifica_business_type())) {
                        //派活
                        Intent intent = new Intent(AccountNotificationActivity.this, CommonHuoDetailActivity.class);
                        // Assignment outcomes (assigned, accepted, rejected, completed) open the
                        // job detail screen with invoke_source 1 and the trade number as help_id.
                        intent.putExtra("invoke_source", 1);
                        intent.putExtra("help_id", notification.getNotifica_trade_no());
                        startActivity(intent);
                    } else if ("grab_assigned".equals(notification.getNotifica_business_type())
                               || "grab_completed".equals(notification.getNotifica_business_type())) {
                        //抢活
                        Intent intent = new Intent(AccountNotificationActivity.this, CommonHuoDetailActivity.class);
                        // Grab outcomes open the same detail screen, and only invoke_source 2 sets
                        // them apart from the branch above.
                        intent.putExtra("invoke_source", 2);
                        intent.putExtra("help_id", notification.getNotifica_trade_no());
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing before the query matters because loadNotifications uses the list size as the
        // offset: an empty list makes the request start at 0 instead of appending a second copy of
        // the first page.
        getNotificationData().notificationList.clear();
        // Notifying right after clearing keeps the adapter's count in step with the emptied list
        // before any row is redrawn.
        adapter.notifyDataSetChanged();
        loadNotifications();
    }

    private void loadNotifications() {
        // The list size is the paging offset; for example, 20 rows already shown request from 20.
        // The callback is held in a WeakReference, so the pending request does not keep the
        // activity strongly reachable.
        notificationManager.queryNotifications(getNotificationData().notificationList.size(), new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down repeats the onResume reset so the query starts again from offset 0.
        getNotificationData().notificationList.clear();
        adapter.notifyDataSetChanged();
        loadNotifications();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Pull-up keeps the list, so the offset is the current size and the reply is appended.
        loadNotifications();
    }

    @Override
    public void onStart2(String action) {
        // Any request, a list query or an order step, shows the loading overlay.
        stateLayout.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String action, Boolean result, String message, Object data) {
        // Reset first so the overlay is removed whatever the action or outcome.
        stateLayout.setState(StateView.State.STATE_NULL);
        if (action.equalsIgnoreCase("query_notifications")) {
            if (!result) {
                // The server's message is preferred, and the fixed text is used when the message
                // is null or empty.
                showToast(TextUtils.isEmpty(message) ? "获取数据失败" : message);
                // The refresh is ended on failure as well as success, so the pull header does not
                // stay in its refreshing state.
                listView.onRefreshComplete();
            } else {
                NotificationResult notificationResult = (NotificationResult)data;
                // A null or empty page adds nothing; this is how the end of the data shows up,
                // with the pull completing and no new rows.
                if (notificationResult.notifications != null && notificationResult.notifications.length > 0) {
                    // The size before appending is the index of the first new row. For example, 20
                    // existing rows plus 10 received fill indices 20 to 29, and the list scrolls
                    // to 20.
                    int count0 = getNotificationData().notificationList.size();
                    Collections.addAll(getNotificationData().notificationList, notificationResult.notifications);
                    adapter.notifyDataSetChanged();
                    listView.scrollToPosition(count0);
                }
                listView.onRefreshComplete();
            }
        }

        // A successful order step changes the trade status, so the whole list is cleared and
        // queried again from offset 0 to redraw button labels and enabled states. A failure only
        // shows a toast and leaves the list as it is.
        if (action.equalsIgnoreCase("order_customer_receive")) {
            if (!result) {
                showToast(TextUtils.isEmpty(message) ? "确认收货失败" : message);
            } else {
                getNotificationData().notificationList.clear();
                adapter.notifyDataSetChanged();
                loadNotifications();
            }
        }

        // Same reload-on-success handling as the receive branch, here for confirming collection.
        if (action.equalsIgnoreCase("order_merchant_collect")) {
            if (!result) {
                showToast(TextUtils.isEmpty(message) ? "确认收款失败" : message);
            } else {
                getNotificationData().notificationList.clear();
                adapter.notifyDataSetChanged();
                loadNotifications();
            }
        }
        // Same reload-on-success handling, here for confirming shipment.
        if (action.equalsIgnoreCase("order_merchant_delivery")) {
            if (!result) {
                showToast(TextUtils.isEmpty(message) ? "确认发货失败" : message);
            } else {
                getNotificationData().notificationList.clear();
                adapter.notifyDataSetChanged();
                loadNotifications();
            }
        }
    }

    @Override
    public void onError(String action, int errorCode) {
        stateLayout.setState(StateView.State.STATE_NULL);
        // Every transport error shows the server_error text followed by the numeric code; for
        // example, code 500 appends ", code:500".
        showToast(getString(R.string.server_error) + ", code:" + errorCode);
        // Only the list query started the pull indicator, so only that action ends it here.
        if (action.equalsIgnoreCase("query_notifications")) {
            listView.onRefreshComplete();
        }
    }

    /**
     * Reads the persisted list directly, so each change to that list must be followed by
     * notifyDataSetChanged, as every caller above does.
     */
    private class NotificationAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getNotificationAt(position);
        }

        @Override
        public int getCount() {
            return getNotificationData().notificationList.size();
        }

        public Notification getNotificationAt(int index) {
            return getNotificationData().notificationList.get(index);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;
            // A new row inflates the layout once and stores its holder in the tag, and a recycled
            // row reuses that holder. bind must therefore reset every view it may have changed for
            // an earlier notification.
            if (convertView == null) {
                convertView = LayoutInflater.from(AccountNotificationActivity.this).inflate(R.layout.item_notification, null);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder)convertView.getTag();
            }
            Notification notification = getNotificationAt(position);
            holder.bind(notification);
            return convertView;
        }

        /**
         * Caches one row's views and remembers the notification last bound to them, so the buttons
         * act on whatever notification the recycled view now shows.
         */
        private class ItemViewHolder implements View.OnClickListener {
            private final ImageView typeIcon;
            private final TextView titleView, tips1View, tips2View, tips3View;
            private final LinearLayout deliveryLayout;
            private final TextView dateView;
            private final TextView consigneeNameView, consigneePhoneView, consigneeAddressView;

            private final TextView shipButton;
            private final TextView receiveButton;
            private final TextView payButton;
            private final TextView collectButton;
            private final LinearLayout shipLayout;
            private final TextView acceptButton;
            private final TextView rejectButton;

            /**
             * Replaced on every bind and read by onClick, so a click always uses the current row's
             * data.
             */
            private Notification notification;

            public ItemViewHolder(View itemView) {
                typeIcon = (ImageView)itemView.findViewById(R.id.notification_type);
                titleView = (TextView)itemView.findViewById(R.id.notification_title);
                tips1View = (TextView)itemView.findViewById(R.id.notification_tips_1);
                tips2View = (TextView)itemView.findViewById(R.id.notification_tips_2);
                tips3View = (TextView)itemView.findViewById(R.id.notification_tips_3);

                deliveryLayout = (LinearLayout) itemView.findViewById(R.id.layout_delivery);
                consigneeNameView = (TextView) itemView.findViewById(R.id.consignee_name);
                consigneePhoneView = (TextView) itemView.findViewById(R.id.consignee_phone);
                consigneeAddressView = (TextView) itemView.findViewById(R.id.consignee_address);
                dateView = (TextView)itemView.findViewById(R.id.notification_date);

                shipButton = (TextView)itemView.findViewById(R.id.operate_fahuo);
                receiveButton = (TextView)itemView.findViewById(R.id.operate_shouhuo);
                payButton = (TextView)itemView.findViewById(R.id.operate_fukuan);
                collectButton = (TextView)itemView.findViewById(R.id.operate_shoukuan);
                shipLayout = (LinearLayout)itemView.findViewById(R.id.layout_pahuo);
                acceptButton = (TextView)itemView.findViewById(R.id.operate_jieshou);
                rejectButton = (TextView)itemView.findViewById(R.id.operate_jujue);

                // One listener serves all six buttons, and onClick tells them apart by view id.
                shipButton.setOnClickListener(this);
                receiveButton.setOnClickListener(this);
                payButton.setOnClickListener(this);
                collectButton.setOnClickListener(this);
                acceptButton.setOnClickListener(this);
                rejectButton.setOnClickListener(this);
            }

            public void bind(Notification notification) {
                this.notification = notification;

                // The action buttons are hidden first because a recycled row may still show a
                // button from another notification. INVISIBLE, not GONE, keeps their space in the
                // layout.
                shipButton.setVisibility(View.INVISIBLE);
                receiveButton.setVisibility(View.INVISIBLE);
                payButton.setVisibility(View.INVISIBLE);
                collectButton.setVisibility(View.INVISIBLE);
                shipLayout.setVisibility(View.INVISIBLE);

                // Coupon and cart-coupon notifications set their title from the business type
                // used, refund or payment, all with the same icon.
                if ("coupon".equals(notification.getNotifica_type()) || "cart-coupon".equals(notification.getNotifica_type())) {
                    if ("used".equals(notification.getNotifica_business_type())) {
                        //优惠券
                        titleView.setText("已使用");
                        typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                    }
                    if ("refund".equals(notification.getNotifica_business_type())) {
                        //优惠券
                        titleView.setText("已退劵");
                        typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                    }
                    if ("payment".equals(notification.getNotifica_business_type())) {
                        //优惠券
                        titleView.setText("已付款");
                        typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                    }
                } else if ("cash".equals(notification.getNotifica_type())) {
                    // Any cash business type other than "fail", including null, is shown as a
                    // successful withdrawal.
                    if ("fail".equals(notification.getNotifica_business_type())) {
                        titleView.setText("提现失败");
                        typeIcon.setImageResource(R.drawable.tongzhi_tixianshibai);
                    } else {
                        titleView.setText("提现成功");
                        typeIcon.setImageResource(R.drawable.tongzhi_tixianchenggong);
                    }
                } else if ("public-welfare".equals(notification.getNotifica_type())) {
                    if ("payment".equals(notification.getNotifica_business_type())) {
                        titleView.setText("已捐献");
                        typeIcon.setImageResource(R.drawable.tongzhi_tixianshibai);
                    }
                } else if ("help".equals(notification.getNotifica_type())) {
                    // Help rows take their title from the trade content and choose the assign icon
                    // when that title contains "派活", otherwise the grab icon. These rows therefore
                    // need a non-null content object and title.
                    titleView.setText(notification.getNotifica_content_new().getTrade_title());
                    if (notification.getNotifica_content_new().getTrade_title().contains("派活")) {
                        typeIcon.setImageResource(R.drawable.tongzhi_paihuotongzhi);
                    } else {
                        typeIcon.setImageResource(R.drawable.tongzhi_qianghuotongzhi);
                    }
                    tips1View.setText(buildDescription());
                    // A show flag of "2" adds a price line: "signup" uses the quote label and
                    // other types the final agreed price label. Any other flag hides the line.
                    if ("2".equals(notification.getNotifica_content_new().getTrade_show_flag())) {
                        StringBuilder sb = new StringBuilder();
                        if ("signup".equals(notification.getNotifica_business_type())) {
                            sb.append("报价");
                        } else {
                            sb.append("最终协商价");
                        }
                        sb.append(":<font color=\"#ff5300\">￥");
                        // The amount string is parsed as a BigDecimal and printed with two
                        // decimals; for example, "8" becomes "8.00" and "12.5" becomes "12.50".
                        sb.append(new DecimalFormat("#0.00").format(new BigDecimal(notification.getNotifica_content_new().getTrade_money_amount()).doubleValue()));
                        sb.append("</font>");
                        tips2View.setVisibility(View.VISIBLE);
                        tips2View.setText(Html.fromHtml(sb.toString()));
                    } else {
                        tips2View.setVisibility(View.GONE);
                    }
                } else if ("payment".equals(notification.getNotifica_business_type())) {
                    // From here the branches match only on business type, so they apply to any
                    // notification type not caught above. Test mode shows the pay step and normal
                    // mode the ship step, and each button is enabled only at its pending status;
                    // for example, status "2" enables shipping, while any other status shows it as
                    // already shipped.
                    if (WNBaseApplication.getInstance().isTestMode()) {
                        titleView.setText("待付款");
                        typeIcon.setImageResource(R.drawable.tongzhi_shoukuantongzhi);
                        payButton.setVisibility(View.VISIBLE);
                        payButton.setEnabled("1".equals(notification.getNotifica_trade_status()));
                        payButton.setText("1".equals(notification.getNotifica_trade_status()) ?  "确认付款" : "已付款");
                    } else {
                        titleView.setText("待发货");
                        typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                        shipButton.setVisibility(View.VISIBLE);
                        shipButton.setEnabled("2".equals(notification.getNotifica_trade_status()));
                        shipButton.setText("2".equals(notification.getNotifica_trade_status()) ?  "确认发货" : "已发货");
                    }
                } else if ("delivery".equals(notification.getNotifica_business_type())) {
                    // In test mode, delivery shows the receive step, enabled at status "5".
                    // Otherwise only "booking-service" notifications get a button, labelled as
                    // service confirmation, and the rest just show the paid title.
                    if (WNBaseApplication.getInstance().isTestMode()) {
                        titleView.setText("待收货");
                        typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                        receiveButton.setVisibility(View.VISIBLE);
                        receiveButton.setText("5".equals(notification.getNotifica_trade_status()) ? "确认收货" : "已收货");
                        receiveButton.setEnabled("5".equals(notification.getNotifica_trade_status()));
                    } else {
                        if ("booking-service".equals(notification.getNotifica_type())) {
                            titleView.setText("待服务");
                            typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                            receiveButton.setVisibility(View.VISIBLE);
                            receiveButton.setText("5".equals(notification.getNotifica_trade_status()) ? "确认服务" : "已服务");
                            receiveButton.setEnabled("5".equals(notification.getNotifica_trade_status()));
                        } else {
                            titleView.setText("已付款");
                            typeIcon.setImageResource(R.drawable.tongzhi_fahuotongzhi);
                        }
                    }
                } else if ("receive".equals(notification.getNotifica_business_type())) {
                    // Collection is enabled only at status "3", and any other status labels it as
                    // already collected.
                    titleView.setText("待收款");
                    typeIcon.setImageResource(R.drawable.tongzhi_shoukuantongzhi);
                    collectButton.setVisibility(View.VISIBLE);
                    collectButton.setText("3".equals(notification.getNotifica_trade_status()) ? "确认收款" : "已收款");
                    collectButton.setEnabled("3".equals(notification.getNotifica_trade_status()));
                }
                // Non-help rows use the plain content text and fall back to the trade title. The
                // fallback first sets an empty string so a recycled row does not keep old text.
                // getNotifica_type must be non-null here, because equals is called on it.
                if (!notification.getNotifica_type().equals("help")) {
                    if (TextUtils.isEmpty(notification.getNotifica_content())) {
                        tips1View.setText("");
                        if (notification.getNotifica_content_new() != null) {
                            if (!TextUtils.isEmpty(notification.getNotifica_content_new().getTrade_title())) {
                                tips1View.setText(notification.getNotifica_content_new().getTrade_title());
                            }
                        }
                    } else {
                        tips1View.setText(notification.getNotifica_content());
                    }
                    bindProducts(notification);
                    bindDelivery(notification);
                } else {
                    // Help rows hide the total line and delivery block that bindProducts and
                    // bindDelivery would otherwise fill.
                    tips3View.setVisibility(View.GONE);
                    deliveryLayout.setVisibility(View.GONE);
                }
                SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                // The update date is in seconds and is multiplied by 1000 for Date, so 1 second
                // becomes 1000 ms. The long literal makes the multiplication long, so it cannot
                // overflow int. The formatter uses the device's default time zone.
                dateView.setText(f.format(new Date(notification.getNotificaUpdateDate() * 1000L)));
            }

            /**
             * Fills tips2 with product lines and tips3 with the total and order number, or hides
             * both when the content has no product array.
             */
            private void bindProducts(Notification entry) {
                if (entry.getNotifica_content_new() != null && entry.getNotifica_content_new().getTrade_products() != null) {
                    tips2View.setVisibility(View.VISIBLE);
                    tips3View.setVisibility(View.VISIBLE);
                    StringBuilder productsDesc = new StringBuilder();
                    for (TradeProduct product : entry.getNotifica_content_new().getTrade_products()) {
                        productsDesc.append("商品名称:");
                        productsDesc.append("<font color=\"#333333\">").append(product.getTrade_product_name()).append("</font>");
                        productsDesc.append(" 数量:");
                        productsDesc.append("<font color=\"#333333\">").append(product.getTrade_product_amount()).append("</font>");
                        // Lines are joined with "\n" and the final separator is removed below, so
                        // two products leave one separator. An empty array leaves an empty string,
                        // which the length check guards against.
                        productsDesc.append("\n");
                    }
                    if (productsDesc.length() > 0) {
                        productsDesc.deleteCharAt(productsDesc.length()-1);
                    }
                    tips2View.setText(Html.fromHtml(productsDesc.toString()));

                    StringBuilder everythingDesc = new StringBuilder();
                    // A currency flag of "0" labels the total with the 微币 wording and no currency
                    // sign. Any other value, including null, uses the RMB wording with the ¥ sign.
                    if ("0".equals(entry.getNotifica_content_new().getTrade_currency_flag())) {
                        everythingDesc.append("微币总价:<font color=\"#333333\">");
                    } else {
                        everythingDesc.append("人民币总价:<font color=\"#333333\">￥");
                    }
                    // calculateTotal adds the goods amount and the delivery charge, so both must
                    // be numeric strings.
                    everythingDesc.append(calculateTotal(entry)).append("</font>");
                    everythingDesc.append(" 订单号:");
                    everythingDesc.append("<font color=\"#333333\">").append(entry.getNotifica_trade_no()).append("</font>");
                    tips3View.setText(Html.fromHtml(everythingDesc.toString()));
                } else {
                    tips2View.setVisibility(View.GONE);
                    tips3View.setVisibility(View.GONE);
                }
            }

            private void bindDelivery(Notification entry) {
                // Shown only when the content carries a delivery address. Each field is wrapped in
                // a dark-grey font tag and rendered through Html.fromHtml.
                if (entry.getNotifica_content_new() != null && entry.getNotifica_content_new().getTrade_delivery_addr() != null) {
                    deliveryLayout.setVisibility(View.VISIBLE);

                    String consigneeName = "收货人:<font color=\"#333333\">" + entry.getNotifica_content_new().getTrade_delivery_addr().getDelivery_consignee() + "</font>";
                    consigneeNameView.setText(Html.fromHtml(consigneeName));
                    String contactPhone = "联系电话:<font color=\"#333333\">" + entry.getNotifica_content_new().getTrade_delivery_addr().getDelivery_contact() + "</font>";
                    consigneePhoneView.setText(Html.fromHtml(contactPhone));
                    String consigneeAddress = "收货地址:<font color=\"#333333\">" + entry.getNotifica_content_new().getTrade_delivery_addr().getDelivery_full_addr() + "</font>";
                    consigneeAddressView.setText(Html.fromHtml(consigneeAddress));
                } else {
                    deliveryLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View v) {
                // The codes passed to showConfirmDialog equal the trade status at which bind
                // enables each button: 2 for ship, 5 for receive, 3 for collect.
                if (v.getId() == R.id.operate_fahuo) {
                    showConfirmDialog(2, "确认发货?", notification);
                } else if (v.getId() == R.id.operate_shouhuo) {
                    showConfirmDialog(5, "确认收货?", notification);
                } else if (v.getId() == R.id.operate_fukuan) {

                } else if (v.getId() == R.id.operate_shoukuan) {
                    showConfirmDialog(3, "确认收款?", notification);
                } else if (v.getId() == R.id.operate_jieshou) {

                } else if (v.getId() == R.id.operate_jujue) {

                }
            }

            /**
             * Colours two parts of the trade description: the text inside the first “ ” pair in
             * blue, and the ¥ sign with the amount after it in orange. It needs a non-null
             * description.
             */
            private SpannableStringBuilder buildDescription() {
                String moneyStr = notification.getNotifica_content_new().getTrade_desc();
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(moneyStr);
                if (moneyStr.contains("“") && moneyStr.contains("”")) {
                    // begin skips the opening quote, and the exclusive end stops before the
                    // closing one. For example, "ab“cd”" gives 3 to 5, colouring "cd".
                    int begin = moneyStr.indexOf("“") + 1;
                    int end = moneyStr.indexOf("”");
                    stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#6ea1dd")),
                            begin, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (moneyStr.contains("￥")) {
                    int begin = moneyStr.indexOf("￥");
                    // The span length is the amount string's length plus one for the sign. For
                    // example, amount "20.00" with the sign at index 4 spans 4 to 10, covering
                    // "￥20.00". The amount text must follow the first ¥ sign exactly.
                    int end = begin + notification.getNotifica_content_new().getTrade_money_amount().length() + 1;
                    stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5300")),
                            begin, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                return stringBuilder;
            }
        }
    }

    /**
     * Adds the goods amount and delivery charge as BigDecimal, so no binary floating error creeps
     * in. The sum keeps the larger scale; for example, "12.5" plus "3.00" gives "15.50".
     */
    private String calculateTotal(Notification entry) {
        return (new BigDecimal(entry.getNotifica_content_new().getTrade_money_amount()).add(new BigDecimal(entry.getNotifica_content_new().getTrade_delivery_charge_amount()))).toString();
    }

    /**
     * Builds a two-button confirmation dialog where only the confirm button sends a request. The
     * action code picks which actionManager call is made with the notification's business number.
     */
    private void showConfirmDialog(final int action, String title, final Notification notification) {
        final Dialog dialog = new Dialog(AccountNotificationActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        TextView textView = (TextView) dialog.findViewById(R.id.text_title);
        textView.setText(title);

        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText("取消");
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText("确定");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request is sent, and progress then shows through
                // the loading overlay set in onStart2.
                dialog.dismiss();
                switch (action) {
                    case 5:
                        actionManager.receiveOrder(notification.getNotifica_biz_no(), new WeakReference<HttpDataManager.HttpCallback>(AccountNotificationActivity.this));
                        break;
                    case 3:
                        // Collection also sends the category code that AppConfig derives from the
                        // notification type, plus a fixed "0".
                        actionManager.collectOrder(notification.getNotifica_biz_no(), AppConfig.toCategoryCode(notification.getNotifica_type()), "0",new WeakReference<HttpDataManager.HttpCallback>(AccountNotificationActivity.this));
                        break;
                    case 2:
                        actionManager.deliverOrder(notification.getNotifica_biz_no(), new WeakReference<HttpDataManager.HttpCallback>(AccountNotificationActivity.this));
                        break;
                    // Codes other than 2, 3 and 5 send nothing.
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Holds the loaded notifications in the activity's persistence object. The outer class reads
     * the private field directly, which Java allows between nested and enclosing classes.
     */
    public static class NotificationState extends ActivityPersistence {
        private List<Notification> notificationList;
    }
}
