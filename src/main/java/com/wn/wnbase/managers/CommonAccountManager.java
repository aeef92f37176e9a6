/*
 * Wraps the account, order, payment, delivery address, notification and cash-out endpoints of a
 * server API as one method per call, all built on the same pattern. Each method reports a start to
 * a listener held through a WeakReference, builds form parameters or a JSON body, and hands the
 * request to the inherited sendRequest or sendRequestWithBody together with an anonymous
 * HttpUtil.ResponseCallback. That callback re-reads the weak reference and reports onError with
 * the failure code, or passes a new, empty object of the endpoint's result type with the raw text
 * to handleResponse (the avatar query excepted), then deregisters itself through removeRequest.
 * One string tag per method links the start, error and result reports. The boolean methods return
 * true whenever they return normally, so outcomes reach callers only through the listener.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import com.wn.wnbase.util.HttpUtil;

import customer.ee.AccountInfo;
import customer.ee.AccountSummary;
import customer.ee.CashInfo;
import customer.ee.CashRecord;
import customer.http.Request.CachePolicy;
import customer.account.AccountBalanceResponse;
import customer.account.BankListResponse;
import customer.json.JsonUtil;
import customer.notify.NotificationResult;
import customer.pay.OrderPayInfo;
import customer.task.TaskState;
import customer.order2.AccountPayResponse;
import customer.order2.DeliveryAddressList;
import customer.order2.TradeDetailResult;
import customer.order2.TradePayResult;
import customer.order2.TradeRecordsResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Declares no fields besides TAG; sending, response handling and the request registry used by
 * removeRequest come from HttpDataManager, and each public method here only configures one
 * endpoint call on top of them.
 */
public class CommonAccountManager extends HttpDataManager {

	/**
	 * Log tag for the url line each method writes before sending; queryAccountAvatar is the only
	 * request method that writes no log line.
	 */
	private static final String TAG = "CommonAccountManager";

	/**
	 * The TaskState is only forwarded to the HttpDataManager constructor; nothing in this class
	 * reads it again.
	 */
	public CommonAccountManager(TaskState state) {
		super(state);
	}

