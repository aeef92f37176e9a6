// Stand-in for the ShareSDK WeChat app-extend media: extra information for the app.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
