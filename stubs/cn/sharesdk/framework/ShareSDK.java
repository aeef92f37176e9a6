// Stand-in for the ShareSDK platform registry (the sharing services cannot be had).
package cn.sharesdk.framework;

public class ShareSDK {
    public static Platform getPlatform(String name) {
        return new Platform(null, name);
    }
}
