/*
 * Sends coupon requests through the inherited sendRequest: look up a coupon by id and position,
 * list an entity's coupons a page at a time, close a coupon, create one, and fetch an image upload
 * token. Each method reports its start with onStart2 and a fixed operation tag. Its anonymous
 * HttpUtil.HttpCallback then either calls onError with the HTTP status or passes the body and a
 * new response object of the matching type to handleResponse, and finally calls removeRequest with
 * itself. The caller's HttpCallback is reached only through the WeakReference, which is read again
 * on completion. A callback collected in the meantime receives nothing, while the request still
 * finishes and is removed.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import customer.coupon.model2.Coupon;
import customer.coupon.response.CouponIdResponse;
import customer.coupon.response.CouponLastUpdateResponse;
import customer.coupon.response.CouponListResponse;
import customer.coupon.response.CouponResponse;
import customer.http.Request.CachePolicy;
import customer.task.TaskState;
import customer.account.UploadResponse;
import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles voucher related http requests.
 */
public class VouchersManager extends HttpDataManager {
    public VouchersManager(TaskState handler) {
        super(handler);
    }

    /**
     * Sends the coupon id together with the caller's position as lng and lat, using Java's
     * double-to-text form, for example 121.47 becomes "121.47". A null vouchersId is sent as the
     * text "null". The reply is parsed into a CouponResponse under the "query_vouchers_id" tag.
     */
    public void verifyVouchers(String vouchersId, double courrentLongitude, double courrentLatitude,
            final WeakReference<HttpCallback> callbackRef) {
        String requestUrl = "apiv1/coupon/query";
        HttpCallback callback = callbackRef.get();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("coupon_id", "" + vouchersId));
        nameValuePairs.add(new BasicNameValuePair("lng", "" + courrentLongitude));
        nameValuePairs.add(new BasicNameValuePair("lat", "" + courrentLatitude));

        // Called after the parameters are built but before anything is sent, so the start notice
        // comes before any error or result.
        if (callback != null) {
            callback.onStart2("query_vouchers_id");
        }

        Log.d("VouchersManager", "url = " + requestUrl);

        sendRequest(requestUrl, nameValuePairs, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {

            @Override
            public void onFailure(int status, Exception ex) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError("query_vouchers_id", status);
                }
                // Called after notifying and outside the null check, so removeRequest receives
                // this callback after both outcomes.
                removeRequest(this);
            }

