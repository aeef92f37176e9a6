// Stand-in for the Qiniu upload SDK reply status: the HTTP status code (-1 when no reply came)
// and the error text, if any.
package com.qiniu.android.http;

public final class ResponseInfo {
    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }
}
