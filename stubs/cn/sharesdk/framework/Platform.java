// Stand-in for a ShareSDK platform (the sharing services cannot be had). Every action on it
// ends as cancelled by the user: its listener gets onCancel on the main thread.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Platform {
    private static final int ACTION_AUTHORIZING = 1;
    private static final int ACTION_FOLLOWING_USER = 6;
    private static final int ACTION_SHARE = 9;

    /** What is shared: text, title, image and links. */
    public static class ShareParams {
        String text;
        String title;
        String titleUrl;
        String imageUrl;
        String site;
        String siteUrl;

        public void setText(String text) {
            this.text = text;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }
    }

    private final Context context;
    private final String name;
    private PlatformActionListener listener;

    public Platform(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Context getContext() {
        return context;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void followFriend(String account) {
        cancel(ACTION_FOLLOWING_USER);
    }

    public void share(ShareParams params) {
        cancel(ACTION_SHARE);
    }

    public void authorize() {
        cancel(ACTION_AUTHORIZING);
    }

    /** No account is ever authorised here, so none is held and none can be removed. */
    public boolean isValid() {
        return false;
    }

    public void removeAccount() {
    }

    private void cancel(final int action) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCancel(Platform.this, action);
                }
            }
        });
    }
}