            @Override
            public void onSuccess(int status, String content) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    CouponResponse response = new CouponResponse();
                    handleResponse("query_vouchers_id", callback, content, response);
                }

                removeRequest(this);
            }
        });

    }

    /**
     * Requests one page of an entity's coupons. max_id and count are passed through unchecked as
     * decimal strings, and the reply becomes a CouponListResponse.
     */
    public void queryCoupons(int entityId, int max_id, int count, final WeakReference<HttpCallback> callbackRef) {
        String requestUrl = "apiv1/coupon/querycoupon";

        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2("query_vouchers");
        }

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("entity_id", "" + entityId));
        nameValuePairs.add(new BasicNameValuePair("max_id", "" + max_id));
        nameValuePairs.add(new BasicNameValuePair("count", "" + count));

        Log.d("VouchersManager", "url = " + requestUrl);

        // Uses READ_CACHE_IF_NEEDED where close and create use READ_NETWORK_ONLY, so how this
        // request is answered depends on the cache handling behind sendRequest.
        sendRequest(requestUrl, nameValuePairs, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

            @Override
            public void onFailure(int status, Exception ex) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError("query_vouchers", status);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int status, String content) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    CouponListResponse response = new CouponListResponse();
                    handleResponse("query_vouchers", callback, content, response);
                }
                removeRequest(this);
            }
        });
    }

    /**
     * coupon_id is sent as given, and the reply is parsed into a CouponIdResponse under the
     * "stop_vouchers" tag.
     */
    public void closeVouchers(String coupon_id, final WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("coupon_id", coupon_id));
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2("stop_vouchers");
        }

        String requestUrl = "apiv1/coupon/close";
        Log.d("VouchersManager", "url = " + requestUrl);

        sendRequest(requestUrl, nameValuePairs, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int status, Exception ex) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("stop_vouchers", status);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onSuccess(int status, String content) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            CouponIdResponse response = new CouponIdResponse();
                            handleResponse("stop_vouchers", callback, content, response);
                        }
                        removeRequest(this);
                    }
                });
    }

    /**
     * Flattens a Coupon into form fields. The string getters are passed as they are, while the
     * amount, time and personal-amount values are turned into text with "" +. The reply is read as
     * a CouponLastUpdateResponse.
     */
    public void createVouchers(Coupon coupon, final WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("coupon_name", coupon.getCoupon_name()));
        nameValuePairs.add(new BasicNameValuePair("coupon_desc", coupon.getCoupon_desc()));
        nameValuePairs.add(new BasicNameValuePair("coupon_cost_price", coupon.getCoupon_cost_price()));
        nameValuePairs.add(new BasicNameValuePair("coupon_present_price", coupon.getCoupon_present_price()));
        nameValuePairs.add(new BasicNameValuePair("coupon_amount", "" + coupon.getCoupon_amount()));
        nameValuePairs.add(new BasicNameValuePair("coupon_start_time", "" + coupon.getCoupon_start_time()));
        nameValuePairs.add(new BasicNameValuePair("coupon_end_time", "" + coupon.getCoupon_end_time()));
        nameValuePairs.add(new BasicNameValuePair("coupon_entity_id", coupon.getCoupon_entity_id()));

        // Only the first entry of getCoupon_images is sent; an empty array throws
        // ArrayIndexOutOfBoundsException here, before onStart2 is reached.
        String imagePaths = coupon.getCoupon_images()[0];
        // Keeps only the text after the last slash and wraps it as a one-element JSON array, for
        // example "/sdcard/pics/a.jpg" becomes "a.jpg" and then ["a.jpg"]. A name without a slash
        // is wrapped unchanged.
        imagePaths = imagePaths.contains("/") ? imagePaths.substring(imagePaths.lastIndexOf("/") + 1, imagePaths.length()) : imagePaths;
        imagePaths = "[\"" + imagePaths + "\"]";
        nameValuePairs.add(new BasicNameValuePair("coupon_images", imagePaths));
        nameValuePairs.add(new BasicNameValuePair("coupon_personal_amount", "" + coupon.getCoupon_personal_amount()));
        nameValuePairs.add(new BasicNameValuePair("coupon_note", coupon.getCoupon_notice()));

        // onStart2 comes only after every field has been read from the coupon.
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2("create_vouchers");
        }
        String requestUrl = "apiv1/coupon/create";
        Log.d("VouchersManager", "url = " + requestUrl);

        sendRequest(requestUrl, nameValuePairs, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int status, Exception ex) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("create_vouchers", status);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onSuccess(int status, String content) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            CouponLastUpdateResponse response = new CouponLastUpdateResponse();
                            handleResponse("create_vouchers", callback, content, response);
                        }
                        removeRequest(this);
                    }
                });
    }

    /**
     * Uses the same token endpoint and "qinniu_token" tag as AvatarManager.fetchUploadToken, but
     * with READ_CACHE_IF_NEEDED. imagePath is not sent; it is only attached to the UploadResponse
     * so the completion handler knows which image the token belongs to.
     */
    public void fetchUploadToken(final String imagePath, final WeakReference<HttpCallback> callbackRef) {
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2("qinniu_token");
        }

        String requestUrl = "apiv1/image/uploadtoken";
        Log.d("VouchersManager", "url = " + requestUrl);

        sendRequest(requestUrl, null, HttpMethod.GET, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

            @Override
            public void onFailure(int status, Exception ex) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError("qinniu_token", status);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int status, String content) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    UploadResponse response = new UploadResponse();
                    // Set before handleResponse so the path is already on the response object when
                    // it is handed over.
                    response.imagePath = imagePath;
                    handleResponse("qinniu_token", callback, content, response);
                }
                removeRequest(this);
            }
        });
    }
}
