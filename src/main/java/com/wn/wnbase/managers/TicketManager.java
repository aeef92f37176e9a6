/*
 * Calls the coupon endpoints: listing the user's coupons a page at a time, fetching one coupon's
 * detail, scanning and confirming a coupon by its business number, and posting a comment. Each
 * method builds form parameters, tells the caller's callback that a tagged request has started,
 * logs the endpoint path, and sends a POST through the inherited sendRequest. On completion, the
 * anonymous HttpUtil callback reads the weak reference again. It either reports onError with the
 * status code or passes the raw JSON and a fresh response object to handleResponse under the same
 * tag. It then calls removeRequest on itself whether or not the caller is still alive.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;
import customer.coupon2.CouponCommentIdResponse;
import customer.coupon2.ConfirmCouponResponse;
import customer.coupon2.MyCouponDetailResponse;
import customer.coupon2.MyCouponsResponse;
import customer.task.TaskState;
import customer.http.Request;

public class TicketManager extends HttpDataManager {
    
    /**
     * queryMyTickets sends this as count, so every query asks for 20 records.
     */
    public final int pageSize = 20;
    
    public TicketManager(TaskState requestQueue) {
        super(requestQueue);
    }
    
    /**
     * Requests the user's coupons filtered by flag, with max_id set to maxCouponID, and reports a
     * MyCouponsResponse under "my_ticket_query". Both ints are sent as decimal strings; for
     * example, flag 1 with maxCouponID 0 sends max_id "0", count "20" and coupon_flag "1".
     */
    public void queryMyTickets(int flag, int maxCouponID, final WeakReference<HttpDataManager.HttpCallback> callbackRef){
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("max_id", ""+maxCouponID));
        nameValuePairs.add(new BasicNameValuePair("count", "" + pageSize));
        nameValuePairs.add(new BasicNameValuePair("coupon_flag", flag + ""));
        
        // The start notice goes out synchronously before the request is queued. A caller that is
        // already collected gets no notice, yet the request is still sent.
        final HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2("my_ticket_query");
        }
        // Only the endpoint path is logged, not the parameters.
        Log.d("MyTicketManager", "url = " + "apiv1/coupon/querymycoupon");
        sendRequest("apiv1/coupon/querymycoupon", nameValuePairs,
                HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        // The weak reference is read again because the caller may have been
                        // collected while the request was in flight; in that case nothing is
                        // reported.
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("my_ticket_query", statusCode);
                        }
                        // removeRequest runs on failure as well as on success, so no completion
                        // path skips it.
                        removeRequest(this);
                    }
                   
                    @Override
                    public void onSuccess(int code, String jsonStr) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            MyCouponsResponse couponList = new MyCouponsResponse();
                            handleResponse("my_ticket_query", callback, jsonStr, couponList);
                        }
                        removeRequest(this);
                    }
                });
    }
    
    
    /**
     * Fetches one coupon's detail by trade number and trade-detail id and reports a
     * MyCouponDetailResponse under "my_ticket_query_id".
     */
    public void queryTicketDetail(String couponTradeNO, String couponTradeDetailID, final WeakReference<HttpDataManager.HttpCallback> callbackRef){
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("coupon_trade_no", couponTradeNO));
        nameValuePairs.add(new BasicNameValuePair("coupon_trade_detail_id", couponTradeDetailID));
        
        final HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2("my_ticket_query_id");
        }
        Log.d("MyTicketManager", "url = " + "apiv1/coupon/querymycoupondetail");
        sendRequest("apiv1/coupon/querymycoupondetail", nameValuePairs,
                HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("my_ticket_query_id", statusCode);
                        }
                        removeRequest(this);
                    }
                   
                    @Override
                    public void onSuccess(int code, String jsonStr) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            MyCouponDetailResponse detailRsp = new MyCouponDetailResponse();
                            handleResponse("my_ticket_query_id", callback, jsonStr, detailRsp);
                        }
                        removeRequest(this);
                    }
                });
    }
    
    /**
     * Sends a scanned coupon business number to apiv1/coupon/scancoupon. The reply goes to
     * handleResponse with a ConfirmCouponResponse, the same type that confirmTicketUse uses, under
     * the tag "ticket_scan_confirm".
     */
    public void scanTicket(String bizNO, final WeakReference<HttpDataManager.HttpCallback> callbackRef){
         
         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
         nameValuePairs.add(new BasicNameValuePair("coupon_biz_no", bizNO));
         
         final HttpCallback callback = callbackRef.get();
         if (callback != null) {
             callback.onStart2("ticket_scan_confirm");
         }
         Log.d("MyTicketManager", "url = " + "apiv1/coupon/scancoupon");
         sendRequest("apiv1/coupon/scancoupon", nameValuePairs,
                 HttpMethod.POST,
                 Request.CachePolicy.READ_CACHE_IF_NEEDED,
                 new HttpUtil.HttpCallback() {
                     @Override
                     public void onFailure(int statusCode, Exception e) {
                         HttpCallback callback = callbackRef.get();
                         if (callback != null) {
                             callback.onError("ticket_scan_confirm", statusCode);
                         }
                         removeRequest(this);
                     }
                    
                     @Override
                     public void onSuccess(int code, String jsonStr) {
                         HttpCallback callback = callbackRef.get();
                         if (callback != null) {
                             ConfirmCouponResponse couponConfirmRsp = new ConfirmCouponResponse();
                             handleResponse("ticket_scan_confirm", callback, jsonStr, couponConfirmRsp);
                         }
                         removeRequest(this);
                     }
                 });
    }
    
    /**
     * Uses the same parameter and response type as scanTicket but a different endpoint and the tag
     * "ticket_use_confirm", so callers tell the two replies apart by tag.
     */
    public void confirmTicketUse(String bizNO, final WeakReference<HttpDataManager.HttpCallback> callbackRef){
       
       List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
       nameValuePairs.add(new BasicNameValuePair("coupon_biz_no", bizNO));
       
       final HttpCallback callback = callbackRef.get();
       if (callback != null) {
           callback.onStart2("ticket_use_confirm");
       }
       Log.d("MyTicketManager", "url = " + "apiv1/coupon/confirmcoupon");
       sendRequest("apiv1/coupon/confirmcoupon", nameValuePairs,
               HttpMethod.POST,
               Request.CachePolicy.READ_CACHE_IF_NEEDED,
               new HttpUtil.HttpCallback() {
                   @Override
                   public void onFailure(int statusCode, Exception e) {
                       HttpCallback callback = callbackRef.get();
                       if (callback != null) {
                           callback.onError("ticket_use_confirm", statusCode);
                       }
                       removeRequest(this);
                   }
                  
                   @Override
                   public void onSuccess(int code, String jsonStr) {
                       HttpCallback callback = callbackRef.get();
                       if (callback != null) {
                           ConfirmCouponResponse couponConfirmRsp = new ConfirmCouponResponse();
                           handleResponse("ticket_use_confirm", callback, jsonStr, couponConfirmRsp);
                       }
                       removeRequest(this);
                   }
               });
    }
    
    /**
     * Posts a comment for a coupon to apiv1/coupon/createcomment and reports a
     * CouponCommentIdResponse under "create_comment". couponID is sent as trade_no, and star is
     * sent as the string given, with no range check in this method.
     */
    public void createComment(String couponID, String star, String content, final WeakReference<HttpDataManager.HttpCallback> callbackRef){
       
       List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
       nameValuePairs.add(new BasicNameValuePair("trade_no", couponID));
       nameValuePairs.add(new BasicNameValuePair("comment_star", star));
       nameValuePairs.add(new BasicNameValuePair("comment_content", content));
       
       final HttpCallback callback = callbackRef.get();
       if (callback != null) {
           callback.onStart2("create_comment");
       }
       Log.d("MyTicketManager", "url = " + "apiv1/coupon/createcomment");
       sendRequest("apiv1/coupon/createcomment", nameValuePairs,
               HttpMethod.POST,
               Request.CachePolicy.READ_CACHE_IF_NEEDED,
               new HttpUtil.HttpCallback() {
                   @Override
                   public void onFailure(int statusCode, Exception e) {
                       HttpCallback callback = callbackRef.get();
                       if (callback != null) {
                           callback.onError("create_comment", statusCode);
                       }
                       removeRequest(this);
                   }
                  
                   @Override
                   public void onSuccess(int code, String jsonStr) {
                       HttpCallback callback = callbackRef.get();
                       if (callback != null) {
                           CouponCommentIdResponse createCommentRsp = new CouponCommentIdResponse();
                           handleResponse("create_comment", callback, jsonStr, createCommentRsp);
                       }
                       removeRequest(this);
                   }
               });
    }
}
