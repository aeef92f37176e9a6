/*
 * Backs a single-choice list of category names mixed with group headers that cannot be tapped.
 * Names and headers share one list, and headerPositions records which indexes are headers, so the
 * view type, the enabled state and the layout all come from that set. A change of selection sets a
 * one-shot flag that getView uses to bounce the check icon once on the selected row. Category IDs
 * live in a separate list that addCategoryId fills and getCategoryId reads by position.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.customer.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class CategoryAdapter extends BaseAdapter {
	public static class CategoryViewHolder
	{
		public TextView nameText;
		public ImageView checkIcon;
	}
	
	
	
	private Context context;
	/**
	 * -1 means no row is selected, so every check icon stays hidden until setSelectedPosition is
	 * called.
	 */
	private int selectedPosition = -1;
	private LayoutInflater inflater;
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<Integer> categoryIds = new ArrayList<Integer>();
	
	/**
	 * Indexes into names that are headers, with no duplicates; getItemViewType checks this set.
	 */
	private TreeSet<Integer> headerPositions = new TreeSet<Integer>();
	
	
	
	
	/**
	 * One-shot flag: set when the selection changes and cleared after the first animation, so
	 * binding the same row again does not replay it.
	 */
	private boolean animateSelection = false;
	public CategoryAdapter(Context context)
	{
		super();
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}


	@Override
	public Object getItem(int position) {
		return this.getName(position);
	}
	
	/**
	 * Selecting the current position again leaves the flag alone, so nothing animates. No
	 * notifyDataSetChanged is called here, so the caller must refresh the list before the check
	 * moves.
	 */
	public void setSelectedPosition(int selectedPosition) {
		if (selectedPosition != this.selectedPosition) {
			this.animateSelection = true;
			this.selectedPosition = selectedPosition;
		}
	}
	/**
	 * Does not notify the list; the IDs are never displayed and are only returned by
	 * getCategoryId.
	 */
	public void addCategoryId(int id)
	{
		this.categoryIds.add(id);
	}
	
	public void addName(String name)
	{
		this.names.add(name);
		this.notifyDataSetChanged();
	}
	
	/**
	 * The header takes the index of the slot just appended, so a header added after three names is
	 * recorded at position 3.
	 */
	public void addHeader(String name)
	{
		this.names.add(name);
		headerPositions.add(names.size()-1);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType(int position) {
		if ( headerPositions.contains(position) )
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
		int itemType = this.getItemViewType(position);
		return (itemType != 1);
	}
	

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return names.size();
	}
	
	public String getName(int position)
	{
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public int getCategoryId(int position)
	{
		return this.categoryIds.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CategoryViewHolder holder;
		int type = this.getItemViewType(position);
		// Views are only reused within the same type, so the holder in the tag always matches the
		// layout. Header holders have no checkIcon.
		if ( convertView == null )
		{
			holder = new CategoryViewHolder();
			switch (type)
			{
			case 0:
				convertView = inflater.inflate(R.layout.item_shop_category, null);
				holder.nameText = (TextView)convertView.findViewById(R.id.category_item_name_text);
				holder.checkIcon = (ImageView)convertView.findViewById(R.id.selection_check);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.item_shop_category_header, null);
				holder.nameText = (TextView)convertView.findViewById(R.id.category_group_name_text);
				break;
			}
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (CategoryViewHolder)convertView.getTag();
		}
		
		holder.nameText.setText(names.get(position));
		
		// Only category rows have a check icon; on header rows checkIcon is null.
		if ( type == 0 )
		{
			if ( position != selectedPosition )
			{
				// Hidden explicitly because a recycled row may still show the check from an
				// earlier bind.
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.checkIcon.setVisibility(View.VISIBLE);
				if (this.animateSelection ) {
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.bounce_animation);
					holder.checkIcon.startAnimation(anim);
					this.animateSelection = false;
				}
			}
		}
		
		return convertView;
	}

}
