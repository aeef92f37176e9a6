/*
 * Shows one order's details, fetched from the server by trade number, with action buttons that
 * depend on the order type, on isTestMode(), and on which extras opened the screen. onCreate
 * copies intent extras into the persisted OrderDetailState, binds views and calls requestDetail,
 * which passes this activity to CommonAccountManager as a weak callback. Results come back through
 * onStart2, onComplete and onError, keyed by request name. A successful detail fetch stores the
 * TradeDetail, sets button visibility and then calls showOrderDetail to fill text and wire
 * listeners. Confirm dialogs send goods, money or payment requests whose results return to
 * onComplete and open result dialogs that finish the screen. A static handler runs a
 * once-per-second payment countdown from onCreate until onDestroy.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.widgets.QRCodeEncodeView;

import com.wn.customer.R;
import customer.account.AppSession;
import customer.order2.AccountPayResponse;
import customer.order2.TradeDetail;
import customer.order2.TradeDetailResult;
import customer.order2.TradePayResult;
import customer.order2.TradeRecord;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Implements HttpCallback so it can hand itself, weakly referenced, to every CommonAccountManager
 * request and receive each request's start, completion and error in one place.
 */
public class AccountOrderDetailActivity extends BaseActivity implements HttpCallback {

    /**
     * Static, so all instances share it; each instance posts and removes only its own
     * countdownTask.
     */
    private static Handler handler = new Handler();
    private Button lookFeedbackButton;
    private QRCodeEncodeView qrCodeView;
    private LinearLayout customerLayout;
    private LinearLayout customerInfoPane;
    private TextView deliveryTypeView;
    private TextView customerNameView;
    private TextView customerTellView;
    private TextView customerAddrView;
    private Button chatButton;
    private Button phoneButton;
    protected StateView stateView;
    private TextView itemNameView;
    private TextView itemDescView;
    private TextView addressView;
    private TextView phoneView;
    private TextView codeView;
    private TextView timeView;
    private TextView scanCodeView;
    private TextView leftPayTimeView;
    private CommonAccountManager orderManager;
    private Button purchaseButton;
    private Button commentButton;
    private LinearLayout merchantPane;
    private Button moneyButton;
    private Button cancelButton;
    private Button chatCustomerButton;
    private Button confirmCollectButton;
    /**
     * Treats leftPayTime as an absolute deadline in epoch seconds, multiplying it by 1000 before
     * comparing it with the current epoch milliseconds. It reposts itself every 1000 ms whether or
     * not the deadline has passed, so after timeout it keeps rewriting the timeout text until
     * onDestroy removes it. Long.valueOf throws on a non-numeric value; the task is only posted
     * when leftPayTime is non-null.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {

            long now = DateUtil.toMillis(new Date());

            long end = Long.valueOf(getState().leftPayTime) * 1000;

            if (now >= end) {
                leftPayTimeView.setText(getString(R.string.findout_seckill_pay_timeout));
                // Once the deadline passes, the purchase button stays disabled; nothing in this
                // class enables it again.
                purchaseButton.setEnabled(false);

            } else {
                // showLeftTime reads index 1 of this array as hours, 2 as minutes and 3 as
                // seconds.
                int[] time = TimeUtil.getTimeDiff(now, end);

                showLeftTime(leftPayTimeView, time);
            }

            handler.postDelayed(countdownTask, 1000);
        }
    };
    /**
     * Holds every value that must outlive a recreation. Extras are copied into it only when
     * savedInstanceState is null, so on a recreated activity this object is the only source of
     * these values. createPersistence creates it and getState returns it.
     */
    protected static class OrderDetailState extends BaseActivity.ActivityPersistence {
        /**
         * Compared against ORDER_UNPAID (1), ORDER_RECEIVE_GOODS (2), ORDER_COMPLETE (3) and
         * ORDER_WAITING_TAKE (4); other values fall through every switch and leave the defaults.
         */
        private int orderType;
        private String tradeNo;
        /**
         * Null until the first successful detail response; onRestart refetches while it is still
         * null.
         */
        protected TradeDetail orderDetial;
        /**
         * Optional "order" extra. The unpaid purchase click and the test-mode receive-goods QR
         * branch dereference it, so those paths need the extra.
         */
        private TradeRecord orderRecord;
        private String isDeliveryAddress;
        /**
         * The value "0" selects the merchant-side receive-money path in the confirm-collect button
         * and in showActionDialog.
         */
        private String merchant_fromFlag;
        /**
         * Sent with the detail query and compared with "2" by calling equals on it, so it must be
         * non-null by the time a detail response arrives.
         */
        private String merchant_BizFlag;
        /**
         * A non-blank value makes confirm-collect use the notification-based receive-money
         * request.
         */
        private String notificationID;
        /**
         * The value "yes" switches to the merchant pane layout and changes how the receive-money
         * dialog finishes.
         */
        private String fromNotificationList;
        /**
         * Parsed with Integer.parseInt when chat is tapped, so it must hold a numeric string by
         * then.
         */
        private String customerAccountID;
        private String tradeCommID;
        private String tradeBizNo;
        /**
         * Epoch seconds of the payment deadline; when present it shows the countdown view and
         * starts the countdown.
         */
        private String leftPayTime;
        private String chatTargetUserName;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        

