/*
 * Holds the image and title views of a simple item cell. It fills them with a remote image and
 * text on each bind.
 */
package com.wn.customer.widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;

public class ItemHolder {

	private ImageView itemImage;
	private TextView itemTitle;

	public ItemHolder(View itemView) {
		itemImage = (ImageView) itemView.findViewById(R.id.item_image);
		itemTitle = (TextView) itemView.findViewById(R.id.item_title);
	}

	public void bindItem(DisplayImageOptions options, String imageUrl, String title) {
		// The image loads asynchronously through the Universal Image Loader singleton with the
		// caller's display options, while the title is set at once.
		ImageLoader.getInstance().displayImage(imageUrl, itemImage, options);
		itemTitle.setText(title);
	}
}
