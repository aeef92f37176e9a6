// Stand-in for the Baidu push SDK receiver base (the push service cannot be had). It turns a
// received broadcast Intent into the callback that the push service would make. Intent format
// (action, then extras):
//   wn.push.BIND                  int errorCode, String appid, userId, channelId, requestId
//   wn.push.UNBIND                int errorCode, String requestId
//   wn.push.MESSAGE               String message, customContent
//   wn.push.NOTIFICATION_ARRIVED  String title, description, customContent
//   wn.push.NOTIFICATION_CLICKED  String title, description, customContent
//   wn.push.SET_TAGS / wn.push.DEL_TAGS   int errorCode, String[] successTags, failTags, String requestId
//   wn.push.LIST_TAGS             int errorCode, String[] tags, String requestId
// Any other action is ignored.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike the Baidu SDK, whose receiver reacts to broadcasts that its own push service sends, this
 * receiver acts only on the wn.push.* actions listed above and reads every value from the Intent's
 * extras.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_BIND = "wn.push.BIND";
    public static final String ACTION_UNBIND = "wn.push.UNBIND";
    public static final String ACTION_MESSAGE = "wn.push.MESSAGE";
    public static final String ACTION_NOTIFICATION_ARRIVED = "wn.push.NOTIFICATION_ARRIVED";
    public static final String ACTION_NOTIFICATION_CLICKED = "wn.push.NOTIFICATION_CLICKED";
    public static final String ACTION_SET_TAGS = "wn.push.SET_TAGS";
    public static final String ACTION_DEL_TAGS = "wn.push.DEL_TAGS";
    public static final String ACTION_LIST_TAGS = "wn.push.LIST_TAGS";

    public abstract void onBind(Context context, int errorCode, String appid, String userId,
                                String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description,
                                               String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
                                               String customContentString);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
                                   List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
                                   List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        int errorCode = intent.getIntExtra("errorCode", 0);
        String requestId = intent.getStringExtra("requestId");
        switch (action) {
            case ACTION_BIND:
                onBind(context, errorCode, intent.getStringExtra("appid"), intent.getStringExtra("userId"),
                        intent.getStringExtra("channelId"), requestId);
                break;
            case ACTION_UNBIND:
                onUnbind(context, errorCode, requestId);
                break;
            case ACTION_MESSAGE:
                onMessage(context, intent.getStringExtra("message"), intent.getStringExtra("customContent"));
                break;
            case ACTION_NOTIFICATION_ARRIVED:
                onNotificationArrived(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
                        intent.getStringExtra("customContent"));
                break;
            case ACTION_NOTIFICATION_CLICKED:
                onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
                        intent.getStringExtra("customContent"));
                break;
            case ACTION_SET_TAGS:
                onSetTags(context, errorCode, list(intent, "successTags"), list(intent, "failTags"), requestId);
                break;
            case ACTION_DEL_TAGS:
                onDelTags(context, errorCode, list(intent, "successTags"), list(intent, "failTags"), requestId);
                break;
            case ACTION_LIST_TAGS:
                onListTags(context, errorCode, list(intent, "tags"), requestId);
                break;
            default:
                break;
        }
    }

    private static List<String> list(Intent intent, String name) {
        String[] values = intent.getStringArrayExtra(name);
        return values == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(values));
    }
}
