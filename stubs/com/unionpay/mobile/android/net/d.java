// Stand-in for the UnionPay plugin's HTTP request record (the plugin cannot be had): method (0 GET,
// 1 POST), address, body and header fields, as read by the stand-in connection c.
package com.unionpay.mobile.android.net;

import java.util.HashMap;

public class d {
    final int method;
    String url;
    String body;
    final HashMap<String, String> headers = new HashMap<String, String>();

    public d(int method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    /** Sets the address. */
    public void a(String url) {
        this.url = url;
    }

    /** Adds header fields. */
    public void a(HashMap<String, String> fields) {
        headers.putAll(fields);
    }

    /** Sets the body. */
    public void b(String body) {
        this.body = body;
    }
}
