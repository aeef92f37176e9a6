/*
 * Shows one tab of a customer's or merchant's order history as a pull-to-refresh list, and lets
 * each row act on its order: open the pay screen, confirm receipt, confirm money received, write
 * or read comments, chat, call, or arrange delivery. The fragment arguments give the order type to
 * query and whether the account is a customer or a merchant. Both are kept in OrderRecordState
 * with the loaded records, which the adapter, row binder, click handlers and countdown all read by
 * position. Requests go through CommonAccountManager with this fragment as a weakly held
 * HttpCallback. onComplete dispatches on the action name to append records or open the matching
 * result dialog, and those dialogs move the host to another tab through switchToTab. On the
 * wait-to-pay tab a one-second runnable rewrites visible rows with the time left and flags expired
 * records so their clicks are ignored.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.wn.wnbase.activities.AccountCashHistoryActivity;
import com.wn.wnbase.activities.AccountOrderCustomerRecordActivity;
import com.wn.wnbase.activities.AccountOrderDetail2Activity;
import com.wn.wnbase.activities.AccountOrderDetailActivity;
import com.wn.wnbase.activities.AccountOrderMerchantRecordActivity;
import com.wn.wnbase.activities.AccountPayHistoryAcitivty;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.CommonTradeActivity;
import com.wn.wnbase.activities.DepositActivity;
import com.wn.wnbase.activities.SeckillCommentCreateActivity;
import com.wn.wnbase.activities.SeckillCommentListActivity;
import com.wn.wnbase.activities.ShareActivity;
import com.wn.wnbase.activities.TicketCommentsActivity;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.order2.AccountPayResponse;
import customer.order2.DeliveryAddress;
import customer.order2.TradePayResult;
import customer.order2.TradeRecord;
import customer.order2.TradeRecordsResult;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.state.StateView.State;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Implements HttpCallback so request progress and results arrive here, OnRefreshListener2 to
 * handle both pull directions separately, and OnItemClickListener to open an order's detail
 * screen.
 */
