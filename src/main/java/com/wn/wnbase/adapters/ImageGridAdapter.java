/*
 * Shows a commodity's images in a grid, one cell per CommodityImage. Each cell uses a local
 * thumbnail file, decoded with BitmapFactory, when one is set; otherwise it loads the normal image
 * through the shared ImageLoader. An ImageHolder is kept in the view tag so recycled cells skip
 * view lookups and setup.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.wn.wnbase.util.StringUtils;

import java.util.ArrayList;

import com.wn.customer.R;
import customer.catalog.CommodityImage;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * @Description: Adaptor to adapte all the media image of a commodity
 */
public class ImageGridAdapter extends ArrayAdapter {
	
	private static class ImageHolder {
		ImageView image;
		public ImageView selectedFlag;
	}

	/**
	 * The same list that is passed to ArrayAdapter. The count and item lookups here read it
	 * directly.
	 */
	ArrayList<CommodityImage> images;
	
	public ImageGridAdapter(Context context, ArrayList<CommodityImage> commodityImages, int imageSize) {
		super(context, R.layout.item_shop_image_layout, commodityImages);
		images = commodityImages;
	}

	@Override
	public int getCount() {
		// A null list shows no cells.
		return images == null ? 0 : images.size();
	}

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
	 * Get item at a specific position of a {@link ArrayList}s
	 * @param position The position where the item is located at
	 */
	public CommodityImage getItemAt(int position) {
		// Returns null when the list is null or empty.
		return images != null && images.size()>0 ? images.get(position) : null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ImageHolder imageHolder;

		if (convertView == null) {
			imageHolder = new ImageHolder();
			// Inflating with the parent but attachToRoot false gives the cell the parent's layout
			// params without adding it to the parent.
			view = LayoutInflater.from(this.getContext()).inflate(R.layout.item_shop_image_layout, parent, false);

			view.setTag(imageHolder);
			imageHolder.image = (ImageView) view.findViewById(R.id.image_item);
			imageHolder.selectedFlag = (ImageView) view.findViewById(R.id.selected_flag);
			// Scale type and the 2-pixel padding are set once when the cell is created, and
			// recycled cells keep them.
			imageHolder.image.setScaleType(ScaleType.CENTER_CROP);
			imageHolder.image.setPadding(2, 2, 2, 2);
			
		} else {
			view = convertView;
			imageHolder = (ImageHolder) view.getTag();
		}

		ImageLoader imloader;
		if(images != null && images.size()>0) {
			CommodityImage commodityImage = getItemAt(position);
            Bitmap bitmap;
            // A non-empty local thumbnail path takes priority and is decoded on the calling
            // thread. Otherwise ImageLoader fetches img_normal asynchronously into the cell.
            if(! StringUtils.isEmpty(commodityImage.getThumbImageLocalFilePath())) {
                bitmap = BitmapFactory.decodeFile(commodityImage.getThumbImageLocalFilePath());
                Log.d("ImageGridAdapter", "image path " + commodityImage.getThumbImageLocalFilePath());
                imageHolder.image.setImageBitmap(bitmap);
            } else {
                String imageName = commodityImage.getImg_normal();
                Log.d("ImageGridAdapter", "image name " + imageName);
                imloader = ImageLoader.getInstance();
                imloader.displayImage(imageName, imageHolder.image);
            }
		}
		return view;
	}
}
