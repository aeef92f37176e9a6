/*
 * Queries coupon details and places coupon purchases through the inherited sendRequest. Each call
 * reports onStart2, then either handleResponse or onError under a fixed tag, to a weakly held
 * HttpCallback. The detail query adds a latitude and longitude, taken from the session's current
 * address when one is set and otherwise from LocationTracker. Both methods return true as soon as
 * the request has been handed off; they do not wait for the outcome.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import com.wn.wnbase.util.HttpUtil;
import customer.account.AppSession;
import customer.catalog.CouponDetailsResponse;
import customer.http.Request;
import customer.order2.TradeStatusResult;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CouponsManager extends HttpDataManager {

    public CouponsManager(TaskState state) {
        super(state);
    }

    /**
     * Looks up one coupon by id under the tag "coupons_query_with_id". The body is parsed into a
     * CouponDetailsResponse.
     */
    public boolean queryCouponById(int couponId, final WeakReference<HttpCallback> callbackRef){
        HttpCallback cb = callbackRef.get();
        if(cb != null){
            cb.onStart2("coupons_query_with_id");
        }

        double lat = 0.0;
        double lng = 0.0;

        // A chosen address in the session takes precedence over the tracked device location.
        if (AppSession.getInstance().currentAddressInfo == null) {
            lat = LocationTracker.getInstance().getLatitude();
            lng = LocationTracker.getInstance().getLongitude();
        } else {
            lat = AppSession.getInstance().currentAddressInfo.getLat();
            lng = AppSession.getInstance().currentAddressInfo.getLng();
        }

        // A raw List is used, so nothing checks at compile time that it holds only name-value
        // pairs.
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("coupon_id", "" + couponId));
        // Coordinates are sent as Java's double text, for example 31.2 becomes "31.2".
        nameValuePairs.add(new BasicNameValuePair("lat", "" + lat));
        nameValuePairs.add(new BasicNameValuePair("lng", "" + lng));

        String url = "apiv1/coupon/query";

        Log.d("CouponsManager", "url = " + url);
        super.sendRequest(url, nameValuePairs, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String data) {
                HttpCallback cb = callbackRef.get();

                if (cb != null) {
                    CouponDetailsResponse response = new CouponDetailsResponse();
                    CouponsManager.this.handleResponse("coupons_query_with_id", cb, data, response);
                }

                CouponsManager.super.removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    cb.onError("coupons_query_with_id", statusCode);
                }

                CouponsManager.super.removeRequest(this);
            }
        });
        // No path in this method returns false, so the returned value carries no outcome
        // information.
        return true;
    }

    /**
     * Submits a coupon purchase under the tag "purchase_voucher". The body is parsed into a
     * TradeStatusResult.
     */
    public boolean purchaseCoupon(String couponId, String entityId, String entityAccountId, String purchaseAmount, final WeakReference<HttpCallback> callbackRef) {

        HttpCallback cb = callbackRef.get();
        if (cb != null) {
            cb.onStart2("purchase_voucher");
        }

        List nameValuePairs = new ArrayList();
        // String concatenation turns a null argument into the text "null" rather than omitting the
        // parameter. The same applies to each of the four fields.
        nameValuePairs.add(new BasicNameValuePair("coupon_id", "" + couponId));
        nameValuePairs.add(new BasicNameValuePair("entity_id", "" + entityId));
        nameValuePairs.add(new BasicNameValuePair("entity_account_id", "" + entityAccountId));
        nameValuePairs.add(new BasicNameValuePair("purchase_amount", "" + purchaseAmount));

        String url = "apiv1/coupon/purchase";

        Log.d("CouponsManager", "url = " + url);
        // The purchase POST passes the same READ_CACHE_IF_NEEDED policy as the read-only queries.
        super.sendRequest(url, nameValuePairs, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String data) {
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    TradeStatusResult response = new TradeStatusResult();
                    CouponsManager.this.handleResponse("purchase_voucher", cb, data, response);
                }

                CouponsManager.super.removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception data) {
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    cb.onError("purchase_voucher", statusCode);
                }

                // As on success, removeRequest runs even when the callback has been collected.
                CouponsManager.super.removeRequest(this);
            }
        });

        return true;
    }
}
