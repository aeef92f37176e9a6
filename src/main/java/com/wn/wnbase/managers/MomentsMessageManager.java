/*
 * Keeps the unread count for moment messages in step with MomentsMessageAdapter and announces
 * changes through LocalBroadcastManager on the action "wn.weneber.chat_event_action". onNewMoment
 * and onMomentRead both update the adapter first, then re-read the count into unreadCount, then
 * broadcast, so the count broadcast carries the updated number. getInstance creates one shared
 * instance lazily and binds it to the application context.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.wn.wnbase.application.WNBaseApplication;
import customer.account.AppSession;
import customer.database.MomentsMessageAdapter;
import customer.moments2.MomentMessage;

import java.util.concurrent.locks.ReentrantLock;

public class MomentsMessageManager {

	private int unreadCount;
    private Context context;
    private boolean ready;
    private final ReentrantLock lock = new ReentrantLock();

    private static MomentsMessageManager instance;

    /**
     * The first call builds the instance and runs init with the application context; later calls
     * return the same object. An instance built directly with the constructor has a null context
     * until init is called, and every broadcast method needs that context.
     */
    public static MomentsMessageManager getInstance() {
        if (null == instance) {
            instance = new MomentsMessageManager();
            instance.init(WNBaseApplication.getInstance());
        }

        return instance;
    }
    
    /**
     * Reads the count from the adapter on each call instead of returning the cached unreadCount
     * field.
     */
    public int getUnreadCount(){
		return MomentsMessageAdapter.getInstance().getNewMomentsMessageCount();
    	
    }

    public void init(Context context) {
        this.context = context;
        this.ready = true;
    }
    
    public void onNewMoment(MomentMessage moment) {
		customer.entity.AccountInfo ai = AppSession.getInstance().getAccountInfo();
		if(ai==null ){
			return;
		}
		
		// A flag of 0 on the account skips the message entirely: nothing is saved and nothing is
		// broadcast.
		if(ai.getNewMsgMomentsUpdateFlag()==0)
		{
			return;
		}
		
    	// Integer.parseInt throws NumberFormatException for a non-numeric account id, which
    	// happens before the message is saved.
    	int myAccountID = Integer.parseInt(ai.getAccountId());
    	MomentsMessageAdapter.getInstance().save(moment);
    	unreadCount = MomentsMessageAdapter.getInstance().getNewMomentsMessageCount();
        sendNewMessageBroadcast(moment.moments_id);
        sendUnreadCountBroadcast();
        AppSession.getInstance().newMessageAdvieSetting("moments");
    }
    
    public void sendNewMessageBroadcast(int buddyID) {
        Intent intent = new Intent("wn.weneber.chat_event_action");
        intent.putExtra("chat_event_name", "moments_msg_new_message_get");
        intent.putExtra("moments_id", buddyID);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    public void sendUnreadCountBroadcast() {
        Intent intent = new Intent("wn.weneber.chat_event_action");
        intent.putExtra("chat_event_name", "moments_msg_new_message_count_change");
        intent.putExtra("new_message_total_count", unreadCount);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    public void onMomentRead(MomentMessage moment) {
    	MomentsMessageAdapter.getInstance().updateCountToZero(moment);
    	unreadCount = MomentsMessageAdapter.getInstance().getNewMomentsMessageCount();
    	sendUnreadCountBroadcast();
        sendMessageReadBroadcast(moment.moments_id);
    }
    
    /**
     * Sends the same event name and moments_id extra as sendNewMessageBroadcast, so receivers get
     * a read notice through that same event.
     */
    public void sendMessageReadBroadcast(int momentsID) {
        Intent intent = new Intent("wn.weneber.chat_event_action");
        intent.putExtra("chat_event_name", "moments_msg_new_message_get");
        intent.putExtra("moments_id", momentsID);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