public class AccountOrderRecordFragment extends BaseFragment implements
        OnItemClickListener, HttpCallback, PullToRefreshBase.OnRefreshListener2 {

    /**
     * Pull-to-refresh wrapper; the inner ListView from getRefreshableView is the one whose
     * children the countdown walks.
     */
    private PullToRefreshListView listView;
    /**
     * Reads straight from getState().orderRecords, so changing that list and calling
     * notifyDataSetChanged is how rows change.
     */
    private OrderRecordAdapter adapter;
    protected ImageLoader imageLoader;
    private CommonAccountManager accountManager;
    protected DisplayImageOptions displayOptions;

    /**
     * Static, so one Handler is shared by every instance of this fragment; each instance posts and
     * removes only its own refreshRunnable.
     */
    private static Handler handler = new Handler();
    protected StateView stateView;

    /**
     * Host activity as cast in onAttach, or null when the host does not implement
     * OrderActionListener; switchToTab then falls back to checking the host's concrete class.
     */
    private OrderActionListener listener;

    /**
     * Note type of the order whose receipt was last confirmed from a row; showReceiveGoodsDialog
     * reads it after receive_my_goods succeeds to choose its success text.
     */
    private String pendingNoteType;
    /**
     * Set when a load was asked for before accountType was known; onResume then clears any records
     * and loads again.
     */
    private boolean needReload;

    /**
     * Lets the host switch tabs; the result dialogs in this class ask for indexes 1, 2 and 3.
     */
    public static interface OrderActionListener {
        public void refreshTab(int index);
    }

    /**
     * A host that does not implement OrderActionListener makes the cast throw; the exception is
     * caught and logged and the listener left null, so attaching never fails on this.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OrderActionListener) activity;
        } catch (Exception e) {
            Log.d("AccountOrderRecordFragment",
                    "activity error!!!!! not a specified listener");
            listener = null;
        }
    }

    /**
     * Casts the base class's state object, which createState below creates as an OrderRecordState.
     */
    public OrderRecordState getState() {
        return (OrderRecordState) getFragmentState();
    }

    @Override
    protected FragmentState createState() {// 初始参数
        return new OrderRecordState();
    }

    /**
     * Reads the tab's order type and account type from the arguments only on a fresh start; after
     * a restore they come from the kept state. The first page is fetched here unless a restore
     * already holds records.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Without arguments setup stops at this point, so the image options, the account
            // manager and the first load are not created.
            if (getArguments() == null) {
                return;
            }
            // A missing account_type argument leaves accountType null, which makes loadOrders
            // defer through needReload instead of querying.
            getState().queryordertype = getArguments().getInt("order_type");
            getState().accountType = getArguments().getString("account_type");
        }
        // Row images get rounded corners, show the emptydate drawable while loading or when the
        // URL is empty, and are cached in memory and on disk.
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(
                        getResources().getDimensionPixelSize(
                                R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate).showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true).cacheOnDisk(true).build();
        accountManager = new CommonAccountManager(getRequestContext());

        // A fresh start, or a restore with no records, fetches through loadOrders, which asks for
        // offset 0 while records are null; a restore that kept records just redraws them.
        if (savedInstanceState == null || getState().orderRecords == null) {
            loadOrders();
        }

    }

    /**
     * Builds the list and its adapter and registers this fragment for refresh and item clicks; the
     * StateView wraps the content area and shows the loading state driven by onStart2 and
     * onComplete.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(
                R.layout.fragment_account_order_history, container, false);

        listView = (PullToRefreshListView) root
                .findViewById(R.id.order_history_list_view);
        // Both pull directions are enabled. onPullDownToRefresh reloads from the start and onPullUpToRefresh appends the next
        // page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // Transcript mode scrolls the list to its end when data changes; onComplete posts
        // setSelection(0) after each successful load so the list ends at the top.
        listView.getRefreshableView()
                .setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = new OrderRecordAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        stateView = new StateView(baseActivity, (RelativeLayout) root
                .findViewById(R.id.content_view));

        return root;
    }

    /**
     * Starts the countdown before the base resume; startCountdown only posts it on the wait-to-pay
     * tab, where queryordertype is 1.
     */
    @Override
    public void onResume() {
        startCountdown();
        super.onResume();
        // A load deferred by loadOrders or onPullDownToRefresh is redone from scratch: clearing
        // first makes loadOrders ask for offset 0.
        if (needReload) {
            needReload = false;
            if (getState().orderRecords != null) {
                getState().orderRecords.clear();
            }
            loadOrders();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Per-tab data kept by the base fragment: the loaded records in list order, the order type
     * queried (which onComplete also writes into every record's Order_Type), and the account type,
     * handled here as type_customer or type_merchant.
     */
    protected static class OrderRecordState extends FragmentState {

        private ArrayList<TradeRecord> orderRecords;
        private int queryordertype;
        private String accountType;
        private String goodsType;
    }

    /**
     * Requests the next page: the offset is the number of records already held, so with 20 loaded
     * it asks for offset 20 and onComplete appends the result. Customers use queryOrderRecord,
     * merchants queryEntityOrderRecord, and any other account type sends nothing.
     */
    public void loadOrders() {
        // Without an account type nothing can be queried; the flag makes onResume retry.
        if (getState().accountType == null) {
            needReload = true;
            return;
        } else {
            needReload = false;
        }
        if (getState().accountType.equals("type_customer")) {// 个人用户
            if (getState().orderRecords == null) {
                accountManager.queryOrderRecord(0, getState().queryordertype,
                        new WeakReference<HttpCallback>(this));
            } else {
                accountManager.queryOrderRecord(getState().orderRecords.size(),
                        getState().queryordertype,
                        new WeakReference<HttpCallback>(this));
            }

        } else if (getState().accountType.equals("type_merchant")) { // 商家机构：
            if (getState().orderRecords == null) {
                accountManager.queryEntityOrderRecord(0,
                        getState().queryordertype,
                        new WeakReference<HttpCallback>(this));
            } else {
                accountManager.queryEntityOrderRecord(getState().orderRecords
                                .size(), getState().queryordertype,
                        new WeakReference<HttpCallback>(this));
            }

        }

    }

    /**
     * Fills one recycled row from a record. Because rows are reused, each branch sets the
     * visibility of the assist, chat, phone and hint views for its own case, and the switch on
     * Order_Type (copied from the tab's query type in onComplete) picks the state label and what
     * the assist button does. Click listeners capture position and look the record up again in
     * orderRecords when clicked.
     */
    private void bindRecord(final ViewHolder holder, final TradeRecord record,
                            final int position) {
        // 图像条目
        if (record.getTrade_comm_images() != null
                && record.getTrade_comm_images().length > 0) {
            // Only the first image of the record is shown, turned into a full URL by
            // ImageUrlHelper.
            imageLoader.displayImage(
                    ImageUrlHelper.toFullUrl(record.getTrade_comm_images()[0]),
                    holder.imageView, displayOptions);
        }

        // 名称
        holder.nameView.setText(record.getTrade_comm_name());

        // Gold amount followed by the coin unit string, so 50 shows as "50" plus R.string.coin.
        holder.priceView.setText(record.getTrade_gold_amount()
                + getString(R.string.coin));

        // 按钮显示
        int resId = R.string.order_wait_pay;
        // resId starts as the wait-pay label and only the case branches below change it, so a row
        // no case updates, such as a customer row of type 4, keeps it. Customer rows outside type
        // 1 first show the assist button; paid coupon orders hide it again and show a fixed hint
        // about where to use the coupon instead. Merchant rows show the assist button and hide the
        // hint.
        if ("type_customer".equals(getState().accountType)) {
            if (record.getOrder_Type() != 1) {
                holder.assistButton.setVisibility(View.VISIBLE);
                if (record.getOrder_Type() == 2
                        && record.getTrade_note_type().equals("coupon")) {
                    holder.assistButton.setVisibility(View.GONE);
                    holder.typeView.setVisibility(View.VISIBLE);
                    holder.typeView.setText("使用代金券请到我的卡券");
                } else {
                    holder.typeView.setVisibility(View.GONE);
                }

            }
        } else if ("type_merchant".equals(getState().accountType)) {// 商家界面
            holder.assistButton.setVisibility(View.VISIBLE);
            holder.typeView.setVisibility(View.GONE);
        }
        // Cases follow the tab's order type: 1 uses the wait-pay string, 2 paid, 3 finished and 4
        // collected, the last only for merchants.
        switch (record.getOrder_Type()) {
            case 1:
                resId = R.string.order_wait_pay;

                if (getState().accountType.equals("type_customer")) {// 个人买家

                    holder.chatButton.setVisibility(View.GONE);// 未付款 所有聊天/打电话 按钮均不显示
                    holder.phoneButton.setVisibility(View.GONE);
                    // 操作按钮
                    bindActions(holder, position);
                    holder.assistButton.setVisibility(View.VISIBLE);
                    holder.assistButton
                            .setText(getString(R.string.findout_seckill_order_pay_submit));
                    holder.assistButton
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Customer pay button opens CommonTradeActivity with the trade
                                    // number, the whole record and the payment deadline, the value
                                    // the countdown treats as seconds.
                                    Intent intent = new Intent(getActivity(),
                                            CommonTradeActivity.class);
                                    intent.putExtra("trade_no",
                                            record.getTrade_no());
                                    intent.putExtra("object", record);
                                    intent.putExtra("invoke_source", 1004);
                                    intent.putExtra("trade_end",
                                            Long.valueOf(record.getPayment_deadline()));
                                    startActivity(intent);

                                }
                            });
                } else if (getState().accountType.equals("type_merchant")) {
                    // 操作按钮
                    holder.chatButton.setVisibility(View.VISIBLE);
                    // Merchants see chat and phone on unpaid orders while the assist button stays
                    // hidden, so its chat caption is not displayed.
                    holder.phoneButton.setVisibility(View.VISIBLE);
                    bindMerchantActions(holder, position);
                    holder.assistButton.setVisibility(View.GONE);

                    holder.assistButton
                            .setText(getString(R.string.findout_seckill_item_chat_to_customer));
                }

                break;
            case 2:
                resId = R.string.order_payed;

                if (getState().accountType.equals("type_customer")) {// 客户
                    holder.chatButton.setVisibility(View.GONE);// 聊天按钮不显示
                    holder.phoneButton.setVisibility(View.GONE);
                    // 操作按钮
                    bindActions(holder, position);
                    holder.assistButton.setVisibility(View.VISIBLE);

                    // The note type picks the caption: booking-service gets a service-done
                    // caption, coupon hides the button, and every other type uses the
                    // trade-confirm string.
                    TradeRecord current = getState().orderRecords
                            .get(position);

                    if(current.getTrade_note_type().equals("booking-service")){
                        holder.assistButton.setText("服务完成");
                    }else if(current.getTrade_note_type().equals("coupon")){
                        holder.assistButton.setVisibility(View.GONE);
                    }else{
                        holder.assistButton
                                .setText(getString(R.string.findout_seckill_item_trading_confirm));
                    }


                    holder.assistButton
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The note type is stored before the request so
                                    // showReceiveGoodsDialog can word its success text; confirming
                                    // the dialog sends receiveMyGoods with the trade business
                                    // number.
                                    pendingNoteType = record
                                            .getTrade_note_type();
                                    int orderId = position;
                                    String tradeNo = getState().orderRecords
                                            .get(orderId).getTrade_biz_no();// 交易业务号

                                    // 显示收货确认框
                                    showActionDialog(
                                            ReceiveGoodsDialogNoticeAction,
                                            tradeNo);

                                }
                            });
                } else if (getState().accountType.equals("type_merchant")) {// 商户
                    holder.chatButton.setVisibility(View.VISIBLE);
                    holder.phoneButton.setVisibility(View.VISIBLE);
                    bindMerchantActions(holder, position);
                    holder.assistButton.setVisibility(View.VISIBLE);
                    holder.assistButton.setText("安排送货");
                    holder.shareButton.setVisibility(View.GONE);
                    // Arrange delivery opens ShareActivity with share_type 1 and the item name,
                    // adding each delivery field only when it is non-null; the share button is
                    // hidden in this state.
                    holder.assistButton
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    int tag = position;
                                    TradeRecord record = getState().orderRecords
                                            .get(tag);

                                    Intent intent = new Intent(getActivity(),
                                            ShareActivity.class);
                                    intent.putExtra("share_type", 1);
                                    intent.putExtra("trade_name",
                                            record.getTrade_comm_name());
                                    DeliveryAddress address_info = record
                                            .getDeliveryAddress();
                                    if (address_info != null) {
                                        if (address_info.getAddress() != null) {
                                            intent.putExtra("delivery_add",
                                                    address_info.getAddress());
                                        }
                                        if (address_info.getConsignee() != null) {
                                            intent.putExtra(
                                                    "delivery_consignee",
                                                    address_info.getConsignee());
                                        }
                                        if (address_info.getPhone() != null) {
                                            intent.putExtra("delivery_phone",
                                                    address_info.getPhone());
                                        }
                                    }

                                    startActivity(intent);
                                }
                            });
                }

                break;
            case 3:
                resId = R.string.order_finished;
                if (getState().accountType.equals("type_customer")) {// 客户
                    // 操作按钮
                    holder.chatButton.setVisibility(View.GONE);// 聊天按钮不显示
                    holder.phoneButton.setVisibility(View.GONE);
                    bindActions(holder, position);
                    holder.assistButton.setVisibility(View.VISIBLE);
                    // Coupon orders do not get the comment button.
                    if (!record.getTrade_note_type().equals("coupon")) {// 领券不显示评价功能
                        holder.assistButton
                                .setText(getString(R.string.findout_seckill_item_comment));
                    } else {
                        holder.assistButton.setVisibility(View.GONE);
                    }
                    holder.assistButton
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    int orderId = position;
                                    String seckillcommId = getState().orderRecords
                                            .get(position).getTrade_no();

                                    // Opens comment creation for the trade number of the record at
                                    // this position.
                                    Intent intent = new Intent(getActivity(),
                                            SeckillCommentCreateActivity.class);
                                    intent.putExtra("trade_no", seckillcommId);
                                    startActivity(intent);
                                }
                            });

                } else if (getState().accountType.equals("type_merchant")) {// 商家
                    // 操作按钮
                    holder.chatButton.setVisibility(View.GONE);
                    holder.phoneButton.setVisibility(View.GONE);
                    holder.assistButton.setVisibility(View.VISIBLE);// 第一个按钮是钱款到账


                    holder.assistButton
                            .setText(getString(R.string.findout_seckill_item_money_confirm));

                    // Merchant finished orders use the assist button to confirm that the money has
                    // arrived.
                    holder.assistButton
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    int tag = position;
                                    TradeRecord record = getState().orderRecords
                                            .get(tag);

                                    // A null or blank notification id makes the click do nothing;
                                    // otherwise the dialog passes the notification id and the
                                    // business number on to receiveMyMoney.
                                    if (record.getNotifica_id() == null
                                            || record.getNotifica_id().trim()
                                            .equals(""))
                                        return;
                                    showActionDialog(
                                            ReceiveMoneyDialogNoticeAction,
                                            record.getNotifica_id(),
                                            record.getTrade_biz_no());
                                }
                            });

                }
                break;
            case 4:
                // Only merchant rows are handled for type 4: the assist button opens feedback for
                // the traded item, on a screen chosen by note type.
                if (getState().accountType.equals("type_merchant")) {// 商家
                    // 操作按钮
                    holder.chatButton.setVisibility(View.GONE);
                    holder.phoneButton.setVisibility(View.GONE);
                    holder.assistButton.setVisibility(View.VISIBLE);
                    resId = R.string.order_collected;
                    holder.assistButton
                            .setText(getString(R.string.findout_seckill_item_look_feedback));
                    holder.assistButton
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    if (record.getTrade_note_type().equals(
                                            "coupon")) {
                                        Intent intent = new Intent(baseActivity,
                                                TicketCommentsActivity.class);
                                        // TicketCommentsActivity takes both ids as strings, so
                                        // concatenation turns the int entity id into a String.
                                        String entityId = AppSession
                                                .getInstance().getEntity()
                                                .getEntity_id()
                                                + "";
                                        String couponId = record
                                                .getTrade_comm_id();
                                        intent.putExtra("entity_id", entityId);
                                        intent.putExtra("coupon_id", couponId);
                                        startActivity(intent);
                                    } else if (record.getTrade_note_type()
                                            .equals("seckill")) {
                                        Intent intent = new Intent(
                                                getActivity(),
                                                SeckillCommentListActivity.class);
                                        int entityId = AppSession
                                                .getInstance().getEntity()
                                                .getEntity_id();
                                        // SeckillCommentListActivity takes ints, so the commodity
                                        // id is parsed; a non-numeric id throws
                                        // NumberFormatException inside the click handler.
                                        int seckillCommId = Integer
                                                .parseInt(record
                                                        .getTrade_comm_id());

                                        intent.putExtra("entity_id", entityId);
                                        intent.putExtra("seckill_comm_id",
                                                seckillCommId);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(baseActivity,
                                                CommentsActivity.class);
                                        int entity_id = AppSession
                                                .getInstance().getEntity()
                                                .getEntity_id();
                                        String product_id = record
                                                .getTrade_comm_id();
                                        intent.putExtra("entity_id", entity_id);
                                        intent.putExtra("product_id",
                                                product_id);
                                        // comment_type is 0 for pre-product, 3 for spot-product
                                        // and 1 for booking-service; any other note type starts
                                        // CommentsActivity without it.
                                        if (record.getTrade_note_type().equals(
                                                "pre-product")) {
                                            intent.putExtra("comment_type", 0);// 普通消费套餐
                                        } else if (record.getTrade_note_type()
                                                .equals("spot-product")) {// 现货即时消费点评
                                            intent.putExtra("comment_type", 3);
                                        } else if (record.getTrade_note_type()
                                                .equals("booking-service")) {// 预约服务类型
                                            intent.putExtra("comment_type", 1);
                                        }
                                        startActivity(intent);
                                    }
                                }
                            });
                }
                break;
            default:
                break;

        }

        holder.stateView.setText(getString(resId));

        holder.amountView.setText(getString(R.string.order_comm_amount,
                record.getTrade_amount()));

        // 距交易日期的天数
        long nowMillis = DateUtil.toMillis(new Date());
        // Trade dates are in seconds. Days since the trade are truncated: 90,000,000 ms elapsed
        // gives 90,000,000 / 86,400,000 = 1, shown as 1 plus the days-ago suffix; less than a day,
        // or a date in the future, gives 0 or less and the recent label.
        long tradeTimeMillis = Long.valueOf(record.getTrade_date()) * 1000L;
        int days = (int) ((nowMillis - tradeTimeMillis) / (1000 * 60 * 60 * 24));
        if (days <= 0) {
            holder.dateView.setText(getString(R.string.order_time_recent));
        } else {
            holder.dateView.setText(days + getString(R.string.order_time_pre_day));
        }

        // On merchant tabs past wait-to-pay, the delivery pane is shown when the order has an
        // address whose has_shipping parses to 1, with the consignee, phone and address formatted
        // into their strings, and hidden otherwise.
        if (getState().accountType.equals("type_merchant")) {
            if (getState().queryordertype > 1) {
                TradeRecord order = getState().orderRecords.get(position);
                if (order.getDeliveryAddress() != null
                        && Integer.parseInt(order.getDeliveryAddress()
                        .getHas_shipping()) == 1) {
                    holder.addressLayout.setVisibility(View.VISIBLE);
                    DeliveryAddress address = order.getDeliveryAddress();
                    holder.consigneeView.setText(getString(
                            R.string.order_delivery_person_name,
                            address.getConsignee()));
                    holder.contactView.setText(getString(
                            R.string.order_delivery_person_contact,
                            address.getPhone()));
                    holder.addressView.setText(getString(
                            R.string.order_delivery_person_address,
                            address.getAddress()));
                } else {
                    holder.addressLayout.setVisibility(View.GONE);
                }

            }
        }

    }

    /**
     * Called when a request starts and ignored once isAlive is false; the loading state also
     * blocks both pull handlers until onComplete or onError resets it.
     */
    @Override
    public void onStart2(String action) {
        if (!isAlive()) {
            return;
        }
        if (stateView != null) {
            stateView.setState(State.STATE_LOADING);
        }
    }

    /**
     * Dispatches on the action name. The StateView returns to STATE_NULL for every action, which
     * also lets pulls through again.
     */
    @Override
    public void onComplete(String action, Boolean result, String message,
                           Object data) {
        if (!isAlive()) {
            return;
        }
        if (stateView != null) {
            stateView.setState(State.STATE_NULL);
        }

        // Record loads end the pull animation first. On failure the server message or a generic
        // one is shown and the held records stay as they were; on success the page is appended and
        // the list redrawn.
        if (action.equalsIgnoreCase("account_order_record")) {
            listView.onRefreshComplete();

            if (!result) {
                if (message != null) {
                    showMessage(message);
                } else {
                    showMessage(getString(R.string.order_history_failure));
                }
            } else {
                TradeRecordsResult records = (TradeRecordsResult) data;
                if (records.getTradeRecords() != null) {
                    if (getState().orderRecords == null) {
                        getState().orderRecords = new ArrayList<TradeRecord>();
                    }
                    // Collections.addAll appends the new page after the held records in the order
                    // the server returned them.
                    Collections.addAll(getState().orderRecords,
                            records.getTradeRecords());

                    // Stamping covers all held records, earlier pages included, so bindRecord's
                    // switch follows this tab's query type.
                    for (TradeRecord record : getState().orderRecords) {
                        record.setOrder_Type(getState().queryordertype);// 赋值
                    }
                }
                adapter.notifyDataSetChanged();

                // Posted so the selection runs after the list has handled the change notification.
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        listView.getRefreshableView()
                                .setSelection(0);
                    }
                });
            }
        } else if (action.equalsIgnoreCase("account_order_pay_now")) {
            if (!result) {
                // On a failed payment the data is read as AccountPayResponse; code
                // insufficient_balance offers a top-up for shortage_amount, and other codes show
                // the message or a generic failure.
                AccountPayResponse rr = (AccountPayResponse) data;
                if (rr.getCode().equalsIgnoreCase("insufficient_balance")) {
                    showInsufficientBalanceDialog(rr.shortage_amount);
                } else if (message != null) {
                    showMessage(message);
                } else {
                    showMessage(getString(R.string.order_pay_failure));
                }
            } else {
                showPaySuccessDialog();
            }
        } else if (action.equalsIgnoreCase("receive_my_goods")) {
            if (!result) {
                if (message != null) {
                    showMessage(message);
                } else {
                    showMessage(getString(R.string.confirm_receive_goods_failure));
                }
            } else {
                // Receipt confirmed: the dialog text depends on pendingNoteType, set by the row's
                // click.
                showReceiveGoodsDialog();
            }
        } else if (action.equalsIgnoreCase("receive_my_money")) {
            if (!result) {
                if (message != null) {
                    showMessage(message);
                } else {
                    showMessage(getString(R.string.confirm_receive_money_failure));
                }
            } else {
                // trade_pay_flag decides which history screen the dialog's account button opens.
                showReceiveMoneyDialog(((TradePayResult) data).trade_pay_flag);
            }
        }

    }

    /**
     * Shows no message; it only clears the loading state and stops the pull animation.
     */
    @Override
    public void onError(String action, int errCode) {
        if (stateView != null) {
            stateView.setState(State.STATE_NULL);
        }
        listView.onRefreshComplete();
    }

    /**
     * Caches a row's views, found once per inflated row and stored as the row's tag.
     */
    static class ViewHolder {
        // 订单展示
        private ImageView imageView;

        private TextView nameView;
        private TextView priceView;

        // 状态
        private TextView stateView;
        // 数量
        private TextView amountView;
        // 时间
        private TextView dateView;
        private Button assistButton;
        private Button shareButton;

        // 代金券注意事项类型：
        private TextView typeView;

        private LinearLayout addressLayout;
        private TextView consigneeView;
        private TextView contactView;
        private TextView addressView;

        // 聊天按钮
        private Button chatButton;
        // 打电话按钮
        private Button phoneButton;

        public ViewHolder(View v) {
            imageView = (ImageView) v.findViewById(R.id.comm_image);
            nameView = (TextView) v.findViewById(R.id.comm_name);
            priceView = (TextView) v.findViewById(R.id.comm_gold_price);
            stateView = (TextView) v.findViewById(R.id.comm_order_state);
            amountView = (TextView) v.findViewById(R.id.comm_amount);
            dateView = (TextView) v.findViewById(R.id.comm_trade_date);
            assistButton = (Button) v
                    .findViewById(R.id.findout_seckill_order_record_assist_function);
            shareButton = (Button) v.findViewById(R.id.share_order);
            typeView = (TextView) v.findViewById(R.id.type);

            addressLayout = (LinearLayout) v
                    .findViewById(R.id.pane_order_delivery_address);
            consigneeView = (TextView) v
                    .findViewById(R.id.tv_order_delivery_person_name);
            contactView = (TextView) v
                    .findViewById(R.id.tv_order_delivery_person_contact);
            addressView = (TextView) v
                    .findViewById(R.id.tv_order_delivery_person_address);

            chatButton = (Button) v.findViewById(R.id.chat);
            phoneButton = (Button) v.findViewById(R.id.phone);

            // Optional controls start hidden; bindRecord turns on the ones the row's state needs.
            assistButton.setVisibility(View.GONE);
            chatButton.setVisibility(View.GONE);
            phoneButton.setVisibility(View.GONE);
            typeView.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

        }
    }

    /**
     * Adapter over getState().orderRecords; it keeps no list of its own and delegates row binding
     * to bindRecord.
     */
    public class OrderRecordAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public OrderRecordAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Zero rows while records are null, so getItem is never reached before the first load
            // creates the list.
            return getState().orderRecords == null ? 0 : getState().orderRecords
                    .size();
        }

        @Override
        public Object getItem(int position) {
            return getState().orderRecords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TradeRecord record = (TradeRecord) getItem(position);
            ViewHolder holder = null;
            // 复用view，类似listview 优化
            if (convertView == null) {
                // Inflated without a parent; the holder is made once here and reused through the
                // view tag when the row is recycled.
                convertView = inflater.inflate(
                        R.layout.fragment_account_order_history_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            bindRecord(holder, record, position);

            return convertView;
        }
    }

    /**
     * Ignored while the StateView shows loading from an earlier request. With no account type it
     * only sets needReload so onResume retries. Records are cleared and redrawn empty before the
     * request goes out.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        if (stateView != null && stateView.getState() == State.STATE_LOADING) {
            return;
        }
        if (getState().accountType == null) {
            needReload = true;
            return;
        } else {
            needReload = false;
        }
        // A pull here discards everything loaded so far and fetches from offset 0, unlike onPullUpToRefresh(),
        // which appends the next page through loadOrders.
        if (getState().accountType.equals("type_customer")) {// 个人用户
            if (getState().orderRecords != null) {
                getState().orderRecords.clear();
                adapter.notifyDataSetChanged();
            }
            accountManager.queryOrderRecord(0, getState().queryordertype,
                    new WeakReference<HttpCallback>(this));
        } else if (getState().accountType.equals("type_merchant")) { // 商家机构：
            if (getState().orderRecords != null) {
                getState().orderRecords.clear();
                adapter.notifyDataSetChanged();
            }
            accountManager.queryEntityOrderRecord(0,
                    getState().queryordertype,
                    new WeakReference<HttpCallback>(this));
        }
    }

    /**
     * Also ignored while loading; otherwise loadOrders asks for the page after the records already
     * held.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        if (stateView != null && stateView.getState() == State.STATE_LOADING) {
            return;
        }
        loadOrders();
    }

    /**
     * Full reload for callers outside this class: clearing first makes loadOrders query offset 0.
     * Unlike the pull-down path, the list is not redrawn before the response arrives.
     */
    public void reloadOrders() {
        if (getState().orderRecords != null) {
            getState().orderRecords.clear();
        }
        loadOrders();
    }

    /**
     * Cancels the manager's pending requests before stopping; the countdown keeps running until
     * onDestroy.
     */
    @Override
    public void onStop() {
        if (accountManager != null) {
            accountManager.cancelRequests();
        }
        super.onStop();
    }

    /**
     * List positions are one ahead of orderRecords, so the record is at position - 1. Unpaid
     * orders the countdown has marked timed out ignore clicks. Booking services open
     * AccountOrderDetail2Activity; all other note types open AccountOrderDetailActivity with the
     * ids the detail screen reads and a biz_flag chosen by note type.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Any exception while looking up or reading the record, such as an out-of-range position
        // or a non-numeric id, is printed and the click is dropped.
        try {
            // 订单记录
            TradeRecord record = getState().orderRecords.get(position - 1);

            if (record.getOrder_Type() == 1) {
                // 等待支付订单， 超时， 只显示，不响应点击事件
                if (record.isTimeout()) {
                    return;
                }
            }
            // 目标名称chat_target;
            String chat_target = "";
            // Only merchants get a chat target name: trade_to_entity 0 means the counterpart is a
            // user, so the user name is used, otherwise the entity name.
            if (getState().accountType.equals("type_merchant")) {
                String adrType = record.getTrade_to_entity();
                if (adrType != null) {
                    chat_target = Integer.parseInt(adrType) == 0 ? record
                            .getTrade_to_user_name() : record
                            .getTrade_to_entity_name();
                }
            }

            String trade_note_type = record.getTrade_note_type();
            if (trade_note_type.equals("booking-service")) {
                Intent intent = new Intent(baseActivity, AccountOrderDetail2Activity.class);
                intent.putExtra("biz_flag", "5");// 预约服务标记
                intent.putExtra("order", record);
                startActivity(intent);
            } else {
                Intent intent = new Intent(baseActivity, AccountOrderDetailActivity.class);
                intent.putExtra("order", record);
                intent.putExtra("trade_no", record.getTrade_no());
                intent.putExtra("order_type",
                        String.valueOf(record.getOrder_Type()));// 订单类型
                intent.putExtra("notification_id", record.getNotifica_id());// 通知id
                intent.putExtra("trade_biz_no", record.getTrade_biz_no());// 业务号
                intent.putExtra("customer_account_id", record.getTrade_to_account());// 客户accountid

                intent.putExtra("trade_comm_id", record.getTrade_comm_id());

                intent.putExtra("chat_target", chat_target);

                // Only unpaid orders pass their payment deadline to the detail screen.
                if (record.getOrder_Type() == 1) {
                    intent.putExtra("left_pay_time",
                            record.getPayment_deadline());
                }

                // biz_flag codes: pre-product 3, coupon 2, seckill 0, spot-product 4; other note
                // types send none. Surrounding spaces are ignored through trim.
                if (trade_note_type != null) {
                    if (trade_note_type.trim().equals("pre-product")) {
                        intent.putExtra("biz_flag", "3");
                    } else if (trade_note_type.trim().equals("coupon")) {
                        intent.putExtra("biz_flag", "2");
                    } else if (trade_note_type.trim().equals("seckill")) {
                        intent.putExtra("biz_flag", "0");
                    } else if (trade_note_type.trim().equals("spot-product")) {
                        intent.putExtra("biz_flag", "4");
                    }
                }

                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Action codes for showActionDialog; each picks which request runs on confirm and which args
     * it reads.
     */
    private static final int PayNowActiion = 100;
    private static final int ReceiveGoodsDialogNoticeAction = 101;
    private static final int ReceiveMoneyDialogNoticeAction = 102;

    /**
     * Success notice after pay_now; its cancel button is hidden, leaving one button that closes
     * the dialog and moves the host to tab 1.
     */
    private void showPaySuccessDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");

        dialog.show();
        final TextView textTitleView = (TextView) dialog
                .findViewById(R.id.text_title);
        textTitleView.setText("支付成功");

        TextView textView = (TextView) dialog.findViewById(R.id.text);
        textView.setText("您已成功完成支付,确认收货请到我的订单.");

        final TextView textViewBtn1 = (TextView) dialog
                .findViewById(R.id.button1);
        textViewBtn1.setText("取消");
        textViewBtn1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        textViewBtn1.setVisibility(View.GONE);
        final TextView textViewBtn2 = (TextView) dialog
                .findViewById(R.id.button2);
        textViewBtn2.setText("我的订单");

        textViewBtn2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 跳转到订单记录去
                switchToTab(1);

            }
        });
        dialog.show();
    }

    /**
     * Offered when payment fails for lack of balance; the top-up button sets
     * DepositActivity.isVisible, calls startDeposit with the shortage amount, then closes the
     * dialog.
     */
    private void showInsufficientBalanceDialog(final int amount) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");

        dialog.show();
        final TextView textTitleView = (TextView) dialog
                .findViewById(R.id.text_title);
        textTitleView.setText("账户余额不足");
        TextView textView = (TextView) dialog.findViewById(R.id.text);
        textView.setText("账户余额不足,请点击充值进行充值.");

        final TextView textViewBtn1 = (TextView) dialog
                .findViewById(R.id.button1);
        textViewBtn1.setText(getString(R.string.cancel));
        textViewBtn1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final TextView textViewBtn2 = (TextView) dialog
                .findViewById(R.id.button2);
        textViewBtn2.setText("充值");

        textViewBtn2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DepositActivity.isVisible = true;
                startDeposit(amount);
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Generic confirm dialog. The request runs only when confirm is pressed, after the dialog is
     * dismissed, and its result arrives through onComplete. Args by action: PayNowActiion passes
     * args[0] to payOrderNow, ReceiveGoodsDialogNoticeAction uses args[0] as the trade business
     * number, ReceiveMoneyDialogNoticeAction uses args[0] as the notification id and args[1] as
     * the business number.
     */
    private void showActionDialog(int noticeActionType, String... args) {
        final int actionType = noticeActionType;
        final String[] aArgs = args;
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");

        final TextView textTitleView = (TextView) dialog
                .findViewById(R.id.text_title);
        // Only the receive-goods action gets the service-completed question; the others share a
        // generic prompt.
        if (actionType == ReceiveGoodsDialogNoticeAction) {
            // 确认收货
            textTitleView.setText("确认该项服务已完成？");
        } else {
            textTitleView.setText("是否执行该动作");
        }

        final TextView textViewBtn1 = (TextView) dialog
                .findViewById(R.id.button1);
        textViewBtn1.setText("取消");

        textViewBtn1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final TextView textViewBtn2 = (TextView) dialog
                .findViewById(R.id.button2);
        textViewBtn2.setText("确定");

        textViewBtn2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (actionType) {
                    case PayNowActiion:
                        accountManager.payOrderNow(aArgs[0],
                                1, new WeakReference<HttpCallback>(
                                        AccountOrderRecordFragment.this));
                        break;// 支付操作
                    case ReceiveGoodsDialogNoticeAction:
                        accountManager.receiveMyGoods(
                                aArgs[0],
                                new WeakReference<HttpCallback>(
                                        AccountOrderRecordFragment.this));

                        break;// 收货操作
                    case ReceiveMoneyDialogNoticeAction:
                        // receiveMyMoney gets the fixed strings "1" and "0" after the two ids.
                        accountManager.receiveMyMoney(
                                aArgs[0],
                                aArgs[1],
                                String.valueOf(1),
                                String.valueOf(0),
                                new WeakReference<HttpCallback>(
                                        AccountOrderRecordFragment.this));
                        break;
                }

            }
        });
        dialog.show();
    }

    /**
     * Shown after receive_my_money succeeds. Cancel still moves the host to tab 3.
     */
    private void showReceiveMoneyDialog(final String flag) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");

        dialog.show();
        final TextView textTitleView = (TextView) dialog
                .findViewById(R.id.text_title);
        textTitleView.setText("收款成功");
        TextView textView = (TextView) dialog.findViewById(R.id.text);
        textView.setText("您已成功完成收款,如需查询余额请到我的账户.");

        final TextView textViewBtn1 = (TextView) dialog
                .findViewById(R.id.button1);
        textViewBtn1.setText("取消");
        textViewBtn1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switchToTab(3);
            }
        });
        final TextView textViewBtn2 = (TextView) dialog
                .findViewById(R.id.button2);
        textViewBtn2.setText("我的账户");

        textViewBtn2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With flag "1" the account button opens AccountCashHistoryActivity; any other
                // value, including null or empty, opens AccountPayHistoryAcitivty for the
                // session's account id.
                dialog.dismiss();
                // 跳转到账户记录中去
                if (!TextUtils.isEmpty(flag) && flag.equals("1")) {// 跳转提现记录
                    Intent intent = new Intent(getActivity(),
                            AccountCashHistoryActivity.class);
                    startActivity(intent);
                } else {
                    String account_id = AppSession.getInstance()
                            .getAccountInfo().getAccountId();
                    Intent intent = new Intent(getActivity(),
                            AccountPayHistoryAcitivty.class);
                    intent.putExtra("account_id", account_id);
                    startActivity(intent);
                }

                // The host activity is finished after either history screen has been started.
                getActivity().finish();

            }
        });
        dialog.show();
    }

    /**
     * Shown after receive_my_goods succeeds. The message depends on pendingNoteType (coupon,
     * booking-service, or anything else including null); only the confirm button is visible, and
     * it moves the host to tab 2.
     */
    private void showReceiveGoodsDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");

        dialog.show();
        final TextView textTitleView = (TextView) dialog
                .findViewById(R.id.text_title);
        final TextView textView = (TextView) dialog.findViewById(R.id.text);
        textTitleView.setText("收货成功");
        if (pendingNoteType != null && pendingNoteType.equals("coupon")) {
            textView.setText("你已购买成功，请务必收藏好此代金券，消费时再使用。");
        } else if (pendingNoteType != null
                && pendingNoteType.equals("booking-service")) {
            textView.setText("服务已完成,款项将被转给商家.");
        } else {
            textView.setText("您已成功收货,货款将被转给商家.");
        }
        final TextView textViewBtn1 = (TextView) dialog
                .findViewById(R.id.button1);
        textViewBtn1.setVisibility(View.GONE);
        textViewBtn1.setText("取消");
        final TextView textViewBtn2 = (TextView) dialog
                .findViewById(R.id.button2);
        textViewBtn2.setText("确认");

        textViewBtn2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switchToTab(2);

            }
        });
        dialog.show();
    }

    /**
     * When there is no listener, the customer record activity is driven through refreshTab,
     * and the merchant one through refreshTab. Any other host gets no tab switch.
     */
    private void switchToTab(int index) {
        if (listener == null) {
            if (getActivity() instanceof AccountOrderCustomerRecordActivity) {
                ((AccountOrderCustomerRecordActivity) getActivity())
                        .refreshTab(index);
            } else if (getActivity() instanceof AccountOrderMerchantRecordActivity) {
                ((AccountOrderMerchantRecordActivity) getActivity())
                        .refreshTab(index);
            }
        } else {
            // The listener, when set, is the host activity itself, as cast in onAttach.
            listener.refreshTab(index);
        }

    }

    /**
     * Customer row actions. Chat reads the record again by position, parses trade_to_account as
     * the remote account id, names the counterpart from trade_to_entity as onItemClick does,
     * enables XMPP auto-connect for the account pair, and opens ChattingActivity with the session
     * entity's id.
     */
    public void bindActions(final ViewHolder holder, final int position) {
        holder.phoneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        holder.chatButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int orderId = position;
                // 开始聊天
                int fromid = AppSession.getInstance().getEntity()
                        .getEntity_id();
                int accountid = AppSession.getInstance().getEntity()
                        .getEntity_account_id();
                TradeRecord record = getState().orderRecords.get(orderId);
                int toid = Integer.parseInt(record.getTrade_to_account());
                String adrType = record.getTrade_to_entity();
                String chat_target = "";
                if (adrType != null) {
                    chat_target = Integer.parseInt(adrType) == 0 ? record
                            .getTrade_to_user_name() : record
                            .getTrade_to_entity_name();
                }

                XMPPChatManager.getInstance().enableAutoConnect(accountid,
                        toid, 0);
                Intent intent = new Intent(getActivity(), ChattingActivity.class);
                intent.putExtra("local_account_id", accountid);
                intent.putExtra("remote_account_id", toid);
                intent.putExtra("entity_id", fromid);
                intent.putExtra("remote_name", chat_target);
                startActivity(intent);

            }
        });

    }

    /**
     * Merchant row actions: phone dials the number from the delivery address, and chat opens the
     * same chat as bindActions but passes entity_id 0 instead of the session entity's id.
     */
    public void bindMerchantActions(final ViewHolder holder, final int position) {
        holder.phoneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int orderId = position;
                // 打电话
                TradeRecord record = getState().orderRecords.get(orderId);
                // The phone number comes from the delivery address. A missing address or an empty
                // number shows a message instead of dialing.
                String contact_phone = record.getDeliveryAddress() == null ? null
                        : record.getDeliveryAddress().getPhone();
                if (TextUtils.isEmpty(contact_phone)) {
                    showMessage(getString(R.string.invalid_phone_num));
                } else {
                    PhoneUtil.call(getActivity(), contact_phone);
                }

            }

        });
        holder.chatButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int orderId = position;
                // 开始聊天
                int accountid = AppSession.getInstance().getEntity()
                        .getEntity_account_id();
                TradeRecord record = getState().orderRecords.get(orderId);
                int toid = Integer.parseInt(record.getTrade_to_account());
                String adrType = record.getTrade_to_entity();
                String chat_target = "";
                if (adrType != null) {
                    chat_target = Integer.parseInt(adrType) == 0 ? record
                            .getTrade_to_user_name() : record
                            .getTrade_to_entity_name();
                }

                XMPPChatManager.getInstance().enableAutoConnect(accountid,
                        toid, 0);
                Intent intent = new Intent(getActivity(), ChattingActivity.class);
                intent.putExtra("local_account_id", accountid);
                intent.putExtra("remote_account_id", toid);
                intent.putExtra("entity_id", 0);
                intent.putExtra("remote_name", chat_target);
                startActivity(intent);

            }

        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AccountOrderRecordFragment",
                "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the wait-to-pay tab has deadlines, so only that tab posts the ticking runnable, which
     * first runs as soon as the handler gets to it.
     */
    private void startCountdown() {
        if (getState().queryordertype == 1) {// 只有付款有截止时间
            handler.post(refreshRunnable);
        }

    }

    /**
     * Removes this instance's self-reposting countdown from the shared static handler; without
     * this it would keep firing after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        super.onDestroy();
    }

    // 每秒刷新待付款订单的剩余支付时间
    Runnable refreshRunnable = new Runnable() {

        // Each second, for every held record whose row is on screen, rewrites the date text with
        // the time left or a timeout label (worded differently for customers and merchants), marks
        // expired records as timed out for onItemClick, and on customer tabs hides or shows the
        // assist button to match. Rows off screen are skipped and checked again on a later tick.
        @Override
        public void run() {
            if (getState().orderRecords != null) {
                ListView refreshList = listView
                        .getRefreshableView();
                for (int id = 0; id < getState().orderRecords.size(); id++) {
                    TradeRecord record = getState().orderRecords.get(id);
                    long currentTime = DateUtil.toMillis(new Date());
                    // Deadlines are in seconds; both times are compared in milliseconds.
                    long payEndTime = Long.valueOf(record.getPayment_deadline()) * 1000L;

                    // Record id sits at list position id + 1, the same offset onItemClick undoes;
                    // subtracting the first visible position gives the child index, so id 5 with
                    // first visible position 3 is child 3. getChildAt returns null for an index
                    // off screen, and those rows are skipped.
                    View itemView = refreshList.getChildAt((id + 1)
                            - refreshList.getFirstVisiblePosition());
                    if (itemView != null) {

                        TextView dateView = (TextView) itemView
                                .findViewById(R.id.comm_trade_date);
                        boolean timeout = false;
                        if (dateView != null) {// 剩余时间

                            if (currentTime >= payEndTime) {
                                if ("type_customer".equals(getState().accountType)) {
                                    dateView.setText(getString(R.string.findout_seckill_pay_timeout));
                                } else {
                                    dateView.setText(getString(R.string.findout_seckill_pay_timeout_merchant));
                                }
                                record.setTimeout(true);
                                timeout = true;

                            } else {
                                int[] periodTime = TimeUtil
                                        .getPeriod(currentTime, payEndTime);
                                showLeftTime(dateView, periodTime);
                            }

                        }

                        if ("type_customer".equals(getState().accountType)) {// 处理购买者列表隐藏功能

                            View buttonLayout = itemView
                                    .findViewById(R.id.findout_seckill_order_record_assist_function);
                            if (timeout) {// 无效按钮也一块隐藏
                                if (buttonLayout != null) {
                                    // INVISIBLE keeps the button's space in the row, so the row
                                    // layout does not change when the order expires.
                                    buttonLayout.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                if (buttonLayout != null) {
                                    buttonLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    }

                }

            }

            // Reposts itself on every run; only the removeCallbacks in onDestroy ends the loop.
            handler.postDelayed(this, 1000L);

        }
    };

    /**
     * periodTime holds hours at [1], minutes at [2] and seconds at [3]; [0] is not read. With an
     * hour or more left it shows hours and minutes, otherwise minutes and seconds, each padded to
     * two digits, coloured by StringUtils.colorText and parsed as HTML. For example, 1 h 5 min 9 s
     * shows 01 and 05, and 0 h 7 min 30 s shows 07 and 30.
     */
    public void showLeftTime(TextView dateView, int[] periodTime) {
        int seconds = periodTime[3];
        int minutes = periodTime[2];
        int hours = periodTime[1];
        if (hours > 0) {
            String content = getString(
                    R.string.findout_seckill_pay_left_time_,
                    StringUtils.colorText(
                            hours >= 10 ? hours : "0" + hours, "#e65757"),
                    StringUtils.colorText(
                            minutes >= 10 ? minutes : "0" + minutes, "#e65757"));

            dateView.setText(Html.fromHtml(content));
        } else {
            String content = getString(
                    R.string.findout_seckill_pay_left_time_short,
                    StringUtils.colorText(
                            minutes >= 10 ? minutes : "0" + minutes, "#e65757"),
                    StringUtils.colorText(
                            seconds >= 10 ? seconds : "0" + seconds, "#e65757"));

            dateView.setText(Html.fromHtml(content));
        }
    }

}
