/*
 * Persists a new-notification flag as "1" or "0" in SettingsStore under "NEW_NOTIFICATION_FOUND",
 * and posts DataChange(10, 2) on the application bus after both setting and clearing it.
 */
package com.wn.wnbase.managers;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.NumberUtils;
import customer.tagged.DataChange;

public class NewNotificationManager {
    private static NewNotificationManager instance = new NewNotificationManager();

    public static NewNotificationManager getInstance() {
        return instance;
    }

    private NewNotificationManager() {

    }

    public boolean hasNewNotification() {
        String value = SettingsStore.getSetting("NEW_NOTIFICATION_FOUND");
        // A missing setting, or one that parses to zero or below, reads as no new notification.
        return value == null || NumberUtils.parseInt(value) <= 0 ? false : true;
    }

    public void markNewNotification() {
        SettingsStore.setSetting("NEW_NOTIFICATION_FOUND", "1");
        WNBaseApplication.getBus().post(new DataChange(10, 2));
    }

    public void clearNewNotification() {
        SettingsStore.setSetting("NEW_NOTIFICATION_FOUND", "0");
        WNBaseApplication.getBus().post(new DataChange(10, 2));
    }
}
