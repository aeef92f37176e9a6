/*
 * Shows one image across the full screen width at a 3:4 height, loaded from the "image_path" extra
 * that PaiHuoDetailFragment sends when a thumbnail is tapped.
 */
package com.wn.wnbase.activities.paihuo;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wn.wnbase.activities.BaseActivity;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;

public class PicturePreviewActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_picture_preview);
		this.initActionBar();
		this.setTitle("图片预览");

		ImageView imageView = (ImageView)this.findViewById(R.id.image);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		// On a 1080px-wide screen the image is 810px tall.
		layoutParams.width = dm.widthPixels;
		layoutParams.height = dm.widthPixels*3/4;
		imageView.setLayoutParams(layoutParams);

		// Same options as the detail thumbnails: rounded corners, the emptydate placeholder while
		// loading and on failure, and caching.
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("image_path"), imageView, displayOptions);
	}
}
