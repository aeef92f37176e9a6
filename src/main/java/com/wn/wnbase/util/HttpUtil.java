/*
 * Runs HTTP requests through HttpDataService on the AsyncTask thread pool and delivers the outcome
 * to an HttpCallback on the UI thread. Each send overload builds a Request, either parameter based
 * or a JSON POST, stores it and the callback in fields, and starts a RequestTask that reads those
 * fields in the background. A thrown exception becomes the task's result and is routed to
 * onFailure; anything else goes to onSuccess. A new send before the last one finishes replaces the
 * shared request and callback, so the earlier task can run or report with the newer ones.
 */
package com.wn.wnbase.util;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

import customer.http.HttpDataService;
import customer.http.Request;
import customer.task.TaskState;

public class HttpUtil {
  private Request request;
  private RequestTask requestTask;
  private HttpCallback callback;
  private TaskState config;

  public HttpUtil(TaskState config) {
    this.config = config;
  }

  public void send(String url, Request.CachePolicy cachePolicy, HttpCallback callback) {
    doSend(url, null, callback, cachePolicy);
  }

  public void send(String url, List<NameValuePair> params, Request.CachePolicy cachePolicy, HttpCallback callback) {
    doSend(url, params, callback, cachePolicy);
  }

  public void send(String url, String jsonContent, Request.CachePolicy cachePolicy, HttpCallback callback) {
    doSendJson(url, jsonContent, callback, cachePolicy);
  }
  
  /**
   * 执行数据请求
   * 
   * @param url
   *          请求的URL
   * @param params
   *          请求参数
   * @param callback
   *          事件监听器
   */
  private void doSend(String url, List<NameValuePair> params, HttpCallback callback, 
          Request.CachePolicy cachePolicy) {
    if (params == null) {
      // A null list is only logged; it is still passed on to Request.withParamsAndListener.
      Log.d("HttpUtil", "params is null: " + url +  params);
    }
    request = Request.withParamsAndListener(url, params, cachePolicy);
    this.callback = callback;
    (requestTask = new RequestTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  private void doSendJson(String url, String jsonContent, HttpCallback callback, 
          Request.CachePolicy cachePolicy) {
    Log.d("HttpUtil", "send request: " + url);
    request = Request.post(url, jsonContent);
    // For JSON posts the cache policy is carried in the request's callback field, since
    // Request.post does not take it.
    request.callback = cachePolicy;
    this.callback = callback;
    
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Accept", "application/json");
    headers.put("Content-type", "application/json;charset=UTF-8");
    // Declares a UTF-8 JSON body and asks for JSON in return.
    request.addHeaders(headers);
    (requestTask = new RequestTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void cancel() {
    if (requestTask != null) {
      // cancel(true) may interrupt the worker thread, and AsyncTask then skips onPostExecute, so
      // the callback hears nothing for a cancelled request.
      requestTask.cancel(true);
      requestTask = null;
    }
  }
  
  /**
   * 请求处理异步任务
   */
  private class RequestTask extends AsyncTask<Void, Void, Object> {
    protected void onPostExecute(Object result) {
      super.onPostExecute(result);
      // Clears the field only if no newer send has replaced this task, so cancel() can still reach
      // the newer one.
      if (requestTask == this) requestTask = null;
      // Notify the listener in UI thread.
      if (result instanceof Exception) {
        if (callback != null) {
          // Failures always report 500 and successes 200, whatever status the server returned; a
          // null result counts as success with null data.
          callback.onFailure(500, (Exception)result);
        }
      } else {
        if (callback != null) {
          callback.onSuccess(200, (String)result);
        }
      }
    }

    protected Object doInBackground(Void... params) {
      // Execute the request.
      return executeRequest(params);
    }

    protected Object executeRequest(Void... params) {
      Object result = null;
      try {
        // Any exception, checked or not, is caught and returned as the result instead of
        // propagating off the worker thread.
        result = HttpDataService.execute(request);
      } catch (Exception e) {
        result = e;
      }
      return result;
    }

  }
  
  
  /**
   * 请求处理结果监听器
   */
  public interface HttpCallback {

    /**
     * 请求失败
     * 
     * @param resultCode
     *          请求失败结果代码
     * @param e
     *          异常
     */
    public void onFailure(int resultCode, Exception e);

    /**
     * 请求成功
     * 
     * @param resultCode
     *          请求成功结果代码
     * @param data
     *          请求数据
     */
    public void onSuccess(int resultCode, String data);
  }

  /**
   * These subinterfaces add no methods; any of them can be passed wherever an HttpCallback is
   * expected.
   */
  public interface ResponseCallback extends HttpCallback {}
  public interface ResponseHandler extends HttpCallback {}
  public interface ResponseListener extends HttpCallback {}
}
