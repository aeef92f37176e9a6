/*
 * Sends shopping-cart and flash-sale ("seckill") checkout requests to the server and reports each
 * outcome to a caller-supplied HttpCallback held through a WeakReference. Each public method fires
 * onStart2 with a fixed tag, builds either form parameters or a hand-assembled JSON body, and
 * sends it through the inherited sendRequest or sendRequestWithBody. The response callback looks
 * up the listener again, then calls onError with the same tag or passes the body to handleResponse
 * with a result object chosen per endpoint. The update, confirm and purchase bodies are built from
 * state in the separate customer.cart2.CartManager singleton, so that state must be filled before
 * these methods are called.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import customer.http.Request.CachePolicy;
import customer.checkout.AddToCartResult;
import customer.checkout.CartProductsResult;
import customer.checkout.CheckoutResult;
import customer.checkout.PaymentResult;
import customer.checkout.StatusResult;
import customer.json.JsonUtil;
import customer.cart.EntityProduct;
import customer.task.TaskState;

public class CartManager extends HttpDataManager {
	public CartManager(TaskState mTaskState) {
		super(mTaskState);
	}

	/**
	 * 向服务器请求添加物品到购物车
	 */
	public void addToCart(String product_id, String product_type,
			String entity_id, String product_amount, int isDelivery,
			final WeakReference<HttpCallback> callback) {

		// The listener is read here only to fire onStart2; each response callback reads the
		// WeakReference again, because the listener may have been collected by the time the
		// response arrives.
		HttpCallback listener = callback.get();
		String url = "apiv1/cart/create";
		List<NameValuePair> params = new ArrayList<>();
		// Every value is sent as form text; isDelivery becomes its decimal string, so 1 is sent as
		// "1".
		params.add(new BasicNameValuePair("cart_product_id", product_id));
		params.add(new BasicNameValuePair("cart_product_type",
				product_type));
		params.add(new BasicNameValuePair("cart_product_entity_id",
				entity_id));
		params.add(new BasicNameValuePair("cart_product_amount",
				product_amount));
		params.add(new BasicNameValuePair("cart_is_delivery", ""
				+ isDelivery));

		// onStart2 fires before the request is queued, so the caller always sees the start tag
		// before any onError or handleResponse for the same tag.
		if (listener != null) {
			listener.onStart2("cart_create");
		}
		// Cart calls use READ_NETWORK_ONLY, unlike the seckill confirmation below, which uses
		// READ_CACHE_IF_NEEDED.
		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("cart_create",
									statusCode);
						}
						// The qualified CartManager.super is needed inside the anonymous class: a
						// plain super would refer to the anonymous callback's own superclass.
						// removeRequest runs on both paths, whether or not the listener is still
						// alive.
						CartManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							// Each endpoint hands handleResponse its own result type; this one
							// uses AddToCartResult under the tag "cart_create".
							AddToCartResult result = new AddToCartResult();
							handleResponse("cart_create", listener,
									content, result);
						}
						CartManager.super.removeRequest(this);
					}
				});
	}

	/**
	 * Sends a JSON array with two actions: "update", holding every cart entry, and "delete",
	 * holding the singleton's cart ids. No form parameters are used.
	 */
	public void updateCart(final WeakReference<HttpCallback> callback) {
		String url = "apiv1/cart/update";

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("cart_update");
		}
		// The fully qualified name picks the cart2 singleton, a different class with the same
		// simple name. Its entries are read at the moment of this call.
		customer.cart2.CartManager manager = customer.cart2.CartManager.getInstance();

		StringBuilder json = new StringBuilder();
		// With two entries A and B the body becomes
		// [{"action_type":"update","cart_ids":[A,B]},{"action_type":"delete","cart_ids":<ids>}],
		// where each entry is serialized by JsonUtil.toJSONString.
		json.append("[{");
		json.append("\"action_type\":\"update\",");
		json.append("\"cart_ids\":[");

		Set<String> keySet = manager.getCartEntries().keySet();
		if (keySet.size() > 0) {
			for (String entity_id : keySet) {
				json.append(JsonUtil.toJSONString(manager.getCartEntries().get(
						entity_id))
						+ ",");
			}
			// Drops the comma after the last entry. This runs only when there was at least one
			// entry, so an empty cart yields "cart_ids":[].
			json.deleteCharAt(json.length() - 1);
		}
		json.append("]},");
		json.append("{");
		json.append("\"action_type\":\"delete\",");
		json.append("\"cart_ids\":");
		// The delete list is serialized as a whole from getCartIds rather than entry by entry.
		json.append(JsonUtil.toJSONString(manager.getCartIds()));
		json.append("}");
		json.append("]");

		sendRequestWithBody(url, json.toString(),
				CachePolicy.READ_NETWORK_ONLY,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("cart_update",
									statusCode);
						}
						CartManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							StatusResult statusResult = new StatusResult();
							handleResponse("cart_update", listener,
									content, statusResult);
						}
						CartManager.super.removeRequest(this);
					}
				});
	}

	/**
	 * Queries the cart with an empty parameter list, not null, and parses the reply into a
	 * CartProductsResult under the tag "cart_query".
	 */
	public void queryCart(final WeakReference<HttpCallback> callback) {
		String url = "apiv1/cart/querycart";

		HttpCallback listener = callback.get();
		List<NameValuePair> params = new ArrayList<>();

		if (listener != null) {
			listener.onStart2("cart_query");
		}
		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("cart_query",
									statusCode);
						}
						CartManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							CartProductsResult result = new CartProductsResult();
							handleResponse("cart_query", listener,
									content, result);
						}
						CartManager.super.removeRequest(this);
					}
				});
	}

	/**
	 * Builds an array with one object per selected entity from getSelectedIds, then parses the
	 * reply as a CheckoutResult under "cart_confirm".
	 */
	public void confirmCart(final WeakReference<HttpCallback> callback) {
		String url = "apiv1/cart/purchaseconfirm";

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("cart_confirm");
		}
		customer.cart2.CartManager manager = customer.cart2.CartManager.getInstance();

		StringBuilder json = new StringBuilder();
		Set<String> keySet = manager.getSelectedIds().keySet();

		json.append("[");
		for (String entityId : keySet) {
			json.append("{");
			json.append("\"cart_entity_id\":");
			// The entity id key is written without surrounding quotes, so it appears in the JSON
			// as a bare value.
			json.append(entityId);
			json.append(",\"cart_ids\":");
			json.append(JsonUtil.toJSON(manager.getSelectedIds().get(entityId)));
			json.append("},");
		}
		// Removes the trailing comma only when something was appended; with no selection the body
		// is exactly "[]".
		if (keySet.size() > 0) {
			json.deleteCharAt(json.length() - 1);
		}

		json.append("]");

		sendRequestWithBody(url, json.toString(),
				CachePolicy.READ_NETWORK_ONLY,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("cart_confirm",
									statusCode);
						}
						CartManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							CheckoutResult result = new CheckoutResult();
							handleResponse("cart_confirm", listener,
									content, result);
						}
						CartManager.super.removeRequest(this);
					}
				});
	}

	/**
	 * Sends the same per-entity selection array as confirmCart, wrapped in an object as
	 * "purchase_products" next to the delivery address id. The reply is parsed as a PaymentResult
	 * under "cart_purchase".
	 */
	public void purchaseCart(String delivery_addr_id,
			final WeakReference<HttpCallback> callback) {
		String url = "apiv1/cart/purchase";

		HttpCallback listener = callback.get();
		if (listener != null) {
			listener.onStart2("cart_purchase");
		}
		customer.cart2.CartManager manager = customer.cart2.CartManager.getInstance();

		StringBuilder json = new StringBuilder();
		// The address id is written as a quoted JSON string, so "7" gives
		// {"delivery_addr_id":"7",...}.
		json.append("{\"delivery_addr_id\":\""
				+ delivery_addr_id
				+ "\""
				+ ",");

		json.append("\"purchase_products\":");

		Set<String> keySet = manager.getSelectedIds().keySet();

		json.append("[");
		for (String entityId : keySet) {
			json.append("{");
			json.append("\"cart_entity_id\":");
			json.append(entityId);
			json.append(",\"cart_ids\":");
			json.append(JsonUtil.toJSON(manager.getSelectedIds().get(entityId)));
			json.append("},");
		}
		// As in confirmCart, an empty selection leaves "purchase_products":[] and the body
		// {"delivery_addr_id":"...","purchase_products":[]}.
		if (keySet.size() > 0) {
			json.deleteCharAt(json.length() - 1);
		}

		json.append("]");
		json.append("}");

		sendRequestWithBody(url, json.toString(),
				CachePolicy.READ_NETWORK_ONLY,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("cart_purchase",
									statusCode);
						}
						CartManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							PaymentResult result = new PaymentResult();
							handleResponse("cart_purchase", listener,
									content, result);
						}
						CartManager.super.removeRequest(this);
					}
				});
	}

	/**
	 * 秒杀确认
	 */
	public boolean confirmSeckillPurchase(EntityProduct info,
			final WeakReference<HttpCallback> callback) {
		String url = "apiv1/seckill/purchaseconfirm";

		HttpCallback listener = callback.get();
		if (listener != null) {
			// This uses the same "cart_confirm" tag and CheckoutResult as confirmCart, so a
			// listener cannot tell the two confirmations apart by tag.
			listener.onStart2("cart_confirm");
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Product fields come from the EntityProduct as form parameters; numeric getters are
		// turned into text by the "" + concatenation.
		params.add(new BasicNameValuePair("product_id", ""
				+ info.getProduct_id()));
		params.add(new BasicNameValuePair("product_entity_id", ""
				+ info.getEntity_id()));
		params.add(new BasicNameValuePair("product_is_delivery",
				info.getIsSupportDelivery()));
		params.add(new BasicNameValuePair("purchase_amount", ""
				+ info.getTotalProductAmount()));
		params.add(new BasicNameValuePair("product_type", ""
				+ info.getProductType()));

		Log.d("ShoppingCartManager", "url = " + url);

		// Unlike the other cart calls, this request uses READ_CACHE_IF_NEEDED.
		sendRequest(url, params, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED,
				new com.wn.wnbase.util.HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception error) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							listener.onError("cart_confirm",
									statusCode);
						}
						CartManager.super.removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						HttpCallback listener = callback.get();
						if (listener != null) {
							CheckoutResult result = new CheckoutResult();
							handleResponse("cart_confirm", listener,
									content, result);
						}
						CartManager.super.removeRequest(this);
					}
				});
		// Returns true unconditionally; the outcome arrives only through the listener.
		return true;
	}
}
