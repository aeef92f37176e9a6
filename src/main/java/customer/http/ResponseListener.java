package customer.http;

/**
 * 响应处理事件监听
 */
public interface ResponseListener {
    void onStart(Request request);

    void onError(Request request, String tag);

    void onSuccess(Request request);

    void onCancel(Request request);

    void onFinish(Request request);
}
