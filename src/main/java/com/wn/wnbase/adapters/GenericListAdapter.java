/*
 * Base adapter for a list of T that all use one row layout. getView gets a ViewHolder for the row
 * through ViewHolder.get, hands it and the item to the subclass's bindView, and returns the
 * holder's root view. The list is stored as given and not copied, so callers that change it must
 * call notifyDataSetChanged.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import customer.helper.ViewHolder;

import java.util.List;

public abstract class GenericListAdapter<T> extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected List<T> items;
	protected final int itemLayoutId;

	public GenericListAdapter(Context ctx, List<T> items, int itemLayoutId) {
		this.context = ctx;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.itemLayoutId = itemLayoutId;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = createHolder(position, convertView, parent);
		bindView(vh, getItem(position));
		return vh.getRootView();
	}

	private ViewHolder createHolder(int position, View convertView, ViewGroup parent) {
		return ViewHolder.get(context, convertView, parent, itemLayoutId, position);
	}
    /**
     * Called on every getView, recycled rows included, so an implementation must set every view it
     * uses.
     */
    public abstract void bindView(ViewHolder holder, T item);
}
