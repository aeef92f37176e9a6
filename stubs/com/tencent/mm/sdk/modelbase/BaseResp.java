// Stand-in for a WeChat SDK response: the command type it answers, an error code (0 done,
// -2 cancelled by the user) and an error text.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    public String errStr;
    private final int type;

    public BaseResp(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
