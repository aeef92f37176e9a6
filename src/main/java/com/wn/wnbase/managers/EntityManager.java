/*
 * Sends entity, follow, member, commodity and upload-token requests to the server and reports each
 * outcome to a caller-supplied HttpCallback held through a WeakReference. Each public method
 * builds form pairs, a query string or a JSON body, usually signals onStart2 with a string key,
 * and hands a ResponseListener to the inherited sendRequest or sendRequestWithBody. On failure the
 * listener calls onError with the same key. On success it fills a fresh response object through
 * handleResponse, or through parseAndNotify for commodity updates. Both paths then call
 * removeRequest. The static keys are the only shared state, and they let one callback tell
 * concurrent requests apart.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;
import android.util.Log;

import com.wn.wnbase.util.HttpUtil;

import customer.account.StatusResponse;
import customer.account.UploadResponse;
import customer.catalog.CommodityImage;
import customer.catalog.Entity2;
import customer.member.EntityMembersResponse;
import customer.entity.CommodityResponse;
import customer.entity.EntityDetail;
import customer.entity.EntityStatusResponse;
import customer.entity.FollowListResponse;
import customer.entity.FollowResponse;
import customer.http.Request.CachePolicy;
import customer.order2.LastTradeCommentResult;
import customer.parse.DataParser;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityManager extends HttpDataManager  {
	
	/**
	 * The key strings are passed as the first argument to onStart2, onError and handleResponse, so
	 * a callback serving several requests can tell which one finished.
	 */
	public static String entityRegisterKey = "entity_register"; 
	public static String entityQueryKey = "entity_query";
	public static String entitySelectUpdateKey = "entity_selectupdate";
	/**
	 * Used by queryEntity, which fetches a single entity by id.
	 */
	public static String entityQueryWithIdKey = "entity_query_with_id";
	public static String followEntityKey = "follow_entity";
	public static String unfollowEntityKey = "unfollow_entity";
	public static String queryFollowEntityKey = "query_follow_entity";
	public static String queryEntityMembersKey = "query_entity_memebers";
	public static String querySearchAllKey = "query_search_all";
	public static String reportLocationKey = "report_location";
	public static String commodityUpdateKey = "commodity_update";
	public static String commodityDeleteKey = "commodity_delete";
	public static String updateCommoditySeqKey = "update_commodity_seq";
	public static String updateEntityCategoryKey = "update_entity_category";
	public static String queryLastTradeCommentKey = "query_last_trade_comment";

	
	public EntityManager(TaskState taskState) {
		super(taskState);
	}
	 
	/**
	 * Builds the full entity as one JSON body rather than form pairs, because it carries nested
	 * location, image and commodity arrays. It returns false only when building the JSON throws;
	 * in that case no request is sent and the callback gets no onStart2.
	 */
	public boolean updateEntity(Entity2 entity, final WeakReference<HttpCallback> callbackRef)
	{
		
		final String key = entitySelectUpdateKey;  
		JSONObject testProduct = new JSONObject();
		JSONArray images;
		try {
			images = new JSONArray();
			testProduct.put("entity_id", entity.getEntity_id());
			testProduct.put("entity_name", entity.getEntity_name()); 
			testProduct.put("entity_desc", entity.getEntity_desc());
			testProduct.put("entity_city", entity.getEntity_city());
			testProduct.put("entity_address", entity.getEntity_address());
			testProduct.put("entity_is_fixed", entity.isEntity_is_fixed());
			testProduct.put("entity_phone_no", entity.getEntity_phone_no());
			testProduct.put("entity_delivery_charge", entity.getEntity_delivery_charge());
			testProduct.put("entity_delivery_range", entity.getEntity_delivery_range());
			testProduct.put("entity_delivery_charge_threshold", entity.getEntity_delivery_charge_threshold());
			testProduct.put("entity_is_service", entity.getEntity_is_service());

			// Opening hours are left out when they are null or empty, so they are only sent when
			// set.
			if (!TextUtils.isEmpty(entity.getEntity_hours()))
			{
				testProduct.put("entity_hours", entity.getEntity_hours());
			} 
            // The location object is sent only when both coordinates are strictly positive. A
            // latitude or longitude of 0, or any negative value, leaves entity_location out of the
            // body.
            if (entity.getLat() > 0 && entity.getLng() > 0)
            {
				JSONObject entity_location = new JSONObject();
				entity_location.put("lng", entity.getLng());
				entity_location.put("lat", entity.getLat());
				testProduct.put("entity_location", entity_location);
            }

            JSONArray entity_images = new JSONArray();
            for (CommodityImage img : entity.getShopImages()) {
            	JSONObject entity_image = new JSONObject();
            	entity_image.put("img_desc", img.getImg_desc());
            	
            	String tmp = img.getImg_normal();
            				
            	// only the file name after the last '/' is sent
            	int start = tmp.lastIndexOf("/");
				// If the path has no '/', lastIndexOf gives -1 and substring(0) keeps the whole
				// string.
				int end = tmp.length();
            	
				// Worked example: "a/b/c.jpg" has its last '/' at index 3, so substring(4, 9)
				// yields "c.jpg".
				tmp = tmp.substring(start + 1, end);

            	entity_image.put("img_normal", tmp);
            	

            	entity_images.put(entity_image);
            }
            testProduct.put("entity_images", entity_images);
            
            JSONArray commodity_info = new JSONArray();
            for (CommodityImage commodity : entity.getCommodityImages()) {
            	JSONObject commodity_entity = new JSONObject();
            	commodity_entity.put("commodity_seq", commodity.getImg_Seq());
            	// Unlike shop images, the commodity image path is sent unchanged, not cut down to
            	// its file name.
            	commodity_entity.put("img_normal", commodity.getImg_normal());
            	// The commodity name and price are skipped only when null. Empty strings are still
            	// sent here, whereas updateCommodity also drops them.
            	if (commodity.getImg_desc() != null) {
            		commodity_entity.put("commodity_name", commodity.getImg_desc());
            	}
            	if (commodity.getPrice() != null) {
            		commodity_entity.put("commodity_price", commodity.getPrice());
            	}
            	commodity_info.put(commodity_entity);
            }
            testProduct.put("commodity_info", commodity_info);

		} catch (JSONException e) {
			// Only JSON construction errors are caught here; the method reports them by returning
			// false.
			e.printStackTrace();
			return false;
		}

		String str = testProduct.toString();  
		   
		// The callback is read once to announce the start. The listener reads the reference again
		// later because the caller may have been garbage-collected by the time the response
		// arrives.
		final HttpCallback callback = callbackRef.get();
		if( callback != null ) { callback.onStart2(key); }
		
		String url = "apiv1/entity/selectupdate"; 
		// Every request in this class except the upload token uses READ_CACHE_IF_NEEDED.
		CachePolicy policy = CachePolicy.READ_CACHE_IF_NEEDED;  
		sendRequestWithBody(url, str, policy, new HttpUtil.ResponseListener(){
		 	@Override
			public void onFailure(int statusCode, Exception exception) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { callback.onError(key, statusCode); }
				// removeRequest runs whether or not a callback is still alive, so the listener is
				// released on both failure and success.
				removeRequest(this); 				
			}

			@Override
			public void onSuccess(int statusCode, String content) {             
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { 
					EntityStatusResponse result = new EntityStatusResponse();
					// If the reference has been cleared, the response body is dropped without
					// parsing, and only removeRequest still runs.
					handleResponse(key,callback, content,result);
				}
				
				removeRequest(this);				
			}			
		});
		
		// True only means the request was handed off; the actual result reaches the caller
		// asynchronously through the callback.
		return true;	
	}
	
	
	public boolean queryEntity(int id, final WeakReference<HttpCallback> callbackRef) {
		// The id goes into the GET query string, so no form pairs are sent (null).
		String url = "apiv1/entity/query?entity_id=" + id;
		final String key = entityQueryWithIdKey;

   		Log.d("EntityManager", "url = " + url);

		final HttpCallback callback = callbackRef.get();
		if( callback != null ) { callback.onStart2(key); }
		
		sendRequest(url, null, HttpMethod.GET, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseListener(){
			@Override
			public void onFailure(int statusCode, Exception exception) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { callback.onError(key, statusCode); }
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { 
					EntityDetail result = new EntityDetail();
					handleResponse(key,callback, content,result);
				}
				removeRequest(this);
			}			
		});
		
		return true;
	}

	/**
	 * Follow and unfollow hit the same endpoint and differ only in the follow_entity flag ("true"
	 * or "false") and in the key reported to the callback.
	 */
	public boolean followEntity(int entityId, final WeakReference<HttpCallback> callbackRef) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(); 
		pairs.add (new BasicNameValuePair("entity_id", "" + entityId));
		pairs.add (new BasicNameValuePair("follow_entity", "true"));
		
		final String key = followEntityKey;

		final HttpCallback callback = callbackRef.get();
		if( callback != null ) { callback.onStart2(key); }
		
		sendRequest("apiv1/entity/follow", pairs, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseListener(){
			@Override
			public void onFailure(int statusCode, Exception exception) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { callback.onError(key, statusCode); }
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) {
					FollowResponse result = new FollowResponse();
					handleResponse(key, callback, content, result);
				}
				removeRequest(this);
			}
		});
		
		return true;
	}
	
	public boolean unfollowEntity(int entityId, final WeakReference<HttpCallback> callbackRef) {
		final String key = unfollowEntityKey;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add (new BasicNameValuePair("entity_id", "" + entityId));
		pairs.add (new BasicNameValuePair("follow_entity", "false"));
		
		final HttpCallback callback = callbackRef.get();
		if( callback != null ) { callback.onStart2(key); }
		
		sendRequest("apiv1/entity/follow", pairs, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseListener(){
			@Override
			public void onFailure(int statusCode, Exception exception) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { callback.onError(key, statusCode); }
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { 
					FollowResponse result = new FollowResponse();
					handleResponse(key, callback, content, result);
				}
				removeRequest(this);
			}
		});
		
		return true;
	}
	
	/**
	 * No onStart2 is sent for this key, so callers see only onError or the parsed
	 * FollowListResponse. The version number is forwarded as given, and the page size is fixed at
	 * 10.
	 */
	public boolean queryFollowEntities(String versionNo, final WeakReference<HttpCallback> callbackRef) {
		final String key = queryFollowEntityKey;		

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add (new BasicNameValuePair("account_follow_version_no", versionNo));
		pairs.add (new BasicNameValuePair("max_count", "10"));
		sendRequest("apiv1/entity/queryfollow", pairs, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseListener(){
			@Override
			public void onFailure(int statusCode, Exception exception) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { callback.onError(key, statusCode); }
				removeRequest(this); 
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { 
					FollowListResponse result = new FollowListResponse();
					handleResponse(key, callback, content, result);
				}
				removeRequest(this);
			}
		});
		
		return true;
	}
	
	/**
	 * Pagination fields are optional. A lastMemberId or maxCount of 0 or less is left out of the
	 * request. For example, (5, 0, 20) sends only entity_id=5 and max_count=20.
	 */
	public boolean queryEntityMembers(int entityId, int lastMemberId, int maxCount, final WeakReference<HttpCallback> callbackRef) {
		
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(); 
		pairs.add (new BasicNameValuePair("entity_id", "" + entityId));
		if (lastMemberId > 0)
			pairs.add (new BasicNameValuePair("last_member_id", "" + lastMemberId));
		if (maxCount > 0)
			pairs.add (new BasicNameValuePair("max_count", "" + maxCount));
		
		final String key = queryEntityMembersKey;
		sendRequest("apiv1/entity/querymembers", pairs, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseListener(){
			@Override
			public void onFailure(int statusCode, Exception exception) {
				HttpCallback callback = callbackRef.get();
				if( callback != null )  { callback.onError(key, statusCode); } 
				
				removeRequest(this); 
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { 
					EntityMembersResponse result = new EntityMembersResponse();
					handleResponse(key,callback, content,result);
				}
			
				removeRequest(this);
			}
		});
		
		return true;
	}
	
	public void updateCommodity(int entityId, CommodityImage image, final WeakReference<HttpCallback> callbackRef) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add (new BasicNameValuePair("commodity_entity_id", "" + entityId));
		pairs.add (new BasicNameValuePair("commodity_id", "" + image.getImg_Id()));

		// The single description value is sent under both commodity_desc and commodity_name. Like
		// price and image, it is left out when null or empty.
		if (!TextUtils.isEmpty(image.getImg_desc())) {
			pairs.add (new BasicNameValuePair("commodity_desc", image.getImg_desc()));
			pairs.add (new BasicNameValuePair("commodity_name", image.getImg_desc()));
		}
		if (!TextUtils.isEmpty(image.getPrice())) {
			pairs.add (new BasicNameValuePair("commodity_price", image.getPrice()));
		}
		if (!TextUtils.isEmpty(image.getImg_normal())) {
			String tmp = image.getImg_normal();
			
			// full URLs are reduced to their file name
			if (tmp.contains("http://")) {
				int start = tmp.lastIndexOf("/");
				int end = tmp.length();

				tmp = tmp.substring(start + 1, end);
			}
			
			pairs.add (new BasicNameValuePair("img_normal", tmp));
		}
		
		final String key = commodityUpdateKey;
		
		final HttpCallback callback = callbackRef.get();
		if( callback != null ) { callback.onStart2(key); }
		
		sendRequest("apiv1/entity/commodityinfoupdate", pairs, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseListener(){
			@Override
			public void onFailure(int statusCode, Exception exception) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { callback.onError(key, statusCode); }
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) {
					// The result goes through parseAndNotify instead of handleResponse, so the
					// callback receives onComplete directly with a CommodityResponse.
					parseAndNotify(key, callback, content);
				}
				removeRequest(this);
			}
		});
	}

	/**
	 * Fills a CommodityResponse with DataParser.parseData. On success it calls onComplete with
	 * true, a null message and the result. Any exception during parsing is turned into onComplete
	 * with false, "Parse error" and a null result, so the caller gets exactly one onComplete
	 * either way.
	 */
	private void parseAndNotify(String key, HttpCallback callback, String content) {
		if (callback != null) {
			try {
				CommodityResponse result = new CommodityResponse();
				DataParser.parseData(content, result);
				callback.onComplete(key, true, null, result);
			} catch (Exception e) {
				callback.onComplete(key, false, "Parse error", null);
			}
		}
	}

	/**
	 * Despite the parameter name, the list holds commodity ids that are joined with commas. For
	 * example, ["3", "7"] is sent as commodity_ids=3,7, and an empty list sends an empty value.
	 */
	public void deleteCommodities(ArrayList<String> entityId, final WeakReference<HttpCallback> callbackRef) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        String commodityIds = TextUtils.join(",", entityId);
		pairs.add (new BasicNameValuePair("commodity_ids", "" + commodityIds));
		final String key = commodityDeleteKey;
		final HttpCallback callback = callbackRef.get();
		if( callback != null ) { callback.onStart2(key); }
		sendRequest("apiv1/entity/commoditydelete", pairs, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseListener(){
			@Override
			public void onFailure(int statusCode, Exception exception) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { callback.onError(key, statusCode); }
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) {
					StatusResponse result = new StatusResponse();
					handleResponse(key, callback, content, result);
				}
				removeRequest(this);
			}
		});

	}

	public void updateCommoditySequence(int entityId, ArrayList<String> commodityStrSequence, final WeakReference<HttpCallback> callbackRef) {

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add (new BasicNameValuePair("commodity_entity_id", "" + entityId));
		// The joined string keeps the list's order. For example, ["9", "4", "6"] becomes "9,4,6",
		// and that order is the only sequence information sent.
		String commodityIds = TextUtils.join(",", commodityStrSequence); 
		pairs.add (new BasicNameValuePair("commodity_ids", commodityIds));
		final String key = updateCommoditySeqKey;
		final HttpCallback callback = callbackRef.get();
		if( callback != null ) { callback.onStart2(key); }
		sendRequest("apiv1/entity/commoditysequpdate", pairs, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseListener(){
			@Override
			public void onFailure(int statusCode, Exception exception) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { callback.onError(key, statusCode); }
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) {
					StatusResponse result = new StatusResponse();
					handleResponse(key, callback, content, result);
				}
				removeRequest(this);
			}
		});
	}

	/**
	 * Sends the two ids as form pairs and reports the outcome as a StatusResponse under
	 * updateEntityCategoryKey.
	 */
	public boolean updateEntityCategory(int entityId, int categoryId, final WeakReference<HttpCallback> callbackRef) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add (new BasicNameValuePair("entity_id", "" + entityId));
		pairs.add (new BasicNameValuePair("category_id", "" + categoryId));

		final String key = updateEntityCategoryKey;
		final HttpCallback callback = callbackRef.get();
		if( callback != null ) { callback.onStart2(key); }
		sendRequest("apiv1/entity/categoryupdate", pairs, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseListener(){
			@Override
			public void onFailure(int statusCode, Exception exception) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { callback.onError(key, statusCode); }
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) {
					StatusResponse result = new StatusResponse();
					handleResponse(key, callback, content, result);
				}
				removeRequest(this);
			}
		});
		return true;
	}

    /**
     * Like queryFollowEntities, this method skips onStart2, so the first callback event is the
     * error or the parsed LastTradeCommentResult.
     */
    public boolean queryLastTradeComment(int entityId, final WeakReference<HttpCallback> callbackRef) {
        final String key = queryLastTradeCommentKey;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("entity_id", "" + entityId));
        sendRequest("apiv1/entity/querylastcomment", pairs, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.ResponseListener() {
            @Override
            public void onFailure(int statusCode, Exception exception) {
                HttpCallback callback = callbackRef.get();
                if( callback != null ) { callback.onError(key, statusCode); }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                HttpCallback callback = callbackRef.get();
                if( callback != null ) {
                    LastTradeCommentResult result = new LastTradeCommentResult();
                    handleResponse(key, callback, content, result);
                }
                removeRequest(this);
            }
        });

        return true;
    }
	/**
	 * The key here is a literal rather than one of the static fields. Callers must match
	 * "qinniu_token" to recognize this response.
	 */
	public void fetchUploadToken(final String path, final WeakReference<HttpCallback> callbackRef){
		final HttpCallback callback = callbackRef.get();
		final String key = "qinniu_token"; 
		if( callback != null ) { callback.onStart2(key); }
		
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// This is the only request in this class that uses READ_NETWORK_ONLY, and it is a GET with
		// no parameters.
		sendRequest("apiv1/image/uploadtoken", null, HttpMethod.GET, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.ResponseListener(){
			@Override
			public void onFailure(int statusCode, Exception exception) {
				HttpCallback callback = callbackRef.get();
				if( callback != null )  { callback.onError(key, statusCode); }
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				HttpCallback callback = callbackRef.get();
				if( callback != null ) { 
					UploadResponse result = new UploadResponse();
					// The caller's path is stored on the result before parsing, so the callback
					// receives it together with the token and can tell which image it was
					// requested for.
					result.imagePath = path;
					handleResponse(key,callback, content,result);
				}
				removeRequest(this);
			}
			
		});
	}
	  
}
