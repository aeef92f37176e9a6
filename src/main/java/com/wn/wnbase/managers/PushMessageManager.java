package com.wn.wnbase.managers;

import android.os.AsyncTask;

import customer.account.AppSession;
import customer.database.PublicMessageDao;
import customer.database.PublicMessageSessionAdapter;
import customer.entity.AccountInfo;
import customer.message2.ConversationRow;
import customer.message2.PublicMessage;

/**
 * Takes the merchants' public messages that arrive by push (Baidu push or the XMPP inner push),
 * stores them with their conversation row, and keeps the count of conversations with unread
 * messages. A new message sets the notification flag of NewNotificationManager, which posts the
 * event that redraws the "Me" tab dot.
 */
public class PushMessageManager {

    private static PushMessageManager instance = new PushMessageManager();
    private int unreadCount;

    public static PushMessageManager getInstance() {
        return instance;
    }

    private PushMessageManager() {
    }

    /** The account the messages belong to, or 0 when nobody is logged in. */
    private int currentAccountId() {
        AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
        if (accountInfo == null || accountInfo.getAccountId() == null) {
            return 0;
        }
        try {
            return Integer.parseInt(accountInfo.getAccountId());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized void onNewMessage(PublicMessage message) {
        int accountId = currentAccountId();
        if (message == null || accountId == 0) {
            return;
        }
        PublicMessageDao.getInstance().save(message);

        PublicMessageSessionAdapter sessions = PublicMessageSessionAdapter.getInstance();
        ConversationRow session = sessions.getSessionByAccountAndEntity(accountId, message.entity_id);
        if (session == null) {
            session = new ConversationRow();
            session.accountId = accountId;
            session.entityId = message.entity_id;
            session.createDate = message.message_create_date;
        }
        session.lastMsgId = message.message_id;
        session.lastMsgTime = message.message_create_date;
        session.lastMsgCount = message.message_content;
        session.newMsgFlag = 1;
        sessions.save(session);

        unreadCount = sessions.getNewMessageSessionCount(accountId);
        NewNotificationManager.getInstance().markNewNotification();
    }

    /** Clears the new-message flag of a conversation the user has opened. */
    public synchronized void markSessionRead(ConversationRow session) {
        if (session == null || session.newMsgFlag == 0) {
            return;
        }
        session.newMsgFlag = 0;
        PublicMessageSessionAdapter.getInstance().save(session);
        unreadCount = PublicMessageSessionAdapter.getInstance().getNewMessageSessionCount(session.accountId);
    }

    /** Re-reads the unread count from the database after login, off the main thread. */
    public void loadUnreadCountAsync() {
        final int accountId = currentAccountId();
        if (accountId == 0) {
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return PublicMessageSessionAdapter.getInstance().getNewMessageSessionCount(accountId);
            }

            @Override
            protected void onPostExecute(Integer count) {
                unreadCount = count;
                if (count > 0) {
                    NewNotificationManager.getInstance().markNewNotification();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /** On logout. */
    public synchronized void reset() {
        unreadCount = 0;
    }
}