	/**
	 * Posts the entity id to the balance endpoint and reports under account_query_balance, the tag
	 * used for onStart2, onError and handleResponse alike so a listener can match the three. The
	 * WeakReference itself must not be null because get() is called on it at once; a cleared
	 * reference is allowed and only silences the reports while the request still goes out.
	 */
	public boolean queryBalance(final int entityId,
			final WeakReference<HttpCallback> callback) {
		// The listener is read once here for the start report; each response callback reads the
		// reference again because it may have been cleared by the time a response arrives.
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_query_balance");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Concatenating with an empty string turns the int into its decimal text, for example 1024
		// becomes "1024".
		params.add(new BasicNameValuePair("entity_id", entityId + ""));

		String url = "apiv1/account/querymybalance";
		Log.d(TAG, "url = " + url);

		// The method returns true right after this call, before any response is known; success or
		// failure reaches the caller only through the listener.
		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onFailure(int errorCode, Exception e) {
						// The exception object is not passed on; the listener receives only the
						// tag and errorCode.
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("account_query_balance",
									errorCode);
						// The qualified super reaches HttpDataManager.removeRequest, since a bare
						// super inside this anonymous class would mean the callback's own
						// superclass. Passing this hands over the callback object itself, and the
						// call sits outside the listener check so the request is deregistered even
						// when the listener is gone.
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							// A fresh response object is made for every response, so nothing
							// parsed is shared between calls; the type passed differs per
							// endpoint.
							AccountBalanceResponse response = new AccountBalanceResponse();
							handleResponse(
									"account_query_balance",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * A GET without parameters, so null stands in for the parameter list; reports under
	 * query_bank_list with a BankListResponse result.
	 */
	public boolean queryBankList(final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("query_bank_list");

		String url = "apiv1/cash/bank";
		Log.d(TAG, "url = " + url);

		sendRequest(url, null, HttpMethod.GET, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("query_bank_list",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							BankListResponse response = new BankListResponse();
							handleResponse("query_bank_list",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

				});

		return true;
	}

	/**
	 * Same request shape as queryBalance but to the account endpoint with a String id and an
	 * AccountSummary result. Because entityId + "" is used, a null id is sent as the text "null"
	 * rather than left out.
	 */
	public boolean queryAccountDetail(final String entityId,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_detail");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entity_id", entityId + ""));

		String url = "apiv1/account/querymyaccount";
		Log.d(TAG, "url = " + url);

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("account_detail",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							AccountSummary response = new AccountSummary();
							handleResponse(
									"account_detail", type,
									result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Requests one page of records: max_id comes from the caller and count is fixed at 20 on every
	 * call; the result is read as AccountInfo.
	 */
	public boolean queryCoinRecord(final int maxId, final String entityId,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_coin_record");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("max_id", maxId + ""));
		params.add(new BasicNameValuePair("entity_id", entityId + ""));
		// The page size is a string literal repeated in queryCashRecord, both order record queries
		// and queryNotifications, so changing it here affects only this endpoint.
		params.add(new BasicNameValuePair("count", "20"));

		String url = "apiv1/account/querymytradev2";
		Log.d(TAG, "url = " + url);
		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							AccountInfo response = new AccountInfo();

							handleResponse(
									"account_coin_record",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError(
									"account_coin_record",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Differs from queryCoinRecord in its endpoint and tag, and in sending entityId without + "",
	 * so a null id reaches BasicNameValuePair as null instead of as the text "null". Both record
	 * queries read their result as AccountInfo.
	 */
	public boolean queryCashRecord(final int maxId, final String entityId,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_cash_record");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("max_id", maxId + ""));
		params.add(new BasicNameValuePair("entity_id", entityId));
		params.add(new BasicNameValuePair("count", "20"));

		String url = "apiv1/account/querymytradeforcashv2";
		Log.d(TAG, "url = " + url);
		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							AccountInfo response = new AccountInfo();

							handleResponse(
									"account_cash_record",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError(
									"account_cash_record",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Queries the caller's orders filtered by orderFlag, sent as decimal text next to max_id and
	 * the fixed count of 20, with a TradeRecordsResult result.
	 */
	public boolean queryOrderRecord(final int maxId, final int orderFlag,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_order_record");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("max_id", maxId + ""));
		params.add(new BasicNameValuePair("order_flag", orderFlag + ""));
		params.add(new BasicNameValuePair("count", "20"));

		String url = "apiv1/account/querymyorder";
		Log.d(TAG, "url = " + url);

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						if (orderFlag == 1) {
							Log.d("order", "debug");
						}
						HttpCallback type = callback.get();
						if (null != type) {
							TradeRecordsResult response = new TradeRecordsResult();
							handleResponse(
									"account_order_record",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						if (orderFlag == 1) {
							Log.d("order", "debug failure");
						}
						HttpCallback type = callback.get();
						if (null != type)
							type.onError(
									"account_order_record",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Builds the same parameters as queryOrderRecord for the entity order endpoint and reports
	 * under the same tag account_order_record, so a listener serving both calls cannot tell their
	 * results apart by tag.
	 */
	public boolean queryEntityOrderRecord(final int maxId,
			final int orderFlag, final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_order_record");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("max_id", maxId + ""));
		params.add(new BasicNameValuePair("order_flag", orderFlag + ""));
		params.add(new BasicNameValuePair("count", "20"));

		String url = "apiv1/account/queryentityorder";
		Log.d(TAG, "url = " + url);

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							TradeRecordsResult response = new TradeRecordsResult();
							handleResponse(
									"account_order_record",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError(
									"account_order_record",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * biz_flag is optional: a null bizFlag leaves the pair out entirely, while a null tradeNo is
	 * still sent as the text "null" because of the + "" concatenation.
	 */
	public boolean queryOrderDetail(final String tradeNo,
			final String bizFlag, final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_order_detail");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("trade_no", tradeNo + ""));
		if (bizFlag != null) {
			params.add(new BasicNameValuePair("biz_flag", bizFlag));
		}

		String url = "apiv1/seckill/querytradedetail";
		Log.d(TAG, "url = " + url);

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							TradeDetailResult response = new TradeDetailResult();
							handleResponse(
									"account_order_detail",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError(
									"account_order_detail",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Posts the trade number and the payment flag as decimal text, for example paymentFlag 2
	 * becomes "2", and reports under account_order_pay_now with an AccountPayResponse result;
	 * payHelpOrder and payCart share that tag and result type.
	 */
	public boolean payOrderNow(final String tradeNo, final int paymentFlag,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_order_pay_now");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("trade_no", tradeNo));
		params.add(new BasicNameValuePair("payment_flag", paymentFlag + ""));

		String url = "apiv1/seckill/payment";
		Log.d(TAG, "url = " + url);

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							AccountPayResponse response = new AccountPayResponse();
							handleResponse(
									"account_order_pay_now",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("account_order_pay_now",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * The form the help order detail screen calls, with its notification id, trade number and
	 * flags; the payment is made by trade number.
	 */
	public boolean payHelpOrder(String notificationId, String tradeNo, String paymentFlag, String bizType,
			WeakReference<HttpCallback> callback) {
		// Only tradeNo and the callback are forwarded; notificationId, paymentFlag and bizType are
		// accepted but none of them reaches the server.
		return payHelpOrder(tradeNo, callback);
	}

	/**
	 * Posts only the trade number to the help payment endpoint; unlike payOrderNow, no
	 * payment_flag is sent.
	 */
	public boolean payHelpOrder(final String tradeNo,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_order_pay_now");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("trade_no", tradeNo));

		String url = "apiv1/help/payment";
		Log.d(TAG, "url = " + url);

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							AccountPayResponse response = new AccountPayResponse();
							handleResponse(
									"account_order_pay_now",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("account_order_pay_now",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Pays several trades in one request whose body is JSON text written by hand instead of form
	 * parameters, sent through sendRequestWithBody, which takes no HTTP method argument.
	 */
	public boolean payCart(final String[] tradeNo, final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_order_pay_now");

		StringBuilder sb  = new StringBuilder();

		// The appends must keep this order: the comma separating the two keys is part of the
		// password literal, so the body is an object with a password key followed by a trade_nos
		// key.
		sb.append("{");
		sb.append("\"password\":").append("\"\",");
		// Whatever JsonUtil.toJSONString returns for the array is inserted verbatim as the value
		// of trade_nos, with no escaping or checks added here.
		sb.append("\"trade_nos\":").append(JsonUtil.toJSONString(tradeNo));
		sb.append("}");

		String url = "apiv1/cart/payment";
		Log.d(TAG, "url = " + url);

		sendRequestWithBody(url, sb.toString(), CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {
					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							AccountPayResponse response = new AccountPayResponse();
							handleResponse(
									"account_order_pay_now",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("account_order_pay_now",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});
		return true;
	}

	/**
	 * Returns void, unlike the methods above; posts one trade number to the wxpayforcash endpoint
	 * and reports under account_order_wx_pay with an OrderPayInfo result.
	 */
	public void payOrderByWxPay(final String tradeNo,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_order_wx_pay");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("trade_no", tradeNo));

		String url = "apiv1/pay/wxpayforcash";
		Log.d(TAG, "url = " + url);

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							OrderPayInfo response = new OrderPayInfo();
							handleResponse(
									"account_order_wx_pay", type,
									result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("account_order_wx_pay",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});
	}

	/**
	 * Uses the same endpoint and tag as payOrderByWxPay, so a listener sees the single and batch
	 * calls alike, but sends a body made of the serialized array alone, without the wrapping
	 * object payCart builds.
	 */
	public void payBatchByWxPay(final String[] tradeNo,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_order_wx_pay");

		String body = JsonUtil.toJSONString(tradeNo);

		String url = "apiv1/pay/wxpayforcash";
		Log.d(TAG, "url = " + url);

		// Appending "" turns a null return from toJSONString into the text "null"; for a non-null
		// string it changes nothing.
		sendRequestWithBody(url, body + "", CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							OrderPayInfo response = new OrderPayInfo();
							handleResponse(
									"account_order_wx_pay", type,
									result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("account_order_wx_pay",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});
	}

	/**
	 * Same shape as payOrderByWxPay, using the alipayforcash endpoint and the
	 * account_order_ali_pay tag.
	 */
	public void payOrderByAliPay(final String tradeNo,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_order_ali_pay");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("trade_no", tradeNo));

		String url = "apiv1/pay/alipayforcash";
		Log.d(TAG, "url = " + url);

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							OrderPayInfo response = new OrderPayInfo();
							handleResponse(
									"account_order_ali_pay", type,
									result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("account_order_ali_pay",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});
	}

	/**
	 * Batch form of payOrderByAliPay: the same endpoint receives the serialized trade number array
	 * as the whole body.
	 */
	public void payBatchByAliPay(final String[] tradeNo,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_order_ali_pay");

		String body = JsonUtil.toJSONString(tradeNo);

		String url = "apiv1/pay/alipayforcash";
		Log.d(TAG, "url = " + url);

		sendRequestWithBody(url, body + "", CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							OrderPayInfo response = new OrderPayInfo();
							handleResponse(
									"account_order_ali_pay", type,
									result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("account_order_ali_pay",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});

	}

	/**
	 * Same pattern as the other single-order payment methods, sending trade_no to apiv1/pay/ and
	 * reporting under account_order_union_pay with an OrderPayInfo result.
	 */
	public void payOrderByUnionPay(final String tradeNo,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_order_union_pay");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("trade_no", tradeNo));

		String url = "apiv1/pay/";
		Log.d(TAG, "url = " + url);

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							OrderPayInfo response = new OrderPayInfo();
							handleResponse(
									"account_order_union_pay",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("account_order_union_pay",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});
	}

	/**
	 * Batch form posting the serialized array as the body to the same path as payOrderByUnionPay,
	 * under the same tag.
	 */
	public void payBatchByUnionPay(final String[] tradeNo,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_order_union_pay");

		String body = JsonUtil.toJSONString(tradeNo);

		String url = "apiv1/pay/";
		Log.d(TAG, "url = " + url);

		sendRequestWithBody(url, body + "", CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							OrderPayInfo response = new OrderPayInfo();
							handleResponse(
									"account_order_union_pay",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("account_order_union_pay",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}
				});
	}

	/**
	 * A GET without parameters like queryBankList; the result is a DeliveryAddressList, the type
	 * the create, delete and update calls below also use for their results.
	 */
	public boolean queryDeliveryAddress(final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("query_delivery_address");

		String url = "apiv1/seckill/querydeliveryaddr";
		Log.d(TAG, "url = " + url);

		sendRequest(url, null, HttpMethod.GET, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("query_delivery_address",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							DeliveryAddressList response = new DeliveryAddressList();
							handleResponse(
									"query_delivery_address",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

				});

		return true;
	}

	/**
	 * Every field is always sent, each converted with + "", so a null argument arrives as the text
	 * "null"; is_default is a String passed through as text, not a boolean.
	 */
	public boolean createDeliveryAddress(String consignee, String contact,
			String full_addr, String is_default,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("create_delivery_address");

		String url = "apiv1/seckill/createdeliveryaddr";
		Log.d(TAG, "url = " + url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("delivery_consignee", consignee + ""));
		params.add(new BasicNameValuePair("delivery_contact", contact + ""));
		params.add(new BasicNameValuePair("delivery_full_addr", full_addr + ""));
		params.add(new BasicNameValuePair("delivery_is_default", is_default
				+ ""));

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("create_delivery_address",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							DeliveryAddressList response = new DeliveryAddressList();
							handleResponse(
									"create_delivery_address",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

				});

		return true;
	}

	/**
	 * Sends only the address id and, like the other address calls, reads the result as a
	 * DeliveryAddressList.
	 */
	public boolean deleteDeliveryAddress(String addr_id,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("delete_delivery_address");

		String url = "apiv1/seckill/deletedeliveryaddr";
		Log.d(TAG, "url = " + url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("delivery_addr_id", addr_id + ""));

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("delete_delivery_address",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							DeliveryAddressList response = new DeliveryAddressList();
							handleResponse(
									"delete_delivery_address",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

				});

		return true;
	}

	/**
	 * Partial update: consignee, contact and full_addr are sent only when non-null, while
	 * delivery_addr_id and delivery_is_default always go out, so a null is_default is sent as
	 * "null". For example ("7", null, "x", null, "1") sends delivery_addr_id=7, delivery_contact=x
	 * and delivery_is_default=1.
	 */
	public boolean updateDeliveryAddress(String addr_id, String consignee,
			String contact, String full_addr, String is_default,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("update_delivery_address");

		String url = "apiv1/seckill/updatedeliveryaddr";
		Log.d(TAG, "url = " + url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("delivery_addr_id", addr_id + ""));
		if (consignee != null)
			params.add(new BasicNameValuePair("delivery_consignee", consignee
					+ ""));
		if (contact != null)
			params.add(new BasicNameValuePair("delivery_contact", contact + ""));
		if (full_addr != null)
			params.add(new BasicNameValuePair("delivery_full_addr", full_addr
					+ ""));

		params.add(new BasicNameValuePair("delivery_is_default", is_default
				+ ""));

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("update_delivery_address",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							DeliveryAddressList response = new DeliveryAddressList();
							handleResponse(
									"update_delivery_address",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}

				});

		return true;
	}

	/**
	 * Pages notifications by maxId with the fixed count of 20, reading the result as
	 * NotificationResult.
	 */
	public boolean queryNotifications(final int maxId, final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();

		if (null != type)
			type.onStart2("query_notifications");

		String url = "apiv1/seckill/querynotification";
		Log.d(TAG, "url = " + url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// "" + maxId yields the same decimal text as the maxId + "" form used in the other
		// methods.
		params.add(new BasicNameValuePair("max_id", "" + maxId));
		params.add(new BasicNameValuePair("count", "20"));
		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("query_notifications",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							NotificationResult response = new NotificationResult();
							handleResponse("query_notifications",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Posts the business number under the key trade_biz_no and reads the answer as a
	 * TradePayResult under receive_my_goods.
	 */
	public boolean receiveMyGoods(String biz_no,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("receive_my_goods");

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("trade_biz_no", biz_no + ""));

		String url = "apiv1/seckill/delivery";
		Log.d(TAG, "url = " + url);

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("receive_my_goods",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							TradePayResult response = new TradePayResult();
							handleResponse("receive_my_goods",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Each of the four parameters is forced to text with + "", so any null argument becomes
	 * "null"; the result type TradePayResult is shared with receiveMyGoods, but the tag is its
	 * own.
	 */
	public boolean receiveMyMoney(String notification_id, String biz_no,
			String from_flag, String biz_flag,
			final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("receive_my_money");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("trade_biz_no", biz_no + ""));
		params.add(new BasicNameValuePair("from_flag", from_flag + ""));
		params.add(new BasicNameValuePair("biz_flag", biz_flag + ""));
		// notification_id travels under the key notifica_id, which is the name the request uses.
		params.add(new BasicNameValuePair("notifica_id", notification_id + ""));

		String url = "apiv1/seckill/collect";
		Log.d(TAG, "url = " + url);

		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("receive_my_money",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							TradePayResult response = new TradePayResult();
							handleResponse("receive_my_money",
									type, result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Flattens a CashRecord into form fields, posts them to the cash create endpoint and reads the
	 * result as CashInfo. onStart2 fires before any getter runs, so a null cashRecord throws a
	 * NullPointerException after the start was reported, and no onError follows.
	 */
	public boolean submitCash(CashRecord cashRecord,
			final WeakReference<HttpCallback> callback) {

		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("submit_cash");

		String url = "apiv1/cash/create";
		Log.d(TAG, "url = " + url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entity_id", cashRecord
				.getEntity_id() + ""));
		params.add(new BasicNameValuePair("gold_amount", cashRecord
				.getGold_amount() + ""));
		params.add(new BasicNameValuePair("rmb_amount",
				cashRecord.getRmb_amount() + ""));
		params.add(new BasicNameValuePair("card_user", cashRecord
				.getCard_user() + ""));
		params.add(new BasicNameValuePair("card_city", cashRecord
				.getCard_city() + ""));
		params.add(new BasicNameValuePair("card_number", cashRecord
				.getCard_number() + ""));
		params.add(new BasicNameValuePair("cash_status", cashRecord
				.getCash_status() + ""));
		params.add(new BasicNameValuePair("check_password", cashRecord
				.getCheck_password() + ""));
		params.add(new BasicNameValuePair("card_bank", cashRecord.getCard_bank()+""));
		params.add(new BasicNameValuePair("business_type",cashRecord.getBusiness_type()+""));
		// bank_code is the only field added without + "", so a null from getCard_bank_code is
		// passed as null rather than as the text "null".
		params.add(new BasicNameValuePair("bank_code",cashRecord.getCard_bank_code()));
		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("submit_cash", errorCode);
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String result) {
						HttpCallback type = callback.get();
						if (null != type) {
							CashInfo response = new CashInfo();
							handleResponse("submit_cash", type,
									result, response);
						}
						CommonAccountManager.super.removeRequest(this);
					}
				});

		return true;
	}

	/**
	 * Differs from every other call here: it passes CachePolicy.READ_NETWORK_ONLY where the rest
	 * pass READ_CACHE_IF_NEEDED, writes no log line and returns void.
	 */
	public void queryAccountAvatar(final WeakReference<HttpCallback> callback) {
		HttpCallback type = callback.get();
		if (null != type)
			type.onStart2("account_image");

		String path = "apiv1/account/avatar";
		sendRequest(path, null, HttpMethod.GET, CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onFailure(int errorCode, Exception e) {
						HttpCallback type = callback.get();
						if (null != type)
							type.onError("account_image",
									errorCode);
						CommonAccountManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String result) {
						// Success skips handleResponse and gives the listener the raw response
						// text through onComplete, with Boolean true and null as the second and
						// third arguments; no response object is built.
						HttpCallback type = callback.get();
						if (null != type)
							type.onComplete("account_image", Boolean.valueOf(true),
									null, result);
						CommonAccountManager.super.removeRequest(this);
					}
				});
	}

}
