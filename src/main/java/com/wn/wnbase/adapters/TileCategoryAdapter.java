/*
 * Shows LoginCredential entries as tappable tiles, one of which is highlighted at a time. The
 * highlight is stored on the entries themselves: a tile whose rememberMe is true is drawn with a
 * blue background and white text, and the others are gray. Tapping a tile clears rememberMe on the
 * previously selected entry, sets it on the tapped one and refreshes the grid; getSelectedTile
 * returns the tapped entry by position.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import customer.account.LoginCredential;
import com.wn.customer.R;

import java.util.ArrayList;

public class TileCategoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
	private Context context;
	/**
	 * -1 until the first tap. An entry whose rememberMe was already true also draws highlighted,
	 * and the first tap does not clear it because only the entry at selectedPosition is cleared.
	 */
	private int selectedPosition = -1;
	private ArrayList<LoginCredential> tiles;
	/**
	 * Read once when the adapter is created and used to choose between the two background setters.
	 */
	private int sdkVersion = Build.VERSION.SDK_INT;

	@Override
	public Object getItem(int position) {
		return getTile(position);
	}

	public TileCategoryAdapter(Context context, ArrayList<LoginCredential> tiles2)
	{
		super();
		this.tiles = tiles2;
		this.context = context;
		// A null list is replaced by an empty one, so getCount and getTile never see null.
		if ( tiles2 != null ) {
			this.tiles = tiles2;
		} else {
			this.tiles = new ArrayList<>();
		}
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return tiles.size();
	}
	
	public LoginCredential getSelectedTile()
	{
		// Null before any tap, or when the stored position lies past the end of the current list.
		if (selectedPosition<0||selectedPosition>=this.getCount() )
		{
			return null;
		}
		else
		{
			return getTile(selectedPosition);
		}
	}
	
	public LoginCredential getTile(int pos)
	{
		return tiles.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TileViewHolder holder;
		if ( convertView == null )
		{
			holder = new TileViewHolder();
			convertView = this.inflater.inflate(R.layout.item_tile_category, null);
			holder.label = (TextView)convertView.findViewById(R.id.tile_label);
			convertView.setTag(holder);
		}
		else
		{
			holder = (TileViewHolder)convertView.getTag();
		}

		LoginCredential account = this.getTile(position);
		// The tile text comes from the entry's password field.
		holder.label.setText(account.password);
		holder.position = position;

		// Reset to the default color on every bind because a recycled view may still have white
		// text from a selected tile.
		holder.label.setTextColor(context.getResources().getColor(R.color.app_content_text_color));
		if (account.rememberMe ) {
			holder.label.setTextColor(context.getResources().getColor(R.color.White));
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (sdkVersion < 16) {
				convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_blue_button_no_corner));
			} else {
				convertView.setBackground(context.getResources().getDrawable(R.drawable.bg_blue_button_no_corner));
			}
		} else {
			if (sdkVersion < 16) {
				convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_gray_button_no_corner));
			} else {
				convertView.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_button_no_corner));
			}
		}
		// The position is read from the holder in the tag, which each bind updates, so a tap on a
		// recycled tile selects its current entry.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TileViewHolder holder = (TileViewHolder)v.getTag();
				selectTile(holder.position);
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	/**
	 * Clears the old entry's flag before setting the new one, so only one entry set through taps
	 * stays true.
	 */
	private void selectTile(int pos) {
		if (selectedPosition >= 0) {
			this.getTile(selectedPosition).rememberMe = false;
		}
		this.selectedPosition = pos;
		this.getTile(selectedPosition).rememberMe = true;
	}

	public static class TileViewHolder
	{
		public TextView label;
		public int position;
	}

}
