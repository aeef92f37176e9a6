/*
 * Persists a new-chat flag as "1" or "0" in SettingsStore under "NEW_CAHT_FOUND" through one
 * eagerly created instance; clearing it also posts DataChange(13, 2).
 */
package com.wn.wnbase.managers;

import com.wn.wnbase.util.NumberUtils;
import customer.tagged.DataChange;

public class NewChatManager {
    private static NewChatManager instance = new NewChatManager();

    public static NewChatManager getInstance() {
        return instance;
    }

    private NewChatManager() {

    }

    public boolean hasNewChat() {
        String value = SettingsStore.getSetting("NEW_CAHT_FOUND");
        // A missing setting, or one that parses to zero or below, reads as no new chat.
        return value == null || NumberUtils.parseInt(value) <= 0 ? false : true;
    }

    public void markNewChat() {
        SettingsStore.setSetting("NEW_CAHT_FOUND", "1");
    }

    public void clearNewChat() {
        SettingsStore.setSetting("NEW_CAHT_FOUND", "0");
        com.wn.wnbase.application.WNBaseApplication.getBus().post(new DataChange(13, 2));
    }
}
