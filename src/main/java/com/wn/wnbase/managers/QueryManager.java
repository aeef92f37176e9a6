/*
 * Entity-scoped queries built on HttpDataManager. Each method sends entity_id as a decimal string
 * in a POST (eid 42 becomes entity_id=42), calls the caller's onStart2 with the method's tag, and
 * wraps the caller in an HttpUtil.HttpCallback that re-reads the WeakReference when the reply
 * comes. A success is parsed into a fresh response object through handleResponse, a failure goes
 * to onError with the status code, and both paths deregister through removeRequest. Callers tell
 * results apart by comparing the tag with the public static tag fields.
 */
package com.wn.wnbase.managers;

import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import customer.response2.ProductListResponse;
import customer.http.Request.CachePolicy;
import customer.coupon.response.CouponListResponse;
import customer.latest.LatestMessagesResponse;
import customer.task.TaskState;

public class QueryManager extends HttpDataManager {

    public QueryManager(TaskState taskState) {
        super(taskState);
    }

    /**
     * The tag fields are not final. Each call copies the current value into a local, so
     * reassigning a field only affects later calls.
     */
    public static String querySeckillTag = "query_seckill";
    public boolean queryLatest(int eid, WeakReference<HttpCallback> callback) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String eidStr = "" + eid;
        params.add(new BasicNameValuePair("entity_id", eidStr));
        final String tag = querySeckillTag;
        HttpCallback backCall = callback.get();
        if (backCall != null) {
            backCall.onStart2(tag);
        }
        sendRequest("apiv1/entity/querylatest", params, HttpMethod.POST,
                CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback2 = callback.get();
                        if (callback2 != null) {
                            callback2.onError(tag, statusCode);
                        }
                        // this is the same callback object that sendRequest registered, so
                        // removing it drops exactly this query's entry.
                        removeRequest(this);
                    }

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpCallback callback2 = callback.get();
                        if (callback2 != null) {
                            // A new response object per reply, because handleResponse fills it in
                            // place and then hands it to the caller.
                            LatestMessagesResponse orderCreateResponse = new LatestMessagesResponse();
                            handleResponse(tag, callback2, response,
                                    orderCreateResponse);
                        }
                        removeRequest(this);
                    }
                });
        // Returns true as soon as the request is handed off; the outcome arrives only through the
        // callback.
        return true;
    }

    public static String productQueryTag = "query_product";
    /**
     * Same flow as queryLatest against the product endpoint, parsed as ProductListResponse. Always
     * returns true.
     */
    public boolean queryProduct(int eid, WeakReference<HttpCallback> callback) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String eidStr = "" + eid;
        params.add(new BasicNameValuePair("entity_id", eidStr));
        final String tag = productQueryTag;
        HttpCallback backCall = callback.get();
        if (backCall != null) {
            backCall.onStart2(tag);
        }
        sendRequest("apiv1/product/queryproduct", params, HttpMethod.POST,
                CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback2 = callback.get();
                        if (callback2 != null) {
                            callback2.onError(tag, statusCode);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpCallback callback2 = callback.get();
                        if (callback2 != null) {
                            // Fully qualified because the imported ProductListResponse comes from
                            // customer.response2; this query parses into the customer.response3
                            // class instead.
                            customer.response3.ProductListResponse productResponse = new customer.response3.ProductListResponse();
                            handleResponse(tag, callback2, response,
                                    productResponse);
                        }
                        removeRequest(this);
                    }
                });
        return true;
    }

    public static String couponQueryTag = "query_coupon";
    /**
     * Same flow as queryLatest against the coupon endpoint, parsed as CouponListResponse, but
     * returns nothing.
     */
    public void queryCoupon(int eid, WeakReference<HttpCallback> callback) {
        final String tag = couponQueryTag;
        HttpCallback backCall = callback.get();
        if (backCall != null) {
            backCall.onStart2(tag);
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String eidStr = "" + eid;
        params.add(new BasicNameValuePair("entity_id", eidStr));
        sendRequest("apiv1/coupon/querycoupon", params, HttpMethod.POST,
                CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback2 = callback.get();
                        if (callback2 != null) {
                            callback2.onError(tag, statusCode);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpCallback callback2 = callback.get();
                        if (callback2 != null) {
                            CouponListResponse couponListResponse = new CouponListResponse();
                            handleResponse(tag, callback2, response,
                                    couponListResponse);
                        }
                        removeRequest(this);
                    }
                });
    }

    public static String bookingQueryTag = "query_book_service";
    /**
     * Unlike the other three queries, this one uses READ_NETWORK_ONLY, and its reply is parsed
     * with the imported customer.response2 ProductListResponse.
     */
    public void queryBooking(int eid, WeakReference<HttpCallback> callback) {
        final String tag = bookingQueryTag;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String eidStr = "" + eid;
        params.add(new BasicNameValuePair("entity_id", eidStr));
        HttpCallback backCall = callback.get();
        if (backCall != null) {
            backCall.onStart2(tag);
        }
        // The path ends in queryproduct under booking, which differs from the product path used by
        // queryProduct.
        sendRequest("apiv1/booking/queryproduct", params, HttpMethod.POST,
                CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback2 = callback.get();
                        if (callback2 != null) {
                            callback2.onError(tag, statusCode);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpCallback callback2 = callback.get();
                        if (callback2 != null) {
                            ProductListResponse productList = new ProductListResponse();
                            handleResponse(tag, callback2, response, productList);
                        }
                        removeRequest(this);
                    }
                });
    }
}
