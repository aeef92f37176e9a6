/*
 * Shows a payment screen for one order: onCreate reads a trade number, a serialized item object,
 * an invoke source code, an end time and a service time from the launching intent, and the invoke
 * source picks which init method copies the item's fields into the shared TradeState. The init
 * methods end in refreshViews, which fills the views and starts a once-per-second countdown that
 * disables paying when the trade end passes. The submit button sends a request through
 * CommonAccountManager for the checked payment option, and onComplete either settles a balance
 * payment or gives the returned payment trade ID to the Alipay, WeChat or UnionPay client. Results
 * come back through payHandler, onActivityResult, or onResume with the static pendingPayResult
 * flag. They end in the result dialog from logoutAndRestart, or in a re-enabled submit button for
 * another try.
 */
package com.wn.wnbase.activities;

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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.wnbase.activities.order.AccountOrderHistoryActivity;
import com.wn.wnbase.application.AppLog;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.util.Base64Util;
import com.wn.wnbase.util.Md5Util;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.RsaSigner;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeUtil;

import customer.account.MomentsManager;
import customer.catalog.Coupon;
import customer.catalog.ProductInfo;
import customer.catalog.SeckillCommodity;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.order2.AccountPayResponse;
import customer.order2.TradeRecord;
import customer.pay.AlipayResult;
import customer.pay.OrderPayInfo;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.unionpay.UnionPayHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 为抢购、领劵、家政服务、商品购买及商品预约购买提供通用的支付页面.
 */
@Deprecated
public class CommonTradeActivity extends BaseActivity implements HttpCallback {

    private RelativeLayout countLayout;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private CommonAccountManager payManager;
    private StateView stateView;
    private ImageView productPicture;
    private TextView productNameView;
    private TextView productDescView;
    private TextView productPriceView;
    private TextView buyTotalView;
    private TextView totalTipsView;
    private TextView totalLabel;
    private TextView totalPriceText;
    private TextView totalPriceView;
    private TextView leftDateView;
    private RadioGroup payTypeGroup;
    private Button submitButton;
    /**
     * Set by applyLayoutMode. When true, refreshViews leaves buyTotalView and totalPriceText
     * alone, so totalPriceText keeps the service duration text written by initService or
     * initTradeNote.
     */
    boolean totalHidden = true;
    /**
     * Static, so one flag is shared by every instance of this screen. sendWxRequest sets it just
     * before handing off to WeChat, and onResume clears it and shows the result dialog exactly
     * once.
     */
    public static boolean pendingPayResult = false;
    /**
     * Per-screen values held in the persistence object that createPersistence supplies to the base
     * activity. The intent values are stored once in onCreate, and the display values are filled
     * by whichever init method runs.
     */
    private static class TradeState extends ActivityPersistence {
        private String mTrade_no;
        /**
         * The out_trade_no returned by the server for Alipay, WeChat or UnionPay. It stays null
         * until onComplete stores it, and the Alipay order string and the UnionPay call read it.
         */
        private String mPayTradeID;
        private Object mObject;
        /**
         * Read from the trade_end extra, 0 when absent. startCountdown multiplies it by 1000, so
         * it is treated as seconds.
         */
        private long mTradeDate;
        /**
         * Defaults to -1 when the extra is missing, which matches no case in onCreate.
         * logoutAndRestart also reads it to choose the order-history tab.
         */
        private int mInvokeSource;

        // dynamic properties
        private String productName;
        private String[] productImages;
        private String productDesc;
        private BigDecimal productPrice;
        /**
         * initService never sets this. refreshViews reads it only when totalHidden is false, which
         * service mode never sets, so the null is not touched there.
         */
        private BigDecimal productAmount;
        /**
         * The amount charged. The pay-type listener shows it, and payByAlipay sends it as
         * total_fee. It must be non-null before refreshViews checks a radio button, because that
         * fires the listener.
         */
        private BigDecimal totalPay;
        private String timeLength;
        /**
         * 0 sends a successful payer to order-history tab 2, and any other value sends them to tab
         * 1. Only initProduct and initService set it, so the other sources keep the int default 0.
         */
        private int isShipping;
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new TradeState();
    }

    /**
     * The cast holds only because createPersistence returns a TradeState.
     */
    private TradeState getState() {
        return (TradeState) getPersistence();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the views must be found before any init method writes to them, and wxApi
        // must exist before a WeChat payment can run.
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_common_trade);
        setTitle("");
        initViews();
        payManager = new CommonAccountManager(getLifecycleTracker());

