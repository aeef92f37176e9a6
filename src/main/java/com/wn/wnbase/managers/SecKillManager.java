/*
 * Sends seckill item operations to the server through the inherited sendRequest, and fetches an
 * image upload token. The operations are create, update, single query, purchase, paged listing,
 * suspend and close. Each method first tells the weakly held listener onStart2 with an action
 * string, then builds name/value form fields and sends one request. On failure the handler reports
 * onError with the status code. On success it passes the body and a fresh result object of the
 * matching type to handleResponse. Both handlers then give themselves to removeRequest. The action
 * string is how one listener tells replies apart when it serves several of these methods.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.HttpUtil;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import customer.http.Request.CachePolicy;
import customer.account.AppSession;
import customer.account.UploadResponse;
import customer.catalog.SeckillResult;
import customer.response.SeckillActionResult;
import customer.seckill2.SecKillCommodityResponse;
import customer.seckill.SeckillCommodity;
import customer.seckill.SeckillCommodityResult;
import customer.task.TaskState;
import customer.order2.TradeStatusResult;

public class SecKillManager extends HttpDataManager {
	/**
	 * Action tags under which the listener receives create and update events respectively.
	 */
	public static String CREATE_SECKILL_ID = "create_seckill_id";
	public static String CHANGE_SECKILL_ID = "change_seckill_id";

	public SecKillManager(TaskState taskState) {
		super(taskState);

	}

	/**
	 * Posts a new item to apiv1/seckill/create with READ_NETWORK_ONLY. Its field set matches
	 * updateSeckill, except that update adds seckill_comm_id and only this method sends the two
	 * special-seckill fields. Those two fields are read straight from public fields of the
	 * commodity rather than through getters.
	 */
	public void createSeckill(final SeckillCommodity seckill, final List<String> imageList, WeakReference<HttpCallback> callback) {
		final WeakReference<HttpCallback> callbackRef = callback;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// Encodes the image list as a JSON-style array of quoted file names, e.g.
		// ["/sdcard/a/p1.jpg", "p2.png"] becomes ["p1.jpg","p2.png"]. deleteCharAt drops the
		// trailing comma, which is always present because the list is non-empty here. A null or
		// empty list sends "[]".
		if (imageList != null && imageList.size() > 0) {
			StringBuilder sb  = new StringBuilder();
			sb.append("[");
			for(String s : imageList)
			{
				sb.append("\"");
				if(s.contains("/"))
				{
					// Keeps only the text after the last "/", so an entry that ends in "/" becomes
					// an empty quoted string.
					s= s.substring(s.lastIndexOf("/")+1,s.length());
				}
				sb.append(s);
				sb.append("\",");
			}
			sb.deleteCharAt(sb.length()-1);
			sb.append("]");
			nvps.add(new BasicNameValuePair( "seckill_comm_images",sb.toString()));
		} else {
			nvps.add(new BasicNameValuePair( "seckill_comm_images","[]"));
		}

		// Start and end dates are parsed with the pattern yyyy-MM-dd and sent as whole seconds,
		// e.g. 1500000000000 ms becomes 1500000000. The purchase start and end times below are
		// sent as given, without this conversion.
		final long startTimeInMSec = DateUtil.toMillis(DateUtil.parseDate(
				seckill.getSeckill_comm_start_time(), "yyyy-MM-dd"));
		final long endTimeInSec    = DateUtil.toMillis(DateUtil.parseDate(
				seckill.getSeckill_comm_end_time(), "yyyy-MM-dd")) / 1000;
		final long startTimeInSec = startTimeInMSec/1000;
		nvps.add(new BasicNameValuePair("seckill_comm_name", seckill
				.getSeckill_comm_name()));
		nvps.add(new BasicNameValuePair("seckill_comm_cost_price", seckill
				.getSeckill_comm_cost_price()));
		nvps.add(new BasicNameValuePair("seckill_comm_twice_price", seckill
				.getSeckill_comm_twice_price()));
		nvps.add(new BasicNameValuePair("seckill_comm_present_price", seckill
				.getSeckill_comm_present_price()));
		nvps.add(new BasicNameValuePair("seckill_comm_amount", "" + seckill
				.getSeckill_comm_amount()));
		nvps.add(new BasicNameValuePair("seckill_comm_start_time", ""
				+ startTimeInSec));
		nvps.add(new BasicNameValuePair("seckill_comm_end_time", ""
				+ endTimeInSec));
		nvps.add(new BasicNameValuePair("seckill_comm_purchase_start_time", ""
				+ seckill.getSeckill_comm_purchase_start_time()));
		nvps.add(new BasicNameValuePair("seckill_comm_purchase_end_time", ""
				+ seckill.getSeckill_comm_purchase_end_time()));
		nvps.add(new BasicNameValuePair("seckill_comm_entity_id", ""
				+ seckill.getSeckill_comm_entity_id()));
		nvps.add(new BasicNameValuePair("seckill_comm_category_code", ""
				+ seckill.getSeckill_comm_category_code()));
		nvps.add(new BasicNameValuePair("seckill_comm_desc", seckill
				.getSeckill_comm_desc()));
		nvps.add(new BasicNameValuePair("seckill_comm_shipping", ""
				+ seckill.getSeckill_comm_shipping()));
		nvps.add(new BasicNameValuePair("seckill_comm_shipping_charge", ""
				+ seckill.getSeckill_comm_shipping_charge()));
		nvps.add(new BasicNameValuePair("seckill_comm_note", seckill.getSeckill_comm_note()));
		nvps.add(new BasicNameValuePair("seckill_comm_personal_amount", seckill.getSeckill_comm_personal_amount()));
		nvps.add(new BasicNameValuePair("seckill_comm_is_special_seckill", ""+seckill.seckill_comm_is_special_seckill));
		nvps.add(new BasicNameValuePair("seckill_comm_special_seckill_price", ""+seckill.seckill_comm_special_seckill_price));
		// Kept in a final local so the anonymous handler can capture it. Start, error and
		// completion events therefore all carry the same tag.
		final String action = SecKillManager.CREATE_SECKILL_ID;
		// onStart2 is called before sendRequest, so the listener hears of the start before any
		// reply can come back.
		HttpCallback callback1 = callbackRef.get();
		if (callback1 != null) {
			callback1.onStart2(action);
		}
		sendRequest("apiv1/seckill/create", nvps, HttpMethod.POST,
				CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception e) {
						// The WeakReference is read again here instead of holding the listener
						// strongly, so a listener collected while the request was in flight gets
						// no event. removeRequest runs in either case.
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							callback.onError(action, statusCode);
						}
						removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String response) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							// SeckillCommodityResult is the type handleResponse fills for both
							// create and update replies.
							SeckillCommodityResult scr = new SeckillCommodityResult();
							handleResponse(action, callback, response, scr);
						}
						removeRequest(this);
					}
				});
	}

	/**
	 * Sends the same request shape as createSeckill to apiv1/seckill/update, with seckill_comm_id
	 * taken from seckillId and without the special-seckill fields. Replies are tagged
	 * CHANGE_SECKILL_ID.
	 */
	public void updateSeckill(String seckillId,final SeckillCommodity seckill, final List<String> imageList, WeakReference<HttpCallback> callback){
		final WeakReference<HttpCallback> callbackRef = callback;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (imageList != null && imageList.size() > 0) {
			StringBuilder sb  = new StringBuilder();
			sb.append("[");
			for(String s : imageList)
			{
				sb.append("\"");
				if(s.contains("/"))
				{
					s= s.substring(s.lastIndexOf("/")+1,s.length());
				}
				sb.append(s);
				sb.append("\",");
			}
			sb.deleteCharAt(sb.length()-1);
			sb.append("]");
			nvps.add(new BasicNameValuePair( "seckill_comm_images",sb.toString()));
		} else {
			nvps.add(new BasicNameValuePair( "seckill_comm_images","[]"));
		}

		final long startTimeInMSec = DateUtil.toMillis(DateUtil.parseDate(
				seckill.getSeckill_comm_start_time(), "yyyy-MM-dd"));
		final long endTimeInSec    = DateUtil.toMillis(DateUtil.parseDate(
				seckill.getSeckill_comm_end_time(), "yyyy-MM-dd")) / 1000;
		final long startTimeInSec = startTimeInMSec/1000;
		nvps.add(new BasicNameValuePair("seckill_comm_id", seckillId));
		nvps.add(new BasicNameValuePair("seckill_comm_name", seckill
				.getSeckill_comm_name()));
		nvps.add(new BasicNameValuePair("seckill_comm_cost_price", seckill
				.getSeckill_comm_cost_price()));
		nvps.add(new BasicNameValuePair("seckill_comm_twice_price", seckill
				.getSeckill_comm_twice_price()));
		nvps.add(new BasicNameValuePair("seckill_comm_present_price", seckill
				.getSeckill_comm_present_price()));
		nvps.add(new BasicNameValuePair("seckill_comm_amount", "" + seckill
				.getSeckill_comm_amount()));
		nvps.add(new BasicNameValuePair("seckill_comm_start_time", ""
				+ startTimeInSec));
		nvps.add(new BasicNameValuePair("seckill_comm_end_time", ""
				+ endTimeInSec));
		nvps.add(new BasicNameValuePair("seckill_comm_purchase_start_time", ""
				+ seckill.getSeckill_comm_purchase_start_time()));
		nvps.add(new BasicNameValuePair("seckill_comm_purchase_end_time", ""
				+ seckill.getSeckill_comm_purchase_end_time()));
		nvps.add(new BasicNameValuePair("seckill_comm_entity_id", ""
				+ seckill.getSeckill_comm_entity_id()));
		nvps.add(new BasicNameValuePair("seckill_comm_category_code", ""
				+ seckill.getSeckill_comm_category_code()));
		nvps.add(new BasicNameValuePair("seckill_comm_desc", seckill
				.getSeckill_comm_desc()));
		nvps.add(new BasicNameValuePair("seckill_comm_shipping", ""
				+ seckill.getSeckill_comm_shipping()));
		nvps.add(new BasicNameValuePair("seckill_comm_shipping_charge", ""
				+ seckill.getSeckill_comm_shipping_charge()));
		nvps.add(new BasicNameValuePair("seckill_comm_note", seckill.getSeckill_comm_note()));
		nvps.add(new BasicNameValuePair("seckill_comm_personal_amount", seckill.getSeckill_comm_personal_amount()));
		final String action = SecKillManager.CHANGE_SECKILL_ID;
		HttpCallback callback1 = callbackRef.get();
		if (callback1 != null) {
			callback1.onStart2(action);
		}
		sendRequest("apiv1/seckill/update", nvps, HttpMethod.POST,
				CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							callback.onError(action, statusCode);
						}
						removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String response) {
						HttpCallback callback = callbackRef.get();
						if (callback != null) {
							SeckillCommodityResult scr = new SeckillCommodityResult();
							handleResponse(action, callback, response, scr);
						}
						removeRequest(this);
					}
				});
	}

	/**
	 * Always returns true; the outcome reaches the listener only through events tagged
	 * "seckill_query_with_id".
	 */
	public boolean querySeckill(int seckillCommID,
			WeakReference<HttpCallback> callbackRef) {
		final WeakReference<HttpCallback> callbackRef1 = callbackRef;
		HttpCallback callback1 = callbackRef1.get();
		if (callback1 != null) {
			callback1.onStart2("seckill_query_with_id");
		}
		double lat, lng;
		// Coordinates come from the session's chosen address when one is set, otherwise from
		// LocationTracker's current latitude and longitude. They are sent as decimal text with the
		// item id.
		if (AppSession.getInstance().currentAddressInfo == null) {
			lat = LocationTracker.getInstance().getLatitude();
			lng = LocationTracker.getInstance().getLongitude();
		} else {
			lat = AppSession.getInstance().currentAddressInfo.getLat();
			lng = AppSession.getInstance().currentAddressInfo.getLng();
		}
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("seckill_comm_id", seckillCommID + ""));
		nvps.add(new BasicNameValuePair("lat", lat + ""));
		nvps.add(new BasicNameValuePair("lng", lng + ""));
		Log.d("SecKillManager", "url = " + "apiv1/seckill/query");
		sendRequest("apiv1/seckill/query", nvps, HttpMethod.POST,
				CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef1.get();
						if (callback != null) {
							callback.onError("seckill_query_with_id", statusCode);
						}
						removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String response) {
						HttpCallback callback = callbackRef1.get();
						if (callback != null) {
							// SeckillResult holds the single-item reply, a different type from the
							// one create and update use.
							SeckillResult scr = new SeckillResult();
							handleResponse("seckill_query_with_id", callback, response, scr);
						}
						removeRequest(this);
					}
				});
		return true;

	}

	/**
	 * The string arguments are concatenated with "", so a null argument is sent as the text
	 * "null". Returns true regardless; the TradeStatusResult reply reaches the listener under
	 * "seckill_purchase".
	 */
	public boolean purchaseSeckill(String seckill_comm_id, String entity_id, String entity_account_id, String purchase_amount, String delivery_addr_id, WeakReference<HttpCallback> callbackRef) {
		HttpCallback callback = callbackRef.get();
		if(callback != null) {
			callback.onStart2("seckill_purchase");
		}
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();


		final WeakReference<HttpCallback> weekCallback = callbackRef;
		nvps.add(new BasicNameValuePair("seckill_comm_id", seckill_comm_id+ ""));
		nvps.add(new BasicNameValuePair("entity_id", entity_id + ""));
		nvps.add(new BasicNameValuePair("entity_account_id", entity_account_id + ""));
		nvps.add(new BasicNameValuePair("purchase_amount", purchase_amount + ""));
		nvps.add(new BasicNameValuePair("delivery_addr_id", delivery_addr_id + ""));
		Log.d("SecKillManager", "url = " + "apiv1/seckill/purchase");
		// Uses READ_CACHE_IF_NEEDED like the query calls, whereas create, update, suspend and
		// close use READ_NETWORK_ONLY.
		sendRequest("apiv1/seckill/purchase", nvps, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
			@Override
			public void onFailure(int i, Exception e) {
				HttpCallback callback = weekCallback.get();
				if(callback != null) {
					callback.onError("seckill_purchase", i);
				}
				removeRequest(this);
			}

			@Override
			public void onSuccess(int i, String s) {
				HttpCallback callback = weekCallback.get();
				if(callback != null) {
					TradeStatusResult result = new TradeStatusResult();
					handleResponse("seckill_purchase",callback, s, result);
				}

				removeRequest(this);
			}
		});


		return true;
	}

	/**
	 * Pages through one merchant's items, with maxID and count sent as max_id and count. Returns
	 * true immediately; the reply arrives later under "query_seckill_commodities".
	 */
	public boolean querySeckillCommodities(int merchantID, int maxID, int count ,WeakReference<HttpCallback> callbackRef) {
		HttpCallback callback = callbackRef.get();
		if(callback != null) {
			callback.onStart2("query_seckill_commodities");
		}
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();


		final WeakReference<HttpCallback> weekCallback = callbackRef;
		nvps.add(new BasicNameValuePair("entity_id", merchantID + ""));
		nvps.add(new BasicNameValuePair("max_id", maxID+""));
		nvps.add(new BasicNameValuePair("count", count+""));
		Log.d("SecKillManager", "url = " + "apiv1/seckill/queryseckillcomm");
		sendRequest("apiv1/seckill/queryseckillcomm", nvps, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
			@Override
			public void onFailure(int i, Exception e) {
				HttpCallback callback = weekCallback.get();
				if(callback != null) {
					callback.onError("query_seckill_commodities", i);
				}
				removeRequest(this);
			}

			@Override
			public void onSuccess(int i, String s) {
				HttpCallback callback = weekCallback.get();
				if(callback != null) {
					// The listing reply is parsed into SecKillCommodityResponse, not into the
					// single-item result types used by the other methods.
					SecKillCommodityResponse result = new SecKillCommodityResponse();
					handleResponse("query_seckill_commodities",callback, s, result);
				}

				removeRequest(this);
			}
		});

		return  true;
	}

	/**
	 * Posts only the item id to apiv1/seckill/suspend. The listener sees the action "stop_seckill"
	 * and a SeckillActionResult, the same result type closeSeckill produces.
	 */
	public void suspendSeckill(int mSeckillID,
			WeakReference<HttpCallback> callbackRef) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("seckill_comm_id", ""+mSeckillID));

		final String action = "stop_seckill";
		final WeakReference<HttpCallback> callbackRef2 = callbackRef;
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2(action);
		}
		sendRequest("apiv1/seckill/suspend", nvps, HttpMethod.POST,
				CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef2.get();
						if (callback != null) {
							callback.onError(action, statusCode);
						}
						removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String response) {
						HttpCallback callback = callbackRef2.get();
						if (callback != null) {
							SeckillActionResult result = new SeckillActionResult();
							handleResponse(action, callback, response, result);
						}
						removeRequest(this);
					}
				});
	}

	/**
	 * Same flow as suspendSeckill but against apiv1/seckill/close and tagged "del_seckill", so a
	 * listener handling both must branch on the action string.
	 */
	public void closeSeckill(int mSeckillID,
			WeakReference<HttpCallback> callbackRef) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("seckill_comm_id", ""+mSeckillID));
		
		final String action = "del_seckill";
		final WeakReference<HttpCallback> callbackRef2 = callbackRef;
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2(action);
		}
		sendRequest("apiv1/seckill/close", nvps, HttpMethod.POST,
				CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef2.get();
						if (callback != null) {
							callback.onError(action, statusCode);
						}
						removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode, String response) {
						HttpCallback callback = callbackRef2.get();
						if (callback != null) {
							SeckillActionResult result = new SeckillActionResult();
							handleResponse(action, callback, response, result);
						}
						removeRequest(this);
					}
				});
	}
	
	/**
	 * Asks for an upload token with a parameterless GET under READ_NETWORK_ONLY; the path argument
	 * is never sent to the server.
	 */
	public void fetchUploadToken(final String path,
			WeakReference<HttpCallback> callbackRef) {
		final WeakReference<HttpCallback> callbackRef2 = callbackRef;
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("qinniu_token");
		}
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		sendRequest("apiv1/image/uploadtoken", null, HttpMethod.GET,
				CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.HttpCallback() {

					@Override
					public void onFailure(int statusCode, Exception e) {
						HttpCallback callback = callbackRef2.get();
						if (callback != null) {
							// Errors, the start event and completion all use the "qinniu_token"
							// tag.
							callback.onError("qinniu_token", statusCode);
						}
						removeRequest(this);
					}

					@Override
					public void onSuccess(int statusCode,
							String responseString) {
						HttpCallback callback = callbackRef2.get();
						if (callback != null) {
							UploadResponse result = new UploadResponse();
							// The path is converted with StringUtils.toImagePath and set on the
							// result before handleResponse receives it, so the listener gets the
							// token reply together with the image it was requested for.
							result.imagePath = StringUtils.toImagePath(path);
							handleResponse("qinniu_token", callback,
									responseString, result);
						}
						removeRequest(this);
					}
				});
	}
	
	
}
