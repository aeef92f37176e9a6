/*
 * Requests advertising and page-definition data from URLs under ApiPaths, with the city
 * URL-encoded into the query string. Both methods signal onStart2 with a tag and send a GET
 * through the inherited sendRequest. On completion they read the weak callback again and either
 * report onError with the status code or pass the raw JSON and a fresh AdResult or PageDefine to
 * handleResponse. Both then call removeRequest in every case, and results reach the caller only
 * through the callback.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import com.wn.wnbase.util.HttpUtil;
import customer.config.ApiPaths;
import customer.http.Request;
import customer.page.AdResult;
import customer.page.PageDefine;
import customer.task.TaskState;

public class PageManager extends HttpDataManager {

    @SuppressWarnings("unused")
    private TaskState requestClient;
    
    public PageManager(TaskState requestQueue) {
        super(requestQueue);

        this.requestClient = requestQueue;
    }

    /**
     * Always returns true once the request is queued; the outcome is reported only through
     * callbackRef. city must be non-null, since URLEncoder.encode throws NullPointerException on
     * null, and pageName must be non-null for the comparison below.
     */
    public boolean getAd(String city, String pageName, final WeakReference<HttpDataManager.HttpCallback> callbackRef)
    {
        // create url
        String cityEncoded = "";
        try{
            // The Java platform always supports UTF-8, so the catch branch that leaves cityEncoded
            // empty is not reached in practice. For example, a city of "New York" is encoded as
            // "New+York".
            cityEncoded = URLEncoder.encode(city, "utf-8");
        }catch(UnsupportedEncodingException ex){
            Log.d("PageManager", "Invalid url found " + ex.getMessage());
        }
        
        // The comparison ignores case, so "Service" and "SERVICE" are also sent as
        // "service_subscribe". pageName is appended to the URL without URL encoding.
        if (pageName.equalsIgnoreCase("service"))
            pageName = "service_subscribe";
        String url = ApiPaths.adsQueryPath + "?" + "city=" + cityEncoded + "&page_name=" + pageName;
        
        final HttpCallback callback = callbackRef.get();
        if (null != callback)
        {
            callback.onStart2("get_ad");
        }
        
        // The parameters travel in the URL itself, which is why the params argument is null.
        sendRequest(url,null,HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED,
            new HttpUtil.HttpCallback()
            {
                @Override
                public void onFailure(int statusCode,Exception e) {
                    HttpCallback callback = callbackRef.get();
                    if (null != callback)
                    {
                        callback.onError("get_ad", statusCode);
                    }
                    
                    removeRequest(this);
                    
                }

                @Override
                public void onSuccess(int code, String jsonStr) {
                    HttpCallback callback = callbackRef.get();
                    if (null != callback)
                    {
                        AdResult adRsp = new AdResult();
                        handleResponse("get_ad", callback, jsonStr, adRsp);
                    }
                    
                    removeRequest(this);
                }
            });

        return true;
    }
    
    public boolean getPageDefine(String city, String pageCode, String moduleCode, final WeakReference<HttpDataManager.HttpCallback> callbackRef)
    {
        // create url
        String cityEncoded = "";
        try{
            cityEncoded = URLEncoder.encode(city, "utf-8");
        }catch(UnsupportedEncodingException ex){
            Log.d("PageManager", "Invalid url found " + ex.getMessage());
        }

        // pageCode and moduleCode are appended exactly as given, without the URL encoding applied
        // to city.
        String url = ApiPaths.pagesQueryPath + "?" + "city=" + cityEncoded + "&page=" + pageCode + "&module=" + moduleCode;
        
        final HttpCallback callback = callbackRef.get();
        if (null != callback)
        {
            callback.onStart2("get_page_define");
        }
        
        sendRequest(url,null,HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED,
            new HttpUtil.HttpCallback()
            {
                @Override
                public void onFailure(int statusCode,Exception e) {
                    HttpCallback callback = callbackRef.get();
                    if (null != callback)
                    {
                        callback.onError("get_page_define", statusCode);
                    }
                    
                    removeRequest(this);
                    
                }

                @Override
                public void onSuccess(int code, String jsonStr) {
                    HttpCallback callback = callbackRef.get();
                    if (null != callback)
                    {
                        PageDefine pageRsp = new PageDefine();
                        handleResponse("get_page_define", callback, jsonStr, pageRsp);
                    }
                    
                    removeRequest(this);
                }
            });

        return true;
    }

    
}
