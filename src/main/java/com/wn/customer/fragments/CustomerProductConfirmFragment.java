/*
 * Drives the confirm-and-pay screen for one product order: it fills the order summary from its
 * arguments, works out the amount due with the delivery charge, and hands the trade number to one
 * of four payment paths (WeChat Pay, Alipay, in-app coin balance or UnionPay). The submit button
 * sends the chosen path to CommonAccountManager, which reports back through the HttpCallback
 * methods onStart2, onComplete and onError. onComplete then either shows a result dialog or starts
 * the SDK step of the chosen service. Results come back by three routes: the Alipay handler,
 * onActivityResult, and the static awaitingPayResult flag that onResume checks after a WeChat
 * request. A one-second countdown to the payment deadline runs alongside and disables submitting
 * once the deadline passes.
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.customer.R;
import com.wn.customer.activities.CustomerProductTradeActivity;
import com.wn.wnbase.activities.AccountOrderCustomerRecordActivity;
import com.wn.wnbase.activities.DepositActivity;
import com.wn.wnbase.activities.order.AccountOrderHistoryActivity;
import com.wn.wnbase.application.AppLog;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.RsaSigner;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.Base64Util;
import com.wn.wnbase.util.Md5Util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.account.AppSession;
import customer.order2.TradeStatusResult;
import customer.order2.AccountPayResponse;
import customer.catalog.EntityDetail;
import customer.pay.AlipayResult;
import customer.pay.OrderPayInfo;
import customer.unionpay.UnionPayHelper;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 确认支付商品
 */
public class CustomerProductConfirmFragment extends BaseFragment implements HttpDataManager.HttpCallback {
  private static CustomerProductTradeActivity activity;
  /**
   * Per-order values for this screen, filled from the fragment arguments in onCreate; payPrice is
   * the only field computed here, in refreshOrderInfo, and mPayTradeID is set only after the
   * server answers a third-party pay request.
   */
  private static class ConfirmState extends FragmentState {
    private TradeStatusResult orderPaymentDetail;
    private EntityDetail wnCouponsEntityInfo;
    private String productAmount;
    private String totalPrice;
    private String productName;
    private String productDesc;
    private String productPrice;
    private String[] productImage;
    private String mPayTradeID;
    private String deCharge;
    private String productIsShoping;
    private String productChargeThreshold;
    /**
     * Amount actually due: totalPrice plus the delivery charge when one applies; it is null until
     * refreshOrderInfo has run.
     */
    private BigDecimal payPrice;
    /**
     * The string "0" means no delivery address, which hides the shipping row and adds no charge.
     */
    private String deliveryAddrId;
  }
  
  private IWXAPI wxApi;
  /**
   * Built lazily by getPayReq and reused by sendWeChatRequest, so startWeChatPay must run first or
   * a null request is sent.
   */
  private PayReq payReq;
  
  protected StateView stateView;
  
  private DisplayImageOptions imageOptions;
  private ImageLoader imageLoader;
  
  private TextView leftDateView;
  private TextView productNameView;
  private TextView productDescView;
  private TextView productPriceView;
  private TextView buyTotalView;
  private TextView totalShippingView;
  private TextView totalPriceView;
  private TextView totalGoldView;
  private ImageView productPictureView;
  private Button submitButton;
  private RadioGroup payTypeGroup;
  /**
   * Static so it outlives this instance: it is set just before the WeChat request leaves the app
   * and read once in onResume when the user comes back.
   */
  public static boolean awaitingPayResult = false;
  
  /**
   * Issues every pay request with this fragment as its weak callback; its pending requests are
   * cancelled in onStop.
   */
  private CommonAccountManager payManager;
  boolean canPay = true;
  private int payType = 1;
  
