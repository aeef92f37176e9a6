/*
 * Receives a Request's lifecycle events: start, success with the response content, error,
 * cancellation and finish.
 */
package customer.http;

/**
 * 响应处理事件监听
 */
public interface ResponseListener {
    void onStart(Request request);

    void onSuccess(Request request, String content);

    void onError(Request request);

    void onCancel(Request request);

    void onFinish(Request request);
}
