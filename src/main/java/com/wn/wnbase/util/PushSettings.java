/*
 * Writes the push binding into SettingsStore under fixed keys, one setting per value, and keeps
 * the bound flag as the text "1" or "0" rather than a boolean.
 */
package com.wn.wnbase.util;

import android.content.Context;

import com.wn.wnbase.managers.SettingsStore;

/**
 * Keeps the push channel binding that the push service reports.
 */
public class PushSettings {

    public static void saveBindInfo(Context context, String channelId, String appId, String userId) {
        SettingsStore.setSetting(context, "PUSH_CHANNEL_ID", channelId);
        SettingsStore.setSetting(context, "PUSH_APP_ID", appId);
        SettingsStore.setSetting(context, "PUSH_USER_ID", userId);
    }

    public static void setBindState(Context context, boolean bound) {
        SettingsStore.setSetting(context, "PUSH_BIND_STATE", bound ? "1" : "0");
    }
}