        // Reads extras only on first creation; a restored instance keeps its persisted state.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Both trade_no and order_type are required; without either, the screen closes before
            // any view is built.
            if (intent == null || !(intent.hasExtra("trade_no") && intent.hasExtra("order_type"))) {
                finish();
                return;
            }
            getState().tradeNo = intent.getStringExtra("trade_no");
            // order_type arrives as a string and is parsed; a non-numeric value throws
            // NumberFormatException here.
            getState().orderType = Integer.valueOf(intent.getStringExtra("order_type"));
            if (intent.hasExtra("order")) {
                getState().orderRecord = (TradeRecord) intent
                        .getSerializableExtra("order");
            }
            
            if (intent.hasExtra("biz_flag")) {
                getState().merchant_BizFlag = intent.getStringExtra("biz_flag");
            }
            
            if (intent.hasExtra("from_flag")) {
                getState().merchant_fromFlag= intent.getStringExtra("from_flag");
            }
            
            if (intent.hasExtra("notification_id")) {
                getState().notificationID = intent.getStringExtra("notification_id");
            }
            if (intent.hasExtra("trade_biz_no")) {
                getState().tradeBizNo = intent.getStringExtra("trade_biz_no");
            }
            
            if (intent.hasExtra("from_notification_list")) {
                getState().fromNotificationList = intent.getStringExtra("from_notification_list");
            }
            if (intent.hasExtra("customer_account_id")) {
                getState().customerAccountID= intent.getStringExtra("customer_account_id");
            }
            if (intent.hasExtra("trade_comm_id")) {
                getState().tradeCommID= intent.getStringExtra("trade_comm_id");
            }
            
            if(intent.hasExtra("left_pay_time")){
            	getState().leftPayTime = intent.getStringExtra("left_pay_time");
            }
            
            if (intent.hasExtra("chat_target")) {
            	getState().chatTargetUserName= intent.getStringExtra("chat_target");
            }
        }

        setContentView(R.layout.activity_account_order_detail);
        
        bindViews();
        
        // The QR code, purchase button and scan hint stay hidden until onComplete decides which
        // ones this order shows.
        qrCodeView.setVisibility(View.INVISIBLE);
        
        purchaseButton.setVisibility(View.INVISIBLE);
        scanCodeView.setVisibility(View.INVISIBLE);

        initActionBar();
        setTitle(R.string.common_order_detail);

        // Created before requestDetail runs; its requests are cancelled in onStop.
        orderManager = new CommonAccountManager(getLifecycleTracker());
        // Must exist before requestDetail, which reads its loading state.
        stateView = new StateView(this, (LinearLayout) findViewById(R.id.root_view));

        // Fetches on every creation; after recreation the views are rebuilt from a fresh detail.
        requestDetail();
        
