/*
 * Wraps the pre-message create, update, delete and query endpoints plus an image upload-token
 * fetch, all following one pattern. Each method builds its parameters and tells the caller's
 * HttpCallback that work has started via onStart2 with an operation tag. It then hands the request
 * to the inherited sendRequest with an anonymous ResponseCallback. On failure that callback
 * reports onError with the same tag and status code; on success it parses the body into a fresh
 * response object through handleResponse. Either way it ends with removeRequest(this). The tag is
 * what lets one HttpCallback tell apart which operation a result belongs to.
 */
package com.wn.wnbase.managers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import customer.account.StatusResponse;
import customer.account.UploadResponse;
import customer.http.Request.CachePolicy;
import customer.coupon.CouponMessageResponse;
import customer.task.TaskState;

public class PreMessageManager extends HttpDataManager {

	public PreMessageManager(TaskState state) {
		super(state);
	}
	
	/**
	 * Returns true once the request is handed to sendRequest, so the result says nothing about
	 * whether the server accepted the delete; the outcome arrives only through the callback.
	 */
	public boolean deletePreMessage(int entity_id, String message_id,
			final WeakReference<HttpCallback> callbackRef) {

		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("message_id", message_id));
		// Integer ids are turned into text by string concatenation, so entity_id 42 is sent as
		// "42".
		paramList.add(new BasicNameValuePair("entity_id", entity_id + ""));

		// The callback is held weakly, so it is re-fetched here and again in each response
		// handler; if the caller has been collected, the start and result notifications are
		// silently skipped.
		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("delete_pre_message");
		}
		sendRequest("apiv1/premsg/delete", paramList, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.ResponseCallback() {
			@Override
			public void onFailure(int statusCode, Exception e) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onError("delete_pre_message", statusCode);
				}
				// Runs whether or not the callback still exists, so the pending request is always
				// released after a failure.
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String response) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {

					// A new StatusResponse per reply keeps concurrent requests from sharing one
					// parsed object.
					StatusResponse res = new StatusResponse();
					handleResponse("delete_pre_message", callback, response, res);

				}
				removeRequest(this);
			}
		});

		return true;
	}

	/**
	 * Null type or content returns false before any callback or request, so onStart2 is never
	 * fired for rejected input; otherwise it returns true as soon as the request is queued.
	 */
	public boolean createPreMessage(int entity_id, String message_type, String message_content,
			final WeakReference<HttpCallback> callbackRef) {

		if (message_type == null || message_content == null) {
			return false;
		}

		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("entity_id", entity_id + ""));
		paramList.add(new BasicNameValuePair("message_type", message_type));
		paramList.add(new BasicNameValuePair("message_content", message_content));

		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("create_pre_message");
		}
		sendRequest("apiv1/premsg/create", paramList, HttpMethod.POST,  CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.ResponseCallback() {
			@Override
			public void onFailure(int statusCode, Exception e) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onError("create_pre_message", statusCode);
				}
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String response) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {

					StatusResponse res = new StatusResponse();
					handleResponse("create_pre_message", callback, response, res);

				}
				removeRequest(this);
			}
		});

		return true;
	}

	/**
	 * Same flow as create, with the int pre_message_id sent as the message_id parameter, e.g. 7
	 * becomes "7".
	 */
	public boolean updatePreMessage(int entity_id, int pre_message_id, String message_type,
			String message_content, final WeakReference<HttpCallback> callbackRef) {

		if (message_type == null || message_content == null) {
			return false;
		}

		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("entity_id", entity_id + ""));
		paramList.add(new BasicNameValuePair("message_id", pre_message_id + ""));
		paramList.add(new BasicNameValuePair("message_type", message_type));
		paramList.add(new BasicNameValuePair("message_content", message_content));

		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("update_pre_message");
		}
		sendRequest("apiv1/premsg/update", paramList, HttpMethod.POST, CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.ResponseCallback() {
			@Override
			public void onFailure(int statusCode, Exception e) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onError("update_pre_message", statusCode);
				}
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String response) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {

					StatusResponse res = new StatusResponse();
					handleResponse("update_pre_message", callback, response, res);

				}
				removeRequest(this);
			}
		});

		return true;
	}


	/**
	 * Always returns true; all filters travel in the URL rather than a parameter list.
	 */
	public boolean queryPreMessage(int entity_id, String message_type, String sort,
			long message_version_no, int maxCount, final WeakReference<HttpCallback> callbackRef) {
		// Values are concatenated as they are, so entity_id 5, sort "asc", version 0 and maxCount
		// 20 give "...entity_id=5&...&sort=asc&message_version_no=0&max_count=20", and a null
		// message_type or sort is sent as the text "null".
		String url = "apiv1/premsg/query?entity_id="+entity_id+"&message_type="+message_type+"&sort="
		        +sort+"&message_version_no="+message_version_no+"&max_count="+maxCount;

		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("query_pre_message");
		}
		// 读数据
		sendRequest(url, null, HttpMethod.GET, CachePolicy.READ_CACHE_IF_NEEDED, new com.wn.wnbase.util.HttpUtil.ResponseCallback() {
			@Override
			public void onFailure(int statusCode, Exception e) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onError("query_pre_message", statusCode);
				}
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String response) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {

					// Query results are parsed into a CouponMessageResponse rather than the
					// StatusResponse used by the write operations.
					CouponMessageResponse res = new CouponMessageResponse();
					handleResponse("query_pre_message", callback, response, res);

				}
				removeRequest(this);
			}
		});

		return true;
	}


	/**
	 * imagePath is not sent to the server; it is only attached to the parsed reply so the caller
	 * can match the token to the image it wants to upload. This request uses READ_NETWORK_ONLY,
	 * unlike the other methods here, and returns nothing.
	 */
	public void requestQiniuToken(final String imagePath, final WeakReference<HttpCallback> callbackRef) {

		HttpCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onStart2("qinniu_token");
		}
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// 读数据
		sendRequest("apiv1/image/uploadtoken", null, HttpMethod.GET, CachePolicy.READ_NETWORK_ONLY,  new com.wn.wnbase.util.HttpUtil.ResponseCallback() {
			@Override
			public void onFailure(int statusCode, Exception e) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onError("qinniu_token", statusCode);
				}
				removeRequest(this);
			}

			@Override
			public void onSuccess(int statusCode, String response) {
				HttpCallback callback = callbackRef.get();
				if (callback != null) {
					UploadResponse res = new UploadResponse();
					// Set before handleResponse so the path is already on the response object when
					// it is handed on with the parsed token.
					res.imagePath = imagePath;
					handleResponse("qinniu_token", callback, response, res);
				}
				removeRequest(this);
			}
		});

	}



}
