/*
 * Shows chat messages newest first: positions map to the list in reverse, so position 0 is the
 * last element. getView parses the message and inflates a left container for incoming messages or
 * a right one for outgoing ones. MessageHolderFactory then builds a holder for that message and
 * direction, and the message and both avatar URLs are bound to it. getItemViewType folds the
 * direction into the view type, so a recycled row only returns for a message of the same kind and
 * side.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.wn.wnbase.activities.ChattingActivity;

import java.util.List;

import com.wn.customer.R;
import customer.chat.ChatMessage;
import customer.database.EntityDao;
import customer.helper.ChatMessageHolder;
import customer.helper.MessageHolderFactory;

public class ChattingMessageAdapter extends BaseAdapter {

    private List<ChatMessage> messages;
    private LayoutInflater inflater;

    private ChattingActivity activity;
    private String myAvatar;
    private String peerAvatar;

    public ChattingMessageAdapter(ChattingActivity activity, List<ChatMessage> messages,
                                  String myAvatarUrl, String peerAvatarUrl) {
        this.messages = messages;
        this.activity = activity;
        this.peerAvatar = peerAvatarUrl;
        this.myAvatar = myAvatarUrl;
        this.inflater = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Reverse mapping: with 10 messages, position 0 returns index 9 and position 9 returns
        // index 0.
        return messages.get(getCount() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
        The holder is created by MessageHolderFactory according to the message and its direction.
    */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = messages.get(getCount() - 1 - position);
        message.parseMessageObject();
        if (message.mMessageRemoteEntityId > 0) {
            EntityDao.getInstance().getEntity(message.mMessageRemoteEntityId);
        }
        getItemViewType(position);
        // Direction 0 is handled as incoming and laid out on the left; any other value goes on the
        // right.
        boolean isComing = message.mMessageDirection == 0;
        ChatMessageHolder holder;
        if (convertView == null) {
            if (isComing) {
                convertView = inflater.inflate(R.layout.chat_message_item_left_container, null);
            } else {
                convertView = inflater.inflate(R.layout.chat_message_item_right_container, null);
            }
            holder = MessageHolderFactory.createHolder(
                    activity, inflater, convertView, message, message.mMessageDirection);
            convertView.setTag(holder);
        } else {
            holder = (ChatMessageHolder) convertView.getTag();
        }
        // Avatars are set on every bind because a recycled holder may have shown another message.
        holder.setAvatarUrls(myAvatar, peerAvatar);
        holder.bindMessage(message);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(getCount() - 1 - position);
        int messageType = message.getMessageType();
        boolean isComing = message.mMessageDirection == 0;
        if (!isComing) {
            // Example: outgoing type 3 becomes 13, while incoming type 3 stays 3. Every returned
            // value must be below getViewTypeCount, so incoming types must stay within 0 to 21 and
            // outgoing types within 0 to 11.
            messageType += 10;
        }
        return messageType;
    }

    @Override
    public int getViewTypeCount() {
        /*
            Left-side types are the message type, right-side types are offset by 10.
        */
        return 22;
    }
}
