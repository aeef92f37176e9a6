/*
 * Wraps the comment-list endpoints for coupons and products, and reports progress and results to a
 * caller-supplied HttpCallback. Each loader follows the same sequence. It builds POST parameters,
 * signals onStart2 with a fixed tag, and passes a listener to the inherited sendRequest. That
 * listener either feeds the body into handleResponse with a fresh response object or reports
 * onError, always under the same tag. The caller's callback is held only through a WeakReference,
 * so each step checks it for null before use. removeRequest runs whether or not the callback is
 * still reachable.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;
import android.util.Log;

import com.wn.wnbase.util.HttpUtil;
import customer.account.CommentListResponse;
import customer.coupon2.CouponCommentsResponse;
import customer.http.Request;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommentsManager extends HttpDataManager {
    /**
     * Page size sent as the "count" parameter by loadCouponComments and loadComments.
     * loadMyCouponComments and loadMyComments send no count.
     */
    public final int pageSize = 20;

    public CommentsManager(TaskState state) {
        super(state);
    }

    /**
     * Requests the current user's comments on one coupon, tagged "ticket_comment_me". The result
     * is parsed into a CouponCommentsResponse.
     */
    public void loadMyCouponComments(String couponId, final WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("coupon_id",couponId));

        // The callback is resolved once here only to emit the start event. The completion listener
        // resolves the reference again, because the callback may be collected while the request is
        // in flight.
        final HttpCallback callback = callbackRef.get();

        if (callback != null) {
            callback.onStart2("ticket_comment_me");
        }

        String urlCoupon = "apiv1/coupon/queryyourcomments";
        Log.d("CommentsManager", "url = " + urlCoupon);
        // The anonymous HttpUtil.HttpCallback is the object later passed to removeRequest, so the
        // same instance must be used on both outcome paths.
        super.sendRequest(urlCoupon, postParams, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String data) {
                // If the callback has been collected, the body is dropped unparsed. Cleanup below
                // still runs.
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    CouponCommentsResponse response = new CouponCommentsResponse();
                    CommentsManager.this.handleResponse("ticket_comment_me", cb, data, response);
                }

                // Runs after delivery on success and on failure alike, and also when no callback
                // remains.
                CommentsManager.super.removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    cb.onError("ticket_comment_me", statusCode);
                }

                CommentsManager.super.removeRequest(this);
            }
        });
    }

    /**
     * Requests other users' comments on a coupon, one page at a time, tagged
     * "ticket_comment_other". The coupon entity id is sent as given, with no null or empty check.
     */
    public void loadCouponComments(String couponId, String couponEntityId, int maxId, final WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("coupon_id",couponId));
        postParams.add(new BasicNameValuePair("coupon_entity_id",couponEntityId));
        // Integers are sent as decimal text, so maxId 0 becomes "0" and pageSize becomes "20".
        postParams.add(new BasicNameValuePair("max_id",maxId+""));
        postParams.add(new BasicNameValuePair("count","" + pageSize));

        final HttpCallback callback = callbackRef.get();

        if (callback != null) {
            callback.onStart2("ticket_comment_other");
        }

        String urlCoupon = "apiv1/coupon/querycomments";
        Log.d("CommentsManager", "url = " + urlCoupon);
        super.sendRequest(urlCoupon, postParams, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String data) {
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    CouponCommentsResponse response = new CouponCommentsResponse();
                    // The body is parsed into the same CouponCommentsResponse type as the user's
                    // own coupon comments, but under the other-comments tag.
                    CommentsManager.this.handleResponse("ticket_comment_other", cb, data, response);
                }

                CommentsManager.super.removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    cb.onError("ticket_comment_other", statusCode);
                }

                CommentsManager.super.removeRequest(this);
            }
        });
    }

    /**
     * 我对某个商品的评论
     */
    public void loadMyComments(int type, String productId, final WeakReference<HttpCallback> callbackRef) {
        String url = null;

        final HttpCallback callback = callbackRef.get();
        // Maps the product type to an endpoint: 0 is product, 1 is booking, and both 3 and 4 are
        // spot product. Any other value, such as 2 or -1, leaves url null.
        switch (type) {
            case 0:
                url = "apiv1/product/queryyourcomments";
                break;
            case 1:
                url = "apiv1/booking/queryyourcomments";
                break;
            case 3:
            case 4:
                url = "apiv1/spotproduct/queryyourcomments";
                break;
        }

        // For an unmapped type, the caller receives onComplete with success false and a fixed
        // error message under "comment_me". No onStart2 is sent and no request is made.
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onComplete("comment_me", false, "错误的评价类型", null);
            }
            return;
        }

        List<NameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("product_id", productId));

        if (callback != null) {
            // onStart2 fires only after the type has been validated, so a rejected type produces a
            // completion without a preceding start.
            callback.onStart2("comment_me");
        }

        Log.d("CommentsManager", "url = " + url);
        super.sendRequest(url, postParams, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String data) {
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    // Product comments use CommentListResponse rather than the coupon response
                    // type.
                    CommentListResponse response = new CommentListResponse();
                    CommentsManager.this.handleResponse("comment_me", cb, data, response);
                }

                CommentsManager.super.removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    cb.onError("comment_me", statusCode);
                }

                CommentsManager.super.removeRequest(this);
            }
        });
    }

    /**
     * 加载某个商品的他人评论
     */
    public void loadComments(int type, String productId, int productEntityId, int maxId, final WeakReference<HttpCallback> callbackRef) {
        String url = null;

        final HttpCallback callback = callbackRef.get();
        // Same type-to-endpoint mapping as loadMyComments, but pointing at the querycomments
        // endpoints. Types 3 and 4 again share one URL.
        switch (type) {
            case 0:
                url = "apiv1/product/querycomments";
                break;
            case 1:
                url = "apiv1/booking/querycomments";
                break;
            case 3:
            case 4:
                url = "apiv1/spotproduct/querycomments";
                break;
        }

        if (TextUtils.isEmpty(url)) {
            // The invalid-type path mirrors loadMyComments but reports under "comment_other".
            if (callback != null) {
                callback.onComplete("comment_other", false, "错误的评价类型", null);
            }
            return;
        }

        List<NameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("product_id", productId));
        // The entity id is an int here, unlike the String coupon entity id in loadCouponComments.
        // Both end up as text, for example 15 becomes "15".
        postParams.add(new BasicNameValuePair("product_entity_id", productEntityId + ""));
        postParams.add(new BasicNameValuePair("max_id",maxId+""));
        postParams.add(new BasicNameValuePair("count","" + pageSize));

        if (callback != null) {
            callback.onStart2("comment_other");
        }

        Log.d("CommentsManager", "url = " + url);
        super.sendRequest(url, postParams, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String data) {
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    CommentListResponse response = new CommentListResponse();
                    CommentsManager.this.handleResponse("comment_other", cb, data, response);
                }

                CommentsManager.super.removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    cb.onError("comment_other", statusCode);
                }

                CommentsManager.super.removeRequest(this);
            }
        });
    }
}
