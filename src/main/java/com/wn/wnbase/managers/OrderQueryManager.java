/*
 * Sends the order-related requests to the server: list, detail, QR-code detail, receiving,
 * comments, delivery and collection. Each method follows one pattern: choose a tag, call onStart2
 * on the weakly held callback, build form parameters, POST through sendRequest with
 * READ_NETWORK_ONLY, and in the HttpUtil callback either report onError(tag, statusCode) or parse
 * the body into a response type through handleResponse. The callback is fetched again from the
 * WeakReference when the reply arrives, so a caller that has since been collected simply gets
 * nothing, while removeRequest(this) still runs on both success and failure. For the list and
 * detail queries, the application's test mode selects the customer endpoints and tags instead of
 * the merchant ones.
 */
package com.wn.wnbase.managers;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.HttpUtil;

import customer.http.Request;
import customer.response.ConfirmResponse;
import customer.response.OrderDetailResponse;
import customer.response.OrderListResponse;
import customer.response.PayResponse;
import customer.response.ResultResponse;
import customer.response.StatusResponse;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderQueryManager extends HttpDataManager {

    /**
     * The task state is handed to HttpDataManager unchanged.
     */
    public OrderQueryManager(TaskState taskState) {
        super(taskState);
    }

    /**
     * 查询订单列表
     */
    public void queryOrderList(int orderFlag, int maxId, WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        // Test mode selects "querymyorder" with tag "order_customer_query"; otherwise
        // "queryentityorder" with "order_merchant_query". Callers tell the two apart by the tag.
        boolean isTestMode = WNBaseApplication.getInstance().isTestMode();

        String comment = null;
        final String path = (isTestMode ? "apiv1/account/querymyorder" : "apiv1/account/queryentityorder");
        if (isTestMode) {
            comment = "order_customer_query";
        } else {
            comment = "order_merchant_query";
        }

        final String tag = comment;

        // onStart2 is called synchronously before the request is sent, and only if the referent is
        // still alive.
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2(tag);
        }

        List<NameValuePair> data = new ArrayList<NameValuePair>();
        // Numbers are sent as strings through concatenation, for example orderFlag 2 and maxId 0
        // become "2" and "0"; count is fixed at 20 per request.
        data.add(new BasicNameValuePair("order_flag", "" + orderFlag));
        data.add(new BasicNameValuePair("max_id", "" + maxId));
        data.add(new BasicNameValuePair("count", "" + 20));

        sendRequest(path, data, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception exception) {
                // Re-read here because the caller may have been collected while the request was in
                // flight.
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError(tag, statusCode);
                }
                // Runs whether or not a callback exists, so the request is removed even when
                // nobody receives the result.
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String body) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // The response object is created only when a callback will receive it;
                    // handleResponse parses the body into it and reports to the callback under
                    // this tag.
                    OrderListResponse response = new OrderListResponse();
                    handleResponse(tag, callback, body, response);
                }
                removeRequest(this);
            }
        });
    }

    /**
     * 查询订单详情
     */
    public void queryOrderDetail(String tradeNo, int orderFlag, WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        boolean isTestMode = WNBaseApplication.getInstance().isTestMode();

        String comment = null;
        // Same test-mode switch as queryOrderList, giving "order_customer_query_detail" or
        // "order_merchant_query_detail".
        final String path = (isTestMode ? "apiv1/account/querymyorderdetail" : "apiv1/account/queryentityorderdetail");
        if (isTestMode) {
            comment = "order_customer_query_detail";
        } else {
            comment = "order_merchant_query_detail";
        }

        final String tag = comment;

        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2(tag);
        }

        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("trade_no", tradeNo));
        data.add(new BasicNameValuePair("order_flag", "" + orderFlag));

        sendRequest(path, data, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception exception) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError(tag, statusCode);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String body) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    OrderDetailResponse response = new OrderDetailResponse();
                    handleResponse(tag, callback, body, response);
                }
                removeRequest(this);
            }
        });
    }

    /**
     * 查询领取二维码
     * @param tradeNo 交易单号
     * @param callbackRef 回调
     */
    public void queryQrcodeOrderDetail(String tradeNo, WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        // Fixed tag and endpoint with no test-mode switch; only trade_no is sent.
        final String tag = "order_qrcode_query_detail";

        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2(tag);
        }

        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("trade_no", tradeNo));

        sendRequest("apiv1/seckill/querytradedetail", data, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception exception) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError(tag, statusCode);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String body) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // The QR-code detail reply is parsed with the same OrderDetailResponse type as
                    // the ordinary order detail.
                    OrderDetailResponse response = new OrderDetailResponse();
                    handleResponse(tag, callback, body, response);
                }
                removeRequest(this);
            }
        });
    }

    /**
     * 领取订单
     * @param tradeBizNo 交易单号
     * @param callbackRef 回调
     */
    public void receiveOrder(String tradeBizNo, WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final String tag = "order_customer_receive";

        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2(tag);
        }

        List<NameValuePair> data = new ArrayList<>();
        // Receiving identifies the order by trade_biz_no, not trade_no as the queries do.
        data.add(new BasicNameValuePair("trade_biz_no", tradeBizNo));

        sendRequest("apiv1/seckill/receive", data, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception exception) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError(tag, statusCode);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String body) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    StatusResponse response = new StatusResponse();
                    handleResponse(tag, callback, body, response);
                }
                removeRequest(this);
            }
        });
    }

    /**
     * 交易评价
     * @param tradeNo 交易单号
     * @param bizFlag 活动类型
     * @param star 评价星级
     * @param content 评价内容
     * @param callbackRef 回调
     */
    public void createComment(String tradeNo, String bizFlag, float star, String content, WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        String path = null;
        // The endpoint follows the business flag: "spot-product" and "public-welfare" share the
        // spotproduct endpoint, while seckill, pre-product and booking-service each have their
        // own.
        if (bizFlag.equals("seckill")) {
            path = "apiv1/seckill/createcomment";
        } else if (bizFlag.equals("spot-product") || bizFlag.equals("public-welfare")) {
            path = "apiv1/spotproduct/createcomment";
        } else if (bizFlag.equals("pre-product")) {
            path = "apiv1/product/createcomment";
        } else if (bizFlag.equals("booking-service")) {
            path = "apiv1/booking/createcomment";
        }
        final String tag = "order_customer_comment";

        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2(tag);
        }

        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("trade_no", tradeNo));
        // The float star is written through concatenation, so 4.5f gives "4.5" and 5f gives "5.0".
        data.add(new BasicNameValuePair("comment_star", "" + star));
        data.add(new BasicNameValuePair("comment_content", content));

        sendRequest(path, data, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception exception) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError(tag, statusCode);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String body) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // A comment reply is parsed as ResultResponse, unlike the StatusResponse used
                    // for receiving.
                    ResultResponse response = new ResultResponse();
                    handleResponse(tag, callback, body, response);
                }
                removeRequest(this);
            }
        });
    }

    /**
     * 发货
     */
    public void deliverOrder(String tradeBizNo, WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        // The callback is read before the parameters are built; onStart2 still fires before the
        // request is sent.
        HttpCallback callback = callbackRef.get();
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("trade_biz_no", tradeBizNo));
        final String tag = "order_merchant_delivery";

        // 通知开启
        if (callback != null) {
            callback.onStart2(tag);
        }

        sendRequest("apiv1/seckill/delivery", data, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception exception) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError(tag, statusCode);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String body) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // Delivery replies are parsed as ConfirmResponse.
                    ConfirmResponse response = new ConfirmResponse();
                    handleResponse(tag, callback, body, response);
                }
                removeRequest(this);
            }
        });
    }

    /**
     * 收款
     */
    public void collectOrder(String tradeBizNo, String bizFlag, String fromFlag, WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        HttpCallback callback = callbackRef.get();

        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("trade_biz_no", tradeBizNo));
        // biz_flag and from_flag are sent exactly as given by the caller.
        data.add(new BasicNameValuePair("biz_flag", bizFlag));
        data.add(new BasicNameValuePair("from_flag", fromFlag));
        final String tag = "order_merchant_collect";

        if (callback != null) {
            callback.onStart2(tag);
        }

        sendRequest("apiv1/seckill/collect", data, HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception exception) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError(tag, statusCode);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String body) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // Collection replies are parsed as PayResponse under tag
                    // "order_merchant_collect".
                    PayResponse response = new PayResponse();
                    handleResponse(tag, callback, body, response);
                }
                removeRequest(this);
            }
        });
    }
}