        imageLoader = ImageLoader.getInstance();
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        wxApi = WXAPIFactory.createWXAPI(this, null);

        getState().mTrade_no = getIntent().getStringExtra("trade_no");
        getState().mObject = getIntent().getSerializableExtra("object");
        getState().mInvokeSource = getIntent().getIntExtra("invoke_source", -1);
        getState().mTradeDate = getIntent().getLongExtra("trade_end", 0);
        getState().timeLength = getIntent().getStringExtra("service_time");
        // Each code from 1001 to 1006 calls one init method. Any other value fills no views and
        // starts no countdown.
        switch (getState().mInvokeSource) {
            case 1001:
                initSeckill();
                break;
            case 1002:
                initCoupon();
                break;
            case 1003:
                initProduct();
                break;
            case 1004:
                initTradeNote();
                break;
            case 1005:
                initSpecialProduct();
                break;
            case 1006:
                initService();
                break;
        }
    }

    /**
     * Handles the return from the WeChat client. If the isNeedFinish preference is true, it is
     * reset and the success dialog is shown. Otherwise the submit button is re-enabled and the
     * failure dialog is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pendingPayResult) {
            pendingPayResult = false;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            if (sp.getBoolean("isNeedFinish", false)) {
                sp.edit().putBoolean("isNeedFinish", false).apply();
                logoutAndRestart(true);
            } else {
                submitButton.setEnabled(true);
                logoutAndRestart(false);
            }
        }
    }
    @Override
    public void onStop() {
        if (payManager != null) {
            payManager.cancelRequests();
        }
        super.onStop();
    }

    private void initViews() {
        stateView = new StateView(this, (RelativeLayout) findViewById(R.id.content_view));
        stateView.setState(StateView.State.STATE_NULL);
        totalPriceView = (TextView) findViewById(R.id.order_total_price);
        leftDateView = (TextView) findViewById(R.id.left_date);
        productPicture = (ImageView) findViewById(R.id.product_picture);
        productNameView = (TextView) findViewById(R.id.product_name);
        productDescView = (TextView) findViewById(R.id.product_desc);
        productPriceView = (TextView) findViewById(R.id.product_price);
        buyTotalView = (TextView) findViewById(R.id.buy_total);
        totalTipsView = (TextView) findViewById(R.id.total_tips);
        countLayout = (RelativeLayout) findViewById(R.id.count);
        totalLabel = (TextView) findViewById(R.id.total_lable);
        totalPriceText = (TextView) findViewById(R.id.total_price);
        // Starting visibility. applyLayoutMode overrides it once the invoke source is known.
        countLayout.setVisibility(View.VISIBLE);
        totalTipsView.setVisibility(View.VISIBLE);
        payTypeGroup = (RadioGroup) findViewById(R.id.order_pay_type);
        payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // For the coin option the figure shown is totalPay times 10, rounded half-up to
                // one decimal. For example, 3.99 becomes 39.90 and is shown as 39.9. Every other
                // option shows totalPay unchanged.
                if (checkedId == R.id.order_pay_type_coin) {
                    BigDecimal cc = getState().totalPay
                            .multiply(new BigDecimal(10))
                            .setScale(1, BigDecimal.ROUND_HALF_UP);
                    totalPriceView.setText("" + cc.toString() + "");
                }
                else {
                    totalPriceView.setText("" + getState().totalPay.toString() + "");
                }
            }
        });
        submitButton = (Button) findViewById(R.id.order_pay_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot send a duplicate payment request. The
                // failure branches in onComplete, onError, onActivityResult, onResume and
                // payHandler turn it back on.
                submitButton.setEnabled(false);
                int resId = payTypeGroup.getCheckedRadioButtonId();
                // The coin option settles the order through payOrderNow. The other three ask the
                // server for payment data, which comes back to onComplete under the URL key for
                // that provider.
                if (resId == R.id.order_pay_type_coin)
                    payManager.payOrderNow(getState().mTrade_no, 1,
                            new WeakReference<HttpCallback>(CommonTradeActivity.this));
                else if (resId == R.id.order_pay_type_alipay)
                    payManager.payOrderByAliPay(getState().mTrade_no,
                            new WeakReference<HttpCallback>(CommonTradeActivity.this));
                else if (resId == R.id.order_pay_type_wx)
                    payManager
                            .payOrderByWxPay(getState().mTrade_no,
                                    new WeakReference<HttpCallback>(CommonTradeActivity.this));
                else if (resId == R.id.order_pay_type_unionpay)
                    payManager
                            .payOrderByUnionPay(getState().mTrade_no, new WeakReference<HttpCallback>(CommonTradeActivity.this));
            }
        });
    }

    /**
     * Unlike initCoupon and initProduct, the unit price is forced to 0 here, so refreshViews hides
     * productPriceView. The count shown is the sold amount.
     */
    private void initSeckill() {
        applyLayoutMode(1001);

        SeckillCommodity skc = (SeckillCommodity)getState().mObject;
        getState().productName = skc.getSeckill_comm_name();
        getState().productImages = skc.getSeckill_comm_image_list().toArray(new String[skc.getSeckill_comm_image_list().size()]);
        getState().productDesc = skc.getSeckill_comm_desc();
        getState().productPrice = new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP);
        getState().productAmount = new BigDecimal(skc.getSeckill_comm_sold_amount());
        // The payable total comes from the item's total price, rounded half-up to two decimals.
        getState().totalPay = new BigDecimal(skc.getSeckill_total_price()).setScale(2, BigDecimal.ROUND_HALF_UP);

        refreshViews();
    }

    private void initCoupon() {
        applyLayoutMode(1002);

        Coupon coupon = (Coupon)getState().mObject;
        getState().productName = coupon.getCoupon_name();
        getState().productImages = coupon.getCoupon_images();
        getState().productDesc = coupon.getCoupon_desc();
        getState().productPrice = new BigDecimal(coupon.getCoupon_present_price()).setScale(2, BigDecimal.ROUND_HALF_UP);
        getState().productAmount = new BigDecimal(coupon.getCoupon_purchased_amount());
        getState().totalPay = new BigDecimal(coupon.getVoupon_total_price()).setScale(2, BigDecimal.ROUND_HALF_UP);

        refreshViews();
    }

    private void initProduct() {
        applyLayoutMode(1003);

        ProductInfo productInfo = (ProductInfo)getState().mObject;
        getState().productName = productInfo.getProduct_name();
        getState().productImages = productInfo.getProduct_images();
        getState().productDesc = productInfo.getProduct_desc();
        getState().productPrice = new BigDecimal(productInfo.getProduct_price()).setScale(2, BigDecimal.ROUND_HALF_UP);
        getState().productAmount = new BigDecimal(productInfo.getProduct_total_count());
        // The total is used as the item gives it, with no rescaling.
        getState().totalPay = productInfo.getProduct_total_price();
        getState().isShipping = Integer.valueOf(productInfo.getProduct_is_shipping());

        // Any amount above unit price times count is shown as an extra charge in totalTipsView.
        // For example, price 10.00 and count 2 give 20.00; a total of 25.00 leaves 5.00, which is
        // shown. A difference of 0 or less hides the tip.
        BigDecimal t = getState().productPrice.multiply(getState().productAmount);
        BigDecimal s = getState().totalPay.subtract(t);
        // compareTo returns 1 only when s is strictly greater than zero.
        if (s.compareTo(new BigDecimal(0)) == 1) {
            totalTipsView.setVisibility(View.VISIBLE);
            totalTipsView.setText("" + s.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "");
        }
        else {
            totalTipsView.setVisibility(View.GONE);
        }

        refreshViews();
    }

    /**
     * Only 1006 selects the service layout, which hides the count row and the tip and sets
     * totalHidden. Every other value, including the 1 passed by initTradeNote, shows the count and
     * the tip.
     */
    public void applyLayoutMode(int mode)
    {
        if(mode == 1006) {
            countLayout.setVisibility(View.GONE);
            totalTipsView.setVisibility(View.INVISIBLE);
            totalLabel.setText("");
            totalHidden = true;
        }
        else {
            countLayout.setVisibility(View.VISIBLE);
            totalTipsView.setVisibility(View.VISIBLE);
            totalHidden = false;
            totalLabel.setText("");
        }
    }

    /**
     * Same as initProduct except that the unit price is the special price and isShipping is left
     * unchanged.
     */
    private void initSpecialProduct() {
        applyLayoutMode(1005);

        ProductInfo spotProduct = (ProductInfo)getState().mObject;
        getState().productName = spotProduct.getProduct_name();
        getState().productImages = spotProduct.getProduct_images();
        getState().productDesc = spotProduct.getProduct_desc();
        getState().productPrice = new BigDecimal(spotProduct.getProduct_special_price()).setScale(2, BigDecimal.ROUND_HALF_UP);
        getState().productAmount = new BigDecimal(spotProduct.getProduct_total_count());
        getState().totalPay = spotProduct.getProduct_total_price();

        BigDecimal t = getState().productPrice.multiply(getState().productAmount);
        BigDecimal s = getState().totalPay.subtract(t);
        if (s.compareTo(new BigDecimal(0)) == 1) {
            totalTipsView.setVisibility(View.VISIBLE);
            totalTipsView.setText("" + s.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "");
        }
        else {
            totalTipsView.setVisibility(View.GONE);
        }

        refreshViews();
    }

    /**
     * A service has no count, so the total is just the unit price. totalPriceText shows the
     * service_time extra, and refreshViews leaves it alone because totalHidden is true.
     */
    private void initService() {
        applyLayoutMode(1006);

        customer.model.ProductInfo productInfo = (customer.model.ProductInfo)getState().mObject;
        getState().productName = productInfo.getProduct_name();
        getState().productImages = productInfo.getProduct_images();
        getState().productDesc = productInfo.getProduct_desc();
        getState().productPrice = new BigDecimal(productInfo.getProduct_price()).setScale(2, BigDecimal.ROUND_HALF_UP);
        getState().totalPay = new BigDecimal(productInfo.getProduct_price()).setScale(2, BigDecimal.ROUND_HALF_UP);
        getState().isShipping = Integer.valueOf(productInfo.getProduct_is_home_service());

        totalPriceText.setText(getState().timeLength);

        refreshViews();
    }

    private void initTradeNote() {
        TradeRecord tradeRecord = (TradeRecord)getState().mObject;

        // The trade note type must be non-null, because equals is called on it. Only
        // booking-service uses the service layout, and its duration text replaces the service_time
        // extra.
        if (!tradeRecord.getTrade_note_type().equals("booking-service")) {
            applyLayoutMode(1);
        }
        else {
            applyLayoutMode(1006);
            getState().timeLength = formatDuration(tradeRecord.getTrade_service_start_time(), tradeRecord.getTrade_service_end_time());
            totalPriceText.setText(getState().timeLength);
        }

        getState().productName = tradeRecord.getTrade_comm_name();
        getState().productImages = tradeRecord.getTrade_comm_images();
        getState().productDesc = tradeRecord.getTrade_comm_desc();
        getState().productPrice = new BigDecimal(tradeRecord.getTrade_unit_price()).setScale(2, BigDecimal.ROUND_HALF_UP);
        getState().productAmount = new BigDecimal(tradeRecord.getTrade_amount());
        getState().totalPay = new BigDecimal(tradeRecord.getTrade_price()).setScale(2, BigDecimal.ROUND_HALF_UP);

        // The extra-charge tip is computed only for the two product note types. For the others the
        // tip keeps whatever visibility applyLayoutMode gave it.
        if(tradeRecord.getTrade_note_type().equals("pre-product") || tradeRecord.getTrade_note_type().equals("spot-product")) {
            BigDecimal t = getState().productPrice.multiply(getState().productAmount);
            BigDecimal s = getState().totalPay.subtract(t);
            if (s.compareTo(new BigDecimal(0)) == 1) {
                totalTipsView.setVisibility(View.VISIBLE);
                totalTipsView.setText("" + s.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "");
            }
            else {
                totalTipsView.setVisibility(View.GONE);
            }
        }

        refreshViews();
    }

    /**
     * Takes the gap between the two parsed times, in milliseconds. Whole hours come from dividing
     * by 3,600,000, and the leftover minutes from dividing by 60,000 and taking the remainder mod
     * 60. For example, 90 minutes gives hour 1 and minute 30, and 65 minutes gives 1 and 05. A
     * whole number of hours leaves the minute part empty.
     */
    public String formatDuration(String formAt, String toAt) {
        SimpleDateFormat dff = new SimpleDateFormat("");
        Long st = 0L;
        Long et = 0L;
        try {
            st = dff.parse(formAt).getTime();
            et = dff.parse(toAt).getTime();
        } catch (ParseException e) {
            // If a parse fails, that value and any value after it stay 0, so the result is built
            // from a partial difference.
            e.printStackTrace();
        }
        Long duration = et - st;
        String hour = duration / (1000 * 60 * 60) + "";
        String minute = duration / (1000 * 60) % 60 + "";
        minute = minute.equals("0") ? "" : minute.length() == 1 ? "0" + minute : minute;
        // The hour part and the minute part are joined with the literal separators passed to
        // concat.
        minute = hour.concat("").concat(minute + "");
        return minute;
    }

    private void refreshViews() {
        // Only the first image is shown. An empty or null list shows the placeholder drawable.
        if (getState().productImages != null && getState().productImages.length > 0) {
            imageLoader.displayImage(ImageUrlHelper.toFullUrl(getState().productImages[0]), productPicture, imageOptions);
        }
        else {
            productPicture.setImageResource(R.drawable.emptydate);
        }

        productNameView.setText(getState().productName);
        String desc = getState().productDesc;
        // productDesc must be non-null. A description longer than 50 characters is cut to 50 and
        // gets "..." appended, so 60 characters become 53.
        desc = (desc.length() > 50) ? desc.substring(0, 50) + "..." : desc;
        productDescView.setText(desc);
        // A price of zero or less hides productPriceView, which is how the seckill layout drops
        // its unit price.
        if (getState().productPrice.compareTo(new BigDecimal(0)) == 1) {
            productPriceView.setText(getString(R.string.placeholder_price, getState().productPrice));
        }
        else {
            productPriceView.setVisibility(View.GONE);
        }

        if (!totalHidden) {
            buyTotalView.setText(getState().productAmount.toString());
            totalPriceText.setText(getString(R.string.placeholder_price, getState().totalPay.toString()));
        }

        // Checking WeChat as the default fires the listener set in initViews, which writes the
        // first value into totalPriceView.
        payTypeGroup.check(R.id.order_pay_type_wx);

        // Each init method calls refreshViews once, and onCreate runs at most one init, so one
        // countdown loop starts per screen.
        startCountdown();
    }

    private void startCountdown()
    {
        // The runnable reposts itself every second while the end time is in the future, and it
        // stops reposting once the end passes.
        payHandler.postDelayed(new Runnable(){
            public void run()
            {
                long now = DateUtil.toMillis(new Date());
                long end = getState().mTradeDate * 1000L;
                if (now < end) {
                    // Elements 1, 2 and 3 of the array are used as hours, minutes and seconds.
                    // Values below 10 are padded, so 7 becomes "07". The hour format is used only
                    // when at least one hour remains.
                    int[] time = TimeUtil.splitDuration(now, end);
                    int s = time[3];
                    int m = time[2];
                    int h = time[1];
                    String left = (h > 0) ? getString(
                            R.string.findout_seckill_pay_left,
                            StringUtils.highlight((h < 10) ? "0" + h : h, ""),
                            StringUtils.highlight((m < 10) ? "0" + m : m, ""),
                            StringUtils.highlight((s < 10) ? "0" + s : s, "")) :
                            getString(R.string.findout_seckill_pay_left_time,
                            StringUtils.highlight((m < 10) ? "0" + m : m, ""),
                            StringUtils.highlight((s < 10) ? "0" + s : s, ""));
                    // The formatted text is parsed as HTML, so markup from StringUtils.highlight
                    // is rendered rather than shown as text.
                    leftDateView.setText(Html.fromHtml(left));
                    payHandler.postDelayed(this, 1000);
                } else {
                    leftDateView.setText(getString(R.string.findout_seckill_pay_timeout));
                    // After the deadline the screen cannot start a payment. Nothing in this class
                    // enables the button again once the time is up.
                    submitButton.setEnabled(false);
                }
            }
        }, 1000);
    }

    @Override
    public void onStart2(String url) {
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String url, Boolean successful, String message, Object data) {
        // Clears the loading state that onStart2 set, on both success and failure.
        stateView.setState(StateView.State.STATE_NULL);
        if (url.equalsIgnoreCase("account_order_pay_now")) {
            if (!successful) {
                submitButton.setEnabled(true);
                // On a failed balance payment, data is cast to AccountPayResponse. The
                // insufficient_balance code opens the top-up dialog with the shortage amount. Any
                // other failure shows the server message, or a stock failure text when there is
                // none.
                AccountPayResponse response = (AccountPayResponse) data;
                if (response.getCode().equalsIgnoreCase("insufficient_balance"))
                    showBalanceDialog(response.shortage_amount);
                else
                if (message != null)
                    showToast(message);
                else
                    showToast(getString(R.string.order_pay_failure));
            }
            else
                logoutAndRestart(true);
        }
        else {
            if (!successful) {
                submitButton.setEnabled(true);
                showToast(message);
            }
            else {
                if (url.equalsIgnoreCase("account_order_ali_pay"))
                {
                    OrderPayInfo orderPayInfo = (OrderPayInfo)data;
                    // The trade ID must be stored before payByAlipay, because buildAlipayOrder
                    // reads it through getPayTradeId. It is also copied to MomentsManager.
                    MomentsManager.getInstance().lastPayTradeID = orderPayInfo.out_trade_no;
                    getState().mPayTradeID = orderPayInfo.out_trade_no;
                    payByAlipay();
                }
                if (url.equalsIgnoreCase("account_order_wx_pay"))
                {
                    OrderPayInfo orderPayInfo = (OrderPayInfo) data;
                    MomentsManager.getInstance().lastPayTradeID = orderPayInfo.out_trade_no;
                    getState().mPayTradeID = orderPayInfo.out_trade_no;
                    // payByWechat fills and signs the shared PayReq, and sendWxRequest then sends
                    // that same object, so the two calls must stay in this order.
                    payByWechat(orderPayInfo.prepay_id);
                    sendWxRequest();
                }
                if (url.equalsIgnoreCase("account_order_union_pay"))
                {
                    OrderPayInfo orderPayInfo = (OrderPayInfo) data;
                    MomentsManager.getInstance().lastPayTradeID = orderPayInfo.out_trade_no;
                    // payByUnionPay passes mPayTradeID to UnionPayHelper, so it must be set first.
                    getState().mPayTradeID = orderPayInfo.out_trade_no;
                    payByUnionPay();
                }
            }
        }
    }

    @Override
    public void onError(String url, int errorCode) {
        stateView.setState(StateView.State.STATE_NULL);
        // A transport error re-enables paying and only logs the URL; the user sees no message.
        submitButton.setEnabled(true);
        Log.e("CommonTradeActivity", getString(R.string.server_error) + ", " + url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When both codes match, the balance payment is sent again with the same trade number.
        if (requestCode == 4005 && resultCode == 100) {
            payManager.payOrderNow(getState().mTrade_no, 1, new WeakReference<HttpCallback>(CommonTradeActivity.this));
        }
        if (data != null) {
            Bundle bundle = data.getExtras();
            // data.getExtras() must be non-null here. pay_result "success" shows the success
            // dialog. Any other non-empty value re-enables the submit button, and "fail" and
            // "cancel" also get a toast.
            String resultCode2 = bundle.getString("pay_result");
            if (!TextUtils.isEmpty(resultCode2)) {
                if (resultCode2.equalsIgnoreCase("success"))
                    logoutAndRestart(true);
                else {
                    submitButton.setEnabled(true);
                    if (resultCode2.equalsIgnoreCase("fail"))
                        showToast("");
                    else if (resultCode2.equalsIgnoreCase("cancel"))
                        showToast("\u7528\u6237\u53d6\u6d88\u4e86\u652f\u4ed8");
                }
            }
        }
    }

    /**
     * n is the shortage amount from the failed balance payment. The second button sets
     * DepositActivity.isVisible and passes n to openDeposit. The cancel button only closes the
     * dialog.
     */
    private void showBalanceDialog(final int n) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        ((TextView) dialog.findViewById(R.id.text_title)).setText("\u8d26\u6237\u4f59\u989d\u4e0d\u8db3");
        ((TextView) dialog.findViewById(R.id.text)).setText("\u8d26\u6237\u4f59\u989d\u4e0d\u8db3,\u8bf7\u70b9\u51fb\u5145\u503c\u8fdb\u884c\u5145\u503c.");
        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText(getString(R.string.cancel));
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText("");
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DepositActivity.isVisible = true;
                openDeposit(n);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the payment result dialog. The first button disables the submit button and finishes
     * the screen. The second opens the order history with a jumpTo tab.
     */
    private void logoutAndRestart(final boolean payResult) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();
        ((TextView) dialog.findViewById(R.id.text_title)).setText(payResult ? "" : "");
        ((TextView) dialog.findViewById(R.id.text)).setText(payResult ? "\u60a8\u5df2\u6210\u529f\u5b8c\u6210\u652f\u4ed8,\u786e\u8ba4\u6536\u8d27\u8bf7\u5230\u6211\u7684\u8ba2\u5355." : "\u652f\u4ed8\u5931\u8d25,\u53ef\u5230\u6211\u7684\u8ba2\u5355\u4e2d\u91cd\u65b0\u652f\u4ed8.");
        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText("");
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitButton.setEnabled(false);
                dialog.dismiss();
                finish();
            }
        });
        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText("");
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(CommonTradeActivity.this, AccountOrderHistoryActivity.class);
                // Tab choice: a success from source 1006 or with isShipping 0 opens tab 2, any
                // other success opens tab 1, and a failure opens tab 0.
                if (payResult) {
                    if (getState().mInvokeSource == 1006) {
                        intent.putExtra("jumpTo", 2);
                    } else {
                        if (getState().isShipping == 0) {
                            intent.putExtra("jumpTo", 2);
                        } else {
                            intent.putExtra("jumpTo", 1);
                        }
                    }
                }
                else
                    intent.putExtra("jumpTo", 0);
                CommonTradeActivity.this.startActivity(intent);
                finish();
            }
        });
        dialog.show();
    }

    // --- Alipay ---
    public void payByAlipay() {
        // The order string is signed, the signature is URL-encoded, and the sign and sign_type
        // pairs are appended to the same string that was signed, giving
        // orderInfo&sign="..."&sign_type="RSA".
        String orderInfo = buildAlipayOrder(getState().productName, getState().productDesc, getState().totalPay.toString());
        String sign = signAlipayOrder(orderInfo);
        try {
            sign = URLEncoder.encode(sign, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch does not run in practice.
            e.printStackTrace();
        }
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();
        // PayTask.pay blocks until the Alipay client returns, so it runs on a new thread. Its raw
        // result is sent to payHandler as what 1 for handling on the main thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(CommonTradeActivity.this);
                String result = alipay.pay(payInfo);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Builds key="value" pairs joined by &. The same string is both signed and sent, so a change
     * to a field's value or quoting changes both together.
     */
    public String buildAlipayOrder(String productName, String productDesc, String totalMoney) {
        String orderInfo = "";
        orderInfo += "partner=" + '"' + "YOUR_ALIPAY_PARTNER_ID" + '"';
        // getPayTradeId returns null until onComplete has stored the trade ID.
        orderInfo += "&out_trade_no=" + '"' + getPayTradeId() + '"';
        orderInfo += "&subject=" + '"' + productName + '"';
        orderInfo += "&body=" + '"' + productDesc + '"';
        orderInfo += "&total_fee=" + '"' + totalMoney + '"';
        orderInfo += "&notify_url=" + '"' + getNotifyUrl() + '"';
        orderInfo += "&service=\"mobile.securitypay.pay\"";
        orderInfo += "&payment_type=\"1\"";
        orderInfo += "&_input_charset=\"utf-8\"";
        orderInfo += "&it_b_pay=\"30m\"";
        return orderInfo;
    }

    public String getNotifyUrl() {
        return "http://api.example/apiv1/pay/alipaynotifyforcash";
    }

    public String getPayTradeId() {
        return getState().mPayTradeID;
    }

    public String signAlipayOrder(String order) {
        // The RSA private key comes from the pay key held by MomentsManager.
        return RsaSigner.sign(order, MomentsManager.getInstance().getPayKey().getAlipay_rsa_private());
    }

    public String getSignType() {
        return "sign_type=\"RSA\"";
    }

    /**
     * Created during field initialization on the main thread, so both the Alipay results and the
     * countdown runnables run there.
     */
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                {
                    String rawResultInfo = (String) msg.obj;
                    AlipayResult result = new AlipayResult(rawResultInfo);
                    String resultCode = result.getResultStatus();
                    // Status 9000 shows the success dialog. 8000 re-enables the submit button and
                    // shows only a toast. Any other status re-enables the button, shows a toast
                    // and then shows the failure dialog.
                    if (TextUtils.equals(resultCode, "9000")) {
                        logoutAndRestart(true);
                    } else {
                        submitButton.setEnabled(true);
                        if (TextUtils.equals(resultCode, "8000")) {
                            showToast("\u652f\u4ed8\u7ed3\u679c\u786e\u8ba4\u4e2d");
                        } else {
                            showToast("");
                            logoutAndRestart(false);
                        }
                    }
                }
                break;
                case 2:
                    // Message code 2 shows msg.obj appended to a fixed prefix in a toast.
                    showToast("\u68c0\u67e5\u7ed3\u679c\u4e3a\uff1a" + msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    // --- Weixin ---
    private PayReq payReq = null;
    private IWXAPI wxApi;

    /**
     * Fills the shared PayReq in place. The app and partner IDs depend on test mode, and the nonce
     * and timestamp are new on each call.
     */
    private void payByWechat(String prepayID) {
        PayReq request = getPayReq();

        if (WNBaseApplication.getInstance().isTestMode()) {
            request.appId = "";
            request.partnerId = "";
        }
        else {
            request.appId = "";
            request.partnerId = "";
        }
        request.prepayId = prepayID;
        request.packageValue = "Sign=WXPay";
        request.nonceStr = createNonce();
        request.timeStamp = String.valueOf(currentTimestamp());

        // The pairs are added already sorted by name, because signWxParams joins them in list
        // order.
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("appid", request.appId));
        params.add(new BasicNameValuePair("noncestr", request.nonceStr));
        params.add(new BasicNameValuePair("package", request.packageValue));
        params.add(new BasicNameValuePair("partnerid", request.partnerId));
        params.add(new BasicNameValuePair("prepayid", request.prepayId));
        params.add(new BasicNameValuePair("timestamp", request.timeStamp));

        // The signature is stored on the request that sendWxRequest later sends.
        request.sign = signWxParams(params);

        AppLog.debug("payDebug", params.toString());
    }

    /**
     * Creates the PayReq and registers the app only the first time. Later payments reuse and
     * overwrite the same object.
     */
    private PayReq getPayReq() {
        if (payReq == null) {
            payReq = new PayReq();
            if (WNBaseApplication.getInstance().isTestMode())
                wxApi.registerApp("");
            else
                wxApi.registerApp("");
        }

        return payReq;
    }

    private String createNonce() {
        Random random = new Random();
        // A random int from 0 to 9999 is written in decimal and Base64-encoded. For example, 42
        // becomes the bytes of "42" and then "NDI=".
        return Base64Util.encode(String.valueOf(random.nextInt(10000)).getBytes());
    }

    private long currentTimestamp() {
        // Seconds since the epoch, not milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Joins each pair as name=value&, appends key= and the WeChat API key, and uppercases the MD5
     * hex digest. For example, "appid=A&...&timestamp=T&key=K" is hashed into a 32-character
     * uppercase string.
     */
    private String signWxParams(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }

        sb.append("key=");
        sb.append(MomentsManager.getInstance().getPayKey().getWx_pay_api_key());

        String temp = Md5Util.hexDigest(sb.toString().getBytes());
        String signature = temp.toUpperCase();

        AppLog.debug("payDebug", signature);
        return signature;
    }

    private void sendWxRequest() {
        if (WNBaseApplication.getInstance().isTestMode())
            wxApi.registerApp("");
        else
            wxApi.registerApp("");
        // Set before sending, so the onResume that follows the return from WeChat shows the result
        // dialog.
        pendingPayResult = true;
        wxApi.sendReq(payReq);
    }

    // --- UnionPay ---
    public void payByUnionPay()
    {
        // The return values -1 and 2 re-enable the submit button and open a dialog whose negative
        // button calls UnionPayHelper.installPlugin. Any other value leaves the button disabled
        // until a result arrives.
        int i = UnionPayHelper.startPay(this, null, null, getState().mPayTradeID, "");
        if (i == -1 || i == 2) {
            submitButton.setEnabled(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage("\u5b8c\u6210\u8d2d\u4e70\u9700\u8981\u5b89\u88c5\u94f6\u8054\u652f\u4ed8\u63a7\u4ef6\uff0c\u662f\u5426\u5b89\u88c5\uff1f");
            builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UnionPayHelper.installPlugin(CommonTradeActivity.this);
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
}
