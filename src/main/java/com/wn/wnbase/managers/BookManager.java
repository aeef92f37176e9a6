/*
 * Sends one merchant's book-product HTTP calls: paged listing, suspend, close, create, update and
 * an upload-token fetch. It uses sendRequest, handleResponse and removeRequest inherited from
 * HttpDataManager. Each public method builds a name/value list and calls onStart2 under a fixed
 * tag if the weakly held caller callback is still alive, then posts with an anonymous
 * HttpUtil.HttpCallback. That callback re-reads the weak reference and passes the body plus a new
 * call-specific response object to handleResponse, or the status code to onError, under the same
 * tag. In both cases it then removes itself.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import customer.catalog.ProductInfo;
import customer.response3.ProductDetailResponse;
import customer.response3.ProductIdResponse;
import customer.response3.ProductListResponse;
import customer.response3.ResultResponse;
import customer.response3.SimpleResponse;
import customer.http.Request.CachePolicy;
import customer.account.UploadResponse;
import customer.task.TaskState;

/**
 * Declares no fields; the TaskState goes straight to HttpDataManager, and each call's state lives
 * only in its parameter list and the anonymous callback that captures callbackRef.
 */
public class BookManager extends HttpDataManager {

    public BookManager(TaskState taskState) {
        super(taskState);
    }




