/*
 * Wraps the moments HTTP endpoints: reading threads and member moments, creating a thread,
 * replying, liking, paging replies and fetching an image upload token. Every public method follows
 * the same order: build the parameters, call onStart2 on the caller's callback with a tag, then
 * hand the request to the inherited sendRequest or sendRequestWithBody along with an anonymous
 * HttpUtil callback. On completion that callback reads the weak reference again. It then either
 * reports onError with the status code, or passes the raw JSON and a fresh response object of the
 * endpoint's type to handleResponse under the same tag, and last calls removeRequest on itself.
 * Because callers are held only weakly, a pending request does not keep them alive, and once a
 * caller is collected its result is dropped.
 */
package com.wn.wnbase.managers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.wn.wnbase.util.EncodingUtil;
import com.wn.wnbase.util.StringUtils;
import customer.account.StatusResponse;
import customer.account.UploadResponse;
import customer.http.Request;
import customer.moments2.BaseResponse;
import customer.moments2.MomentListResponse;
import customer.moments2.ReplyListResponse;
import customer.moments2.ReplyResponse;
import customer.moments2.ThreadListResponse;
import customer.task.TaskState;

public class MomentsManager extends HttpDataManager {

    
    public static boolean loggingEnabled;
    
    /**
     * Passes the queue straight to HttpDataManager; this class sets up no state of its own.
     */
    public MomentsManager(TaskState requestQueue)   {
        super(requestQueue);
    }
    
