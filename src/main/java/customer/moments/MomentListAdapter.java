/*
 * ArrayAdapter that asks each SimpleListItem for its own row view and view-type number, so each
 * item type draws itself.
 */
package customer.moments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import customer.moment.SimpleListItem;

import java.util.List;

public class MomentListAdapter extends ArrayAdapter<SimpleListItem> {

	private List<SimpleListItem> items;
	private LayoutInflater inflater;

	public enum ViewType {
		MOMENT_LIST_ITEM
	}

	public MomentListAdapter(Context context, List<SimpleListItem> items) {
		super(context, 0, items);
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * ListView requires every getItemViewType result to lie in [0, count); with one constant the
	 * count is 1.
	 */
	@Override
	public int getViewTypeCount() {
		return ViewType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		SimpleListItem item = getItem(position);
		return item.getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleListItem item = getItem(position);
		View view = item.getView(inflater, convertView);
		return view;
	}
}
