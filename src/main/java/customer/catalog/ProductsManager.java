/*
 * Sends product requests by POST through HttpDataManager.sendRequest: one looks up a product by id
 * near the user's position, the other places a purchase. Each call first tells the weakly held
 * callback it has started. It then either passes the error code to onError or has handleResponse
 * parse the body into a fresh result object. Both paths remove the handler afterwards. A string
 * tag passed to every callback method tells the caller which request it belongs to.
 */
package customer.catalog;

import android.util.Log;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.util.HttpUtil;

import customer.account.AppSession;
import customer.http.Request;
import customer.order2.TradeStatusResult;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProductsManager extends HttpDataManager{
	public ProductsManager(TaskState taskState) {
		super(taskState);
	}
	
	/**
	 * Returns true once the request is queued. The outcome arrives only through the callback,
	 * tagged "products_query_with_id".
	 */
	public boolean queryProductById(int product_id ,final WeakReference<HttpCallback> callbackRef){
		HttpCallback callback = callbackRef.get();
		if (callback != null){
			callback.onStart2("products_query_with_id");
		}
		// These 0 values are always overwritten by one branch below.
		double lat = 0;
		double lng = 0;
		// Prefers the session's chosen address and falls back to the location tracker's latest
		// position only when no address is set.
		if (AppSession.getInstance().currentAddressInfo == null) {
			lat = LocationTracker.getInstance().getLatitude();
			lng = LocationTracker.getInstance().getLongitude();
		}
		else {
			lat = AppSession.getInstance().currentAddressInfo.getLat();
			lng = AppSession.getInstance().currentAddressInfo.getLng();
		}
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The "" + concatenation turns numbers into text, so latitude 31.25 is sent as "31.25".
		nvps.add(new BasicNameValuePair("product_id", "" + product_id));
		nvps.add(new BasicNameValuePair("lat", "" + lat));
		nvps.add(new BasicNameValuePair("lng", "" + lng));
		
		String path = "apiv1/product/query";
		Log.d("WNProductsManager", "url = " + path);
		
		sendRequest(path, nvps, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseHandler() {
			@Override
			public void onFailure(int err, Exception ex) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onError("products_query_with_id", err);
				}
				// Runs whether or not the callback still exists, so a discarded caller never
				// leaves the handler registered. The super qualifier calls the HttpDataManager
				// version.
				ProductsManager.super.removeRequest(this);
			}
			
			@Override
			public void onSuccess(int statusCode, String content) {
				HttpCallback callback = callbackRef.get();
				// If the callback has been collected, the body is not parsed at all.
				if (callback != null) {
					ProductDetailsResponse result = new ProductDetailsResponse();
					ProductsManager.this.handleResponse("products_query_with_id", callback, content, result);
				}
				ProductsManager.super.removeRequest(this);
			}
		});
		return true;
	}
	
	/**
	 * All arguments are strings added with "" + concatenation, so a null delivery_addr_id is sent
	 * as the text "null". The result is reported under the tag "purchase_product".
	 */
	public boolean purchaseProduct(String product_id ,String entity_id ,String entity_account_id ,String purchase_amount, String delivery_addr_id, final WeakReference<HttpCallback> callbackRef){
		HttpCallback callback = callbackRef.get();
		if (callback != null){
			callback.onStart2("purchase_product");
		}
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("product_id", "" + product_id));
		nvps.add(new BasicNameValuePair("entity_id", "" + entity_id));
		nvps.add(new BasicNameValuePair("entity_account_id", "" + entity_account_id));
		nvps.add(new BasicNameValuePair("purchase_amount", "" + purchase_amount));
		nvps.add(new BasicNameValuePair("delivery_addr_id", "" + delivery_addr_id));
		String path = "apiv1/product/purchase";
		Log.d("WNProductsManager", "url = " + path);
		
		sendRequest(path, nvps, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseHandler() {
			@Override
			public void onFailure(int err, Exception ex) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onError("purchase_product", err);
				}
				ProductsManager.super.removeRequest(this);
			}
			
			@Override
			public void onSuccess(int statusCode, String content) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					// The purchase reply is parsed into a TradeStatusResult, not a product
					// response.
					TradeStatusResult result = new TradeStatusResult();
					ProductsManager.this.handleResponse("purchase_product", callback, content, result);
				}
				ProductsManager.super.removeRequest(this);
			}
		});
		return true;
	}
	
	
	
}