    /**
     * Posts moments_id to apiv1/thread/query and delivers a ThreadListResponse under the tag
     * "query_moments". callbackRef itself must be non-null, since it is dereferenced before any
     * request is made.
     */
    public void queryMoments(String accountID, final WeakReference<HttpDataManager.HttpCallback> callbackRef)
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("moments_id", accountID));
        
        // The start notice fires synchronously, before the request is queued. A caller that is
        // already collected gets no start notice, but the request is still sent.
        final HttpCallback callback = callbackRef.get();
        if (null != callback)
        {
            callback.onStart2("query_moments");
        }
        
        
        sendRequest("apiv1/thread/query", nameValuePairs,
                HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, 
                new com.wn.wnbase.util.HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode,Exception e) {
                        // The reference is read again here rather than reusing the captured
                        // callback, so a caller released while the request was in flight is
                        // neither kept alive nor notified.
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("query_moments", statusCode);
                        }
                        // removeRequest(this) runs on both failure and success, and whether or not
                        // the caller is still alive.
                        removeRequest(this);
                        
                    }

                    @Override
                    public void onSuccess(int code, String jsonStr) {
                        HttpCallback callback = callbackRef.get();
                        if (null != callback)
                        {
                            ThreadListResponse jsonRsp = new ThreadListResponse();
                            // handleResponse receives the tag, the live callback, the raw body and
                            // an empty ThreadListResponse; across the methods of this class only
                            // the tag and the response type differ at this step.
                            handleResponse("query_moments", callback, jsonStr, jsonRsp);
                        }
                        
                        removeRequest(this);
                    }
                });
    }

    /**
     * Sends a GET to apiv1/moments/querymembermoments with no parameters and reports a
     * MomentListResponse under "query_moments_list", the same tag that queryMomentReplies uses.
     */
    public void queryMomentsList(final WeakReference<HttpDataManager.HttpCallback> callbackRef)
    {
        final HttpCallback callback = callbackRef.get();
        if (null != callback)
        {
            callback.onStart2("query_moments_list");
        }
        
        
        sendRequest("apiv1/moments/querymembermoments", null,
                HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED, 
                new com.wn.wnbase.util.HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode,Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("query_moments_list", statusCode);
                        }
                        removeRequest(this);
                        
                    }

                    @Override
                    public void onSuccess(int code, String jsonStr) {
                        HttpCallback callback = callbackRef.get();
                        if (null != callback)
                        {
                        	MomentListResponse jsonRsp = new MomentListResponse();
                            handleResponse("query_moments_list", callback, jsonStr, jsonRsp);
                        }
                        
                        removeRequest(this);
                    }
                });
    }
    
    
    /**
     * Creates a thread by posting an encoded JSON body instead of form parameters. The body holds
     * the fixed topic string "placeholder", the content, the moments id, and one entry per image.
     * The result is reported as a BaseResponse under "push_moments".
     */
    public void pushMoments(final ThreadListResponse.Thread mom,final WeakReference<HttpDataManager.HttpCallback> callbackRef)
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        
        
        JSONObject jsob = new JSONObject();
        JSONArray ar= new JSONArray();
        try {
            jsob.put("thread_topic", "placeholder");
            jsob.put("thread_content", mom.threadContent);
            jsob.put("thread_moments_id", mom.momentID);
            // Entry i pairs thumbnail i with full image i, so threadImagesDestFileNames must be at
            // least as long as threadImageThumbnailsDestFileNames. For example, two thumbnails and
            // one image name throw ArrayIndexOutOfBoundsException, which the JSONException handler
            // does not catch; a null thumbnail array likewise throws NullPointerException.
            for (int i = 0; i < mom.threadImageThumbnailsDestFileNames.length; i++) {
                JSONObject js0 = new JSONObject();
                js0.put("thumbnail",mom.threadImageThumbnailsDestFileNames[i]);
                js0.put("img_name",mom.threadImagesDestFileNames[i]);
                ar.put(js0);
            }

            // thread_images is always present in the body, as an empty array when there are no
            // thumbnails.
            jsob.put("thread_images",ar);
        } catch (JSONException e) {
            // A JSONException is only printed; the body is still encoded and sent with whatever
            // fields were added before it.
            e.printStackTrace();
        }
        // The whole JSON text is turned into bytes with the platform default charset, passed
        // through EncodingUtil.encode and wrapped back into a String, which becomes the request
        // body.
        String jsbase65str = new String(EncodingUtil.encode(jsob.toString().getBytes()));
        
        
        final HttpCallback callback = callbackRef.get();
        if (null != callback)
        {
            callback.onStart2("push_moments");
        }
        
        
        // sendRequestWithBody takes no HttpMethod argument, unlike the sendRequest calls elsewhere
        // in this class.
        sendRequestWithBody("apiv1/thread/create",jsbase65str,
                Request.CachePolicy.READ_CACHE_IF_NEEDED, 
                new com.wn.wnbase.util.HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode,Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("push_moments", statusCode);
                        }
                        removeRequest(this);
                        
                    }

                    @Override
                    public void onSuccess(int code, String jsonStr) {
                        HttpCallback callback = callbackRef.get();
                        if (null != callback)
                        {
                        	BaseResponse jsonRsp = new BaseResponse();
                            handleResponse("push_moments", callback, jsonStr, jsonRsp);
                        }
                        
                        removeRequest(this);
                    }
                });
    }
    
        
    /**
     * Posts a reply to apiv1/thread/reply. accountID goes out as reply_moments_id, while the
     * thread id, content and optional parent ids come from mom. The result is a ReplyResponse
     * under "reply_moments".
     */
    public void replyMoments(String accountID,final ThreadListResponse.ThreadReply mom, final WeakReference<HttpDataManager.HttpCallback> callbackRef)
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("reply_moments_id",accountID));
        nameValuePairs.add(new BasicNameValuePair("reply_content",mom.replyContent));
        nameValuePairs.add(new BasicNameValuePair("reply_thread_id",mom.threadID));
        // A parent id is sent only when StringUtils.isEmpty rejects it and it is not the string
        // "0". For example, parentID "0" or "" leaves reply_parent_id out entirely, while "57"
        // sends it. The next check applies the same rule to accountParentID.
        if(!StringUtils.isEmpty(mom.parentID)&&!"0".equals(mom.parentID))
        nameValuePairs.add(new BasicNameValuePair("reply_parent_id",mom.parentID));
        if(!StringUtils.isEmpty(mom.accountParentID)&&!"0".equals(mom.accountParentID))
        nameValuePairs.add(new BasicNameValuePair("reply_acct_parent_id",mom.accountParentID));

        final HttpCallback callback = callbackRef.get();
        if (null != callback)
        {
            callback.onStart2("reply_moments");
        }
        
        
        sendRequest("apiv1/thread/reply", nameValuePairs,
                HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, 
                new com.wn.wnbase.util.HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode,Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("reply_moments", statusCode);
                        }
                        removeRequest(this);
                        
                    }

                    @Override
                    public void onSuccess(int code, String jsonStr) {
                        HttpCallback callback = callbackRef.get();
                        if (null != callback)
                        {
                        	ReplyResponse jsonRsp = new ReplyResponse();
                            handleResponse("reply_moments", callback, jsonStr, jsonRsp);
                        }
                        
                        removeRequest(this);
                    }
                });
    }
    
    /**
     * Posts only thread_id to apiv1/thread/like and reports a StatusResponse under "like_moments".
     */
    public void likeMoments(String thread_id,final WeakReference<HttpDataManager.HttpCallback> callbackRef)
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("thread_id",thread_id));
        final HttpCallback callback = callbackRef.get();
        if (null != callback)
        {
            callback.onStart2("like_moments");
        }
        
        
        sendRequest("apiv1/thread/like", nameValuePairs,
                HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, 
                new com.wn.wnbase.util.HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode,Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("like_moments", statusCode);
                        }
                        removeRequest(this);
                        
                    }

                    @Override
                    public void onSuccess(int code, String jsonStr) {
                        HttpCallback callback = callbackRef.get();
                        if (null != callback)
                        {
                        	StatusResponse jsonRsp = new StatusResponse();
                            handleResponse("like_moments", callback, jsonStr, jsonRsp);
                        }
                        
                        removeRequest(this);
                    }
                });
    }


    /**
     * Fetches replies for a thread from apiv1/thread/queryreply, at most 20 per request, with
     * max_id included only when maxID is non-null. Results arrive as a ReplyListResponse under
     * "query_moments_list", the tag that queryMomentsList also uses.
     */
    public void queryMomentReplies(String threadID,String maxID,final WeakReference<HttpDataManager.HttpCallback> callbackRef)
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // String concatenation turns a null threadID into the text "null" rather than throwing.
        nameValuePairs.add(new BasicNameValuePair("thread_id", ""+threadID));
        if(maxID!=null)
            nameValuePairs.add(new BasicNameValuePair("max_id", maxID));
        // max_count is fixed at 20 for every call, so callers cannot change the page size.
        nameValuePairs.add(new BasicNameValuePair("max_count", "20"));

        final HttpCallback callback = callbackRef.get();
        if (null != callback)
        {
            callback.onStart2("query_moments_list");
        }
        
        
        sendRequest("apiv1/thread/queryreply", nameValuePairs,
                HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED, 
                new com.wn.wnbase.util.HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode,Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("query_moments_list", statusCode);
                        }
                        removeRequest(this);
                        
                    }

                    @Override
                    public void onSuccess(int code, String jsonStr) {
                        HttpCallback callback = callbackRef.get();
                        if (null != callback)
                        {
                        	ReplyListResponse jsonRsp = new ReplyListResponse();
                            handleResponse("query_moments_list", callback, jsonStr, jsonRsp);
                        }
                        
                        removeRequest(this);
                    }
                });
    }
    
    /**
     * Fetches an image upload token with a GET to apiv1/image/uploadtoken under the tag
     * "qinniu_token". imagePath is not sent to the server; it is only carried into the response.
     * Unlike the other requests here, this one uses READ_NETWORK_ONLY.
     */
    public void getQiniuUploadToken(final String imagePath,final WeakReference<HttpDataManager.HttpCallback> callbackRef)
    {
    	 final HttpCallback callback = callbackRef.get();
         if (null != callback)
         {
             callback.onStart2("qinniu_token");
         }
    	
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        sendRequest("apiv1/image/uploadtoken", null,
                HttpMethod.GET, Request.CachePolicy.READ_NETWORK_ONLY, 
                new com.wn.wnbase.util.HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode,Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onError("qinniu_token", statusCode);
                        }
                        removeRequest(this);
                        
                    }

                    @Override
                    public void onSuccess(int code, String jsonStr) {
                        HttpCallback callback = callbackRef.get();
                        if (null != callback)
                        {
                            UploadResponse jsonRsp = new UploadResponse();
                            // The normalized path is set on the UploadResponse before
                            // handleResponse runs, so the object that handleResponse receives
                            // already carries it.
                            jsonRsp.imagePath = StringUtils.normalizePath(imagePath);
                            handleResponse("qinniu_token", callback, jsonStr, jsonRsp);
                        }
                        
                        removeRequest(this);
                    }
                });
    }
}
