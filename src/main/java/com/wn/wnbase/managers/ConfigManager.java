/*
 * Fetches the app's remote configuration and its help content through the inherited sendRequest,
 * signalling start, completion and errors to a weakly held HttpCallback. The configuration body is
 * handed back raw, while the help body is parsed into a HelpListResponse. getHelp also has a path
 * that reads a bundled help.json asset instead of calling the network; that path is taken only
 * when its URL string is empty.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.text.TextUtils;

import com.wn.wnbase.util.HttpUtil;
import customer.account.HelpListResponse;
import customer.http.Request;
import customer.task.TaskState;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ConfigManager extends HttpDataManager {

    public ConfigManager(TaskState state) {
        super(state);
    }

    /**
     * Fetches "wn_phone.json" with GET and no parameters, under the tag "get_config".
     */
    public void getConfig(final WeakReference<HttpCallback> callbackRef) {
        final HttpCallback callback = callbackRef.get();

        if (callback != null) {
            callback.onStart2("get_config");
        }

        String configUrl = "wn_phone.json";
        super.sendRequest(configUrl, null, HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String data) {
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    // The raw body string is passed as the result object with a null message, so
                    // parsing is left to the caller.
                    cb.onComplete("get_config", true, (String)null, data);
                }

                ConfigManager.super.removeRequest(this);
            }

            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpCallback cb = callbackRef.get();
                if (cb != null) {
                    cb.onError("get_config", statusCode);
                }

                ConfigManager.super.removeRequest(this);
            }
        });
    }

    /**
     * Loads help content under the tag "get_help". Unlike the other loaders, it passes
     * READ_NETWORK_ONLY as the cache policy.
     */
    public void getHelp(final Context context, final WeakReference<HttpCallback> callbackRef) {
        HttpCallback cb = callbackRef.get();
        if (cb != null) {
            cb.onStart2("get_help");
        }

        String configUrl = "apiv1/help/service";
        // Chooses between the bundled asset and the network, depending on whether configUrl is
        // empty.
        if (TextUtils.isEmpty(configUrl)) {
            HelpListResponse response = new HelpListResponse();
            String data = readHelpAsset(context);
            // This path runs synchronously and uses the callback captured at the start, which may
            // be null.
            handleResponse("get_help", cb, data, response);
        } else {
            super.sendRequest(configUrl, null, HttpMethod.GET, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                @Override
                public void onSuccess(int statusCode, String data) {
                    HttpCallback cb = callbackRef.get();
                    if (cb != null) {
                        HelpListResponse response = new HelpListResponse();
                        ConfigManager.this.handleResponse("get_help", cb, data, response);
                    }

                    ConfigManager.super.removeRequest(this);
                }

                @Override
                public void onFailure(int statusCode, Exception e) {
                    HttpCallback cb = callbackRef.get();
                    if (cb != null) {
                        cb.onError("get_help", statusCode);
                    }

                    ConfigManager.super.removeRequest(this);
                }
            });
        }
    }

    /**
     * Reads the whole help.json asset as UTF-8. It returns null if opening, reading or decoding
     * throws.
     */
    private String readHelpAsset(Context context) {
        String data = null;
        try {
            InputStream is = context.getResources().getAssets().open("help.json");

            // The buffer size comes from available(), and a single read call fills it.
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Convert the buffer into a string.
            data = new String(buffer, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }
}
