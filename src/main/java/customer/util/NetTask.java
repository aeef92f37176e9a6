/*
 * Runs one request on a new background thread and delivers its status code and response bytes to
 * the ResultCallback through a Handler. The Handler is created in the constructor, so it binds to
 * the constructing thread's Looper and the callback runs there; construct on a thread that has a
 * Looper. start spawns the thread, run posts a message with what 0, and handleMessage unpacks it.
 */
package customer.util;

import android.os.Handler;
import android.os.Message;

public final class NetTask implements Handler.Callback, Runnable {

    public static interface ResultCallback {

        public void onResult(int result, byte[] data);
    }
    private com.unionpay.mobile.android.net.d request = null;
    private Handler handler = null;
    private ResultCallback callback = null;

    public NetTask(String urlString, ResultCallback callback) {
        request = new com.unionpay.mobile.android.net.d(0, urlString, null);
        handler = new Handler(this);
        this.callback = callback;
    }

    public final void start() {
        new Thread(this).start();
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                if (callback != null) {
                    byte[] response = null;
                    if (msg.obj != null) {
                        response = (byte[]) msg.obj;
                    }
                    callback.onResult(msg.arg1, response);
                }
                break;
            }
            default:
                break;
        }

        return true;
    }

    @Override
    public final void run() {
        com.unionpay.mobile.android.net.c connection = new com.unionpay.mobile.android.net.c(request);
        int ret = connection.a();
        // The message carries the value from a() in arg1 and the bytes from b() in obj.
        Message msg = handler.obtainMessage();
        msg.what = 0;
        msg.arg1 = ret;
        byte[] resp = connection.b();
        msg.obj = resp;
        handler.sendMessage(msg);
    }
}
