/*
 * Sends four avatar and file requests through the inherited sendRequest and reports each one to a
 * caller's HttpCallback that is held only through a WeakReference. Every public method follows one
 * pattern: announce an operation tag with onStart2, build any form parameters, then send the
 * request. The request's anonymous HttpUtil.HttpCallback either reports onError with the HTTP
 * status or passes the body to handleResponse. When the request ends, that anonymous callback
 * passes itself to removeRequest, whether or not the caller's callback can still be reached. All
 * four requests use CachePolicy.READ_NETWORK_ONLY.
 */
package com.wn.wnbase.managers;

import com.wn.wnbase.util.HttpUtil;
import customer.account.AvatarResponse;
import customer.account.SimpleResponse;
import customer.account.UploadResponse;
import customer.http.Request.CachePolicy;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AvatarManager extends HttpDataManager {

    public AvatarManager(TaskState handler) {
        super(handler);
    }

    /**
     * Requests an upload token by GET. logoUrl is not sent; it is stored on the UploadResponse as
     * imagePath, so whoever handles the "qinniu_token" completion knows which image the token is
     * for.
     */
    public void fetchUploadToken(final String logoUrl, WeakReference<HttpCallback> callback2) {
        HttpCallback callback = callback2.get();
        if (callback != null) {
            callback.onStart2("qinniu_token");
        }

        // Declared final so the anonymous class below can capture it. The callback itself is
        // looked up again only when the request finishes.
        final WeakReference<HttpCallback> callbackRef = callback2;
        sendRequest("apiv1/image/uploadtoken", null, HttpMethod.GET, CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int status, Exception ex) {
                        // The reference is resolved again here instead of reusing the earlier
                        // lookup, so the pending request never holds the caller's callback
                        // strongly; a callback collected in the meantime is skipped.
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("qinniu_token", status);
                        }
                        // Runs outside the null check, so the request is removed even when nobody
                        // is left to notify.
                        removeRequest(this);
                    }

                    @Override
                    public void onSuccess(int status, String content) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            UploadResponse response = new UploadResponse();
                            response.imagePath = logoUrl;
                            handleResponse("qinniu_token", callback, content, response);
                        }

                        removeRequest(this);
                    }
                });
    }

    /**
     * Tells the server that entity entityId now uses avatarUrl. The id is sent as its decimal
     * text, for example 42 becomes "42", and the reply is parsed into a SimpleResponse.
     */
    public void uploadAvatar(int entityId, String avatarUrl, WeakReference<HttpCallback> callback2) {
        HttpCallback callback = callback2.get();
        if (callback != null) {
            callback.onStart2("upload_avatar");
        }

        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("entity_id", "" + entityId));
        postParams.add(new BasicNameValuePair("entity_avatar", avatarUrl));

        final WeakReference<HttpCallback> callbackRef = callback2;
        sendRequest("apiv1/entity/uploadavatar", postParams, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int status, Exception ex) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("upload_avatar", status);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onSuccess(int status, String content) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            SimpleResponse response = new SimpleResponse();
                            handleResponse("upload_avatar", callback, content, response);
                        }

                        removeRequest(this);
                    }
                });
    }

    /**
     * The operation tag comes from the caller, so several downloads can be told apart by the tag
     * passed to onStart2, onError and handleResponse. The reply is parsed into an AvatarResponse.
     */
    public void downloadAvatar(final String operation, int entityId, WeakReference<HttpCallback> callback2) {
        HttpCallback callback = callback2.get();
        if (callback != null) {
            callback.onStart2(operation);
        }

        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("entity_id", "" + entityId));

        final WeakReference<HttpCallback> callbackRef = callback2;
        sendRequest("apiv1/entity/downloadavatar", postParams, HttpMethod.POST, CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int status, Exception ex) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError(operation, status);
                        }
                        removeRequest(this);
                    }

                    @Override
                    public void onSuccess(int status, String content) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            AvatarResponse response = new AvatarResponse();
                            handleResponse(operation, callback, content, response);
                        }

                        removeRequest(this);
                    }
                });
    }

    /**
     * Fetches url by GET through the same sendRequest path and delivers the raw body string
     * without handleResponse or a response object.
     */
    public void downloadFile(final String operation, String url, WeakReference<HttpCallback> callback2) {
        HttpCallback callback = callback2.get();
        if (callback != null) {
            callback.onStart2(operation);
        }

        final WeakReference<HttpCallback> callbackRef = callback2;
        sendRequest(url, null, HttpMethod.GET, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int status, Exception ex) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError(operation, status);
                }
                removeRequest(this);
            }

            @Override
            public void onSuccess(int status, String content) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // The second and third arguments are fixed as Boolean true and null; only the
                    // fourth carries the downloaded body.
                    callback.onComplete(operation, Boolean.valueOf(true), null, content);
                }

                removeRequest(this);
            }
        });
    }
}
