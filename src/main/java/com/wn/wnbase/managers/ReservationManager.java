/*
 * Builds form parameters for reservation products, orders, upload tokens and order comments, and
 * sends each one through the inherited sendRequest. Every public method takes the same path. It
 * collects name/value pairs, calls onStart2 on the caller's callback if that callback is still
 * reachable, and sends the request. The anonymous ResponseCallback then either passes the body and
 * a new, empty response object of the expected type to handleResponse, or reports the status code
 * through onError, and both branches end with removeRequest(this). Callbacks are held only through
 * WeakReference and read again at each step, so a caller that has been collected receives nothing.
 * Each method's string tag labels all three callback events, which lets one callback serve several
 * request kinds.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;
import customer.account.UploadResponse;
import customer.http.Request.CachePolicy;
import customer.model.ProductInfo;
import customer.order2.TradeStatusResult;
import customer.response2.CouponCommentResponse;
import customer.response2.ProductDetailResponse;
import customer.response2.ProductListResponse;
import customer.response2.ProductReservationResponse;
import customer.response2.ProductStatusResponse;
import customer.response2.ProductSummaryResponse;
import customer.response2.ProductUpdateResponse;
import customer.task.TaskState;

/**
 * 预约相关
 */
public class ReservationManager extends HttpDataManager {

	/**
	 * The task state goes straight to HttpDataManager; this class adds no fields of its own, so
	 * each method depends only on its arguments and the inherited request helpers.
	 */
	public ReservationManager(TaskState state) {
		super(state);
	}

	/**
	 * 创建产品
	 * 
	 * @param productInfo
	 *            创建的产品属性
	 */
	public void createReservation(ProductInfo productInfo,
			final WeakReference<HttpCallback> callbackRef) {
		// The tag is given to onStart2, handleResponse and onError, so a shared callback can tell
		// this create request apart; callers compare against this exact text.
		String TAG = "Reservation_create";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("product_name", productInfo
				.getProduct_name()));
		params.add(new BasicNameValuePair("product_desc", productInfo
				.getProduct_desc()));
		params.add(new BasicNameValuePair("product_price", productInfo
				.getProduct_price()));
		// Concatenation turns the getter's value into its string form, while the booking time
		// fields below are passed on exactly as ProductInfo returns them.
		params.add(new BasicNameValuePair("product_start_time", ""
				+ productInfo.getProduct_start_time()));
		params.add(new BasicNameValuePair("product_end_time", ""
				+ productInfo.getProduct_end_time()));
		params.add(new BasicNameValuePair("booking_start_time", productInfo
				.getBooking_start_time()));
		params.add(new BasicNameValuePair("booking_end_time", productInfo
				.getBooking_end_time()));
		params.add(new BasicNameValuePair("booking_service_start_time",
				productInfo.getBooking_service_start_time()));
		params.add(new BasicNameValuePair("booking_service_end_time",
				productInfo.getBooking_service_end_time()));
		params.add(new BasicNameValuePair("product_entity_id", ""
				+ productInfo.getProduct_entity_id()));
		params.add(new BasicNameValuePair("product_category_code", ""
				+ productInfo.getProduct_category_code()));
		// Only a value of exactly 1 is sent as "1"; any other value, such as 0, 2 or -1, is sent
		// as "0".
		params.add(new BasicNameValuePair("product_is_home_service",
				(productInfo.getProduct_is_home_service() == 1 ? "1" : "0")));
		params.add(new BasicNameValuePair("product_note", productInfo
				.getProduct_note()));
		params.add(new BasicNameValuePair("booking_service_time_flag", ""
				+ productInfo.getBooking_service_time_flag()));

