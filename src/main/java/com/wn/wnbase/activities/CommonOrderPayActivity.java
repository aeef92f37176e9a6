/*
 * Takes an order passed in through Intent extras and lets the user pay it with in-app coins,
 * Alipay, WeChat Pay or UnionPay, then returns RESULT_OK to the caller once payment is confirmed.
 * A tap on the submit or confirm button disables that button and calls submitPayment.
 * submitPayment picks a CommonAccountManager request from the checked radio button and pay_tag.
 * Replies arrive through the HttpCallback methods, which either finish directly (coin payment) or
 * hand the server's out_trade_no to the matching SDK launcher. Alipay results come back through
 * PayResultHandler, WeChat results through onResume and the static awaitingPayResult flag, and the
 * pay_result extra is read in onActivityResult. Failure paths re-enable both buttons so the user
 * can retry, and a one-second countdown disables them once the deadline passes.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.wnbase.application.AppLog;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.util.Base64Util;
import com.wn.wnbase.util.Md5Util;
import com.wn.wnbase.util.RsaSigner;

import customer.account.AppSession;
import com.wn.customer.R;
import customer.order2.AccountPayResponse;
import customer.pay.AlipayResult;
import customer.pay.OrderPayInfo;
import customer.state.StateView;
import customer.unionpay.UnionPayHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommonOrderPayActivity extends BaseActivity implements HttpDataManager.HttpCallback{

    /**
     * Static, so it is shared across instances: launchWxPay sets it just before handing the
     * request to WeChat, and onResume consumes and clears it when the user comes back, so a resume
     * without a pending WeChat launch does nothing here.
     */
    public static boolean awaitingPayResult = false;

	/**
	 * Order state for this screen; createPersistence supplies an instance and getOrderParams casts
	 * getPersistence_ back to this type, so the two must stay in step. onCreate fills it from
	 * Intent extras, except mPayTradeID, which is set from the server reply before any SDK launch.
	 */
	private static class OrderParams extends ActivityPersistence {
		/**
		 * One or more order numbers; batch requests send all of them and single-order requests use
		 * only index 0, so the array must hold at least one entry.
		 */
		private String[] mTrade_no;
		private String mPayTradeID;
		private String pay_total_cash;
		private String pay_total_gold;
		private String account_gold_total;
		/**
		 * Deadline in epoch seconds; startCountdown multiplies it by 1000 to compare it with
		 * milliseconds.
		 */
		private long deadLine;
		private int payment_flag;
		private int is_delivery;
		/**
		 * Chooses the request family: 0 sends every trade number as a cart batch, and 2 shows the
		 * balance and confirm button instead of a countdown and pays coins through payHelpOrder.
		 * Any other value pays the first order alone.
		 */
		private int pay_tag;
		private int fromFlag = 0;
	}

	private OrderParams getOrderParams() {
		return (OrderParams)getPersistence_();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		return new OrderParams();
	}

	/**
	 * Created along with the activity on the main thread, so both the Alipay worker's messages and
	 * the countdown runnable run on the UI thread.
	 */
	private Handler handler = new PayResultHandler();
    private RelativeLayout confirmLayout;
    private Button confirmButton;

	/**
	 * Case 1 receives the raw result string posted by the Alipay worker thread; case 2 only shows
	 * its text. Status "9000" finishes with RESULT_OK, "8000" keeps the screen open with buttons
	 * re-enabled, and any other status shows a toast and closes the page without setting a result.
	 */
	private class PayResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case  1: {
				String resultInfo = (String) msg.obj;
				AlipayResult result = new AlipayResult(resultInfo);
				String resultStatus = result.getResultStatus();
				if (TextUtils.equals(resultStatus, "9000")) {
					finishWithResult();
				} else {
                    submitButton.setEnabled(true);
                    confirmButton.setEnabled(true);
					if (TextUtils.equals(resultStatus, "8000")) {
				        showToast("\u652f\u4ed8\u7ed3\u679c\u786e\u8ba4\u4e2d");
					} else {
						showToast("");
						finish();
					}
				}
				break;
			}
			case 2:
				showToast("\u68c0\u67e5\u7ed3\u679c\u4e3a\uff1a" + msg.obj);
				break;
			default:
				break;
			}
		}
	}

    private PayReq payReq;
    private IWXAPI wxApi;

	private TextView countdownView;
	private TextView totalCashView;
	private TextView totalGoldView;
	private TextView orderTotalView;
	private RadioGroup payTypeGroup;
	private TextView goodsTitleView;
    private TextView tipsView;
	private Button submitButton;

	private StateView stateView;

	private CommonAccountManager payRequester;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.common_order_pay);
		setTitle("");

		// Requests are tied to the lifecycle tracker and are canceled in onStop.
		payRequester = new CommonAccountManager(getLifecycleTracker());

        wxApi = WXAPIFactory.createWXAPI(this, null);

		Intent in = getIntent();
		// Missing extras fall back to pay_tag 1, payment_flag 1, is_delivery 0, deadline 0 and
		// fromFlag 0; a deadline of 0 makes the countdown report expiry on its first tick.
		getOrderParams().pay_tag = in.getIntExtra("key_pay_tag", 1);
		getOrderParams().payment_flag = in.getIntExtra("key_payment_flag", 1);
		getOrderParams().is_delivery = in.getIntExtra("key_is_delivery", 0);
		getOrderParams().mTrade_no = in.getStringArrayExtra("key_trade_no");
		getOrderParams().deadLine = in.getLongExtra("key_deadline", 0);
		getOrderParams().pay_total_cash = in.getStringExtra("key_total_cash");
		getOrderParams().pay_total_gold = in.getStringExtra("key_total_gold");
		getOrderParams().fromFlag = in.getIntExtra("key_business_from", 0);
		if(in.hasExtra("account_gold_total")) {
			getOrderParams().account_gold_total = in.getStringExtra("account_gold_total");
		}

		// initViews must run first, because showOrderDetails writes to the views it looks up.
		initViews();
		showOrderDetails();
		if(getOrderParams().fromFlag == 1 && goodsTitleView!=null) {
			goodsTitleView.setText("");
		}
	}

    @Override
    public void onResume() {
        super.onResume();

        // Only launchWxPay sets the flag, so returning from other screens skips this. The
        // isNeedFinish preference is read and reset here; if it is true the order is treated as
        // paid, otherwise both buttons come back so the user can try again.
        if (awaitingPayResult) {
            awaitingPayResult = false;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            if (sp.getBoolean("isNeedFinish", false)) {
                sp.edit().putBoolean("isNeedFinish", false).apply();
                finishWithResult();
            }
            else {
                submitButton.setEnabled(true);
                confirmButton.setEnabled(true);
            }
        }
    }

	/**
	 * Pending requests from payRequester are canceled each time the screen stops.
	 */
	@Override
	public void onStop() {
		if (payRequester != null)
			payRequester.cancelRequests();
		super.onStop();
	}

	/**
	 * Keeps one fractional digit: 5 becomes "5.0" and 12.34 becomes "12.3".
	 */
	private String formatPrice(double price) {
		DecimalFormat df = new DecimalFormat("0.0");
		return df.format(price);
	}

	private void initViews() {
		stateView = new StateView(this, (RelativeLayout) findViewById(R.id.content_view));
		stateView.setState(StateView.State.STATE_NULL);

		countdownView = (TextView) findViewById(R.id.left_date);
		totalCashView = (TextView) findViewById(R.id.pay_total_cash);
		totalGoldView = (TextView) findViewById(R.id.pay_total_gold);
		orderTotalView =  (TextView) findViewById(R.id.order_total_price);
		goodsTitleView = (TextView) findViewById(R.id.gouwutitle);

		payTypeGroup = (RadioGroup) findViewById(R.id.order_pay_type);
		// Switches the total between the coin amount, reformatted to one decimal, and the cash
		// string as given; pay_total_gold must parse as a number or Double.parseDouble throws.
		payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				if (id == R.id.order_pay_type_coin) {
					orderTotalView.setText(formatPrice(Double.parseDouble(getOrderParams().pay_total_gold)) +"");
				} else {
					orderTotalView.setText(getOrderParams().pay_total_cash + "");
				}
			}
		});

		submitButton = (Button) findViewById(R.id.order_pay_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Disabled before the request to block double submission; the failure callbacks
                // turn it back on.
                submitButton.setEnabled(false);
				submitPayment();
			}
		});

        // The confirm button only gets a listener in showOrderDetails when pay_tag is 2, but every
        // enable and disable path touches it regardless.
        confirmLayout = (RelativeLayout) findViewById(R.id.layout_confirm_1);
        confirmButton = (Button) findViewById(R.id.confirm_pay);
        tipsView = (TextView) findViewById(R.id.tips);
	}

	/**
	 * Dispatches on the checked method and pay_tag. Each request reports back to this activity
	 * through a WeakReference callback, and onComplete tells the replies apart by request flag.
	 */
	private void submitPayment() {
		int id = payTypeGroup.getCheckedRadioButtonId();
		if (id == R.id.order_pay_type_coin) {
			if (getOrderParams().pay_tag == 0) {
				payRequester.payCart(getOrderParams().mTrade_no, new WeakReference<HttpCallback>(this));
			} else if (getOrderParams().pay_tag == 2) {
				payRequester.payHelpOrder(getOrderParams().mTrade_no[0], new WeakReference<HttpCallback>(this));
			} else {
				// payment_flag is passed through only on this single-order coin path.
				payRequester.payOrderNow(getOrderParams().mTrade_no[0], getOrderParams().payment_flag, new WeakReference<HttpCallback>(this));
			}
		} else if (id == R.id.order_pay_type_alipay) {
			// Online methods have no pay_tag 2 branch; tag 2 goes to the single-order call like
			// any other non-zero tag.
			if (getOrderParams().pay_tag == 0) {
				payRequester.payBatchByAliPay(getOrderParams().mTrade_no, new WeakReference<HttpCallback>(this));
			} else {
				payRequester.payOrderByAliPay(getOrderParams().mTrade_no[0], new WeakReference<HttpCallback>(this));
			}
		} else if (id == R.id.order_pay_type_wx) {
			if (getOrderParams().pay_tag == 0) {
				payRequester.payBatchByWxPay(getOrderParams().mTrade_no, new WeakReference<HttpCallback>(this));
			} else {
				payRequester.payOrderByWxPay(getOrderParams().mTrade_no[0], new WeakReference<HttpCallback>(this));
			}
		} else if (id == R.id.order_pay_type_unionpay) {
            if (getOrderParams().pay_tag == 0) {
                payRequester.payBatchByUnionPay(getOrderParams().mTrade_no, new WeakReference<HttpCallback>(this));
            } else {
                payRequester.payOrderByUnionPay(getOrderParams().mTrade_no[0], new WeakReference<HttpCallback>(this));
            }
        } else {
            // No method checked (getCheckedRadioButtonId returns -1): both buttons are restored so
            // the user can pick one.
            submitButton.setEnabled(true);
            confirmButton.setEnabled(true);
			showToast("\u8bf7\u9009\u62e9\u652f\u4ed8\u65b9\u5f0f!");
		}
	}

	private void showOrderDetails() {

		totalCashView.setText(getOrderParams().pay_total_cash + "");
		totalGoldView.setText(formatPrice(Double.parseDouble(getOrderParams().pay_total_gold)) + "");

        // The four placeholder characters inserted at index 0 are then covered by the ImageSpan
        // over [0,4), so the icon is drawn in their place ahead of the tip text.
        String tips = getString(R.string.ph_complete_);
        SpannableStringBuilder totalBuilder = new SpannableStringBuilder(tips);
        totalBuilder.insert(0, "icon");
        ImageSpan span = new ImageSpan(this, BitmapFactory.decodeResource(getResources(), R.drawable.help_baozhang));
        totalBuilder.setSpan(span, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipsView.setText(totalBuilder);

		// pay_tag 2 reuses the countdown view to show the account balance in red and swaps the
		// confirm layout for a single confirm button; other tags start the deadline countdown.
		if (getOrderParams().pay_tag == 2) {
			countdownView.setBackgroundResource(R.color.common_bg);
			countdownView.setTextColor(getResources().getColor(R.color.secondary_text));
			// account_gold_total is only set when its extra was present; otherwise string
			// concatenation shows "null" here.
			countdownView.setText(Html.fromHtml("\u4f60\u5f53\u524d\u7684\u5fae\u5e01\u4f59\u989d\u4e3a: <font color=\"#ff0000\">"  + getOrderParams().account_gold_total +"</font> \u5fae\u5e01"));
            confirmLayout.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmButton.setEnabled(false);
                    submitPayment();
                }
            });
		} else {
			startCountdown();
		}


	}

	/**
	 * Re-posts itself every 1000 ms until the deadline passes, then stops and disables both
	 * buttons. Example: 3,725,000 ms left gives hour 1, minute 62 % 60 = 2 and second 3725 % 60 =
	 * 5, and zero parts are left out of the text.
	 */
	private void startCountdown() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				long currentTime = new Date().getTime();
				// deadLine is in seconds and the current time in milliseconds, hence the factor of
				// 1000.
				long dur = (getOrderParams().deadLine * 1000) - currentTime;
				if (dur < 0) {
					countdownView.setText("\u652f\u4ed8\u5df2\u8d85\u65f6,\u8bf7\u91cd\u65b0\u4e0b\u5355");
                    submitButton.setEnabled(false);
                    confirmButton.setEnabled(false);
				} else {
					long hour = dur / (3600 * 1000);
					long minute = dur / (60 * 1000) % 60;
					long second = dur / 1000 % 60;
					StringBuilder sb = new StringBuilder();
					sb.append("\u652f\u4ed8\u5269\u4f59\u65f6\u95f4: ");
					if (hour > 0) {
						sb.append(hour).append("");
					}
					if (minute > 0) {
						sb.append(minute).append("");
					}
					if (second > 0) {
						sb.append(second).append("");
					}
					countdownView.setText(sb.toString());
					handler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}

	// ==================== HttpCallback interface =====================

	@Override
	public void onStart2(String requestFlag) {
		// Shows the loading state for any request; onComplete and onError both reset it.
		stateView.setState(StateView.State.STATE_LOADING);
	}

	/**
	 * Coin payments (flag account_order_pay_now) are final here: success finishes, and failure
	 * re-enables the buttons and either offers a top-up or shows the message. For online methods,
	 * success only means the server issued a payment trade. Its number is stored in AppSession and
	 * OrderParams before the SDK starts, because the launchers read mPayTradeID.
	 */
	@Override
	public void onComplete(String requestFlag, Boolean result, String message, Object data) {
		stateView.setState(StateView.State.STATE_NULL);
		if (requestFlag.equalsIgnoreCase("account_order_pay_now")) {
			if (result == false) {
                submitButton.setEnabled(true);
                confirmButton.setEnabled(true);
				// On this flag a failure is expected to carry an AccountPayResponse; the
				// insufficient_balance code opens the top-up dialog with shortage_amount.
				AccountPayResponse accountPayResp = (AccountPayResponse) data;
				if(accountPayResp.getCode().equalsIgnoreCase("insufficient_balance")){
					int amount = accountPayResp.shortage_amount;
					showBalanceDialog(amount);
				} else {
					if (message != null) {
						showToast(message);
					} else {
						showToast(getString(R.string.order_pay_failure));
					}
				}
			} else {
				finishWithResult();
			}
		} else {
			if (result == false) {
                submitButton.setEnabled(true);
                confirmButton.setEnabled(true);
				showToast(message);
			} else {
				if (requestFlag.equalsIgnoreCase("account_order_ali_pay")) {
					OrderPayInfo orderPayInfo = (OrderPayInfo) data;
					AppSession.getInstance().lastPayTradeID = orderPayInfo.out_trade_no;
					getOrderParams().mPayTradeID = orderPayInfo.out_trade_no;
                    startAlipayPay();
				}

				if (requestFlag.equalsIgnoreCase("account_order_wx_pay")) {
					OrderPayInfo orderPayInfo = (OrderPayInfo) data;
					AppSession.getInstance().lastPayTradeID = orderPayInfo.out_trade_no;
					getOrderParams().mPayTradeID = orderPayInfo.out_trade_no;
                    // startWxPay must run before launchWxPay: it creates and fills payReq, which
                    // launchWxPay sends.
                    startWxPay(orderPayInfo.prepay_id);
                    launchWxPay();
				}

                if (requestFlag.equalsIgnoreCase("account_order_union_pay")) {
                    OrderPayInfo orderPayInfo = (OrderPayInfo) data;
                    AppSession.getInstance().lastPayTradeID = orderPayInfo.out_trade_no;
                    getOrderParams().mPayTradeID = orderPayInfo.out_trade_no;
                    launchUnionPay();
                }

			}
		}
	}

	/**
	 * Transport errors reset the loading state and both buttons, and the toast names the request
	 * flag.
	 */
	@Override
	public void onError(String requestFlag, int error) {
		stateView.setState(StateView.State.STATE_NULL);
        submitButton.setEnabled(true);
        confirmButton.setEnabled(true);
		showToast(getString(R.string.server_error) + ", " + requestFlag);
	}

	/**
	 * Makes two independent checks. Request 4005 with result 100 retries the coin payment, by cart
	 * for pay_tag 0 and by payOrderNow otherwise. Any returned Intent is then checked for a
	 * pay_result extra: success finishes, fail or cancel re-enable the buttons with a toast, and
	 * other non-empty values only re-enable them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4005 && resultCode == 100) {
			if (getOrderParams().pay_tag == 0) {
				payRequester.payCart(getOrderParams().mTrade_no, new WeakReference<HttpCallback>(this));
			} else {
				payRequester.payOrderNow(getOrderParams().mTrade_no[0], getOrderParams().payment_flag, new WeakReference<HttpCallback>(this));
			}
		}

		if (data != null) {
			String result = data.getExtras().getString("pay_result");
			if (!TextUtils.isEmpty(result)) {
				if (result.equalsIgnoreCase("success")) {
					finishWithResult();
				} else {
					submitButton.setEnabled(true);
                    confirmButton.setEnabled(true);
					if (result.equalsIgnoreCase("fail")) {
						showToast("");
					} else if (result.equalsIgnoreCase("cancel")) {
						showToast("\u7528\u6237\u53d6\u6d88\u4e86\u652f\u4ed8");
					}
				}
			}
		}
	}

	/**
	 * Custom two-button dialog; amount is captured as final so the second button's listener can
	 * pass the shortfall to openDeposit.
	 */
	private void showBalanceDialog(final int amount){

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();

		TextView textTitle = (TextView) dialog.findViewById(R.id.text_title);
		textTitle.setText("\u8d26\u6237\u4f59\u989d\u4e0d\u8db3");

		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText("\u8d26\u6237\u4f59\u989d\u4e0d\u8db3,\u8bf7\u70b9\u51fb\u5145\u503c\u8fdb\u884c\u5145\u503c.");

		TextView button1 = (TextView) dialog.findViewById(R.id.button1);
		button1.setText(getString(R.string.cancel));
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		TextView button2 = (TextView) dialog.findViewById(R.id.button2);
		button2.setText("");
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DepositActivity.isVisible = true;
				openDeposit(amount);
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Single exit for every confirmed payment path; the caller gets key_operate 1 and the
	 * is_delivery value it passed in.
	 */
	private void finishWithResult() {
		Intent it = new Intent();
		it.putExtra("key_operate", 1);
		it.putExtra("key_delivery", getOrderParams().is_delivery);
		setResult(RESULT_OK, it);
		finish();
	}

	/**
	 * call alipay sdk pay. 调用SDK支付
	 * 
	 */
	public void startAlipayPay() {
        // The trade id serves as the subject and, through getPayTradeId, also as out_trade_no,
        // with the cash total as total_fee.
        String orderInfo = buildAlipayParams(getOrderParams().mPayTradeID, "\u4e3a\u8ba2\u5355\u7f16\u53f7\u4e3a" + getOrderParams().mPayTradeID + "", getOrderParams().pay_total_cash);

		// The signature is URL-encoded before being quoted; if encoding failed, the raw signature
		// would be appended, though UTF-8 is always available in Java.
		String sign = signAlipay(orderInfo);
		try {
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String payInfo2 = orderInfo + "&sign=\"" + sign + "\"&"
				+ getSignType();
		// PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread and the result
		// returns to the UI thread as a what=1 message.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(CommonOrderPayActivity.this);
				String result = alipay.pay(payInfo2);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Builds key="value" pairs joined by & in a fixed order, with values inserted unescaped; the
	 * result is the exact string signAlipay signs, so it must not change after signing. Example
	 * shape: partner="…"&out_trade_no="T1"&subject="T1"&body="…"&total_fee="9.9"….
	 */
	public String buildAlipayParams(String subject, String body, String price) {

        String orderInfo = "";

		orderInfo += "partner=" + "\"" + "ALIPAY_PARTNER_ID" + "\"";

		// 订单号
		orderInfo += "&out_trade_no=" + "\""+ getPayTradeId() + "\"";

		orderInfo += "&subject=" + "\"" + subject + "\"";

		orderInfo += "&body=" + "\"" + body + "\"";

		orderInfo += "&total_fee=" + "\"" + price + "\"";

		orderInfo += "&notify_url=" + "\"" + getNotifyUrl() + "\"";

		// 接口名称
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型
		orderInfo += "&payment_type=\"1\"";

		// 字符集编码
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间
        orderInfo += "&it_b_pay=\"30m\"";

		return orderInfo;

	}

    /**
     * 服务器异步通知页面路径
     * @return
     */
	public String getNotifyUrl() {
        return "http://mobile.example/app/apiv1/pay/alipaynotifyforcash";
	}

	/**
	 * 商户网站唯一订单号
	 * @return
	 */
	public String getPayTradeId() {
		return getOrderParams().mPayTradeID;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public String signAlipay(String content) {
		// The RSA private key is read from AppSession's pay key at call time.
		return RsaSigner.sign(content, AppSession.getInstance().getPayKey().getAlipay_rsa_private());
	}

	/**
	 * get the sign type we use.
	 * 获取签名方式
	 * 
	 */
	public String getSignType() {
		// Appended after the sign field, outside the signed content.
		return "sign_type=\"RSA\"";
	}


    // 微信支付
    private void startWxPay(String prepayId) {
        // One PayReq is reused across attempts; every field that goes into the signature is
        // overwritten here.
        PayReq req = getPayReq();

        if (WNBaseApplication.getInstance().isTestMode()) {
            req.appId = "";
            req.partnerId = "";
        } else {
            req.appId = "";
            req.partnerId = "";
        }

        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = generateNonceStr();
        req.timeStamp = String.valueOf(getTimestamp());

        // Keys are added in ascending order, and signWxParams joins them in list order, so this
        // sequence is part of the signed string.
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

        req.sign = signWxParams(signParams);  //sign param is not in the sign param list

        AppLog.log("payment", signParams.toString());
    }

    /**
     * Creates the request lazily and registers the app with the WeChat API only on first use.
     */
    private PayReq getPayReq() {
        if (payReq == null) {
            payReq = new PayReq();
            if (WNBaseApplication.getInstance().isTestMode()) {
                wxApi.registerApp("");
            } else {
                wxApi.registerApp("");
            }
        }
        return payReq;
    }

    /**
     * The nonce is the decimal text of a random value from 0 to 9999, Base64-encoded by
     * Base64Util.
     */
    private String generateNonceStr() {
        Random random = new Random();
        return Base64Util.encode(String.valueOf(random.nextInt(10000)).getBytes());
    }

    /**
     * Whole seconds since the epoch, truncated; for example 5,999 ms gives 5.
     */
    private long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Produces "appid=A&noncestr=N&…&timestamp=T&key=K": each pair gets a trailing '&', so the API
     * key follows directly. The MD5 hex digest of that text is then upper-cased.
     */
    private String signWxParams(List<NameValuePair> params) {
        StringBuilder buff = new StringBuilder();

        for (int i=0 ;i<params.size();i++) {
            buff.append(params.get(i).getName());
            buff.append('=');
            buff.append(params.get(i).getValue());
            buff.append('&');
        }
        buff.append("key=").append(AppSession.getInstance().getPayKey().getWx_pay_api_key());

        String sign = Md5Util.hexDigest(buff.toString().getBytes()).toUpperCase();

        AppLog.log("payment", sign);

        return sign;
    }

    /**
     * Sets awaitingPayResult before sendReq so that onResume checks the isNeedFinish preference on
     * return from WeChat; payReq must already be filled by startWxPay.
     */
    private void launchWxPay() {
        if (WNBaseApplication.getInstance().isTestMode()) {
            wxApi.registerApp("");
        } else {
            wxApi.registerApp("");
        }

        awaitingPayResult = true;
        wxApi.sendReq(payReq);
    }

    // 银联支付
    public void launchUnionPay() {

        // The transaction number handed to UnionPayHelper is the server's out_trade_no stored in
        // onComplete.
        String mMode = "";
        String tn = getOrderParams().mPayTradeID;

        int ret = UnionPayHelper.startPay(this, null, null, tn, mMode);
        // Return values -1 and 2 re-enable the buttons and show a dialog whose negative button
        // calls UnionPayHelper.installPlugin; other return values leave the buttons disabled until
        // a later result path restores them.
        if (ret == -1 || ret == 2) {
            submitButton.setEnabled(true);
            confirmButton.setEnabled(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage("\u5b8c\u6210\u8d2d\u4e70\u9700\u8981\u5b89\u88c5\u94f6\u8054\u652f\u4ed8\u63a7\u4ef6\uff0c\u662f\u5426\u5b89\u88c5\uff1f");
            builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which){
                    UnionPayHelper.installPlugin(CommonOrderPayActivity.this);
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
}
