/*
 * Shows one image from the image_path extra with Universal Image Loader, using rounded corners and
 * memory and disk caching, and offers a delete menu item that reports the index extra back to the
 * caller.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.wn.customer.R;

public class ImagePreviewAndEditActivity extends BaseActivity {

	private String imagePath;
	private ImageView imageView;
	protected DisplayImageOptions displayOptions;
	private int index = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("图片预览");
		Intent intent = getIntent();
		imagePath = intent.getStringExtra("image_path");

		// index stays -1 when the caller sends none, and it is echoed unchanged in the delete
		// result.
		index = getIntent().getIntExtra("index", -1);
		setContentView(R.layout.activity_image_preview_and_edit);
		getActionBarHelper().setHomeButtonEnabled(true);
		// The EXACTLY scale type decodes the image to the view's exact size; the emptydate
		// drawable shows while loading and when the URI is empty.
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(getResources()
								.getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).build();

		imageView = (ImageView) findViewById(R.id.image_view);
		if (imagePath != null) {
			if (imagePath.contains("http://")
					|| imagePath.contains("https://"))
				ImageLoader.getInstance().displayImage(imagePath, imageView,
						displayOptions);
			else
				ImageLoader.getInstance().displayImage("file://" + imagePath,
						imageView, displayOptions);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_delete, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHome = true;
		if (item.getItemId() == R.id.action_delete) {
			Intent intent = new Intent();
			intent.putExtra("action", "delete");
			intent.putExtra("index", index);
			setResult(RESULT_OK, intent);
			finish();
			isHome = false;
		} else {
			// Any other item finishes without setting a result, so the caller sees RESULT_CANCELED
			// with no data.
			finish();
		}
		return isHome;
	}
}