		// The images field is added only when there is at least one image, which also stops the
		// later deleteCharAt from removing the opening bracket; with no images the key is left out
		// entirely.
		if (productInfo.getProduct_images() != null
				&& productInfo.getProduct_images().length > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (String itemImage : productInfo.getProduct_images()) {
				sb.append("\"");
				// Only the part after the last slash is kept, so a full path or URL becomes its
				// file name: "dir/sub/a.jpg" gives "a.jpg", and "b.png", which has no slash, is
				// used whole.
				if (itemImage.contains("/")) {
					sb.append(itemImage.substring(
							itemImage.lastIndexOf("/") + 1, itemImage.length()));
				} else {
					sb.append(itemImage);
				}
				sb.append("\",");
			}
			// Each element was written with a trailing comma, and removing the last character
			// drops the final one, so "x/a.jpg" and "b.png" yield ["a.jpg","b.png"].
			sb.deleteCharAt(sb.length() - 1);
			sb.append("]");
			params.add(new BasicNameValuePair("product_images", sb.toString()));
		}

		// The weak reference may already be cleared if the caller was collected, so the start
		// notice is skipped rather than failing, and the request is still sent.
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2(TAG);
		}

		String url = "apiv1/booking/create";
		Log.d("ReservationManager", "url = " + url);
		super.sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String content) {
						// The reference is read again because the reply arrives later and the
						// caller may be gone by then; the body is parsed into a
						// ProductUpdateResponse.
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							ProductUpdateResponse rs = new ProductUpdateResponse();
							handleResponse(TAG, callback, content, rs);
						}
						// removeRequest runs whether or not a callback was delivered, so a
						// finished request is released even after its caller has been collected.
						removeRequest(this);
					}

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							// Only the status code and tag reach the caller; the exception itself
							// is not passed on.
							callback.onError(TAG, statusCode);
						}
						removeRequest(this);
					}

				});

	}

	/**
	 * 更新产品附加信息
	 * 
	 * @param productInfo
	 *            更新的产品属性
	 */
	public void updateReservation(ProductInfo productInfo,
			final WeakReference<HttpCallback> callbackRef) {
		// Sends the same fields as createReservation with product_id added first, to the update
		// endpoint, and parses the reply into a ProductSummaryResponse under this tag.
		String TAG = "Reservation_update";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("product_id", productInfo
				.getProduct_id()));
		params.add(new BasicNameValuePair("product_name", productInfo
				.getProduct_name()));
		params.add(new BasicNameValuePair("product_desc", productInfo
				.getProduct_desc()));
		params.add(new BasicNameValuePair("product_price", productInfo
				.getProduct_price()));
		params.add(new BasicNameValuePair("product_start_time", ""
				+ productInfo.getProduct_start_time()));
		params.add(new BasicNameValuePair("product_end_time", ""
				+ productInfo.getProduct_end_time()));
		params.add(new BasicNameValuePair("booking_start_time", productInfo
				.getBooking_start_time()));
		params.add(new BasicNameValuePair("booking_end_time", productInfo
				.getBooking_end_time()));
		params.add(new BasicNameValuePair("booking_service_start_time",
				productInfo.getBooking_service_start_time()));
		params.add(new BasicNameValuePair("booking_service_end_time",
				productInfo.getBooking_service_end_time()));
		params.add(new BasicNameValuePair("product_entity_id", ""
				+ productInfo.getProduct_entity_id()));
		params.add(new BasicNameValuePair("product_category_code", ""
				+ productInfo.getProduct_category_code()));
		params.add(new BasicNameValuePair("product_is_home_service",
				(productInfo.getProduct_is_home_service() == 1 ? "1" : "0")));
		params.add(new BasicNameValuePair("product_note", productInfo
				.getProduct_note()));
		params.add(new BasicNameValuePair("booking_service_time_flag", ""
				+ productInfo.getBooking_service_time_flag()));
		// Uses the same image rule as createReservation: the names after the last slash are joined
		// into a bracketed, quoted list, and the key is omitted when the array is null or empty.
		if (productInfo.getProduct_images() != null
				&& productInfo.getProduct_images().length > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (String itemImage : productInfo.getProduct_images()) {
				sb.append("\"");
				if (itemImage.contains("/")) {
					sb.append(itemImage.substring(
							itemImage.lastIndexOf("/") + 1, itemImage.length()));
				} else {
					sb.append(itemImage);
				}
				sb.append("\",");
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append("]");
			params.add(new BasicNameValuePair("product_images", sb.toString()));
		}

		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2(TAG);
		}

		String url = "apiv1/booking/update";
		Log.d("ReservationManager", "url = " + url);
		super.sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							ProductSummaryResponse rs = new ProductSummaryResponse();
							handleResponse(TAG, callback, content, rs);
						}
						removeRequest(this);
					}

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							callback.onError(TAG, statusCode);
						}
						removeRequest(this);
					}

				});

	}

	/**
	 * 暂停产品
	 * 
	 * @param productId
	 *            产品id
	 */
	public void suspendReservation(String productId,
			final WeakReference<HttpCallback> callbackRef) {
		// The tag for suspension is "Reservation_stop"; callers must check for this text, not for
		// a name derived from the method.
		String TAG = "Reservation_stop";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A null productId becomes the text "null" through concatenation rather than failing here.
		params.add(new BasicNameValuePair("product_id", "" + productId));

		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2(TAG);
		}

		String url = "apiv1/booking/suspend";
		Log.d("ReservationManager", "url = " + url);
		super.sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							// The suspend reply is parsed into a ProductDetailResponse.
							ProductDetailResponse rs = new ProductDetailResponse();
							handleResponse(TAG, callback, content, rs);
						}
						removeRequest(this);
					}

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							callback.onError(TAG, statusCode);
						}
						removeRequest(this);
					}

				});

	}

	/**
	 * 下架产品
	 * 
	 * @param productId
	 *            产品id
	 */
	public void closeReservation(String productId,
			final WeakReference<HttpCallback> callbackRef) {
		// Closing uses the tag "Reservation_delete", and its reply is parsed into a
		// ProductStatusResponse.
		String TAG = "Reservation_delete";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("product_id", "" + productId));

		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2(TAG);
		}

		String url = "apiv1/booking/close";
		Log.d("ReservationManager", "url = " + url);
		super.sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							ProductStatusResponse rs = new ProductStatusResponse();
							handleResponse(TAG, callback, content, rs);
						}
						removeRequest(this);
					}

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							callback.onError(TAG, statusCode);
						}
						removeRequest(this);
					}

				});

	}

	/**
	 * 依据productId查询产品
	 * 
	 * @param productId
	 *            产品id
	 */
	public void queryReservationById(int productId, double lng, double lat,
			final WeakReference<HttpCallback> callbackRef) {
		String TAG = "Reservation_query_id";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("product_id", "" + productId));
		// Coordinates are sent as Double.toString text, so 116.4 becomes "116.4", while values
		// whose magnitude is below 0.001 appear in exponent form, such as "1.0E-4".
		params.add(new BasicNameValuePair("lng", "" + lng));
		params.add(new BasicNameValuePair("lat", "" + lat));

		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2(TAG);
		}

		String url = "apiv1/booking/query";
		Log.d("ReservationManager", "url = " + url);
		super.sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							// The reply to a single-product query is parsed into a
							// ProductReservationResponse.
							ProductReservationResponse rs = new ProductReservationResponse();
							handleResponse(TAG, callback, content, rs);
						}
						removeRequest(this);
					}

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							callback.onError(TAG, statusCode);
						}
						removeRequest(this);
					}

				});

	}

	/**
	 * 分页查询某个实体的产品，每页20条
	 * 
	 * @param entityId
	 *            档口或者个人Id
	 * @param maxId
	 *            当前页最大的产品id
	 */
	public void queryReservationProducts(int entityId, int maxId,
			final WeakReference<HttpCallback> callbackRef) {
		String TAG = "Reservation_query";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entity_id", "" + entityId));
		params.add(new BasicNameValuePair("max_id", "" + maxId));
		// Page size is fixed at 20, and the caller controls paging only through maxId; for
		// example, entityId 7 and maxId 0 send entity_id=7, max_id=0 and count=20.
		params.add(new BasicNameValuePair("count", "20"));

		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2(TAG);
		}

		String url = "apiv1/booking/queryproduct";
		Log.d("ReservationManager", "url = " + url);
		super.sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							// A page of products is parsed into a ProductListResponse.
							ProductListResponse rs = new ProductListResponse();
							handleResponse(TAG, callback, content, rs);
						}
						removeRequest(this);
					}

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							callback.onError(TAG, statusCode);
						}
						removeRequest(this);
					}

				});

	}

	/* 交易相关-订单操作 */
	/**
	 * 下单
	 * 
	 * @param productId
	 *            产品id
	 * @param entityId
	 *            实体id
	 * @param entityAccountId
	 *            实体账户id
	 * @param purchaseAmount
	 *            购买数量
	 * @param deliveryAddrId
	 *            配送地址id
	 */
	public void purchaseReservation(int productId, int entityId,
			int entityAccountId, int purchaseAmount, int deliveryAddrId,
			final WeakReference<HttpCallback> callbackRef) {
		String TAG = "Reservation_purchase";
		// Unlike the product methods, the start notice comes before the parameters are built;
		// building them only concatenates ints and cannot fail, so this order does not change the
		// outcome.
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2(TAG);
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("product_id", "" + productId));
		params.add(new BasicNameValuePair("entity_id", "" + entityId));
		params.add(new BasicNameValuePair("entity_account_id", ""
				+ entityAccountId));
		params.add(new BasicNameValuePair("purchase_amount", ""
				+ purchaseAmount));
		params.add(new BasicNameValuePair("delivery_addr_id", ""
				+ deliveryAddrId));

		String url = "apiv1/booking/purchase";
		Log.d("ReservationManager", "url = " + url);
		// This order request passes READ_CACHE_IF_NEEDED instead of the READ_NETWORK_ONLY used by
		// the product calls, and its reply is read as a TradeStatusResult.
		super.sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							TradeStatusResult rs = new TradeStatusResult();
							handleResponse(TAG, callback, content, rs);
						}
						removeRequest(this);
					}

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							callback.onError(TAG, statusCode);
						}
						removeRequest(this);
					}

				});

	}

	/**
	 * 获取七牛上传的token
	 */
	public void fetchQiniuToken(final String imagePath,
			final WeakReference<HttpCallback> callbackRef) {
		// Requests an upload token by GET with a null parameter list; unlike the other methods, it
		// writes no debug log of the URL.
		String TAG = "qinniu_token";
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2(TAG);
		}

		String url = "apiv1/image/uploadtoken";
		super.sendRequest(url, null, HttpMethod.GET, CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							UploadResponse rs = new UploadResponse();
							// The caller's image path is stored on the response before parsing, so
							// each token comes back paired with the image it was requested for,
							// even when several uploads share one callback.
							rs.imagePath = imagePath;
							handleResponse(TAG, callback, content, rs);
						}
						removeRequest(this);
					}

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							callback.onError(TAG, statusCode);
						}
						removeRequest(this);
					}

				});

	}

	/****** 订单评价 **********/
	public void createComment(String tradeNo, String commentStar,
			String commentContent, final WeakReference<HttpCallback> callbackRef) {
		String TAG = "create_comment";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The trade number, star rating and content are sent exactly as the caller's strings, with
		// no checks or conversion.
		params.add(new BasicNameValuePair("trade_no", tradeNo));
		params.add(new BasicNameValuePair("comment_star", commentStar));
		params.add(new BasicNameValuePair("comment_content", commentContent));

		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2(TAG);
		}

		String url = "apiv1/booking/createcomment";
		Log.d("ReservationManager", "url = " + url);
		// Like purchaseReservation, this uses READ_CACHE_IF_NEEDED, and its reply is parsed into a
		// CouponCommentResponse under the tag "create_comment".
		super.sendRequest(url, params, HttpMethod.POST,
				CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							CouponCommentResponse rs = new CouponCommentResponse();
							handleResponse(TAG, callback, content, rs);
						}
						removeRequest(this);
					}

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							callback.onError(TAG, statusCode);
						}
						removeRequest(this);
					}

				});
	}
}
