// Stand-in for the UnionPay plugin's payment-server engine (the plugin and its server cannot be
// had). It knows no payment server, so d(String) gives no address and every post fails: the
// payment stays unpaid. c() is the request, d() the engine's handler, e() the session id.
package com.unionpay.mobile.android.nocard.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UPPayEngine {
    private final com.unionpay.mobile.android.net.d request = new com.unionpay.mobile.android.net.d(1, null, null);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UPPayEngine(Context context) {
    }

    public com.unionpay.mobile.android.net.d c() {
        return request;
    }

    public Handler d() {
        return handler;
    }

    /** Takes the message as the request body and gives the server address: none here. */
    public String d(String message) {
        request.b(message);
        return null;
    }

    /** Session id: no session is opened without a server. */
    public String e() {
        return "";
    }

    /** The reply as the pages read it; the plain text here. */
    public String e(String reply) {
        return reply;
    }
}
