// Stand-in for the UnionPay plugin's per-transaction handler record (the plugin cannot be had);
// nothing of it is read.
package com.unionpay.mobile.android.plugin;

public class c {
}
