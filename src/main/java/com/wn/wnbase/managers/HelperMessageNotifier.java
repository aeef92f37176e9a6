package com.wn.wnbase.managers;

import customer.database.HelperMessageAdapter;
import customer.help.HelperMessage;

/**
 * Takes the pending message of a help the user has opened: the help's new-message count is
 * cleared, so it no longer counts as unread.
 */
public class HelperMessageNotifier {

    private static HelperMessageNotifier instance = new HelperMessageNotifier();

    public static HelperMessageNotifier getInstance() {
        return instance;
    }

    private HelperMessageNotifier() {
    }

    public void onHelperMessage(HelperMessage message) {
        if (message != null) {
            HelperMessageAdapter.getInstance().updateMessageCountToZero(message);
        }
    }
}