    /**
     * @param entity_id 商户id
     * @param max_id    最大的产品ID
     */
    public void queryProducts(int entity_id, int max_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        // The weak reference may already be cleared; then no start notice is sent, yet the request
        // below still goes out.
        HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            // This tag is reused as processTag in both completion branches so a caller can pair
            // the start with its outcome; a change here must be made in all three places.
            String request_id = "query_book";
            callback.onStart2(request_id);
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Integers are sent as decimal text, so entity_id 12 becomes "12".
        params.add(new BasicNameValuePair("entity_id", entity_id+""));
        params.add(new BasicNameValuePair("max_id", max_id+""));
        // The page size is fixed at 20; callers can only move the window through max_id.
        params.add(new BasicNameValuePair("count", "20"));

        String url = "apiv1/product/queryproduct";
        Log.d("BookManager", "url = " + url);
        // This is the only call in this file passing READ_CACHE_IF_NEEDED; every other request
        // here uses READ_NETWORK_ONLY.
        this.sendRequest(url, params, HttpMethod.POST,
                CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // The weak reference is read again at completion time, because the caller
                        // may have been collected while the request was in flight.
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "query_book";
                            // A new ProductListResponse is created for each reply and handed to
                            // handleResponse together with the raw body.
                            ProductListResponse data = new ProductListResponse();
                            handleResponse(processTag, callback,
                                    response, data);
                        }
                       // Here this is the anonymous HttpUtil.HttpCallback, not the manager; it is
                       // removed whether or not the caller's callback still exists.
                       removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "query_book";
                            // Only the status code reaches the caller; the Exception is not passed
                            // on.
                            callback.onError(processTag, statusCode);
                        }
                        removeRequest(this);
                    }
                });
    }


    public void stopBook(String product_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The id is passed through unchanged, whereas the spot-product calls in
        // CashCommodityManager append an empty string to it first.
        params.add(new BasicNameValuePair("product_id", product_id));
        HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            String request_id = "stop_book";
            callback.onStart2(request_id);
        }
        String url = "apiv1/product/suspend";
        Log.d("BookManager", "url = " + url);
        // Suspend always goes to the network, and its reply is read into a ProductIdResponse.
        this.sendRequest(url, params, HttpMethod.POST,
                CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "stop_book";
                            ProductIdResponse data = new ProductIdResponse();
                            handleResponse(processTag, callback,
                                    response, data);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "stop_book";
                            callback.onError(processTag, statusCode);
                        }
                        removeRequest(this);
                    }
                });
    }


    public void deleteBook(String product_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("product_id", product_id));
        HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            String request_id = "delete_book";
            callback.onStart2(request_id);
        }
        // Close is what deleteBook calls; its reply type is ProductDetailResponse, not the
        // ProductIdResponse used by suspend.
        String url = "apiv1/product/close";
        Log.d("BookManager", "url = " + url);
        this.sendRequest(url, params, HttpMethod.POST,
                CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "delete_book";
                            ProductDetailResponse data = new ProductDetailResponse();
                            handleResponse(processTag, callback,
                                    response, data);
                        }
                        // Runs on success even when the caller is gone, so the request never
                        // outlives its reply.
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "delete_book";
                            callback.onError(processTag, statusCode);
                        }
                        removeRequest(this);
                    }
                });
    }


    /**
     *
     * @param product 处理 product_is_book -1 返回 0   1 返回 1
     *                product_is_shipping  -1 返回 0   1 返回 1
     *                product_images  拼接模式 :["图片名称","图片名称"]
     */
    public void createBook(ProductInfo product, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        // Parameters are added in a fixed order; values read through + "" become their string
        // form, so a null object is sent as the text "null".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("product_name", product.getProduct_name()));
        params.add(new BasicNameValuePair("product_desc", product.getProduct_desc()));
        params.add(new BasicNameValuePair("product_price", product.getProduct_price()));
        params.add(new BasicNameValuePair("product_amount", product.getProduct_amount()));
        params.add(new BasicNameValuePair("product_start_time", product.getProduct_start_time() + ""));
        params.add(new BasicNameValuePair("product_end_time", product.getProduct_end_time() + ""));
        params.add(new BasicNameValuePair("product_book_start_time", product.getProduct_book_start_time()));
        params.add(new BasicNameValuePair("product_book_end_time", product.getProduct_book_end_time()));
        params.add(new BasicNameValuePair("product_receive_start_time", product.getProduct_receive_start_time()));
        params.add(new BasicNameValuePair("product_receive_end_time", product.getProduct_receive_end_time()));
        params.add(new BasicNameValuePair("product_entity_id", product.getProduct_entity_id() + ""));
        params.add(new BasicNameValuePair("product_category_code", product.getProduct_category_code() + ""));
        // Only the exact string "1" is sent as "1"; anything else, including "-1", null or "true",
        // becomes "0".
        params.add(new BasicNameValuePair("product_is_book", "1".equals(product.getProduct_is_book())?"1":"0"));
        params.add(new BasicNameValuePair("product_is_shipping", "1".equals(product.getProduct_is_shipping())?"1":"0"));
        params.add(new BasicNameValuePair("product_note", product.getProduct_note()));
        params.add(new BasicNameValuePair("product_receive_time_flag", product.getProduct_receive_time_flag()+""));
        // When the image array is null or empty, product_images is left out of the request
        // entirely, whereas updateBook sends "[]" in that case.
        if(product.getProduct_images()!=null&&product.getProduct_images().length>0){
            StringBuilder sb=new StringBuilder();
            sb.append("[");
            // Each entry must be non-null, since contains is called on it directly.
            for(String image:product.getProduct_images()){
                sb.append("\"");
                // Only the text after the last slash is kept: "dir/sub/a.jpg" becomes "a.jpg",
                // "b.png" stays as is, and a path ending in a slash yields an empty name.
                if(image.contains("/")){//上传的名称
                    sb.append(image.substring(image.lastIndexOf("/")+1,image.length()));
                }else{
                    sb.append(image);
                }
                // Every entry is closed with a quote and a trailing comma.
                sb.append("\",");
            }
            // Strips the comma after the last entry; the length check above guarantees there is
            // one, so two images give ["a.jpg","b.png"].
            sb.deleteCharAt(sb.length()-1);
            sb.append("]");
            params.add(new BasicNameValuePair("product_images", sb.toString()));
        }
        // onStart2 fires only after every parameter has been read, so an exception while reading
        // the product propagates before any start notice.
        HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            String request_id = "create_book";
            callback.onStart2(request_id);
        }
        String url = "apiv1/product/create";
        Log.d("BookManager", "url = " + url);
        this.sendRequest(url, params, HttpMethod.POST,
                CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "create_book";
                            // Creation replies are read into a SimpleResponse.
                            SimpleResponse data = new SimpleResponse();
                            handleResponse(processTag, callback,
                                    response, data);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "create_book";
                            callback.onError(processTag, statusCode);
                        }
                        removeRequest(this);
                    }
                });
    }

    /**
     * @param updProduct 处理 product_is_book -1 返回 0   1 返回 1
     *                product_is_shipping  -1 返回 0   1 返回 1
     *                product_images  拼接模式 :["图片名称","图片名称"]
     *                          没图片就是[]
     */
    public void updateBook(ProductInfo updProduct, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Carries product_id first, then the same fields as createBook in the same order.
        params.add(new BasicNameValuePair("product_id", updProduct.getProduct_id()));
        params.add(new BasicNameValuePair("product_name", updProduct.getProduct_name()));
        params.add(new BasicNameValuePair("product_desc", updProduct.getProduct_desc()));
        params.add(new BasicNameValuePair("product_price", updProduct.getProduct_price()));
        params.add(new BasicNameValuePair("product_amount", updProduct.getProduct_amount()));
        params.add(new BasicNameValuePair("product_start_time", updProduct.getProduct_start_time()+""));
        params.add(new BasicNameValuePair("product_end_time", updProduct.getProduct_end_time() + ""));
        params.add(new BasicNameValuePair("product_book_start_time", updProduct.getProduct_book_start_time()));
        params.add(new BasicNameValuePair("product_book_end_time", updProduct.getProduct_book_end_time()));
        params.add(new BasicNameValuePair("product_receive_start_time", updProduct.getProduct_receive_start_time()));
        params.add(new BasicNameValuePair("product_receive_end_time", updProduct.getProduct_receive_end_time()));
        params.add(new BasicNameValuePair("product_entity_id", updProduct.getProduct_entity_id() + ""));
        params.add(new BasicNameValuePair("product_category_code", updProduct.getProduct_category_code() + ""));

        params.add(new BasicNameValuePair("product_is_book", "1".equals(updProduct.getProduct_is_book())?"1":"0"));
        params.add(new BasicNameValuePair("product_is_shipping", "1".equals(updProduct.getProduct_is_shipping()) ?"1":"0"));
        params.add(new BasicNameValuePair("product_note", updProduct.getProduct_note()));
        params.add(new BasicNameValuePair("product_receive_time_flag", updProduct.getProduct_receive_time_flag()+""));
        // Same joining as createBook: "dir/a.jpg" and "b.png" become ["a.jpg","b.png"].
        if(updProduct.getProduct_images()!=null&&updProduct.getProduct_images().length>0){
            StringBuilder sb=new StringBuilder();
            sb.append("[");
            for(String image:updProduct.getProduct_images()){
                sb.append("\"");
                if(image.contains("/")){//上传的名称
                    sb.append(image.substring(image.lastIndexOf("/")+1,image.length()));
                }else{
                    sb.append(image);
                }
                sb.append("\",");
            }
            sb.deleteCharAt(sb.length()-1);
            sb.append("]");
            params.add(new BasicNameValuePair("product_images", sb.toString()));
        }else{
            // On update the field is never omitted; an empty or null array is sent as the literal
            // "[]".
            params.add(new BasicNameValuePair("product_images", "[]"));
        }
        HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            String request_id = "update_book";
            callback.onStart2(request_id);
        }
        String url = "apiv1/product/update";
        Log.d("BookManager", "url = " + url);
        this.sendRequest(url, params, HttpMethod.POST,
                CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "update_book";
                            // Update replies are read into a ResultResponse.
                            ResultResponse data = new ResultResponse();
                            handleResponse(processTag, callback,
                                    response, data);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            String processTag = "update_book";
                            callback.onError(processTag, statusCode);
                        }
                        removeRequest(this);
                    }
                });


	}
	/**
	 * Asks the server for an upload token; imagePath is not sent, only carried through to the
	 * result.
	 */
	public void requestUploadToken(String imagePath,final WeakReference<HttpDataManager.HttpCallback> callbackRef){
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			// The same tag is used by CashCommodityManager.requestUploadToken, so the two
			// managers' token replies cannot be told apart by tag.
			String request_id = "qinniu_token";
			callback.onStart2(request_id);
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String url = "apiv1/image/uploadtoken";
		// A GET with a null parameter list; the path alone selects the endpoint.
		this.sendRequest(url,null,HttpMethod.GET, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
			@Override
			public void onSuccess(int statusCode, String response) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					String processTag = "qinniu_token";
					UploadResponse data = new UploadResponse();
					// Set before handleResponse so that the delivered UploadResponse names the
					// image the token was requested for.
					data.imagePath = imagePath;
					handleResponse(processTag, callback, response, data);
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
				// Called on both outcomes, so each completed request passes through removeRequest
				// exactly once.
				removeRequest(this);
			}
		});
	}

}
