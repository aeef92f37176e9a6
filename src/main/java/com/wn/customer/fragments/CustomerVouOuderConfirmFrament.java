/*
 * Drives the checkout screen for an already created voucher order: it shows the order's price,
 * quantity, coupon details and a live payment countdown, then sends payment through one of four
 * channels chosen in a radio group. Order data arrives as fragment arguments, is copied into a
 * CouponPaymentState in onCreate, and every view and payment call later reads from that state. A
 * tap on submit disables the button and asks CommonAccountManager for a payment; the server's
 * reply comes back through the HttpCallback methods, which either hand off to the Alipay, WeChat
 * or UnionPay client or finish a coin payment directly. Results return by three routes: a Handler
 * message for Alipay, the static payReturned flag checked in onResume for WeChat, and
 * onActivityResult for UnionPay and deposit. Each failure route re-enables the submit button so
 * the user can try again.
 */
package com.wn.customer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.customer.R;
import com.wn.customer.activities.CustomerVoucherTradeActivity;
import com.wn.wnbase.activities.AccountOrderCustomerRecordActivity;
import com.wn.wnbase.activities.DepositActivity;
import com.wn.wnbase.application.AppLog;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.Base64Util;
import com.wn.wnbase.util.Md5Util;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.RsaSigner;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeUtil;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.catalog.EntityDetail;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.order2.AccountPayResponse;
import customer.order2.TradeStatusResult;
import customer.pay.AlipayResult;
import customer.pay.OrderPayInfo;
import customer.account.AppSession;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.unionpay.UnionPayHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers itself, wrapped in a WeakReference, as the callback for every payment request it
 * sends, so the network layer can route replies here without holding a strong reference to the
 * fragment.
 */
public class CustomerVouOuderConfirmFrament extends BaseFragment implements HttpDataManager.HttpCallback
{
    /**
     * Static so that it outlives the trip into the WeChat client; launchWeChatPay sets it just
     * before sending the request, and the next onResume of any instance consumes it and resets it
     * to false.
     */
    public static boolean payReturned = false;

    /**
     * Created when the class loads and shared by all instances; it runs the countdown on the
     * looper of the thread that loads the class, and onDestroy removes the runnable from it.
     */
    private static Handler sHandler = new Handler();

    private static CustomerVoucherTradeActivity tradeActivity;

    private ImageLoader imageLoader;

    private DisplayImageOptions displayOptions;

    protected StateView stateView;

    private TextView voucherName;

    private TextView voucherDesc;

    private TextView voucherPrice;

    private TextView buyTotal; //购买张数

    private TextView totalPriceView;

    private TextView totalGold;

    private ImageView voucherPicture;

    private TextView leftDate;

    private Button submitButton;

    private RadioGroup payTypeGroup;

    private CommonAccountManager payManager;

    private int payType = 1;

    private IWXAPI wxApi;

    private PayReq payReq;

