// Stand-in for the ShareSDK WeChat entry activity. The WeChat app cannot be had; a request from it
// comes as the Intent that starts this activity, with the extras "wn.wx.req" ("get": WeChat asks
// the app for a message; "show": WeChat shows a message of the app) and "wn.wx.extInfo" (the
// extInfo of a "show" message's app-extend media). The activity hands the request to its hook and
// closes, as the SDK's does.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXMediaMessage msg = new WXMediaMessage();
        if (getIntent().hasExtra("wn.wx.extInfo")) {
            WXAppExtendObject media = new WXAppExtendObject();
            media.extInfo = getIntent().getStringExtra("wn.wx.extInfo");
            msg.mediaObject = media;
        }
        if ("get".equals(getIntent().getStringExtra("wn.wx.req"))) {
            onGetMessageFromWXReq(msg);
        } else if ("show".equals(getIntent().getStringExtra("wn.wx.req"))) {
            onShowMessageFromWXReq(msg);
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
