/*
 * Sends the spot-product HTTP calls: create, update, suspend, close, single lookup, paged listing,
 * purchase and an upload-token fetch. They go through sendRequest, handleResponse and
 * removeRequest from HttpDataManager. Every method builds its parameters, calls onStart2 under a
 * fixed tag if the weakly held caller callback is alive, and posts with READ_NETWORK_ONLY. The
 * anonymous completion callback re-reads the weak reference. It hands the body plus a new
 * call-specific result object to handleResponse, or the status code to onError, under that same
 * tag. It then removes itself from the pending requests.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import customer.http.Request.CachePolicy;
import customer.account.UploadResponse;
import customer.catalog.ProductInfo;
import customer.ef.ProductDetailResult;
import customer.ef.ProductIdResult;
import customer.ef.ProductListResult;
import customer.ef.ProductResult;
import customer.ef.ProductUpdate;
import customer.ef.ProductUpdateCheck;
import customer.task.TaskState;
import customer.order2.TradeStatusResult;

/**
 * Declares no fields; each call's state is its own parameter list and the anonymous callback that
 * captures callbackRef.
 */
public class CashCommodityManager extends HttpDataManager {


    public CashCommodityManager(TaskState taskState) {
        super(taskState);
    }
    // 创建商品
    public void createCashCommodity(ProductInfo product,final WeakReference<HttpCallback> callbackRef){

        // The fields follow the order of BookManager.createBook, but this call adds
        // product_special_price and drops product_is_book, the booking and receive-time fields,
        // and product_receive_time_flag.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("product_name", product.getProduct_name()));
        params.add(new BasicNameValuePair("product_desc", product.getProduct_desc()));
        params.add(new BasicNameValuePair("product_price", product.getProduct_price()));
        params.add(new BasicNameValuePair("product_special_price", product.getProduct_special_price()));
        params.add(new BasicNameValuePair("product_amount", product.getProduct_amount()));

        // Appending an empty string turns these values into text, so a null object is sent as
        // "null".
        params.add(new BasicNameValuePair("product_start_time", product.getProduct_start_time()+""));
        params.add(new BasicNameValuePair("product_end_time", product.getProduct_end_time()+""));
        params.add(new BasicNameValuePair("product_entity_id", product.getProduct_entity_id() + ""));
        params.add(new BasicNameValuePair("product_category_code", product.getProduct_category_code() + ""));


        // Only the exact string "1" is sent as "1"; every other value, null included, becomes "0".
        params.add(new BasicNameValuePair("product_is_shipping", "1".equals(product.getProduct_is_shipping())?"1":"0"));
        params.add(new BasicNameValuePair("product_note", product.getProduct_note()));
        // With a null or empty image array the field is left out; the update below does the same.
        if(product.getProduct_images()!=null&&product.getProduct_images().length>0){
            StringBuilder sb=new StringBuilder();
            sb.append("[");
            // Entries must be non-null, since contains is called on each one.
            for(String image:product.getProduct_images()){
                sb.append("\"");
                if(image.contains("/")){//上传的名称
                    // Keeps what follows the last slash, so "local/dir/p1.jpg" is sent as
                    // "p1.jpg".
                    sb.append(image.substring(image.lastIndexOf("/") + 1, image.length()));
                }else{
                    sb.append(image);
                }
                sb.append("\",");
            }
            // Removes the trailing comma, so a single image gives ["p1.jpg"]; the length check
            // above ensures at least one comma is present.
            sb.deleteCharAt(sb.length()-1);
            sb.append("]");
            params.add(new BasicNameValuePair("product_images", sb.toString()));
        }
        // onStart2 fires only after all product fields have been read.
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            String request_id = "CashCommodity_create";
            callback.onStart2(request_id);
        }
        String url = "apiv1/spotproduct/create";
        Log.d("CashCommodityManager", "url = " + url);
        this.sendRequest(url,params, HttpMethod.POST,
                CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "CashCommodity_create";
                            // Each endpoint has its own result type: create uses ProductUpdate,
                            // update uses ProductResult, suspend uses ProductIdResult and close
                            // uses ProductUpdateCheck.
                            ProductUpdate data = new ProductUpdate();
                            handleResponse(processTag, callback,
                                    response, data);
                        }
                        // Here this is the anonymous HttpUtil.HttpCallback, and it is removed
                        // whether or not the caller still exists.
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "CashCommodity_create";
                            callback.onError(processTag, statusCode);
                        }
                        removeRequest(this);
                    }
                });


    }
    // 更新
    public void updateCashCommodity(ProductInfo updProduct,final WeakReference<HttpCallback> callbackRef){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Same fields as create, with product_id first to select the product being changed.
        params.add(new BasicNameValuePair("product_id", updProduct.getProduct_id()));
        params.add(new BasicNameValuePair("product_name", updProduct.getProduct_name()));
        params.add(new BasicNameValuePair("product_desc", updProduct.getProduct_desc()));
        params.add(new BasicNameValuePair("product_price", updProduct.getProduct_price()));
        params.add(new BasicNameValuePair("product_special_price", updProduct.getProduct_special_price()));
        params.add(new BasicNameValuePair("product_amount", updProduct.getProduct_amount()));
        params.add(new BasicNameValuePair("product_start_time", updProduct.getProduct_start_time()+""));
        params.add(new BasicNameValuePair("product_end_time", updProduct.getProduct_end_time()+""));
        params.add(new BasicNameValuePair("product_entity_id", updProduct.getProduct_entity_id() + ""));
        params.add(new BasicNameValuePair("product_category_code", updProduct.getProduct_category_code() + ""));

        params.add(new BasicNameValuePair("product_is_shipping", "1".equals(updProduct.getProduct_is_shipping())?"1":"0"));
        params.add(new BasicNameValuePair("product_note", updProduct.getProduct_note()));
        // Unlike BookManager.updateBook, a null or empty image array omits product_images here
        // instead of sending "[]".
        if(updProduct.getProduct_images()!=null&&updProduct.getProduct_images().length>0){
            StringBuilder sb=new StringBuilder();
            sb.append("[");
            for(String image:updProduct.getProduct_images()){
                sb.append("\"");
                if(image.contains("/")){//上传的名称
                    sb.append(image.substring(image.lastIndexOf("/") + 1, image.length()));
                }else{
                    sb.append(image);
                }
                sb.append("\",");
            }
            sb.deleteCharAt(sb.length()-1);
            sb.append("]");
            params.add(new BasicNameValuePair("product_images", sb.toString()));
        }
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            String request_id = "CashCommodity_update";
            callback.onStart2(request_id);
        }
        String url = "apiv1/spotproduct/update";
        Log.d("CashCommodityManager", "url = " + url);
        this.sendRequest(url,params, HttpMethod.POST,
                CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "CashCommodity_update";
                            // Update replies are read into a ProductResult.
                            ProductResult data = new ProductResult();
                            handleResponse(processTag, callback,
                                    response, data);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "CashCommodity_update";
                            callback.onError(processTag, statusCode);
                        }
                        removeRequest(this);
                    }
                });

    }
    // 下架商品
    public void stopCashCommodity( String product_id,final WeakReference<HttpCallback> callbackRef){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Appending an empty string means a null id is sent as the text "null" rather than failing
        // here.
        params.add(new BasicNameValuePair("product_id", product_id + ""));
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            String request_id = "CashCommodity_stop";
            callback.onStart2(request_id);
        }
        // Suspend and close differ only in endpoint, tag and result type.
        String url = "apiv1/spotproduct/suspend";
        Log.d("CashCommodityManager", "url = " + url);
        this.sendRequest(url,params, HttpMethod.POST,
                CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "CashCommodity_stop";
                            ProductIdResult data = new ProductIdResult();
                            handleResponse(processTag, callback,
                                    response, data);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        // Only the status code is reported; the Exception is not passed to the
                        // caller.
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "CashCommodity_stop";
                            callback.onError(processTag, statusCode);
                        }
                        removeRequest(this);
                    }
                });

    }
    // 删除商品
    public void deleteCashCommodity( String product_id,final WeakReference<HttpCallback> callbackRef){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // As in suspend, a null id is sent as the text "null".
        params.add(new BasicNameValuePair("product_id", product_id + ""));
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            String request_id = "CashCommodity_delete";
            callback.onStart2(request_id);
        }
        String url = "apiv1/spotproduct/close";
        Log.d("CashCommodityManager", "url = " + url);
        this.sendRequest(url,params, HttpMethod.POST,CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "CashCommodity_delete";
                            // Close replies are read into a ProductUpdateCheck.
                            ProductUpdateCheck data = new ProductUpdateCheck();
                            handleResponse(processTag, callback,
                                    response, data);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "CashCommodity_delete";
                            callback.onError(processTag, statusCode);
                        }
                        removeRequest(this);
                    }
                });

    }
    // 查询商品
    public void queryCashCommodity(long product_id,double lng,double lat,final WeakReference<HttpDataManager.HttpCallback> callbackRef){

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The id and coordinates become Java decimal text: 116.4 is sent as "116.4", but a value
        // below 0.001 in magnitude, such as 0.0001, is written as "1.0E-4".
        params.add(new BasicNameValuePair("product_id", product_id+""));
        params.add(new BasicNameValuePair("lng",lng+ ""));
        params.add(new BasicNameValuePair("lat", lat+ ""));
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            String request_id = "CashCommodity_query";
            callback.onStart2(request_id);
        }
        String url = "apiv1/spotproduct/query";
        Log.d("CashCommodityManager", "url = " + url);
        // The coordinates are sent with the lookup, and the reply is read into a
        // ProductDetailResult.
        this.sendRequest(url,params,HttpMethod.POST,CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "CashCommodity_query";
                            ProductDetailResult data = new ProductDetailResult();
                            handleResponse(processTag, callback,
                                    response, data);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "CashCommodity_query";
                            callback.onError(processTag, statusCode);
                        }
                        removeRequest(this);
                    }
                });


    }
    // 按商户分页查询商品
    public void queryCashCommodityProducts(int entity_id,int max_id,final WeakReference<HttpDataManager.HttpCallback> callbackRef){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", entity_id + ""));
        params.add(new BasicNameValuePair("max_id", max_id + ""));
        // The page size is fixed at 20, as in BookManager.queryProducts, but this listing uses
        // READ_NETWORK_ONLY rather than READ_CACHE_IF_NEEDED.
        params.add(new BasicNameValuePair("count", "20"));
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            String request_id = "CashCommodity_query_product";
            callback.onStart2(request_id);
        }
        String url = "apiv1/spotproduct/queryproduct";
        Log.d("CashCommodityManager", "url = " + url);
        this.sendRequest(url,params, HttpMethod.POST,
                CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "CashCommodity_query_product";
                            // Each page reply gets its own new ProductListResult.
                            ProductListResult data = new ProductListResult();
                            handleResponse(processTag, callback,
                                    response, data);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        // Failure is reported under the same tag that onStart2 used.
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "CashCommodity_query_product";
                            callback.onError(processTag, statusCode);
                        }
                        removeRequest(this);
                    }
                });



    }
    // 预约现货
    public void purchaseCashCommodity( String product_id,String user_id,String user_account_id,String price,String deliver_address,final WeakReference<HttpCallback> callbackRef){

        // Unlike the other methods here, the start notice comes before the parameters are built.
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            String request_id = "CashCommodity_purchase";
            callback.onStart2(request_id);
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // On a String, + "" changes only null, which becomes "null".
        params.add(new BasicNameValuePair("product_id", product_id+""));
        // The wire names differ from the Java parameters: user_id is sent as entity_id,
        // user_account_id as entity_account_id, price as purchase_amount and deliver_address as
        // delivery_addr_id.
        params.add(new BasicNameValuePair("entity_id", user_id+""));
        params.add(new BasicNameValuePair("entity_account_id",user_account_id+""));
        params.add(new BasicNameValuePair("purchase_amount",price+""));
        params.add(new BasicNameValuePair("delivery_addr_id",deliver_address+""));
        String url = "apiv1/spotproduct/purchase";
        Log.d("CashCommodityManager", "url = " + url);
        // This call uses READ_NETWORK_ONLY, like every other call in this class.
        this.sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    String processTag = "CashCommodity_purchase";
                    // Purchase replies are read into a TradeStatusResult.
                    TradeStatusResult data = new TradeStatusResult();
                    handleResponse(processTag, callback,response, data);
                }
                removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception error) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    String processTag = "CashCommodity_purchase";
                    callback.onError(processTag,statusCode);
                }
                removeRequest(this);
            }
        });

    }

    /**
     * 请求uploadtoken
     */
    public void requestUploadToken(String imagePath,final WeakReference<HttpCallback> callbackRef) {
        // Works like BookManager.requestUploadToken and shares its "qinniu_token" tag, so token
        // replies from both managers reach callbacks under one name.
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            String request_id = "qinniu_token";
            callback.onStart2(request_id);
        }

        String url = "apiv1/image/uploadtoken";
        // A GET with no parameters; imagePath is never sent and is only attached to the result.
        this.sendRequest(url, null, HttpMethod.GET,
                CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "qinniu_token";
                            UploadResponse data = new UploadResponse();
                            // Set before handleResponse so the UploadResponse identifies which
                            // image the token was requested for.
                            data.imagePath=imagePath;
                            handleResponse(processTag, callback,
                                    response, data);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "qinniu_token";
                            callback.onError(processTag, statusCode);
                        }
                        // Called on both outcomes, so each completed request passes through
                        // removeRequest exactly once.
                        removeRequest(this);
                    }
                });

    }

}