  /**
   * Packs the order fields into the argument bundle under fixed keys. onCreate fills productAmount
   * from the productPurchasedAmount argument, not from productAmount. The passed activity is kept
   * in a static field rather than in the bundle.
   */
  public static CustomerProductConfirmFragment newInstance(TradeStatusResult orderPaymentDetail, CustomerProductTradeActivity act, String productAmount, String totalPrice, String productName, String productDesc, String productPrice, 
      String productPurchasedAmount, String[] productImages, String deliveryCharge, String productIsShoping, String productDeliveryThreshold, String deId) {
    CustomerProductConfirmFragment fragment = new CustomerProductConfirmFragment();
    Bundle args = new Bundle();
    args.putSerializable("orderpayment", orderPaymentDetail);
    args.putString("product_amount", productAmount);
    args.putString("total_price", totalPrice);
    args.putString("product_name", productName);
    args.putString("product_desc", productDesc);
    args.putString("product_price", productPrice);
    args.putString("product_purchased_amount", productPurchasedAmount);
    args.putStringArray("product_images", productImages);
    args.putString("product_delivery_charge", deliveryCharge);
    args.putString("product_is_shipping", productIsShoping);
    args.putString("product_delivery_charge_threshold", productDeliveryThreshold);
    args.putString("product_delivery_address_id", deId);
    fragment.setArguments(args);
    activity=act;
    return fragment;
  }
  
  public ConfirmState getDetail() {
    return (ConfirmState) getState();
  }
  
  @Override
  protected FragmentState createState() {
    return new ConfirmState();
  }
  
  /**
   * Copies the arguments into the state only on first creation; when savedInstanceState is present
   * nothing is reloaded here. It also builds the rounded-corner image options and the WeChat API
   * handle that the later payment steps use.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if (savedInstanceState == null) {
      if (getArguments() != null) {
        getDetail().orderPaymentDetail = (TradeStatusResult) getArguments().getSerializable("orderpayment");
        getDetail().productAmount = getArguments().getString("product_purchased_amount");
        getDetail().totalPrice = getArguments().getString("total_price");
        getDetail().productName = getArguments().getString("product_name");
        getDetail().productDesc = getArguments().getString("product_desc");
        getDetail().productPrice = getArguments().getString("product_price");
        getDetail().productImage = getArguments().getStringArray("product_images");
        getDetail().deCharge = getArguments().getString("product_delivery_charge");
        getDetail().productIsShoping = getArguments().getString("product_is_shipping");
        getDetail().productChargeThreshold = getArguments().getString("product_delivery_charge_threshold");
        getDetail().deliveryAddrId = getArguments().getString("product_delivery_address_id");
      }
    }
    
    imageLoader = ImageLoader.getInstance();
    // Loading and empty-URI cases both show the same placeholder drawable, and images are cached
    // in memory and on disk.
    imageOptions = new DisplayImageOptions.Builder()
    .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
    .showImageOnLoading(R.drawable.emptydate)
    .showImageForEmptyUri(R.drawable.emptydate)
    .cacheInMemory(true)
    .cacheOnDisk(true).build();
    
    wxApi = WXAPIFactory.createWXAPI(getActivity(), null);
    payManager = new CommonAccountManager(getSelfRef());
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.product_order_pay_item, container, false);
    bindViews(view);
    // The loading overlay is attached to the content_view container, which onStart2 and onComplete
    // switch between loading and empty states.
    stateView = new StateView(layoutInflater, (RelativeLayout) view.findViewById(R.id.content_view));
    return view;
  }
  
  /**
   * Recomputes the summary and restarts the countdown on every resume, then handles a pending
   * WeChat result if a request was sent before the app was left.
   */
  @Override
  public void onResume() {
    super.onResume();
    
    refreshOrderInfo();
    startCountdown();
    
    // The flag is cleared first so the result is handled once, even if the screen resumes again.
    if (awaitingPayResult) {
    	awaitingPayResult = false;
    	SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isNeedFinish = preferences.getBoolean("isNeedFinish", false);
        // The stored "isNeedFinish" preference decides the outcome; it is reset before the success
        // dialog appears, so the next resume does not show it again. If the flag is false, the
        // button is enabled again so the user can retry.
        if (isNeedFinish) {
        	preferences.edit().putBoolean("isNeedFinish", false).apply();
        	showPaySuccessDialog();
        } else {
        	submitButton.setEnabled(true);
        }
    }
  }
  
  /**
   * Cancels outstanding pay requests so that no callback reaches a stopped fragment.
   */
  @Override
  public void onStop() {
    if( payManager != null ) {
      payManager.cancelAll();
    }
    super.onStop();
  }
  
