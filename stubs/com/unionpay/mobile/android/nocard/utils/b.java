// Stand-in for the UnionPay plugin's result reader (the plugin cannot be had): it would copy the
// plugin's own extra fields of a query reply into the pay state; the stand-in copies none.
package com.unionpay.mobile.android.nocard.utils;

import customer.callback.BasePayView;

import org.json.JSONObject;

public class b {
    public static void a(JSONObject reply, BasePayView.PayState state) {
    }

    public static void b(JSONObject reply, BasePayView.PayState state) {
    }
}
