/*
 * Adapts a list of SimpleListItem messages, letting each item report its own view type and build
 * its own row view from the shared inflater.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import customer.moment.SimpleListItem;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<SimpleListItem> {

	private List<SimpleListItem> messages;
	private LayoutInflater inflater;

    public static enum MessageType {
        MOMENT_MESSAGE,
        HELP_REQUEST_MESSAGE;
    }

    @Override
    public int getViewTypeCount() {
        // The count is the number of MessageType constants (two), so every getViewType result must
        // be 0 or 1 for recycling to work.
        return MessageType.values().length;
    }

    public MessageAdapter(Context context, List<SimpleListItem> messages){
        super(context, 0, messages);
        this.messages = messages;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void clear() {
        messages.clear();
    }

    @Override
    public int getItemViewType(int position) {
        SimpleListItem item = getItem(position);
        return item.getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleListItem item = getItem(position);
        // Recycling depends on the item reusing convertView when one is passed in.
        return item.getView(inflater, convertView);
    }
}
