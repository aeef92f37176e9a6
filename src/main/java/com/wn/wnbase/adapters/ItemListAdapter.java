/*
 * Lists ListItem rows of mixed kinds, and each row builds its own view. The constructor copies the
 * items and records each distinct view type in first-seen order. getItemViewType maps a row to its
 * index in that order, so the ListView recycles views only between rows of the same kind.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import customer.moment.ListItem;

public class ItemListAdapter extends BaseAdapter {

    protected LayoutInflater inflater;
    protected ArrayList items = new ArrayList();
    /** The distinct view types of the items; a row's view type is its index here. */
    private ArrayList<Integer> viewTypes = new ArrayList<Integer>();

    public ItemListAdapter(Context context, List<ListItem> items) {
        inflater = LayoutInflater.from(context);
        this.items.addAll(items);
        for (ListItem item : items) {
            if (!viewTypes.contains(item.getViewType())) {
                viewTypes.add(item.getViewType());
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // The ListView needs at least 1 view type, even when the list is empty.
        return Math.max(1, viewTypes.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Example: items of types 7, 3, 7 give the list [7, 3], so the third row reports view type
        // 0. A type not seen in the constructor gives -1.
        return viewTypes.indexOf(getEntry(position).getViewType());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ListItem getEntry(int position) {
        return (ListItem) items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getEntry(position).getView(inflater, convertView, parent);
    }
}
