/*
 * Backs a grid of picked images that can end with an add cell and can mark one image as selected.
 * When adding is enabled and fewer than maxCount images are held, the grid gets one extra cell at
 * position images.size(), drawn with the add layout as view type 1; image cells are type 0. An
 * image is drawn from its local thumbnail file when that path is set, and is otherwise loaded by
 * URL with rounded corners. Selection is kept as a position: tapping a cell's flag panel sets it
 * and refreshes the grid, and moveSelectedToFront reorders the list around it.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.StringUtils;

import customer.account.ImageInfo;
import com.wn.customer.R;

import java.util.ArrayList;

public class ImagePickingGridAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Not null after construction, because a null argument is replaced by an empty list. The
	 * caller's list is kept and changed in place by addImage, removeImage and moveSelectedToFront.
	 */
	private ArrayList<ImageInfo> images;
	/**
	 * Upper limit on held images; once it is reached, the add cell is no longer counted.
	 */
	private int maxCount;
	private boolean addEnabled = true;
	private int selectedPosition;
	private boolean selectionEnabled;
    private DisplayImageOptions displayOptions;
    /**
     * Read in getView, so a change shows after the next refresh.
     */
    public boolean descriptionVisible = true;

	@Override
	public Object getItem(int position) {
		return getImage(position);
	}
	
	public ArrayList<ImageInfo> getImages() {
		return images;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
	}



	public ImagePickingGridAdapter(Context context, ArrayList<ImageInfo> images, int maxCount, boolean addEnabled)
	{
		super();
		this.addEnabled = addEnabled;
		this.context = context;
		if (images == null)
		{
			this.images = new ArrayList<ImageInfo>();
		}
		else
		{
			this.images = images;
		}
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.maxCount = maxCount;
        // Images loaded by URL get rounded corners and a placeholder both while loading and for an
        // empty URI, and are cached in memory and on disk.
        this.displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_image_placeholder)
                .showImageForEmptyUri(R.drawable.ic_image_placeholder).cacheInMemory(true)
                .cacheOnDisk(true).build();
	}


	@Override
	public int getCount() {
		if (images == null)
		{
			return 0;
		}
		else if (!addEnabled)
		{
			return images.size();
		}
		else if (images!=null)  
		{
			if (maxCount > images.size())
			{
				return images.size() + 1;
			}
			else
			{
				return maxCount;
			}
		}
		else
		{
			return 1;
		}
	}
	
	/**
	 * Number of real images, excluding the add cell that getCount may include.
	 */
	public int getImageCount()
	{
		if ( images == null )
		{
			return 0;
		}
		else
		{
			return images.size();
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		if ( addEnabled )
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}
	
	/**
	 * Returns null for an empty list; otherwise get throws for a position outside the list, such
	 * as the add cell's.
	 */
	public ImageInfo getImage(int position)
	{
		if (images != null && images.size()>0)
		{
			return images.get(position);
		}
		else
		{
			return null;
		}
	}

	@Override
	public int getItemViewType(int position) {
		if ((images != null && images.size() > 0) || !addEnabled )
		{
			if (position == images.size()) // last item in the list
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
		else
		{
			return 1;
		}
	}
	
	/**
	 * Ignored without notice once maxCount images are held.
	 */
	public void addImage(ImageInfo info)
	{
		if ( images.size() < maxCount )
		{
			images.add(info);
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Positions at or past the end, the add cell's included, are ignored.
	 */
	public void removeImage(int position)
	{
		if ( images.size() > position )
		{
			images.remove(position);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * For add cells only imageView is set; the other fields stay null.
	 */
	static public class ImageViewHolder {
		public ImageView imageView;
		public RelativeLayout selectFlagPanel;
		public ImageView selectedFlag;
		public TextView descriptionLabel;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageViewHolder holder;
		int type = getItemViewType(position);
		// Recycled views only come from the same type, so the tagged holder matches the inflated
		// layout.
		if ( convertView == null )
		{
			holder = new ImageViewHolder();
			switch ( type )
			{
			case 0:
				convertView = inflater.inflate(R.layout.item_image_with_description_button , null);
				holder.imageView = (ImageView)convertView.findViewById(R.id.image_item);
				holder.descriptionLabel = (TextView)convertView.findViewById(R.id.image_add_description_label);
				holder.selectFlagPanel = (RelativeLayout)convertView.findViewById(R.id.select_flag_panel);
				holder.selectedFlag = (ImageView)convertView.findViewById(R.id.selected_flag);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.item_image_add , null);
				holder.imageView = (ImageView)convertView.findViewById(R.id.image_item);
				break;
			}
			// Applies to both cell types.
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.imageView.setPadding(2, 2, 2, 2);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ImageViewHolder)convertView.getTag();
		}

		if ( type == 1 ) // add button
		{
			holder.imageView.setImageResource(R.drawable.image_add_btn);
		}
		else
		{
			ImageInfo info = getImage(position);
			// A local thumbnail is decoded synchronously on every bind; without one, the original
			// image URL goes through the shared ImageLoader.
			if (StringUtils.isEmpty(info.thumbImagePath)==false)
			{
				Bitmap bitmap = BitmapFactory.decodeFile(info.thumbImagePath);
				Log.d("ImagePickingGridAdapter", "decode image " + info.thumbImagePath);
				holder.imageView.setImageBitmap(bitmap);
			}
			else
			{
			    ImageLoader.getInstance().displayImage(info.originalImageURL, holder.imageView, displayOptions);
			}

			// An empty description shows the prompt to add one instead.
			if ( StringUtils.isEmpty(info.imageDescription) == true ) {
				holder.descriptionLabel.setText(context.getString(R.string.add_image_description));
			} else {
				holder.descriptionLabel.setText(info.imageDescription);
			}
			// INVISIBLE rather than GONE keeps the label's space, so cells stay the same size
			// whether or not it shows.
			if (!addEnabled||!descriptionVisible) {
				holder.descriptionLabel.setVisibility(View.INVISIBLE);
			} else {
				holder.descriptionLabel.setVisibility(View.VISIBLE);
			}
			
			// In test mode the selection flag is hidden whatever selectionEnabled says.
			if ( WNBaseApplication.getInstance().isTestMode() == false )
			{		
				if (selectionEnabled) {
					holder.selectFlagPanel.setVisibility(View.VISIBLE);
					// A new listener capturing this bind's position is set on every bind, so a
					// recycled cell selects its current position.
					holder.selectFlagPanel.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							setSelectedPosition(position);
						}
					});
					if ( position == selectedPosition ) {
						holder.selectedFlag.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_inputboxsel));
					} else {
						holder.selectedFlag.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_inputbox));
					}
				} else {
					holder.selectFlagPanel.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.selectFlagPanel.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Refreshes the whole grid so that both the old flag and the new flag redraw.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		this.notifyDataSetChanged();
	}

	/**
	 * Moves the selected image to index 0 and shifts the earlier ones down one: [A,B,C] with
	 * selection 2 becomes [C,A,B]. Returns false when the selection is already 0 or lies outside
	 * the image list. selectedPosition is not changed, so afterwards it points at whatever image
	 * now sits at that index (B in the example).
	 */
	public boolean moveSelectedToFront() {
		if ( selectedPosition > 0 && selectedPosition < images.size() )
		{
			ImageInfo info = images.get(selectedPosition);
			images.remove(selectedPosition);
			images.add(0,info);
			this.notifyDataSetChanged();
			return true;
		}
		else
		{
			return false;
		}
	}
}
