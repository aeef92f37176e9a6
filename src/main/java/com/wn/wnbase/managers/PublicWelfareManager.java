/*
 * Each operation fills a form field list and passes it through the private post helper, which logs
 * the URL at debug level and sends POST through the inherited request. The tags are string
 * literals, not constants, so a screen must compare the exact spelling, such as "scanqrcode".
 * scanQrCode and claim are used in sequence: the first looks up a trade by its biz number, and
 * claim then sends that trade's number back.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import customer.account.AppSession;
import customer.account.StatusResponse;
import customer.catalog.TradeResponse;
import customer.catalog.WelfareListResponse;
import customer.catalog.WelfareResponse;
import customer.config.ApiPaths;
import customer.http.Request.CachePolicy;
import customer.order2.TradeStatusResult;
import customer.parse.DataParser.ParseResult;
import customer.task.TaskState;

/**
 * Requests of the public welfare (charity) products: the list by city, one product, buying it,
 * and the gift exchange by QR code. Each reports onStart2, then onComplete or onError, under the
 * tag the screens compare.
 */
public class PublicWelfareManager extends HttpDataManager {

    public PublicWelfareManager(TaskState taskState) {
        super(taskState);
    }

    /** One page of products in the city, starting after the first maxId already loaded. */
    public void queryPublicWelfareList(int maxId, String city, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("max_id", "" + maxId));
        // Page size is fixed at 20 here; a null city is sent as an empty field.
        params.add(new BasicNameValuePair("count", "20"));
        params.add(new BasicNameValuePair("city", city == null ? "" : city));
        post(ApiPaths.publicWelfareListPath, params, "queryPublicWelfareList", new WelfareListResponse(), callbackRef);
    }

    public void queryPublicWelfareDetail(String productId, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("product_id", "" + productId));
        // Starts from the tracked device position, then uses the session's chosen address instead
        // when one is set, so a picked address overrides the tracked location.
        double lat = LocationTracker.getInstance().getLatitude();
        double lng = LocationTracker.getInstance().getLongitude();
        if (AppSession.getInstance().currentAddressInfo != null) {
            lat = AppSession.getInstance().currentAddressInfo.getLat();
            lng = AppSession.getInstance().currentAddressInfo.getLng();
        }
        // The longitude goes out under the key lng here.
        params.add(new BasicNameValuePair("lng", "" + lng));
        params.add(new BasicNameValuePair("lat", "" + lat));
        post(ApiPaths.publicWelfarePath, params, "queryPublicWelfareDetail", new WelfareResponse(), callbackRef);
    }

    /** Buys amount of the product; the reply carries the trade to pay. */
    public void purchasePublicWelfare(String productId, String entityId, String entityAccountId, String amount,
                                      WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Each argument is concatenated into text, so a null string argument would be sent as
        // "null".
        params.add(new BasicNameValuePair("product_id", "" + productId));
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        params.add(new BasicNameValuePair("entity_account_id", "" + entityAccountId));
        params.add(new BasicNameValuePair("purchase_amount", "" + amount));
        // Tagged "PublicWelfarePurchase"; the reply parses into TradeStatusResult.
        post("apiv1/spotproduct/purchase", params, "PublicWelfarePurchase", new TradeStatusResult(), callbackRef);
    }

    /**
     * Same request and tag as purchasePublicWelfare, under a second name.
     */
    public void purchaseWelfare(String productId, String entityId, String entityAccountId, String amount,
                                WeakReference<HttpCallback> callbackRef) {
        purchasePublicWelfare(productId, entityId, entityAccountId, amount, callbackRef);
    }

    /** Looks up the gift trade of a scanned QR code. */
    public void scanQrCode(String bizNo, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only the scanned number is sent; the reply parses into TradeResponse.
        params.add(new BasicNameValuePair("biz_no", "" + bizNo));
        post(ApiPaths.scanQrCodePath, params, "scanqrcode", new TradeResponse(), callbackRef);
    }

    /** Exchanges the gift of the trade found by scanQrCode. */
    public void claim(String tradeBizNo, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("trade_biz_no", "" + tradeBizNo));
        // Sent under trade_biz_no, and the reply parses into a plain StatusResponse.
        post(ApiPaths.spotProductClaimPath, params, "claim", new StatusResponse(), callbackRef);
    }

    private <T extends ParseResult> void post(String url, List<NameValuePair> params, final String tag, final T result,
                                             final WeakReference<HttpCallback> callbackRef) {
        // Logs each URL at debug level before sending, so every call here shows in the log.
        Log.d("PublicWelfareManager", "url = " + url);
        request(url, params, HttpMethod.POST, tag, result, callbackRef);
    }
}
