// Stand-in for a WeChat SDK request (the WeChat app cannot be had).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    /** The WeChat command type of this request; 5 is a payment. */
    public abstract int getType();
}
