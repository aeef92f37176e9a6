/*
 * Runs the customer's order payment screen. It pays one trade by account balance, Alipay, WeChat
 * Pay or UnionPay, shows the order and a live payment-deadline countdown, and shows a success
 * dialog that ends the activity. newInstance packs the order into arguments, and onCreate copies
 * them into OrderPaymentState. The confirm button asks CommonAccountManager for the chosen
 * channel, and onComplete gets the channel's trade number and hands it to that channel's client.
 * Results come back by different routes: onComplete for balance pay, resultHandler for Alipay,
 * onResume with the static wxPayPending flag for WeChat, and onActivityResult for the other cases.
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
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.customer.R;
import com.wn.customer.activities.CustomerTradeActivity;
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

import customer.account.AppSession;
import customer.unionpay.UnionPayHelper;
import customer.pay.AlipayResult;
import customer.pay.OrderPayInfo;
import customer.order2.AccountPayResponse;
import customer.order2.TradeStatusResult;
import customer.state.StateView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CustomerOrderConfirmPayFragment extends BaseFragment implements
		HttpDataManager.HttpCallback {
	/**
	 * Static so it survives while the WeChat client is in front; it is set just before the request
	 * is sent and cleared by the next onResume.
	 */
	public static boolean wxPayPending=false;
	/**
	 * One main-thread handler shared by every instance; it drives the one-second countdown ticks.
	 */
	private static Handler mainHandler = new Handler();
	private TextView itemNameView;
	private TextView amountView;
	private TextView totalPriceView;
	private TextView accountCoinView;

	private TextView leftTimeView;
	private RadioGroup payTypeGroup;
	private Button confirmButton;

	private CommonAccountManager payManager;
	protected StateView stateController;

	// for wechat pay
	private IWXAPI wxApi;
	/**
	 * Built lazily once by getPayReq and reused; startWxPay fills it and sendWxRequest sends this
	 * same object.
	 */
	private PayReq req;

	// ------static methods-----
	private static CustomerTradeActivity tradeActivity;

	/**
	 * Puts only serializable values into the argument bundle. The activity cannot go in a bundle,
	 * so it is kept in a static field that is overwritten on each call.
	 */
	public static CustomerOrderConfirmPayFragment newInstance(
			TradeStatusResult orderPayment, CustomerTradeActivity activity,
			String commName, String commDesc, String commAmount, String totalprice) {
		CustomerOrderConfirmPayFragment fragment = new CustomerOrderConfirmPayFragment();
		Bundle args = new Bundle();

		args.putSerializable("orderpayment", orderPayment);
		args.putString("comm_name", commName);
		args.putString("comm_amount", commAmount);
		args.putString("totalprice", totalprice);
		args.putString("comm_desc", commDesc);

		fragment.setArguments(args);
		tradeActivity = activity;
		return fragment;
	}

	// ----static inner class----
	private static class OrderPaymentState extends BaseFragment.FragmentState {
		private TradeStatusResult orderPaymentDetail;
		private String commName;
		private String commAmount;
		private String totalPrice;
		private String commDesc;
		/**
		 * Trade number returned by the server for the current channel payment; onComplete sets it
		 * and Alipay and UnionPay read it.
		 */
		private String mPayTradeID;
	}

	public OrderPaymentState getPaymentState() {
		return (OrderPaymentState) getFragmentState();
	}

	@Override
	protected FragmentState createFragmentState() {
		return new OrderPaymentState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Copies the arguments only on first creation, so a restored fragment keeps the state it
		// already had.
		if (savedInstanceState == null && getArguments() != null) {

			getPaymentState().orderPaymentDetail = (TradeStatusResult) getArguments()
					.getSerializable("orderpayment");
			getPaymentState().commName = getArguments().getString("comm_name");
			getPaymentState().commDesc = getArguments().getString("comm_desc");
			getPaymentState().commAmount = getArguments().getString(
					"comm_amount");
			getPaymentState().totalPrice = getArguments().getString(
					"totalprice");
		}
		wxApi = WXAPIFactory.createWXAPI(getActivity(), null);

		payManager = new CommonAccountManager(getManagerContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				R.layout.seckill_commodity_order_pay, container, false);
		bindViews(contentView);
		stateController = new StateView(hostActivity, (LinearLayout) contentView.findViewById(R.id.content_view));
		return contentView;
	}

	/**
	 * Re-fills the order views and posts another countdown tick on every resume. If a WeChat
	 * payment was sent, the isNeedFinish preference decides success: it is reset to false and the
	 * success dialog is shown, otherwise the button is enabled again for a retry.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshOrderInfo();
		startCountdown();
		if (wxPayPending) {
			wxPayPending = false;

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			if (sp.getBoolean("isNeedFinish", false)) {
				sp.edit().putBoolean("isNeedFinish", false).apply();

				showPaySuccessDialog();
			} else {
				confirmButton.setEnabled(true);
			}
		}
	}

	@Override
	public void onStop() {
		// Cancels pending payment requests so no callback reaches a stopped fragment.
		if (payManager != null) {
			payManager.cancelRequests();
		}

		super.onStop();
	}

	private void bindViews(View view) {
		itemNameView = (TextView) view
				.findViewById(R.id.second_kill_order_pay_item_name);
		amountView = (TextView) view
				.findViewById(R.id.second_kill_order_pay_amount);
		totalPriceView = (TextView) view
				.findViewById(R.id.second_kill_order_pay_total_price);
		accountCoinView = (TextView) view
				.findViewById(R.id.second_kill_order_pay_account_coin);

		leftTimeView = (TextView) view.findViewById(R.id.tv_left_pay_time);

		payTypeGroup = (RadioGroup) view.findViewById(R.id.order_pay_type);

		confirmButton = (Button) view
				.findViewById(R.id.second_kill_order_pay_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled at once to block a second submission; the failure paths in the result
				// handlers enable it again.
				confirmButton.setEnabled(false);

				// Each channel sends the same trade number with a weak callback reference, so a
				// pending request does not keep the fragment alive.
				switch (payTypeGroup.getCheckedRadioButtonId()) {
				case R.id.order_pay_type_coin: // 账户余额支付
					payManager.payOrderNow(getPaymentState().orderPaymentDetail
							.getTrade_no(), 1,
							new WeakReference<HttpDataManager.HttpCallback>(
									CustomerOrderConfirmPayFragment.this));
					break;
				case R.id.order_pay_type_alipay: // 支付宝支付
					payManager
							.payOrderByAliPay(
									getPaymentState().orderPaymentDetail
											.getTrade_no(),
									new WeakReference<HttpDataManager.HttpCallback>(
											CustomerOrderConfirmPayFragment.this));
					break;
				case R.id.order_pay_type_wx: // 微信支付
					payManager
							.payOrderByWxPay(
									getPaymentState().orderPaymentDetail
											.getTrade_no(),
									new WeakReference<HttpDataManager.HttpCallback>(
											CustomerOrderConfirmPayFragment.this));
					break;
				case R.id.order_pay_type_unionpay: // 银联支付
					payManager
							.payOrderByUnionPay(
									getPaymentState().orderPaymentDetail
											.getTrade_no(),
									new WeakReference<HttpDataManager.HttpCallback>(
											CustomerOrderConfirmPayFragment.this));
					break;
				default:
					break;
				}

			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For this request/result code pair, balance payment is tried again with the same trade
		// number. A "pay_result" extra is then checked separately: "success" shows the dialog, and
		// any other non-empty value enables the button again.
		if (requestCode == 4005 && resultCode == 100) {
			payManager.payOrderNow(getPaymentState().orderPaymentDetail
					.getTrade_no(), 1, new WeakReference<HttpDataManager.HttpCallback>(
					CustomerOrderConfirmPayFragment.this));
		}
		if (data != null) {
			String result = data.getExtras().getString("pay_result");
			if (!TextUtils.isEmpty(result)) {
				if (result.equalsIgnoreCase("success"))
					showPaySuccessDialog();
				else {
					confirmButton.setEnabled(true);

					if (result.equalsIgnoreCase("fail"))
						showMessage("");
					else if (result.equalsIgnoreCase("cancel"))
						showMessage("用户取消了支付");
				}
			}
		}
	}

	private void refreshOrderInfo() {
		if (getPaymentState().orderPaymentDetail != null) {

			itemNameView.setText(getPaymentState().commName);
			amountView.setText(getPaymentState().commAmount);

			totalPriceView.setText(getString(
					R.string.findout_seckill_order_price_detail,
					getPaymentState().totalPrice));

			// Shows the total price times 10 as the coin amount; a total of "12.5" is shown as
			// 125.0.
			float rate = 10;
			float ownCoin = NumberUtils.parseFloat(getPaymentState().totalPrice) * rate;

			accountCoinView.setText(getString(
					R.string.findout_seckill_order_price_coin_detail, ""
							+ ownCoin));
		}
	}

	@Override
	public void onStart2(String action) {
		if (isFragmentAlive()) {
			Log.d("CustomerOrderPayment", "didStartRequest " + action);
			if(stateController!=null)
				stateController.setState(StateView.State.STATE_LOADING);
		}
	}

	@Override
	public void onComplete(String action, Boolean success,
			String errorMessage, Object result) {
		// Dispatches on the action name. Balance payment finishes here, while each channel action
		// only starts its client after storing the returned out_trade_no in both AppSession and
		// the fragment state.
		if (isFragmentAlive()) {
			if (stateController!=null)
				stateController.setState(StateView.State.STATE_NULL);
			
			if (action.equalsIgnoreCase("account_order_pay_now")) {

				if (!success) {
					confirmButton.setEnabled(true);

					// On a failed balance payment the result is read as an AccountPayResponse, and
					// an insufficient_balance code opens the top-up dialog with the shortage
					// amount.
					AccountPayResponse response = (AccountPayResponse) result;
					if (response.getCode().equalsIgnoreCase("insufficient_balance")){
						showInsufficientBalanceDialog(response.shortage_amount);
					}else{
						if (errorMessage != null)
							showMessage(errorMessage);
						else
							showMessage(getString(R.string.order_pay_failure));
					}
				} else {
					showPaySuccessDialog();
				}

			} else {

				if (!success) {
					confirmButton.setEnabled(true);

					showMessage(errorMessage);
				}else{
					if (action.equalsIgnoreCase("account_order_ali_pay")) {
						OrderPayInfo payInfo = (OrderPayInfo) result;
						AppSession.getInstance().lastPayTradeID = payInfo.out_trade_no;
						getPaymentState().mPayTradeID = payInfo.out_trade_no;
						// mPayTradeID is set on the line above first because buildAlipayOrderInfo
						// reads it through getTradeId.
						startAlipayPay();
					}
					if (action.equalsIgnoreCase("account_order_wx_pay")) {
						OrderPayInfo payInfo = (OrderPayInfo) result;
						AppSession.getInstance().lastPayTradeID = payInfo.out_trade_no;
						getPaymentState().mPayTradeID = payInfo.out_trade_no;
						// startWxPay fills and signs the shared request, and sendWxRequest then
						// sends it, so the two calls must come in this order.
						startWxPay(payInfo.prepay_id);
						sendWxRequest();
					}
					if(action.equalsIgnoreCase("account_order_union_pay")) {
						OrderPayInfo payInfo = (OrderPayInfo) result;
						AppSession.getInstance().lastPayTradeID = payInfo.out_trade_no;
						getPaymentState().mPayTradeID = payInfo.out_trade_no;
						showUnionPayInstallDialog();
					}
				}

			}
		}
	}

	/**
	 * Resets the loading state and enables the button again whatever the action was, so the user
	 * can retry.
	 */
	@Override
	public void onError(String action, int errorType) {
		
		if (stateController!=null)
			stateController.setState(StateView.State.STATE_NULL);
		confirmButton.setEnabled(true);
		Log.e("CustomerOrderPayment", getString(R.string.server_error)
				+ ", " + action);
	}

	
	/**
	 * Builds the quoted key="value" order string and RSA-signs it with the session's Alipay
	 * private key. It then URL-encodes only the signature and appends sign and sign_type. If
	 * encoding throws, the raw signature is used.
	 */
	public void startAlipayPay() {
		// 订单
		String orderInfo =  buildAlipayOrderInfo(getPaymentState().commName, getPaymentState().commDesc, getPaymentState().totalPrice);
		String signType = getSignType();
		String strsign = signOrderInfo(orderInfo);

		/**
		 * 仅需对sign 做URL编码
		 */
		String sign = strsign;
		try {
			sign = URLEncoder.encode(strsign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		// 完整的符合支付宝参数规范的订单信息
		final String payParams = orderInfo + "&" + "sign=\"" + sign + "\"&" + signType;
		
		// PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread and returns
		// its raw result to the main thread as a what=1 message.
		Runnable aliPayThread = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(getActivity());
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payParams);

				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				resultHandler.sendMessage(msg);
			}
		};
		// 异步调用
		Thread payThread = new Thread(aliPayThread);
		payThread.start();
		
	}
	
	/**
	 * 取得签名方式
	 */
	public String getSignType() {
		return "sign_type=\"RSA\"";
	}
	
	
	/**
	 * Every value is wrapped in double quotes and joined with &, and this exact string is what
	 * signOrderInfo signs.
	 */
	public String buildAlipayOrderInfo(String productName, String productDesc, String price) {
		
		String partner = "YOUR_ALIPAY_PARTNER_ID";
		String orderInfo = "";
		
		orderInfo += "partner=" + "\"" + partner + "\"";
		orderInfo += "&out_trade_no=\"" + getTradeId() + "\"";		// 商户网站唯一订单号
		orderInfo += "&subject=\"" + productName + "\"";			// 商品名称
		orderInfo += "&body=\"" + productDesc + "\"";				// 商品详情
		orderInfo += "&total_fee=\"" + price + "\"";				// 商品金额
		orderInfo += "&notify_url=\"" + getNotifyUrl() + "\"";		// 服务器异步通知页面路径
		orderInfo += "&service=\"mobile.securitypay.pay\"";			// 服务接口名称，固定值
		orderInfo += "&payment_type=\"1\"";							// 支付类型，固定值
		orderInfo += "&_input_charset=\"utf-8\"";					// 参数编码，固定值
		orderInfo += "&it_b_pay=\"30m\"";							// 设置未付款交易的超时时间
		return orderInfo;
	}

	public String getNotifyUrl() {
		return "http://api.example/app/apiv1/pay/alipaynotifyforcash";
	}

	public String getTradeId() {
		return getPaymentState().mPayTradeID;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public String signOrderInfo(String content) {
		return RsaSigner.sign(content,AppSession.getInstance().getPayKey().getAlipay_rsa_private());
	}

	/**
	 * Handles results on the main thread. The what=1 message parses the Alipay result string, and
	 * any status other than the success one enables the button again; status 8000 gets the
	 * "confirming" message. The what=2 message only shows its object as text.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				AlipayResult payResult = new AlipayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {

					showPaySuccessDialog();
				} else {

					confirmButton.setEnabled(true);

					if (TextUtils.equals(resultStatus, "8000")) {

						showMessage("支付结果确认中");

					} else {
						// 判断resultStatus 为非“9000”则代表可能支付失败
						showMessage("");
					}
				}
				break;
			}
			case 2: {
				showMessage("检查结果为：" + msg.obj);
				break;
			}
			default:
				break;
			}
		}

	};

	// -----------wx-------------
	private void startWxPay(String prepayid) {
		// Sets the WeChat fields on the shared request, then signs the six fields with
		// signWxParams.
		PayReq req = getPayReq();

		if (WNBaseApplication.getInstance().isTestMode()) {
			req.appId = "";
			req.partnerId = "";

		}else {

			req.appId = "";
			req.partnerId = "";

		}
		req.prepayId = prepayid;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = createNonceStr();
		req.timeStamp = String.valueOf(getTimestamp());

		// Added in ascending name order; signWxParams keeps list order, so the order of these adds
		// sets the signed string.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

		req.sign = signWxParams(signParams);

		AppLog.debug("paylog", signParams.toString());
	}
	
	/**
	 * Registers the app with the WeChat API only when the request is first created.
	 */
	private PayReq getPayReq() {
		if (req == null) {
			req = new PayReq();

			if (WNBaseApplication.getInstance().isTestMode()) {
				wxApi.registerApp("");
			}else {
				wxApi.registerApp("");
			}
		}
		return req;
	}

	private String createNonceStr() {
		// Random integer from 0 to 9999 as a decimal string, Base64-encoded; for example 42
		// encodes the two bytes of "42".
		String nonceStr = String.valueOf(new Random().nextInt(10000));
		return Base64Util.encode(nonceStr.getBytes());
	}

	private long getTimestamp() {
		// Unix time in seconds, the unit placed in the WeChat timeStamp field.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Joins the pairs as name=value&, appends key= and the session's WeChat API key, then takes
	 * the upper-case MD5 hex. An example input is
	 * appid=A&noncestr=N&package=P&partnerid=Q&prepayid=R&timestamp=T&key=K.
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
		sb.append(AppSession.getInstance().getPayKey().getWx_pay_api_key());

		String appSign = Md5Util.hexDigest(sb.toString().getBytes())
				.toUpperCase();
		AppLog.debug("paylog", appSign);
		return appSign;
	}
	
	private void sendWxRequest() {
		if (WNBaseApplication.getInstance().isTestMode()) {
			wxApi.registerApp("");
		}else {
			wxApi.registerApp("");
		}
		// Set before sendReq, so onResume knows to check the outcome when the user comes back from
		// WeChat.
		wxPayPending=true;
		wxApi.sendReq(req);
	}
	
	/**
	 * Starts UnionPay with the stored trade number. A return of -1 or 2 enables the button again
	 * and offers to install the UnionPay plugin through the negative button.
	 */
	public void showUnionPayInstallDialog() {
		int resultCode = UnionPayHelper.startPay(getActivity(), null,
				null,
				this.getPaymentState().mPayTradeID, "");
		if (resultCode == -1 || resultCode == 2) {
			confirmButton.setEnabled(true);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					getActivity());
			alertDialog.setTitle("");
			alertDialog.setMessage("完成购买需要安装银联支付控件，是否安装？");
			alertDialog.setNegativeButton("", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							UnionPayHelper
									.installPlugin(getActivity());
							dialog.dismiss();
						}
					});
			alertDialog.setPositiveButton("", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			alertDialog.create().show();
		}
		
	}
	
	/**
	 * Reuses the two-button confirm layout. The second button marks the deposit screen as visible
	 * and starts a deposit for the shortage amount.
	 */
	private void showInsufficientBalanceDialog(final int shortage) {

		final Dialog dialog = new Dialog(getActivity());

		Window window = dialog.getWindow();
		// A window feature must be requested before setContentView, so this call comes first.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();

		TextView textTitle = (TextView) dialog.findViewById(R.id.text_title);
		textTitle.setText("账户余额不足");

		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText("账户余额不足,请点击充值进行充值.");

		TextView button1 = (TextView) dialog.findViewById(R.id.button1);
		button1.setText(getString(R.string.cancel));

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView button2 = (TextView) dialog.findViewById(R.id.button2);
		button2.setText("");
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DepositActivity.isVisible = true;
				startDeposit(shortage);
				dialog.dismiss();

			}
		});
		dialog.show();

	}

	/**
	 * Both buttons set the nearby-list refresh flag and finish the activity. The second button
	 * first sets the order-record screen's static refresh flag and tab index 1, then opens that
	 * screen.
	 */
	private void showPaySuccessDialog() {

		final Dialog dialog = new Dialog(getActivity());

		Window window = dialog.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();

		TextView textTitle = (TextView) dialog.findViewById(R.id.text_title);
		textTitle.setText("");

		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText("您已成功完成支付,确认收货请到我的订单.");

		TextView button1 = (TextView) dialog.findViewById(R.id.button1);
		button1.setText("");

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomerNearbyHotFragment.refreshOnResume = true;

				// Kept disabled so a paid order cannot be submitted again while the activity
				// closes.
				confirmButton.setEnabled(false);

				dialog.dismiss();
				getActivity().finish();
			}
		});
		TextView button2 = (TextView) dialog.findViewById(R.id.button2);
		button2.setText("");
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				CustomerNearbyHotFragment.refreshOnResume = true;
				Intent intent = new Intent(getActivity(), AccountOrderCustomerRecordActivity.class);
				AccountOrderCustomerRecordActivity.shouldRefresh = true;
				AccountOrderCustomerRecordActivity.pendingTab = 1;
				
				startActivity(intent);

				getActivity().finish();

			}
		});
		dialog.show();
	}
	
	
	// --------------time left--------------
	private void startCountdown(){
		mainHandler.post(countdownTask);
	}
	/**
	 * Converts the deadline from seconds to milliseconds and compares it with now. Past the
	 * deadline it shows the timeout text and disables the button; otherwise it shows the time
	 * left. It reposts itself every second in both cases.
	 */
	private Runnable countdownTask=new Runnable() {
		public void run() {
			
			long now = DateUtil.toMillis(new Date());
			long end = Long.valueOf(getPaymentState().orderPaymentDetail
					.getPayment_deadline()) * 1000;
			if (now>=end) {
				leftTimeView
						.setText(getString(R.string.findout_seckill_pay_timeout));
				
				confirmButton.setEnabled(false);
			}else {
				updateLeftTime(leftTimeView, TimeUtil.calcLeftTime(now, end));
			}
			
				
			mainHandler.postDelayed(countdownTask, 1*1000);
		}
	};
	
	@Override
	public void onDestroy() {
		// Removes every pending post of this fragment's countdown task from the shared handler, so
		// ticks stop after destruction.
		if (mainHandler!=null) {
			mainHandler.removeCallbacks(countdownTask);
		}
		super.onDestroy();
	}
	/**
	 * Shows the third and fourth entries of the array from TimeUtil.calcLeftTime as colored HTML
	 * in the left-time string.
	 */
	public void updateLeftTime(TextView view, int leftTime[])
	{
		int ss_10 = leftTime[3];
		view.setText(Html.fromHtml(getString(
				R.string.findout_seckill_pay_left_time,
				StringUtils.toColoredHtml(String.valueOf(leftTime[2]), ""),
				StringUtils.toColoredHtml(String.valueOf(ss_10), ""))));
	}
	
	
}