  /**
   * Binds the views and wires the submit button; loadProductImage is called only after
   * productPictureView is found, because it writes into that view.
   */
  private void bindViews(View view) {
    leftDateView = (TextView)view.findViewById(R.id.left_date);
    productNameView = (TextView)view.findViewById(R.id.product_name);
    productDescView = (TextView)view.findViewById(R.id.product_desc);
    productPriceView = (TextView)view.findViewById(R.id.product_price);
    buyTotalView = (TextView)view.findViewById(R.id.buy_total);
    totalShippingView = (TextView)view.findViewById(R.id.total_shipping);
    totalPriceView = (TextView)view.findViewById(R.id.total_price);
    totalGoldView = (TextView)view.findViewById(R.id.total_gold);
    productPictureView = (ImageView)view.findViewById(R.id.product_picture);
    loadProductImage();
    submitButton = (Button)view.findViewById(R.id.product_order_pay_submit);
    payTypeGroup = (RadioGroup)view.findViewById(R.id.order_pay_type);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Disabled at once to block double submits; each failure path in onComplete, onError and
        // the result handlers enables it again.
        submitButton.setEnabled(false);
        // The checked radio button picks the server action; all four send the same trade number,
        // and coin payment passes the fixed argument 1.
        switch (payTypeGroup.getCheckedRadioButtonId()) {
        case R.id.order_pay_type_wx:
          payManager.payOrderByWxPay(getDetail().orderPaymentDetail.getTrade_no(), new WeakReference<HttpDataManager.HttpCallback>(CustomerProductConfirmFragment.this));
          break;
        case R.id.order_pay_type_alipay:
          payManager.payOrderByAliPay(getDetail().orderPaymentDetail.getTrade_no(), new WeakReference<HttpDataManager.HttpCallback>(CustomerProductConfirmFragment.this));
          break;
        case R.id.order_pay_type_coin:
          payManager.payOrderNow(getDetail().orderPaymentDetail.getTrade_no(), 1, new WeakReference<HttpDataManager.HttpCallback>(CustomerProductConfirmFragment.this));         
          break;
        case R.id.order_pay_type_unionpay:
          payManager.payOrderByUnionPay(getDetail().orderPaymentDetail.getTrade_no(), new WeakReference<HttpDataManager.HttpCallback>(CustomerProductConfirmFragment.this));
          break;
        }
      }
    });
  }
  
  /**
   * Shows only the first image URL, turned into a full URL; a null or empty array falls back to
   * the placeholder drawable.
   */
  private void loadProductImage() {
    if (getDetail().productImage != null && getDetail().productImage.length > 0) {
      imageLoader.displayImage(ImageUrlHelper.toFullUrl(getDetail().productImage[0]), productPictureView, imageOptions);
    } else {
      productPictureView.setImageResource(R.drawable.emptydate);
    }
  }
  
  /**
   * The 4005/100 branch and the pay_result check are independent, so one result can trigger both.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 请求 4005 返回 100 时重新发起金币支付
    if (requestCode == 4005 && resultCode == 100) {
      payManager.payOrderNow(getDetail().orderPaymentDetail.getTrade_no(), 1, new WeakReference<HttpDataManager.HttpCallback>(CustomerProductConfirmFragment.this));  
    }
    // Looks for a "pay_result" extra: "success" opens the success dialog, and any other non-empty
    // value enables the button again, with a message only for "fail" and "cancel".
    if (data != null) {
      Bundle bundle = data.getExtras();
      String payResult = bundle != null ? bundle.getString("pay_result") : null;
      if (!TextUtils.isEmpty(payResult)) {
        if (payResult.equalsIgnoreCase("success")) {
          showPaySuccessDialog();
        } else {
          submitButton.setEnabled(true);
          if (payResult.equalsIgnoreCase("fail")) {
            showMessage("");
          } else if (payResult.equalsIgnoreCase("cancel")) {
            showMessage("\u7528\u6237\u53d6\u6d88\u4e86\u652f\u4ed8");
          }
        }
      }
    }
  }
  
  /**
   * Fills the summary and derives payPrice and the coin amount; it does nothing if there is no
   * order detail. totalPrice, productChargeThreshold and deCharge must be numeric strings, because
   * the BigDecimal constructor throws on null or non-numeric input.
   */
  private void refreshOrderInfo() {
    if (getDetail().orderPaymentDetail != null) {
      buyTotalView.setText(getDetail().productAmount + "");
      productNameView.setText(getDetail().productName);
      productDescView.setText(getDetail().productDesc);
      String strPrice = String.format("", Double.parseDouble(getDetail().productPrice));
      productPriceView.setText(strPrice + "");
      BigDecimal price = new BigDecimal(getDetail().totalPrice);
      BigDecimal chargeThreshold = new BigDecimal(getDetail().productChargeThreshold);
      BigDecimal deCharge2 = new BigDecimal(getDetail().deCharge);
      // Delivery charge rule: with an address, the charge is added only when price is below the
      // threshold. Example: totalPrice "59.9", threshold "99", charge "10" gives compareTo -1, so
      // payPrice is 69.9; with totalPrice "120", compareTo is 1, so payPrice stays 120.
      if (getDetail().deliveryAddrId.equals("0")) {
        totalShippingView.setVisibility(View.GONE);
        getDetail().payPrice = price;
      }else {
        totalShippingView.setVisibility(View.VISIBLE);
        int compareTo = price.compareTo(chargeThreshold);
        // compareTo returns -1, 0 or 1, so this covers price equal to or above the threshold,
        // which means no delivery charge.
        if (compareTo != -1) {
          totalShippingView.setText("");
          getDetail().payPrice = price;
        }else {
          totalShippingView.setText("" + deCharge2.toString() + "");
          getDetail().payPrice = price.add(deCharge2);
        }
      }

      totalPriceView.setText("" + getDetail().payPrice.toString());
      // Coin amount is ten times payPrice at one decimal place: 69.9 becomes 699.0. setScale
      // without a rounding mode throws ArithmeticException if the product has more than one
      // decimal place.
      final BigDecimal goldAmount = getDetail().payPrice.multiply(new BigDecimal(10)).setScale(1);
      totalGoldView.setText("" + goldAmount.toString() + "");
      // The listener is set again on each refresh and captures this goldAmount; the coin option
      // shows the coin figure in totalGoldView, and every other option shows payPrice in the same
      // view.
      payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
          
          if (checkedId == R.id.order_pay_type_coin)
          {
            totalGoldView.setText(""+goldAmount.toString()+"");
          }
          else
            totalGoldView.setText(""+getDetail().payPrice.toString()+"");
        }
      });
      
    }
  }
  
  /**
   * Switches the overlay to loading when a request starts; it is skipped once the fragment is no
   * longer alive.
   */
  @Override
  public void onStart2(String action) {
    if (!isFragmentAlive()) {
      return;
    }    
    Log.d("CustomerOrderPayment", "didStartRequest " + action);
    if( stateView != null ) {
      stateView.setState(StateView.State.STATE_LOADING);
    }
  }

  /**
   * Dispatches on the action name. Coin payment finishes here, while the three third-party actions
   * only return prepayment data that starts the SDK step. Every path clears the loading overlay
   * first.
   */
  @Override
  public void onComplete(String action, Boolean isSuccess, String returnMsg, Object result) {
    if (!isFragmentAlive()) {
      return;
    }
    
    if (stateView != null) {
      stateView.setState(StateView.State.STATE_NULL);
    }
    
    if( action.equalsIgnoreCase("account_order_pay_now") ) {
      if (!isSuccess) {
        submitButton.setEnabled(true);
        // On coin failure the result is cast to AccountPayResponse; the code
        // "insufficient_balance" opens the top-up dialog with the shortage amount, and otherwise
        // the server message or a generic failure string is shown.
        AccountPayResponse payResponse = (AccountPayResponse) result;
        if (payResponse.getCode().equalsIgnoreCase("insufficient_balance")) {
          showInsufficientBalanceDialog(payResponse.shortage_amount);
        }else if (returnMsg != null){
          showMessage(returnMsg);
        }else {
          showMessage(getString(R.string.order_pay_failure));
        }
      } else {
        showPaySuccessDialog();
      }
    } else {
      if (!isSuccess) {
        submitButton.setEnabled(true);
        showMessage(returnMsg);
      } else {
        // Each third-party success stores out_trade_no in both AppSession and the state before
        // starting the SDK step; startAlipay reads it through getTradeNo and startUnionPay reads
        // mPayTradeID, so this order is required.
        if( action.equalsIgnoreCase("account_order_ali_pay") ) {
          OrderPayInfo orderPayInfo = (OrderPayInfo) result;
          AppSession.getInstance().lastPayTradeID = orderPayInfo.out_trade_no;
          getDetail().mPayTradeID = orderPayInfo.out_trade_no;
          startAlipay();
        }
        if ( action.equalsIgnoreCase("account_order_wx_pay") ) {
          OrderPayInfo orderPayInfo = (OrderPayInfo) result;
          AppSession.getInstance().lastPayTradeID = orderPayInfo.out_trade_no;
          getDetail().mPayTradeID = orderPayInfo.out_trade_no;
          // startWeChatPay fills and signs payReq, and only then does sendWeChatRequest hand it to
          // WeChat.
          startWeChatPay(orderPayInfo.prepay_id);
          sendWeChatRequest();
        }
        if (action.equalsIgnoreCase("account_order_union_pay")) {
          OrderPayInfo orderPayInfo = (OrderPayInfo) result;
          AppSession.getInstance().lastPayTradeID = orderPayInfo.out_trade_no;
          getDetail().mPayTradeID = orderPayInfo.out_trade_no;
          startUnionPay();
        }
      }
    }
  }
   
  /**
   * Any transport error clears the overlay and enables submitting again; only the action is
   * logged.
   */
  @Override
  public void onError(String action, int errorCode) {
    if( stateView != null ) {
      stateView.setState(StateView.State.STATE_NULL);
    }
    submitButton.setEnabled(true);
    Log.e("CustomerOrderPayment", getString(R.string.server_error) + ", " + action);
  }
  
  
  /**
   * Runs on the main thread and receives the raw Alipay result string under what=1 from the worker
   * thread in startAlipay, so the views can be touched safely.
   */
  private Handler payResultHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 1: {
        AlipayResult payResult = new AlipayResult((String) msg.obj);
        String resultInfo = payResult.getResultStatus();
        // 9000 表示支付成功
        if( TextUtils.equals(resultInfo, "9000") ) {
          showPaySuccessDialog();
        } else {
          submitButton.setEnabled(true);
          // 8000 表示支付结果确认中
          if (TextUtils.equals(resultInfo, "8000")) {
            showMessage("\u652f\u4ed8\u7ed3\u679c\u786e\u8ba4\u4e2d");
           
          } else {
            showMessage("");
            
            // For any other status, the order list is marked for refresh and the user is sent to
            // order history on tab 0, and this activity is finished.
            CustomerNearbyHotFragment.refreshOnResume = true;
            Intent intent = new Intent(getActivity(), AccountOrderHistoryActivity.class);
            intent.putExtra("jumpTo", 0);
            AccountOrderCustomerRecordActivity.shouldRefresh=true;
            AccountOrderCustomerRecordActivity.pendingTab=0;
            startActivity(intent);
            getActivity().finish();
          }
        }
        break;
      }
      case 2: {
        showMessage("\u68c0\u67e5\u7ed3\u679c\u4e3a\uff1a" + msg.obj);
        break;
      }
      default:
        break;
      }
    }
  };
  
  /**
   * Builds the order string, signs it, URL-encodes the signature and appends sign and sign_type.
   * PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread and posts its result
   * to payResultHandler.
   */
  public void startAlipay() {
    String orderInfo = buildAlipayOrderInfo(getDetail().productName, getDetail().productDesc, getDetail().totalPrice);

    // 对订单做 RSA 签名
    String sign = signWithRsa(orderInfo);
    try {
      // If encoding fails, the exception is printed and the raw signature is used unchanged.
      sign = URLEncoder.encode(sign, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    // 完整的符合支付宝参数规范的订单信息
    final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignTypeParam();

    Runnable payRunnable = new Runnable() {
      @Override
      public void run() {
        // 构造 PayTask 对象
        PayTask alipay = new PayTask(getActivity());
        // 调用支付接口，获取支付结果
        String result = alipay.pay(payInfo);
        // 交给主线程处理支付结果
        Message msg = new Message();
        msg.what = 1;
        msg.obj = result;
        payResultHandler.sendMessage(msg);

      }
    };

    Thread payThread = new Thread(payRunnable);
    payThread.start();
  }

  /**
   * Joins quoted key="value" pairs with "&". out_trade_no comes from getTradeNo, so mPayTradeID
   * must already be set, and total_fee is the state's totalPrice string passed in by startAlipay.
   */
  public String buildAlipayOrderInfo(String name, String desc, String price) {
    // 合作者身份 ID
    String orderInfo = "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";

    orderInfo += "&";
    orderInfo += ("out_trade_no=" + "\"" + getTradeNo() + "\"");
    orderInfo += "&";
    orderInfo += ("subject=" + "\"" + name + "\"");
    orderInfo += "&";
    orderInfo += ("body=" + "\"" + desc + "\"");
    orderInfo += "&";
    orderInfo += ("total_fee=" + "\"" + price + "\"");

    orderInfo += "&";
    orderInfo += ("notify_url=" + "\"" + getNotifyUrl() + "\"");

    // 服务接口名称
    orderInfo += "&";
    orderInfo += "service=\"mobile.securitypay.pay\"";

    // 支付类型
    orderInfo += "&";
    orderInfo += "payment_type=\"1\"";

    // 参数编码
    orderInfo += "&";
    orderInfo += "_input_charset=\"utf-8\"";

    // 未付款交易的超时时间
    orderInfo += "&";
    orderInfo += "it_b_pay=\"30m\"";

    return orderInfo;
  }
  
  public String getNotifyUrl() {
    return "http://pay.shop.example/apiv1/pay/alipaynotifyforcash";
  }
  
  /**
   * Returns the server-issued trade number stored by onComplete; it is null before an Alipay,
   * WeChat or UnionPay request succeeds.
   */
  public String getTradeNo() {
    return getDetail().mPayTradeID;
  }
  
  /**
   * Signs the whole order string with the RSA key held in AppSession's pay key.
   */
  public String signWithRsa(String orderInfo) {
    return RsaSigner.sign(orderInfo, AppSession.getInstance().getPayKey().getAlipay_rsa_private());
  }

  /**
   * 返回签名类型参数
   */
  public String getSignTypeParam() {
    return "sign_type=\"RSA\"";
  }
  
  /**
   * Fills the shared PayReq with app and partner IDs, prepay ID, fixed package value, nonce and
   * timestamp, then signs those six fields.
   */
  private void startWeChatPay(String prepayId) {
    PayReq request = getPayReq();
    
    if (WNBaseApplication.getInstance().isTestMode()) {
      request.appId = "";
      request.partnerId = "";
    }else {
      request.appId = "";
      request.partnerId = "";
    }

    request.prepayId = prepayId;
    request.packageValue = "Sign=WXPay";
    request.nonceStr = createNonceStr();
    request.timeStamp = String.valueOf(getTimestamp());
    // Names are added in alphabetical order, and signWxParams joins them in list order without
    // sorting, so this insertion order is what gets signed.
    List<NameValuePair> signParams = new LinkedList<NameValuePair>();
    signParams.add(new BasicNameValuePair("appid", request.appId));
    signParams.add(new BasicNameValuePair("noncestr", request.nonceStr));
    signParams.add(new BasicNameValuePair("package", request.packageValue));
    signParams.add(new BasicNameValuePair("partnerid", request.partnerId));
    signParams.add(new BasicNameValuePair("prepayid", request.prepayId));
    signParams.add(new BasicNameValuePair("timestamp", request.timeStamp));
    request.sign = signWxParams(signParams);
    AppLog.log("PayDebug", signParams.toString());
  }
  
  /**
   * Creates the request and registers the app with WeChat only on first use; later calls return
   * the same object.
   */
  private PayReq getPayReq() {
    if (payReq == null) {
      payReq = new PayReq();
      //注册到微信
      if (WNBaseApplication.getInstance().isTestMode()) {
        wxApi.registerApp("");
      } else {
        wxApi.registerApp("");
      }
    }
    return payReq;
  }
  
  /**
   * Base64 of the decimal text of a random int from 0 to 9999; for example, 42 is encoded from the
   * two bytes of "42".
   */
  private String createNonceStr() {
    Random random = new Random();
    String nonceStr = Base64Util.encode(String.valueOf(random.nextInt(10000)).getBytes());
    return nonceStr;
  }
  
  /**
   * Unix time in whole seconds, as the request's timeStamp string.
   */
  private long getTimestamp() {
    return System.currentTimeMillis() / 1000;
  }
  
  /**
   * Builds "name=value&" for each pair, appends "key=" and the WeChat API key from AppSession, and
   * returns the MD5 hex digest in upper case.
   */
  private String signWxParams(List<NameValuePair> params) {
    StringBuilder tempParams = new StringBuilder();

    for (int i = 0; i < params.size(); i++) {
      tempParams.append(params.get(i).getName());
      tempParams.append('=');
      tempParams.append(params.get(i).getValue());
      tempParams.append('&');
    }

    tempParams.append("key=");
    tempParams.append(AppSession.getInstance().getPayKey().getWx_pay_api_key());
    String sign = Md5Util.hexDigest(
        tempParams.toString().getBytes()).toUpperCase();
    AppLog.log("PayDebug", sign);
    return sign;
  }
  
  /**
   * awaitingPayResult is set before sendReq so that onResume, when the user returns from WeChat,
   * knows a result is pending.
   */
  private void sendWeChatRequest() {
    if (WNBaseApplication.getInstance().isTestMode()) {
      wxApi.registerApp("");
    } else {
      wxApi.registerApp("");
    }
    awaitingPayResult = true;
    wxApi.sendReq(payReq);
  }
  
  /**
   * Checks the UnionPay plugin for this trade number; for status -1 or 2 it enables the button
   * again and asks whether to install the plugin. Other statuses are not handled here.
   */
  public void startUnionPay() {
    int nStatus = UnionPayHelper.checkPluginStatus(getActivity(), null, null, getDetail().mPayTradeID, "");
    if(nStatus == -1 || nStatus == 2) {
      submitButton.setEnabled(true);
      android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle("");
      builder.setMessage("\u5b8c\u6210\u8d2d\u4e70\u9700\u8981\u5b89\u88c5\u94f6\u8054\u652f\u4ed8\u63a7\u4ef6\uff0c\u662f\u5426\u5b89\u88c5\uff1f");
      // The negative button starts the plugin install and the positive one only closes the dialog.
      builder.setNegativeButton("", new DialogInterface.OnClickListener() { 
        public void onClick(DialogInterface dialog, int which) { 
          UnionPayHelper.installPlugin(getActivity());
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
  
  /**
   * Shows a two-button dialog; confirming marks DepositActivity visible and calls openDeposit with
   * the shortage amount from the server response.
   */
  private void showInsufficientBalanceDialog(final int shortage) {
    final Dialog dialog = new Dialog(getActivity());
    // requestFeature must come before setContentView, or Android throws once content has been
    // added.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.register_coupon_confirm_layout);
    dialog.setTitle("");
    dialog.show();
    TextView Title = (TextView)dialog.findViewById(R.id.text_title);
    Title.setText("\u8d26\u6237\u4f59\u989d\u4e0d\u8db3");
    TextView Context = (TextView)dialog.findViewById(R.id.text);
    Context.setText("\u8d26\u6237\u4f59\u989d\u4e0d\u8db3,\u8bf7\u70b9\u51fb\u5145\u503c\u8fdb\u884c\u5145\u503c.");
    TextView Cannel = (TextView)dialog.findViewById(R.id.button1);
    Cannel.setText(getString(R.string.cancel));
    Cannel.setOnClickListener(new View.OnClickListener() {  
      
      @Override  
      public void onClick(View view) {  
        dialog.dismiss();  
      }  
    }); 
    
    TextView makeSuer = (TextView)dialog.findViewById(R.id.button2);
    makeSuer.setText("");
    makeSuer.setOnClickListener(new View.OnClickListener() {  
      
      @Override  
      public void onClick(View view) {  
        DepositActivity.isVisible = true;
        openDeposit(shortage);
        dialog.dismiss();
      }  
    }); 
    dialog.show();
    
  }
  
  /**
   * Success dialog: the first button finishes the activity, and the second opens order history
   * before finishing. Both set the home list to refresh on resume.
   */
  private void showPaySuccessDialog() {
    final Dialog dialog = new Dialog(getActivity());
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.register_coupon_confirm_layout);
    dialog.setTitle("");
    dialog.show();
    TextView Title = (TextView)dialog.findViewById(R.id.text_title);
    Title.setText("");
    TextView Context = (TextView)dialog.findViewById(R.id.text);
    Context.setText("\u60a8\u5df2\u6210\u529f\u5b8c\u6210\u652f\u4ed8,\u786e\u8ba4\u6536\u8d27\u8bf7\u5230\u6211\u7684\u8ba2\u5355.");
    TextView Cannel = (TextView)dialog.findViewById(R.id.button1);
    Cannel.setText("");
    // Keeps the button disabled so the paid order cannot be submitted again before the activity
    // closes.
    Cannel.setOnClickListener(new View.OnClickListener() {  
      
      @Override  
      public void onClick(View view) {
        CustomerNearbyHotFragment.refreshOnResume = true;
        submitButton.setEnabled(false);
        dialog.dismiss();
        getActivity().finish();
      }  
    }); 
    
    TextView makeSuer = (TextView)dialog.findViewById(R.id.button2);
    makeSuer.setText("");
    makeSuer.setOnClickListener(new View.OnClickListener() {  
      
      @Override  
      public void onClick(View view) {  
        dialog.dismiss();
        CustomerNearbyHotFragment.refreshOnResume = true;
        dialog.dismiss();
        Intent intent = new Intent(getActivity(), AccountOrderHistoryActivity.class);
        // productIsShoping must be an integer string, because Integer.valueOf throws otherwise; 0
        // opens tab 2, and any other number opens tab 1.
        if (Integer.valueOf(getDetail().productIsShoping) == 0) {
          intent.putExtra("jumpTo", 2);
        }else {
          intent.putExtra("jumpTo", 1);
        }
        startActivity(intent);
        getActivity().finish();
      }  
    }); 
    dialog.show();
    
  }
  
  /**
   * Static handler on the main looper that the countdown task posts itself to.
   */
  private static Handler timerHandler = new Handler();
  /**
   * Compares the current time with the payment deadline each second. Past the deadline it shows
   * the timeout text and disables submitting; before it, it shows the remaining time.
   */
  private Runnable countdownTask = new Runnable() {
    @Override
    public void run() {
      Date date = new Date();
      long nowTime = DateUtil.toMillis(date);
      // The deadline is stored in seconds and multiplied by 1000 to compare with milliseconds; a
      // non-numeric value makes Long.valueOf throw.
      long deleteTime = Long.valueOf(getDetail().orderPaymentDetail.getPayment_deadline()) * 1000;
    if (nowTime >= deleteTime) {
      leftDateView.setText(getString(R.string.findout_seckill_pay_timeout));
      submitButton.setEnabled(false);
    } else {
      updateCountdownText(leftDateView, TimeUtil.formatCountdown(nowTime, deleteTime));
    }
    // Reposts itself unconditionally, so the task keeps running after the deadline until onDestroy
    // removes it.
    timerHandler.postDelayed(countdownTask, 1000);
    }
  };
  
  /**
   * Runs the first tick at once; each tick then schedules the next.
   */
  private void startCountdown() {
    timerHandler.post(countdownTask);
  }
  
  /**
   * Removes pending countdown ticks so the task stops running once the fragment is destroyed.
   */
  @Override
  public void onDestroy() {
    if( timerHandler != null ) {
      timerHandler.removeCallbacks(countdownTask);
    }
    super.onDestroy();
  }
  
  /**
   * Puts the third and fourth entries of the formatCountdown array into the pay-left-time string
   * resource and renders the result as HTML.
   */
  public void updateCountdownText(TextView textView, int countdown[]) {
    int leftMin = countdown[3];
    String strLeftTime = getString(
        R.string.findout_seckill_pay_left_time, 
        StringUtils.defaultIfNull(String.valueOf(countdown[2]), ""),
        StringUtils.defaultIfNull(String.valueOf(leftMin), ""));
    textView.setText(Html.fromHtml(strLeftTime));
  }
}