    /**
     * Bound to the looper of the thread that constructs the fragment, so the Alipay result posted
     * from the background pay thread is handled there, where touching views and dialogs is
     * allowed.
     */
    private Handler resultHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // What 1 is the code startAlipay gives the message carrying the raw result string
                // returned by PayTask.pay.
                case 1:
                    // 支付宝返回此次支付结果
                    String resultInfo = ((String) msg.obj);
                    AlipayResult payResult = new AlipayResult(resultInfo);
                    String aliresultStatus = payResult.getResultStatus();
                    // Status 9000 is the only value that leads to the success dialog; any other
                    // status re-enables submit so the user can pay again.
                    if (TextUtils.equals(aliresultStatus, "9000"))
                    {
                        showPaySuccessDialog();
                    } else
                    {
                        submitButton.setEnabled(true);
                        // “8000”代表还在等待支付结果确认
                        if (TextUtils.equals(aliresultStatus, "8000"))
                        {
                            showMessage("支付结果确认中");

                        } else
                        {
                            showMessage("");

                            // On any other status the nearby-hot list and the order record screen
                            // are flagged to refresh, the record screen opens on tab 0, and this
                            // activity finishes.
                            CustomerNearbyHotFragment.refreshOnResume = true;
                            Intent intent = new Intent(getActivity(), AccountOrderCustomerRecordActivity.class);
                            AccountOrderCustomerRecordActivity.shouldRefresh = true;
                            AccountOrderCustomerRecordActivity.pendingTab=0;
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }
                    break;
                case 2:
                    showMessage("检查结果为：" + msg.obj);
                    break;
            }

        }
    };

    /**
     * Recomputes the time left on every tick instead of decrementing a counter, so the display
     * stays right after the screen was paused or the clock moved.
     */
    private Runnable countdownRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // 刷新UI显示倒计时
            final long now = DateUtil.toMillis(new Date());
            // The deadline is read as seconds and scaled to milliseconds to compare with now; a
            // deadline of 100 gives an end of 100000 ms. It must parse as a long or valueOf
            // throws.
            final long end = Long.valueOf(getOrderState().orderPaymentDetail.getPayment_deadline()) * 1000;
            if (now >= end)
            {
                leftDate.setText(getString(R.string.findout_seckill_pay_timeout));
                submitButton.setEnabled(false);
            } else
            {
                updateCountdownText(leftDate, TimeUtil.splitDuration(now, end));
            }
            // Reposts itself every 1000 ms whether or not time has run out, so the chain keeps
            // running until onDestroy removes it from sHandler.
            sHandler.postDelayed(countdownRunnable, 1000);
        }
    };

    // -------------------------------------------------------------------------------
    public static CustomerVouOuderConfirmFrament newInstance(TradeStatusResult payment,
                                                             CustomerVoucherTradeActivity activity, String purchaseAmount, String totalPrice, String couponName, String couponDesc,
                                                             String couponCostPrice, String couponLimit, String couponPersonalPurAmount, String[] couponImage)
    {
        // Packs every order and coupon value into the arguments bundle so onCreate can rebuild
        // state from it; image paths travel as a string array of which only index 0 is shown.
        CustomerVouOuderConfirmFrament fragment = new CustomerVouOuderConfirmFrament();
        Bundle args = new Bundle();
        args.putSerializable("orderpayment", payment); // 订单信息
        args.putString("purchase_amount", purchaseAmount); // 购买数量
        args.putString("total_price", totalPrice); // 总价
        args.putString("coupon_name", couponName); // 代金券名称
        args.putString("coupon_desc", couponDesc); // 代金券描述
        args.putString("coupon_cost_price", couponCostPrice); // 代金券代金额
        args.putString("coupon_limit", couponLimit); // 代金券使用限制金额
        args.putString("coupon_personal_purchased_amount", couponPersonalPurAmount); // 代金券个人购买限制金额
        args.putStringArray("coupon_images", couponImage); // 代金券图片
        fragment.setArguments(args);
        // Stored in a static field, so the most recent call to newInstance decides which activity
        // it refers to for all instances.
        tradeActivity = activity;
        return fragment;
    }

    /**
     * Holds everything the screen needs across the fragment's life; createState supplies it and
     * getOrderState casts getState back to this type.
     */
    private static class CouponPaymentState extends BaseFragment.FragmentState
    {
        private TradeStatusResult orderPaymentDetail;

        private EntityDetail wnCouponsEntityInfo;

        private String purchaseAmount; //购买数量

        private String totalPrice; //订单总价

        private String couponName; // 代金券名称

        private String couponDesc; // 代金券描述

        private String couponCostPrice; // 代金券代金额

        private String couponLimit; // 代金券使用限制金额

        private String couponPersonalPurAmount; // 代金券个人购买限制金额

        private String[] couponImage;

        /**
         * Filled from the server's out_trade_no when an Alipay, WeChat or UnionPay order is
         * created; buildAlipayOrderInfo and startUnionPay read it afterwards, so it must be set
         * before either runs.
         */
        private String mPayTradeID;  //交易流水号
    }

    @Override
    protected BaseFragment.FragmentState createState()
    {
        return new CouponPaymentState();
    }

    public CouponPaymentState getOrderState()
    {
        return (CouponPaymentState) getState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments are copied into state only on a first creation; when the fragment is recreated
        // with saved state, these fields keep whatever getState already holds instead of being
        // overwritten.
        if (savedInstanceState == null && getArguments() != null)
        {
            getOrderState().orderPaymentDetail = (TradeStatusResult) getArguments().getSerializable("orderpayment");
            getOrderState().purchaseAmount = getArguments().getString("purchase_amount");
            getOrderState().totalPrice = getArguments().getString("total_price");
            getOrderState().couponName = getArguments().getString("coupon_name");
            getOrderState().couponDesc = getArguments().getString("coupon_desc");
            getOrderState().couponCostPrice = getArguments().getString("coupon_cost_price");
            getOrderState().couponLimit = getArguments().getString("coupon_limit");
            getOrderState().couponPersonalPurAmount = getArguments().getString("coupon_personal_purchased_amount");
            getOrderState().couponImage = getArguments().getStringArray("coupon_images");
        }
        imageLoader = ImageLoader.getInstance();

        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();

        // Created here without an app id; the id is supplied later through registerApp in
        // getPayReq and launchWeChatPay.
        wxApi = WXAPIFactory.createWXAPI(getActivity(), null);
        // Every payment request below goes through this manager, and onStop cancels whatever it
        // still has in flight.
        payManager = new CommonAccountManager(getManagerContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // 从XML装载主体Layout.
        final View contentView = inflater.inflate(R.layout.layout_commodity_order_pay, container, false);

        // 根据Layout, 把Controllers设置进去
        bindViews(contentView);

        // Wraps the content area so the request callbacks can switch it between a loading state
        // and no overlay.
        stateView = new StateView(hostActivity, (LinearLayout) contentView.findViewById(R.id.content_view));

        return contentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // 刷新界面
        refreshPriceViews();
        // 开始更新剩余支付时间
        startCountdown();

        // Reached after control comes back from the WeChat client; the flag is cleared first so a
        // later resume does not run this again.
        if (payReturned)
        {
            payReturned = false;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The isNeedFinish preference is only read and reset here; when true it stands for a
            // completed WeChat payment, otherwise the button is re-enabled for a retry.
            final boolean isNeedFinish = preferences.getBoolean("isNeedFinish", false);
            if (isNeedFinish)
            {
                preferences.edit().putBoolean("isNeedFinish", false).apply();
                showPaySuccessDialog();
            } else
            {
                submitButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onStop()
    {
        // Cancels pending requests when the screen stops, so late replies are not delivered for a
        // screen the user has left.
        if (payManager != null)
        {
            payManager.cancelRequests();
        }
        super.onStop();
    }

    private void bindViews(View inflated)
    {
        leftDate = (TextView) inflated.findViewById(R.id.left_date); // 付款剩余时间
        voucherName = (TextView) inflated.findViewById(R.id.voucher_name); // 代金券名称
        voucherDesc = (TextView) inflated.findViewById(R.id.voucher_desc); // 代金券描述
        voucherPrice = (TextView) inflated.findViewById(R.id.voucher_price); // 代金券金额
        buyTotal = (TextView) inflated.findViewById(R.id.buy_total); // 购买张数
        totalPriceView = (TextView) inflated.findViewById(R.id.total_price); //总价
        totalGold = (TextView) inflated.findViewById(R.id.total_gold); //总金币
        voucherPicture = (ImageView) inflated.findViewById(R.id.voucher_picture); // 代金券图片
        // Depends on onCreate having already built imageLoader and displayOptions, which holds
        // because onCreateView runs after onCreate.
        loadCouponImage();
        submitButton = (Button) inflated.findViewById(R.id.voucher_order_pay_submit); // 提交

        payTypeGroup = (RadioGroup) inflated.findViewById(R.id.order_pay_type);
        // Switches the total line between coins and money: for coins the price is multiplied by
        // 10, so a total of 12.5 shows 125.0; any other choice shows the total price string
        // unchanged.
        payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id)
            {
                if (id == R.id.order_pay_type_coin)
                { //金币支付
                    float price = NumberUtils.toFloat(getOrderState().totalPrice);
                    //金币
                    float gold = price * 10.0F;
                    totalGold.setText(gold + "");
                } else
                {
                    totalGold.setText(getOrderState().totalPrice + "");
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabled before the request starts so a second tap cannot send a duplicate
                // payment; every failure path in the callbacks and result handlers turns it back
                // on.
                submitButton.setEnabled(false);
                switch (payTypeGroup.getCheckedRadioButtonId())
                {
                    case R.id.order_pay_type_wx: //(微信)
                        // Each channel sends only the order's trade number; the WeakReference lets
                        // the manager call back without keeping the fragment alive. If no radio
                        // button is checked, no case matches and the button stays disabled.
                        payManager.payOrderByWxPay(getOrderState().orderPaymentDetail.getTrade_no(),
                                new WeakReference<HttpDataManager.HttpCallback>(CustomerVouOuderConfirmFrament.this));
                        break;
                    case R.id.order_pay_type_alipay: //(支付宝)
                        payManager.payOrderByAliPay(getOrderState().orderPaymentDetail.getTrade_no(),
                                new WeakReference<HttpDataManager.HttpCallback>(CustomerVouOuderConfirmFrament.this));
                        break;
                    case R.id.order_pay_type_coin: //(金币)
                        // Coin payment is settled by the server in one request, so onComplete for
                        // account_order_pay_now either succeeds or reports why, with no
                        // third-party client involved.
                        payManager.payOrderNow(getOrderState().orderPaymentDetail.getTrade_no(), 1,
                                new WeakReference<HttpDataManager.HttpCallback>(CustomerVouOuderConfirmFrament.this));
                        break;
                    case R.id.order_pay_type_unionpay: //(银联)
                        payManager.payOrderByUnionPay(getOrderState().orderPaymentDetail.getTrade_no(),
                                new WeakReference<HttpDataManager.HttpCallback>(CustomerVouOuderConfirmFrament.this));
                        break;
                }
            }
        });

    }

    private void loadCouponImage()
    {
        // Only the first image path is loaded, turned into a full URL; a null or empty array shows
        // the placeholder drawable instead.
        if (getOrderState().couponImage != null && getOrderState().couponImage.length > 0)
        {
            String coupon_url = ImageUrlHelper.getFullUrl(getOrderState().couponImage[0]);
            imageLoader.displayImage(coupon_url, voucherPicture, displayOptions);
        } else
        {
            voucherPicture.setImageResource(R.drawable.emptydate);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 4005 with result 100 makes the fragment retry the coin payment for the same
        // trade number.
        if (requestCode == 4005 && resultCode == 100)
        {
            payManager.payOrderNow(getOrderState().orderPaymentDetail.getTrade_no(), 1, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
        //银联支付回调
        if (intent != null)
        {
            // Any returned intent is checked for a pay_result extra; success shows the success
            // dialog, fail and cancel re-enable submit with a message, and any other non-empty
            // value only re-enables submit.
            String result = intent.getExtras().getString("pay_result"); // 结果返回码
            if (!TextUtils.isEmpty(result))
            {
                if (result.equalsIgnoreCase("success"))
                {
                    showPaySuccessDialog();
                } else
                {
                    submitButton.setEnabled(true);
                    if (result.equalsIgnoreCase("fail"))
                    {
                        showMessage("");
                    } else if (result.equalsIgnoreCase("cancel"))
                    {
                        showMessage("用户取消了支付");
                    }
                }
            }
        }
    }

    private void refreshPriceViews()
    {
        // Skips all fields while there is no order detail; otherwise totalPrice and
        // couponCostPrice must be numeric strings, because Double.parseDouble throws
        // NumberFormatException on anything else, including null.
        if (getOrderState().orderPaymentDetail != null)
        {
            buyTotal.setText(getOrderState().purchaseAmount);
            String total = String.format("", Double.parseDouble(getOrderState().totalPrice));
            totalPriceView.setText(getString(R.string.findout_seckill_order_price_detail, total));
            voucherName.setText(getOrderState().couponName);
            voucherDesc.setText(getOrderState().couponDesc);
            String couponCostPrice = String.format("", Double.parseDouble(getOrderState().couponCostPrice));
            voucherPrice.setText("" + couponCostPrice);
            //金币
            float gold = NumberUtils.toFloat(getOrderState().totalPrice) * 10.0F;
            // Shows the coin total by default, matching the coin branch of the radio listener: a
            // price of 3 shows 30.0.
            totalGold.setText(gold + "");
        }
    }

    @Override
    public void onStart2(String url)
    {
        // Callbacks that arrive after the fragment is no longer active are ignored so no view is
        // touched on a detached screen.
        if (isActive())
        {
            Log.d("CustomerOrderPayment", "didStartRequest " + url);

            if (stateView != null)
            {
                stateView.setState(StateView.State.STATE_LOADING);
            }
        }
    }

    @Override
    public void onComplete(String url, Boolean isBusinessSuccess, String code, Object data)
    {
        if (isActive())
        {
            if (stateView != null)
            {
                stateView.setState(StateView.State.STATE_NULL);
            }
            // A coin payment failure carries an AccountPayResponse; data is cast without a type
            // check, so this branch relies on the manager sending that type for this URL.
            if (url.equalsIgnoreCase("account_order_pay_now"))
            { //金币支付
                if (!isBusinessSuccess)
                {
                    submitButton.setEnabled(true);
                    AccountPayResponse payResult = (AccountPayResponse) data;
                    // Insufficient balance opens the deposit dialog with the missing amount; other
                    // failures show the server code, or a generic failure string when code is
                    // null.
                    if (payResult.getCode().equalsIgnoreCase("insufficient_balance"))
                    { //余额不足
                        showBalanceDialog(payResult.shortage_amount);
                    } else
                    {
                        if (code != null)
                        {
                            showMessage(code);
                        } else
                        {
                            showMessage(getString(R.string.order_pay_failure));
                        }
                    }
                } else
                { //余额充足支付成功
                    showPaySuccessDialog();
                }
            } else
            {
                // For the three third-party channels, a success only means the server created a
                // payment order; the actual payment begins in the client launched below.
                if (!isBusinessSuccess)
                {
                    submitButton.setEnabled(true);
                    showMessage(code);
                } else
                {
                    if (url.equalsIgnoreCase("account_order_ali_pay"))
                    { //支付宝支付
                        OrderPayInfo payInfo = (OrderPayInfo) data;
                        // The trade id is saved in both the session and the state before the
                        // client is started, since buildAlipayOrderInfo and startUnionPay read it
                        // from state.
                        AppSession.getInstance().lastPayTradeID = payInfo.out_trade_no;
                        getOrderState().mPayTradeID = payInfo.out_trade_no;
                        startAlipay();
                    }
                    if (url.equalsIgnoreCase("account_order_wx_pay"))
                    { //微信支付
                        OrderPayInfo payInfo = (OrderPayInfo) data;
                        AppSession.getInstance().lastPayTradeID = payInfo.out_trade_no;
                        getOrderState().mPayTradeID = payInfo.out_trade_no;
                        // startWeChatPay must run first: it creates and fills payReq, which
                        // launchWeChatPay then sends.
                        startWeChatPay(payInfo.prepay_id);
                        launchWeChatPay();
                    }
                    if (url.equalsIgnoreCase("account_order_union_pay"))
                    { //银联支付
                        OrderPayInfo payInfo = (OrderPayInfo) data;
                        AppSession.getInstance().lastPayTradeID = payInfo.out_trade_no;
                        getOrderState().mPayTradeID = payInfo.out_trade_no;
                        startUnionPay();
                    }
                }
            }
        }
    }

    @Override
    public void onError(String url, int httpCode)
    {
        // Unlike the other callbacks this does not check isActive; it clears the loading overlay,
        // re-enables submit and logs the failed URL.
        if (stateView != null)
        {
            stateView.setState(StateView.State.STATE_NULL);
        }
        submitButton.setEnabled(true);
        Log.e("CustomerOrderPayment", getString(R.string.server_error) + ", " + url);
    }

    /**
     * Builds the order string, signs it, appends the signature and sign type, then runs PayTask on
     * a new thread because pay blocks until the Alipay client returns.
     */
    public void startAlipay()
    {
        // 订单信息
        String orderInfo = buildAlipayOrderInfo(getOrderState().couponName, getOrderState().couponDesc,
                getOrderState().totalPrice);

        // 对订单做RSA 签名
        String sign = signRsa(orderInfo);
        // UTF-8 is a charset every Java platform must support, so the catch path is not expected;
        // if it ran, the unencoded signature would be used.
        try
        {
            // 对sign 做URL编码
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // 完整的符合支付宝参数规范的订单信息
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

        // Posts the result back through resultHandler with what 1 instead of touching views from
        // this background thread.
        Runnable payRunnable = new Runnable()
        {

            @Override
            public void run()
            {
                PayTask alipay = new PayTask(getActivity());
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                resultHandler.sendMessage(msg);
            }
        };

        // 在后台线程中调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * create the order info. 创建订单信息
     */
    public String buildAlipayOrderInfo(String couponName, String couponDesc, String totalPrice)
    {
        // Produces quoted key="value" pairs joined by ampersands, for example
        // &subject="A"&body="B"&total_fee="9.9" for coupon A, description B and a total of 9.9.
        // The values are inserted as given, without escaping.
        String orderInfo = "";
        // 签约合作者身份ID
        orderInfo += "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";

        orderInfo += "";

        // 商户订单号
        orderInfo += "&out_trade_no=" + "\"" + getPayTradeId() + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + couponName + "\"";
        // 商品详情
        orderInfo += "&body=" + "\"" + couponDesc + "\"";
        // 商品金额
        orderInfo += "&total_fee=" + "\"" + totalPrice + "\"";
        // 支付宝服务器主动通知商户服务器里指定的页面http路径
        orderInfo += "&notify_url=" + "\"" + getNotifyUrl() + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";
        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";
        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";
        // 设置未付款交易的超时时间
        orderInfo += "&it_b_pay=\"30m\"";

        // The signature is computed over exactly this string, so startAlipay must not change it
        // before appending &sign and the sign type.
        return orderInfo;
    }

    public String getNotifyUrl()
    {
        return "http://api.example/apiv1/pay/alipaynotifyforcash";
    }

    /**
     * get the out_trade_no for an order. 获取商户订单号
     */
    public String getPayTradeId()
    {
        return getOrderState().mPayTradeID;
    }

    /**
     * sign the order info. 对订单信息进行签名
     *
     * @param content 待签名订单信息
     */
    public String signRsa(String content)
    {
        // Signs with the Alipay RSA private key held by the session's pay key object, so getPayKey
        // must return a loaded key before startAlipay runs.
        return RsaSigner.sign(content, AppSession.getInstance().getPayKey().getAlipay_rsa_private());
    }

    /**
     * get the sign type we use. 获取签名方式
     */
    public String getSignType()
    {
        // Appended after the signature in startAlipay, so it lies outside the signed content.
        return "sign_type=\"RSA\"";
    }

    private void startWeChatPay(String prepayId)
    {
        // Fills the shared PayReq returned by getPayReq, so launchWeChatPay sends this same
        // object.
        PayReq req = getPayReq();
        if (WNBaseApplication.getInstance().isTestMode())
        {
            req.appId = "";
            req.partnerId = "";
        } else
        {
            req.appId = "";
            req.partnerId = "";
        }

        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = createNonceStr();
        req.timeStamp = String.valueOf(getTimestamp());

        // The six parameters are added in ascending order of their names, and signWxParams joins
        // them in list order, so a new parameter must be inserted in its sorted place or the
        // signature will not match.
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
        req.sign = signWxParams(signParams);
        AppLog.d("orion", signParams.toString());
    }

    /**
     * Creates the request on first use and registers the app at that moment; later calls reuse the
     * same object, so each payment overwrites the previous values.
     */
    private PayReq getPayReq()
    {
        if (payReq == null)
        {
            payReq = new PayReq();
            if (WNBaseApplication.getInstance().isTestMode())
            {
                wxApi.registerApp("");
            } else
            {
                wxApi.registerApp("");
            }
        }
        return payReq;
    }

    private String createNonceStr()
    {
        // Takes a random integer from 0 to 9999 as decimal text and Base64-encodes its bytes, so
        // 42 becomes the encoding of the two characters 4 and 2.
        String str = String.valueOf(new Random().nextInt(10000));
        return Base64Util.encode(str.getBytes());
    }

    private long getTimestamp()
    {
        // Seconds since the epoch, truncated: 1234567 ms gives 1234.
        return System.currentTimeMillis() / 1000L;
    }

    private String signWxParams(List<NameValuePair> params)
    {
        // Joins the pairs as name=value& in list order, then adds key= and the WeChat API key, for
        // example appid=a&noncestr=n&...&timestamp=t&key=K.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++)
        {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");
        sb.append(AppSession.getInstance().getPayKey().getWx_pay_api_key());
        String str = sb.toString();
        // The MD5 of that string's bytes in the platform default charset, as uppercase hex,
        // becomes req.sign.
        str = Md5Util.hexDigest(str.getBytes()).toUpperCase();
        AppLog.d("orion", str);

        return str;
    }

    private void launchWeChatPay()
    {
        if (WNBaseApplication.getInstance().isTestMode())
        {
            wxApi.registerApp("");
        } else
        {
            wxApi.registerApp("");
        }

        // Set before sendReq so that onResume, run when the user returns from the WeChat client,
        // knows to check the payment outcome.
        payReturned = true;

        wxApi.sendReq(payReq);
    }

    /**
     * 调用银联支付
     */
    public void startUnionPay()
    {
        String mMode = "";
        // Starts UnionPay with the server trade id stored by onComplete; return values -1 and 2
        // re-enable submit and open a dialog offering to install the payment plugin.
        int ret = UnionPayHelper.startPay(getActivity(), null, null, getOrderState().mPayTradeID, mMode);
        if (ret == -1 || ret == 2)
        {
            submitButton.setEnabled(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("");
            builder.setMessage("完成购买需要安装银联支付控件，是否安装？");
            builder.setNegativeButton("", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Only the negative button installs the plugin; the positive one just closes
                    // the dialog.
                    UnionPayHelper.installPlugin(getActivity());
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton("", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    //余额不足弹窗
    private void showBalanceDialog(final int shortage_amount)
    {
        // Tells the user the balance is short; the confirm button marks DepositActivity visible
        // and calls startDeposit with the shortage amount taken from the pay response.
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView loadingTextTitle = (TextView) dialog.findViewById(R.id.text_title);
        loadingTextTitle.setText("账户余额不足");
        TextView loadingText = (TextView) dialog.findViewById(R.id.text);
        loadingText.setText("账户余额不足,请点击充值进行充值.");

        TextView btnCancel = (TextView) dialog.findViewById(R.id.button1);
        btnCancel.setText(getString(R.string.cancel));
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        TextView btnOk = (TextView) dialog.findViewById(R.id.button2);
        btnOk.setText("");
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Setting the static flag before startDeposit lets the deposit screen read it when
                // it opens.
                DepositActivity.isVisible = true;
                startDeposit(shortage_amount);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //支付成功弹框
    private void showPaySuccessDialog()
    {
        // Offers two ways out after payment: the first button only finishes the activity, the
        // second opens the order record screen on tab 2 and then finishes.
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        TextView loadingTextTitle = (TextView) dialog.findViewById(R.id.text_title);
        loadingTextTitle.setText("");
        TextView loadingText = (TextView) dialog.findViewById(R.id.text);
        loadingText.setText("您已成功完成支付,确认收货请到我的订单.");

        TextView btnOk = (TextView) dialog.findViewById(R.id.button1);
        btnOk.setText("");
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The nearby-hot list is flagged to refresh and submit stays disabled so the paid
                // order cannot be submitted again while the activity closes.
                CustomerNearbyHotFragment.refreshOnResume = true;
                submitButton.setEnabled(false);
                dialog.dismiss();
                getActivity().finish();
            }
        });

        TextView btnCancel = (TextView) dialog.findViewById(R.id.button2);
        btnCancel.setText("");
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                CustomerNearbyHotFragment.refreshOnResume = true;
                Intent intent = new Intent(getActivity(), AccountOrderCustomerRecordActivity.class);
                AccountOrderCustomerRecordActivity.shouldRefresh = true;
                // Tab 2 here differs from the tab 0 used on Alipay failure, so success and failure
                // land on different tabs of the record screen.
                AccountOrderCustomerRecordActivity.pendingTab=2;
                startActivity(intent);
                getActivity().finish();
            }
        });
        dialog.show();
    }

    // 开始倒计时
    private void startCountdown()
    {
        // Runs the first tick at once instead of waiting a second; after that the runnable keeps
        // reposting itself.
        sHandler.post(countdownRunnable);
    }

    @Override
    public void onDestroy()
    {
        if (sHandler != null)
        {
            // Removing every pending instance of the runnable stops the one-second chain, which
            // would otherwise keep ticking against a destroyed view.
            sHandler.removeCallbacks(countdownRunnable);
        }
        super.onDestroy();
    }

    public void updateCountdownText(TextView textView, int[] leftSec)
    {

        // Takes elements 2 and 3 of the array from TimeUtil.splitDuration, highlights each through
        // StringUtils.highlight, places them in the left-time string resource, and renders the
        // result as HTML.
        int second = leftSec[3];

        final String prefix = getString(R.string.findout_seckill_pay_left_time,
                StringUtils.highlight(String.valueOf(leftSec[2]), ""), StringUtils.highlight(String.valueOf(second), ""));

        textView.setText(Html.fromHtml(prefix));
    }
}
