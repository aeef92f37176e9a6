/*
 * Base for the app's API clients. It sends GET and POST requests through a fresh HttpUtil per call
 * and keeps each in-flight HttpUtil in a map keyed by its HttpUtil.HttpCallback, so cancelAll can
 * stop them together. Relative paths get the API host and /app/ in front, while full http or https
 * URLs pass through unchanged. request() shows the usual shape, which the subclass queries copy:
 * notify onStart2, send, parse the reply into a ParseResult through handleResponse or report
 * onError, then call removeRequest with the same callback object that was registered. Callers are
 * held by WeakReference, so a collected caller just gets no callbacks.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

import customer.http.Request.CachePolicy;
import customer.parse.DataParser;
import customer.parse.DataParser.ParseResult;
import customer.store.CacheStore;
import customer.task.TaskState;

public class HttpDataManager {

    public enum HttpMethod {
        POST,
        GET,
        DELETE;
    }

    protected TaskState taskState;
    /**
     * Guarded by its own monitor. Registering the same callback object twice replaces the earlier
     * HttpUtil, so only the later one can be cancelled through cancelAll.
     */
    private HashMap<HttpUtil.HttpCallback, HttpUtil> activeRequests;

    public HttpDataManager(TaskState taskState) {
        this.taskState = taskState;
        activeRequests = new HashMap<HttpUtil.HttpCallback, HttpUtil>();
    }

    private static String buildUrl(String baseUrl) {
        if (baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
            return baseUrl;
        } else  {
            return host("https://mobile.service.example") + "/app/" + baseUrl;
        }
    }

    /**
     * The one setting for the servers: the system property wn.server (e.g. "http://127.0.0.1:8080")
     * stands in for every host the app names; unset, the named host is used.
     */
    public static String host(String namedHost) {
        String server = System.getProperty("wn.server");
        return server == null || server.isEmpty() ? namedHost : server;
    }

    /**
     * Caller-side callback keyed by a request tag: onStart2 fires before sending, onError carries
     * the HTTP status code, and onComplete carries the success flag, an error message and the
     * parsed result.
     */
    public interface HttpCallback {
        public void onStart2(String tag);
        public void onError(String tag, int cause);
        public void onComplete(String tag, Boolean success, String msg, Object result);
    }

    /**
     * Adds no members; it lets callers implement HttpCallback under this name.
     */
    public interface RequestListener extends HttpCallback {}

    /** Drops the session cookies, so that the next login or verification starts a new session. */
    public static void resetSession() {
        customer.http.HttpDataService.clearCookies(true);
    }

    /**
     * Removes every entry from a CacheStore built on the application context.
     */
    public static void clearCache() {
        CacheStore cache = new CacheStore(
                WNBaseApplication.getInstance());
        cache.removeAll();
    }


    public void sendRequest(String url, List<? extends NameValuePair> params,
                            HttpMethod method, CachePolicy cachePolicy, final HttpUtil.HttpCallback callback) {
        final HttpUtil httpUtil = new HttpUtil(taskState);
        // An empty list is treated like null, so executePost receives null rather than an empty
        // list.
        if (params != null && params.size() == 0) {
            params = null;
        }
        synchronized (activeRequests) {
            // Registration comes before sending, so cancelAll can reach the request even before it
            // starts.
            activeRequests.put(callback, httpUtil);
        }
        if (method == HttpMethod.POST) {
            // The copy turns the List<? extends NameValuePair> into the List<NameValuePair> that
            // executePost's signature requires.
            executePost(httpUtil, url, params == null ? null : new java.util.ArrayList<NameValuePair>(params), cachePolicy, callback);
        } else if (method == HttpMethod.GET) {
            executeGet(httpUtil, url, cachePolicy, callback);
        }
    }

    public void sendRequestWithBody(String url, String body,
                                      CachePolicy cachePolicy, final HttpUtil.HttpCallback callback) {
        final HttpUtil httpUtil = new HttpUtil(taskState);
        synchronized (activeRequests) {
            activeRequests.put(callback, httpUtil);
        }
        executePostWithBody(httpUtil, url, body, cachePolicy, callback);
    }

    /**
     * The three execute methods only resolve the URL through buildUrl and hand off to the matching
     * HttpUtil.send overload. They do not register anything, so a direct call is not covered by
     * cancelAll.
     */
    public void executeGet(HttpUtil httpUtil, String url, CachePolicy cachePolicy, HttpUtil.HttpCallback callback) {
        url = buildUrl(url);
        httpUtil.send(url, cachePolicy, callback);
    }

    public void executePost(HttpUtil httpUtil, String url, List<NameValuePair> params, CachePolicy cachePolicy, HttpUtil.HttpCallback callback) {
        url = buildUrl(url);
        httpUtil.send(url, params, cachePolicy, callback);
    }

    public void executePostWithBody(HttpUtil httpUtil, String url, String body, CachePolicy cachePolicy, HttpUtil.HttpCallback callback) {
        url = buildUrl(url);
        httpUtil.send(url, body, cachePolicy, callback);
    }

    public void removeRequest(HttpUtil.HttpCallback callback) {
        synchronized (activeRequests) {
            if (activeRequests.containsKey(callback)) {
                activeRequests.remove(callback);
            }
        }
    }

    public void cancelRequests() {
        cancelAll();
    }

    public void cancelAll() {
        // Without a TaskState nothing is cancelled and the map is left untouched.
        if (taskState != null) {
            HashMap<HttpUtil.HttpCallback, HttpUtil> tmpList;
            synchronized (activeRequests) {
                // The map is copied so that the lock is not held while each HttpUtil.cancel runs.
                tmpList = (HashMap<HttpUtil.HttpCallback, HttpUtil>) activeRequests.clone();
            }
            for (Map.Entry<HttpUtil.HttpCallback, HttpUtil> entry : tmpList.entrySet()) {
                HttpUtil httpUtil = entry.getValue();
                httpUtil.cancel();
            }
            synchronized (activeRequests) {
                activeRequests.clear();
            }
        }
    }

    protected <T extends ParseResult> void handleResponse(
            String tag, HttpCallback callback, String response, T result) {
        if (callback != null) {
            try {
                // Parsing fills result in place. Any exception becomes onComplete(tag, false,
                // exception message, null), and the method returns there.
                DataParser.parseData(response, result);
            } catch (Exception e) {
                if (response != null) {
                    Log.d("HttpDataManager", response);
                }
                callback.onComplete(tag, false, e.getMessage(), null);
                e.printStackTrace();
                return;
            }
            // On success the filled result object itself is handed over; otherwise the result goes
            // along with its getErrorMsg text.
            if (result.isSuccess()) {
                callback.onComplete(tag, true, null, result);
            } else if (result != null) {
                callback.onComplete(tag, false, result.getErrorMsg(), result);
            } else {
                callback.onComplete(tag, false, null, result);
            }
        }
    }

    /** Sends a request and hands the parsed result (or the error) to the callback under the tag. */
    protected <T extends ParseResult> void request(String url, List<NameValuePair> params, HttpMethod method,
                                                final String tag, final T result,
                                                final WeakReference<HttpCallback> callbackRef) {
        // The weak reference is read here and again in each handler, because the caller may be
        // collected between sending and the reply.
        HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart2(tag);
        }
        sendRequest(url, params, method, CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    handleResponse(tag, callback, response, result);
                }
                // this is the anonymous callback that sendRequest used as the map key, so the
                // entry is removed after either outcome.
                removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception error) {
                HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError(tag, statusCode);
                }
                removeRequest(this);
            }
        });
    }
}