        // The countdown runs only when a deadline extra was given, matching the visibility rule in
        // bindViews.
        if(getState().leftPayTime != null){
        	startCountdown();
        }
    }

    /**
     * Posts without delay so the first remaining time appears immediately instead of after one
     * second.
     */
    private void startCountdown() {
        handler.post(countdownTask);
	}

	@Override
	public void onDestroy() {
		// Removes the pending tick so the shared handler stops touching this destroyed activity's
		// views.
		if(handler != null){
        	handler.removeCallbacks(countdownTask);
        }
		super.onDestroy();
	}
    /**
     * 显示付款剩余时间
     *
     * @param leftPayTimeView
     * @param time
     */
    public void showLeftTime(TextView leftPayTimeView, int[] time) {
        // Example: time {_, 1, 5, 30} takes the hours branch and passes "01", "05" and the boxed
        // 30 to colorText. Values under 10 become zero-padded Strings and others stay Integers,
        // which is why they are typed Object.
        int secSecond = time[3];
        int secMinute = time[2];
        int secHour = time[1];

        String hourStr = "#e65757";
        String colorStr = "#e65757";
        // With zero hours, a two-placeholder resource shows only minutes and seconds.
        if (secHour > 0) {
        	Object hour = secHour < 10 ? "0" + secHour : Integer.valueOf(secHour);
            Object minute = secMinute < 10 ? "0" + secMinute : Integer.valueOf(secMinute);
            Object second = secSecond < 10 ? "0" + secSecond : Integer.valueOf(secSecond);
            // The formatted resource string is parsed with Html.fromHtml, so the pieces from
            // colorText are handled as HTML rather than plain text.
            leftPayTimeView.setText(Html.fromHtml(getString(R.string.findout_seckill_pay_left, StringUtils.colorText(hour, hourStr), StringUtils.colorText(minute, colorStr), StringUtils.colorText(second, colorStr))));
        } else {
            Object minute = secMinute < 10 ? "0" + secMinute : Integer.valueOf(secMinute);
            Object second = secSecond < 10 ? "0" + secSecond : Integer.valueOf(secSecond);
            leftPayTimeView.setText(Html.fromHtml(getString(R.string.findout_seckill_pay_left_time, StringUtils.colorText(minute, colorStr), StringUtils.colorText(second, colorStr))));
        }
    }
    /**
     * The cast holds because createPersistence supplies an OrderDetailState.
     */
    public OrderDetailState getState() {
        return (OrderDetailState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new OrderDetailState();
    }

    private void bindViews() {
        itemNameView = (TextView) findViewById(R.id.second_kill_trading_item_name);
        itemDescView = (TextView) findViewById(R.id.second_kill_trading_item_desc);
        addressView = (TextView) findViewById(R.id.second_kill_trading_shopper_address);
        phoneView = (TextView) findViewById(R.id.second_kill_trading_shopper_phone);
        purchaseButton = (Button) findViewById(R.id.second_kill_item_detail_purchase_button);
        commentButton = (Button) findViewById(R.id.second_kill_item_detail_comment_button);
        timeView = (TextView) findViewById(R.id.second_kill_trading_time);
        codeView = (TextView) findViewById(R.id.second_kill_trading_code);
        qrCodeView = (QRCodeEncodeView) findViewById(R.id.qr_code_encoder);
        scanCodeView = (TextView) findViewById(R.id.second_kill_trading_scancode);
        merchantPane = (LinearLayout) findViewById(R.id.pane_merchant);
        cancelButton = (Button) findViewById(R.id.second_kill_item_detail_cancel_button);
        moneyButton = (Button) findViewById(R.id.second_kill_item_detail_money_button);
        chatCustomerButton = (Button) findViewById(R.id.second_kill_item_detail_chat_to_customer);
        lookFeedbackButton = (Button) findViewById(R.id.second_kill_item_detail_look_feedback);
        confirmCollectButton = (Button) findViewById(R.id.second_kill_item_detail_confirm_collect);
        chatButton = (Button) findViewById(R.id.chat);
        phoneButton = (Button) findViewById(R.id.phone);
        leftPayTimeView = (TextView) findViewById(R.id.tv_left_pay_time);
       
        // Without a deadline the countdown view keeps the visibility set in the layout.
        if(getState().leftPayTime != null){
        	leftPayTimeView.setVisibility(View.VISIBLE);
        }
        customerLayout = (LinearLayout) findViewById(R.id.layout_customer);
        customerInfoPane = (LinearLayout) findViewById(R.id.customer_info);
        deliveryTypeView = (TextView) findViewById(R.id.delivery_type);
        customerNameView = (TextView) findViewById(R.id.customer_name);
        customerTellView = (TextView) findViewById(R.id.customer_tell);
        customerAddrView = (TextView) findViewById(R.id.customer_addr);
    }

    /**
     * Runs only after orderDetial is stored by a successful response, so every listener wired here
     * can rely on a loaded detail. It runs on each successful detail response and replaces the
     * listeners each time.
     */
    private void showOrderDetail(TradeDetail orderDetial) {
        itemNameView.setText(orderDetial.getTrade_comm_name());
        itemDescView.setText(orderDetial.getTrade_comm_desc());
        addressView.setText(getString(R.string.findout_seckill_order_shopper_address,orderDetial.getTrade_entity_address()));
        phoneView.setText(getString(R.string.findout_seckill_order_shopper_phone,orderDetial.getTrade_entity_cellphone()));
        codeView.setText(orderDetial.getTrade_biz_no());
        // Purchase date is epoch seconds; multiplying by 1000 gives the milliseconds TimeUtil
        // formats, with both time zones given as UTC.
        long utcMs = Long.valueOf(orderDetial.getTrade_purchase_date()) * 1000;
        String time = TimeUtil.formatTime(utcMs, "UTC","UTC" , "yyyy-MM-dd HH:mm");
        timeView.setText(time);
        // Coupon orders that are not unpaid hide the purchase button. This runs after onComplete
        // has set visibility, so it overrides what onComplete chose.
        if(getState().orderRecord != null && "coupon".equals(getState().orderRecord.getTrade_note_type()) && getState().orderType != ORDER_UNPAID){
            purchaseButton.setVisibility(View.GONE);
        }
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unpaid orders are handed to CommonTradeActivity with the TradeRecord and its
                // payment deadline, and this screen finishes. Receive-goods orders ask for
                // confirmation and then send receiveMyGoods with the business number.
                if (getState().orderType == ORDER_UNPAID) {
                    TradeRecord object = getState().orderRecord;
                    Intent intent = new Intent(AccountOrderDetailActivity.this,CommonTradeActivity.class);
                    intent.putExtra("trade_no", object.getTrade_no());
                    intent.putExtra("object", object);
                    intent.putExtra("invoke_source", 1004);
                    // payment_deadline is parsed to a long; a non-numeric value throws here.
                    intent.putExtra("trade_end", Long.valueOf(object.getPayment_deadline()));
                    startActivity(intent);
                    finish();
                } else if (getState().orderType == ORDER_RECEIVE_GOODS) {
                    showActionDialog(
                            ORDER_ACTION_RECEIVE_GOODS,getState().orderDetial.getTrade_biz_no()
                    );
                }

            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountOrderDetailActivity.this, SeckillCommentCreateActivity.class);
                intent.putExtra("trade_no", getState().tradeNo);
                startActivity(intent);
            }
        });
        moneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }

        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The notification path takes priority. Without a notification ID, only a from-flag of "0"
        // triggers the request; any other combination makes the click do nothing.
        confirmCollectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getState().notificationID !=null && !getState().notificationID.trim().equals("")) {
                    // No args, so showActionDialog takes the notification-based receiveMyMoney
                    // call using tradeBizNo.
                    showActionDialog(ORDER_ACTION_RECEIVE_MONEY);
                }else if(getState().merchant_fromFlag != null && getState().merchant_fromFlag.equals("0")) {
                    showActionDialog(ORDER_ACTION_RECEIVE_MONEY,getState().merchant_fromFlag);
                }
            }
        });
        lookFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountOrderDetailActivity.this,TicketCommentsActivity.class);
                // Entity ID comes from the session, not from the order; the coupon ID is the
                // trade_comm_id extra.
                String entityID = AppSession.getInstance().getEntity().getEntity_id()+"";
                String couponID = getState().tradeCommID;
                intent.putExtra("entity_id",entityID);
                intent.putExtra("coupon_id",couponID);
                startActivity(intent);
            }
        });
        chatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Requires a logged-in session entity and a numeric customer_account_id extra.
            	int localAccountID = AppSession.getInstance().getEntity().getEntity_account_id();
            	int remoteAccountID = Integer.parseInt(getState().customerAccountID);
            	String targetUsername = "";
            	if(getState().chatTargetUserName != null){
            		targetUsername = getState().chatTargetUserName;
            	}
            	int targetEntityID = 0;
            	// Auto-connect is enabled for this account pair before ChattingActivity opens;
            	// entity ID 0 and an empty remote name are passed when no chat_target extra was
            	// given.
            	XMPPChatManager.getInstance().enableAutoConnect(localAccountID,remoteAccountID, 0);
            	Intent intent = new Intent(AccountOrderDetailActivity.this, ChattingActivity.class);
                intent.putExtra("local_account_id", localAccountID);
                intent.putExtra("remote_account_id", remoteAccountID);
                intent.putExtra("entity_id", targetEntityID);
                intent.putExtra("remote_name", targetUsername);
                AccountOrderDetailActivity.this.startActivity(intent);
            }
        });
        // The customer block shows only outside test mode and when the biz flag is not "2". Inside
        // it, has_shipping == 1 means delivery with consignee details, and any other value means
        // pickup with the details pane hidden.
        if(!(WNBaseApplication.getInstance().isTestMode()) && !getState().merchant_BizFlag.equals("2")){
            customerLayout.setVisibility(View.VISIBLE);


            if(getState().orderDetial.getTrade_delivery_addr().getHas_shipping() == 1){
                deliveryTypeView.setText("送货上门");
                customerInfoPane.setVisibility(View.VISIBLE);
                customerNameView.setText(getState().orderDetial.getTrade_delivery_addr().getDelivery_consignee());
                customerTellView.setText(getState().orderDetial.getTrade_delivery_addr().getDelivery_contact());
                customerAddrView.setText(getState().orderDetial.getTrade_delivery_addr().getDelivery_full_addr());

            }else{

                deliveryTypeView.setText("客户自提");
                customerInfoPane.setVisibility(View.GONE);
            }

        }else{
            customerLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Skips the call while a request is already loading (onStart2 sets that state), which stops
     * onCreate and onRestart from issuing duplicate detail queries. The callback is held weakly so
     * a pending request does not keep the activity reachable.
     */
    private void requestDetail() {
        if(stateView.getState() != StateView.State.STATE_LOADING) {
            orderManager.queryOrderDetail(
                    getState().tradeNo,
                    getState().merchant_BizFlag,
                    new WeakReference<HttpCallback>(this));
        }
    }
    @Override
    public void onStart2(String requestName) {
        // This loading state is what requestDetail checks before sending another request.
        stateView.setState(StateView.State.STATE_LOADING);

    }
    @Override
    public void onComplete(String requestName, Boolean success, String message, Object object) {
        // Cleared for every request name before dispatching, so any completion ends the loading
        // state.
        stateView.setState(StateView.State.STATE_NULL);
        // Dispatches on four request names, compared case-insensitively; failures show the server
        // message if present, otherwise a fixed failure string.
        if (requestName.equalsIgnoreCase("account_order_detail")) {
            if (!success) {
                if (message != null) {
                    showToast(message);
                } else {
                    showToast(getString(R.string.order_detail_failure));
                }

            } else {
                // Stored in the persisted state so that it survives a recreation.
                getState().orderDetial = ((TradeDetailResult) object).getTradeDetial();

				// Relabels the purchase button for unpaid orders before the branches below decide
				// its visibility.
				if (getState().orderType == ORDER_UNPAID) {
					purchaseButton.setText(R.string.findout_seckill_item_pay_confirem);
				}

                // Test-mode branch: chat and phone are hidden, the purchase button shows for
                // incomplete orders and the comment button for complete ones, and biz flag "2"
                // removes commenting.
                if(WNBaseApplication.getInstance().isTestMode()){
                    chatButton.setVisibility(View.GONE);
                    phoneButton.setVisibility(View.GONE);
                    if(getState().orderType != ORDER_COMPLETE){
                        commentButton.setVisibility(View.GONE);
                        purchaseButton.setVisibility(View.VISIBLE);

                    }else{
                        purchaseButton.setVisibility(View.GONE);
                        commentButton.setVisibility(View.VISIBLE);
                    }
                    if (getState().merchant_BizFlag.equals("2")) {
                        commentButton.setVisibility(View.GONE);
                    }

                    // Non-coupon receive-goods orders show a QR code whose text is a small JSON
                    // object with a function name and the trade number. Needs orderRecord, since
                    // getTrade_note_type is called on it.
                    if(getState().orderType == ORDER_RECEIVE_GOODS && !getState().orderRecord.getTrade_note_type().equals("coupon")){

                        qrCodeView.setVisibility(View.VISIBLE);
                        scanCodeView.setVisibility(View.VISIBLE);
                        String tradeNo = "{\"function\":\"payImmediately\",\"trade_no\":" + getState().orderDetial.getTrade_no()+"}";
                        qrCodeView.encodeText(this,tradeNo);

                    }

                }else{
                    // Opened from the notification list, the merchant pane replaces the customer
                    // actions whatever the order type.
                    if(getState().fromNotificationList != null && getState().fromNotificationList.equals("yes")){
                        purchaseButton.setVisibility(View.GONE);
                        qrCodeView.setVisibility(View.INVISIBLE);
                        scanCodeView.setVisibility(View.INVISIBLE);
                        merchantPane.setVisibility(View.VISIBLE);
                    }else {
                        switch (getState().orderType) {
                            // Unpaid and receive-goods orders get identical handling: the chat and
                            // phone buttons appear and the phone click is wired.
                            case ORDER_UNPAID:
                                purchaseButton.setVisibility(View.GONE);
                                chatCustomerButton.setVisibility(View.GONE);
                                chatButton.setVisibility(View.VISIBLE);
                                phoneButton.setVisibility(View.VISIBLE);
                                bindPhoneCall();
                                break;
                            case ORDER_RECEIVE_GOODS:
                                purchaseButton.setVisibility(View.GONE);
                                chatCustomerButton.setVisibility(View.GONE);
                                chatButton.setVisibility(View.VISIBLE);
                                phoneButton.setVisibility(View.VISIBLE);
                                bindPhoneCall();
                                break;
                            // Complete orders expose confirm-collect, which leads to a
                            // receive-money request.
                            case ORDER_COMPLETE:
                                purchaseButton.setVisibility(View.GONE);
                                confirmCollectButton.setVisibility(View.VISIBLE);
                                chatButton.setVisibility(View.GONE);
                                phoneButton.setVisibility(View.GONE);

                                break;
                            // Orders waiting to be taken expose the feedback button, which opens
                            // comments for the coupon.
                            case ORDER_WAITING_TAKE:
                                purchaseButton.setVisibility(View.GONE);
                                lookFeedbackButton.setVisibility(View.VISIBLE);
                                chatButton.setVisibility(View.GONE);
                                phoneButton.setVisibility(View.GONE);
                                break;

                            default:
                                break;
                        }
                    }
                }



                // Called after visibility is set so its coupon rule takes the last word; the menu
                // is rebuilt because the detail is now known.
                showOrderDetail(getState().orderDetial);
                invalidateOptionsMenu();
            }
        } else if (requestName.equalsIgnoreCase("receive_my_goods")) {
            if (!success) {
                if (message != null) {
                    showToast(message);
                } else {
                    showToast(getString(R.string.confirm_receive_goods_failure));
                }

            } else {
                // A successful receipt of goods opens a dialog that finishes the screen.
                showReceiveGoodsDialog();
            }
        } else if (requestName.equalsIgnoreCase("account_order_pay_now")) {

            if (!success) {

                // On failure this response is expected to be an AccountPayResponse; its code
                // decides between the deposit dialog and a toast.
                AccountPayResponse response = (AccountPayResponse) object;

                if (response.getCode().equalsIgnoreCase("insufficient_balance")) {

                    // For insufficient balance, the reported shortage is passed on to the deposit
                    // flow.
                    showDepositDialog(response.shortage_amount);
                } else {
                    if (message != null) {
                        showToast(message);
                    } else {
                        showToast(getString(R.string.order_pay_failure));
                    }
                }
            } else {

                showPaySuccessDialog();
            }
        } else if (requestName.equalsIgnoreCase("receive_my_money")) {
            if (!success) {

                if (message != null) {
                    showToast(message);
                } else {
                    showToast(getString(R.string.confirm_receive_money_failure));
                }
            } else {
                // trade_pay_flag decides which history screen the receive-money dialog opens.
                TradePayResult result = (TradePayResult) object;
                showReceiveMoneyDialog(result.trade_pay_flag);
            }
        }

    }
    /**
     * Reads the contact number when the button is clicked, not when it is bound, so it uses
     * whichever detail is stored at that moment.
     */
    public void bindPhoneCall() {
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                String phoneTell = getState().orderDetial.getTrade_delivery_addr().getDelivery_contact();
                // An empty or null contact shows a toast instead of dialing.
                if(TextUtils.isEmpty(phoneTell)){
                    showToast(getString(R.string.invalid_phone_num));
                }else {
                    PhoneUtil.call(AccountOrderDetailActivity.this, phoneTell);
                }
            }
        });
    }

    /**
     * Action codes passed to showActionDialog to choose which request its confirm button sends.
     */
    private final static int ORDER_ACTION_PURCHASE = 100;
    private final static int ORDER_ACTION_RECEIVE_GOODS = 101;
    private final static int ORDER_ACTION_RECEIVE_MONEY = 102;

    /**
     * Order types received in the order_type extra; ORDER_COMPLETE and ORDER_RECEIVE_GOODS are
     * also reused as the pending tab values handed to the record lists.
     */
    private final static int ORDER_UNPAID= 1;
    private final static int ORDER_RECEIVE_GOODS = 2;
    private final static int ORDER_COMPLETE = 3;
    private final static int ORDER_WAITING_TAKE = 4;

    /**
     * Confirmation used by the money button. On confirm it sends receiveMyMoney with the
     * notification ID, the detail's business number and both merchant flags; the result returns to
     * onComplete as receive_my_money.
     */
    private void showConfirmDialog(){
        final Dialog dialog = new Dialog(AccountOrderDetailActivity.this);
        dialog.getWindow();
        // The title feature must be requested before setContentView; Android rejects feature
        // requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        TextView textViewTitle = (TextView)dialog.findViewById(R.id.text_title);
        textViewTitle.setText("是否执行该动作");
        TextView buttonCancel =   (TextView)dialog.findViewById(R.id.button1);
        buttonCancel.setText("取消");
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView buttonConfirm = (TextView) dialog.findViewById(R.id.button2);
        buttonConfirm.setText("确定");
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                orderManager.receiveMyMoney(
                        getState().notificationID,
                        getState().orderDetial.getTrade_biz_no(),
                        getState().merchant_fromFlag,
                        getState().merchant_BizFlag,
                        new WeakReference<HttpCallback>(AccountOrderDetailActivity.this));

            }
        });

        dialog.show();
    }
    /**
     * args carries the business number for the goods and payment actions and the from-flag for the
     * money action. Confirming runs the request for action; the result arrives later in
     * onComplete.
     */
    private void showActionDialog(final int action,final String... args) {

        final Dialog dialog = new Dialog(AccountOrderDetailActivity.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        TextView textViewTitle = (TextView)dialog.findViewById(R.id.text_title);
        textViewTitle.setText("是否执行该动作");
        TextView buttonCancel =   (TextView)dialog.findViewById(R.id.button1);
        buttonCancel.setText("取消");
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView buttonConfirm = (TextView) dialog.findViewById(R.id.button2);
        buttonConfirm.setText("确定");
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (action) {


                    case ORDER_ACTION_PURCHASE:
                        // 马上支付
                        orderManager.payOrderNow(args[0], 1, new WeakReference<HttpCallback>(AccountOrderDetailActivity.this));
                        break;
                    case ORDER_ACTION_RECEIVE_GOODS:
                        // 确认收货
                        orderManager.receiveMyGoods(
                                args[0],
                                new WeakReference<HttpCallback>(AccountOrderDetailActivity.this));
                        break;
                    case ORDER_ACTION_RECEIVE_MONEY:
                        // 确认收款

                        if(args != null && args.length >0 && args[0].equals("0")) {
                            orderManager.receiveMyMoney(
                                    "0",
                                    getState().orderDetial.getTrade_biz_no(),
                                    getState().merchant_fromFlag,
                                    getState().merchant_BizFlag,
                                    new WeakReference<HttpCallback>(AccountOrderDetailActivity.this));
                            return;
                        }
                        // Notification path: uses the trade_biz_no extra instead of the detail's
                        // number, with fixed flags "1" and "0".
                        orderManager.receiveMyMoney(
                                getState().notificationID,
                                getState().tradeBizNo,
                                String.valueOf(1),
                                String.valueOf(0),
                                new WeakReference<HttpCallback>(AccountOrderDetailActivity.this));

                        break;
                    default:
                        break;
                }

            }
        });

        dialog.show();
    }

    /**
     * Offers a top-up when payment fails for insufficient balance; shortage is handed unchanged to
     * openDeposit.
     */
    private void showDepositDialog(final int shortage) {

        final Dialog dialog = new Dialog(AccountOrderDetailActivity.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.text_title);
        dialogTitle.setText("账户余额不足");
        TextView dialogText = (TextView) dialog.findViewById(R.id.text);
        dialogText.setText("账户余额不足,请点击充值进行充值.");

        TextView buttonCancel = (TextView) dialog.findViewById(R.id.button1);
        buttonCancel.setText(this.getString(R.string.cancel));
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView buttonConfirm = (TextView) dialog.findViewById(R.id.button2);
        buttonConfirm.setText("充值");
        buttonConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The DepositActivity static flag is set before the deposit screen is opened.
                DepositActivity.isVisible = true;
                openDeposit(shortage);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Only the confirm button is visible. It leaves static flags on
     * AccountOrderCustomerRecordActivity, refresh plus pending tab 1, for that screen to read,
     * then finishes.
     */
    private void showPaySuccessDialog() {

        final Dialog dialog = new Dialog(AccountOrderDetailActivity.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.text_title);
        dialogTitle.setText("支付成功");
        TextView dialogText = (TextView) dialog.findViewById(R.id.text);
        dialogText.setText("您已成功完成支付,确认收货请到我的订单.");

        TextView buttonCancel = (TextView) dialog.findViewById(R.id.button1);
        buttonCancel.setText("取消");
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        buttonCancel.setVisibility(View.GONE);
        TextView buttonConfirm = (TextView) dialog.findViewById(R.id.button2);
        buttonConfirm.setText("我的订单");
        buttonConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                AccountOrderCustomerRecordActivity.shouldRefresh = true;
                AccountOrderCustomerRecordActivity.pendingTab = 1;
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Cancel sets RESULT_OK and finishes. It also marks AccountOrderMerchantRecordActivity for
     * refresh on tab 3, but only when the screen came neither from the notification list nor with
     * from-flag "0". Confirm finishes without setting a result.
     */
    private void showReceiveMoneyDialog(final String tradePayFlag) {

        final Dialog dialog = new Dialog(AccountOrderDetailActivity.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.text_title);
        dialogTitle.setText("收款成功");
        TextView dialogText = (TextView) dialog.findViewById(R.id.text);
        dialogText.setText("您已成功完成收款,如需查询余额请到我的账户.");

        TextView buttonCancel = (TextView) dialog.findViewById(R.id.button1);
        buttonCancel.setText("取消");
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setResult(RESULT_OK);

                if (getState().fromNotificationList != null && getState().fromNotificationList.equals("yes")) {
                    finish();
                }else if(getState().merchant_fromFlag != null && getState().merchant_fromFlag.equals("0")){
                	finish();
                } else {
                    AccountOrderMerchantRecordActivity.needRefresh = true;
                    AccountOrderMerchantRecordActivity.pendingTab =  ORDER_COMPLETE;
                    finish();
                }
            }
        });

        TextView buttonConfirm = (TextView) dialog.findViewById(R.id.button2);
        buttonConfirm.setText("我的账户");
        buttonConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (getState().fromNotificationList != null && getState().fromNotificationList.equals("yes")) {
                    // Coming from the notification list, that list's live instance is closed too
                    // so back navigation does not return to it.
                    if (AccountNotificationsActivity.activeInstance != null) {
                        AccountNotificationsActivity.activeInstance.finish();
                    }
                }

                // Flag "1" opens cash history; any other value, including empty, opens balance
                // history for the session's account.
                if (!TextUtils.isEmpty(tradePayFlag) && tradePayFlag.equals("1")) {
                    // 现金
                    Intent intent = new Intent(AccountOrderDetailActivity.this, AccountCashHistoryActivity.class);
                    startActivity(intent);
                } else {
                    // 余额
                    String accountID = AppSession.getInstance().getAccountInfo().getAccountId();
                    Intent intent = new Intent(AccountOrderDetailActivity.this, AccountPayHistoryAcitivty.class);
                    intent.putExtra("account_id", accountID);
                    startActivity(intent);
                }

                finish();
            }
        });

        dialog.show();
    }


    /**
     * Only the confirm button is shown. It marks AccountOrderCustomerRecordActivity for refresh on
     * pending tab 2, then finishes.
     */
    private void showReceiveGoodsDialog() {

        final Dialog dialog = new Dialog(AccountOrderDetailActivity.this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.text_title);
        dialogTitle.setText("收货成功");
        TextView dialogText = (TextView) dialog.findViewById(R.id.text);
        dialogText.setText("您已成功收货,货款将被转给商家.");

        TextView buttonCancel = (TextView) dialog.findViewById(R.id.button1);
        buttonCancel.setVisibility(View.GONE);
        buttonCancel.setText("取消");

        TextView buttonConfirm = (TextView) dialog.findViewById(R.id.button2);
        buttonConfirm.setText("确认");
        buttonConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AccountOrderCustomerRecordActivity.shouldRefresh = true;
                AccountOrderCustomerRecordActivity.pendingTab =  ORDER_RECEIVE_GOODS;
                finish();
            }
        });

        dialog.show();
    }

    @Override
    public void onError(String requestName, int iErrorCode) {
        // Network-level failure: clears the loading state so later requests are not blocked, and
        // shows the numeric code to the user.
        Log.d("AccountOrderDetailActivity", "didFailRequest " + requestName + " code = "+ iErrorCode);
        stateView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + iErrorCode);
    }
    @Override
    public void onStop() {
        // Cancels in-flight requests and clears the loading state; otherwise the state left by
        // onStart2 could keep requestDetail from firing after a restart.
        if (orderManager != null) {
            orderManager.cancelAll();
            stateView.setState(StateView.State.STATE_NULL);
        }
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Refetches only when no detail has arrived yet, for example when onStop cancelled the
        // first request before it completed.
        if (orderManager != null && getState().orderDetial == null) {
            requestDetail();
        }
    }


}
