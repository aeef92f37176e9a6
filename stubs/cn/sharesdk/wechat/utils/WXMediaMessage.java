// Stand-in for the ShareSDK WeChat message: its media object.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    /** The media that a WeChat message carries. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
}
