/*
 * Shows one image through an ImageEditingFragment and reports a delete back to the caller. The
 * image arrives as a path in the BitmapImage extra; a local path is decoded here and served
 * through getBitmap, while the path itself is served through getImageUrl. A delete, whether
 * confirmed in a dialog or picked from the menu, returns RESULT_OK with the image index and
 * ImageAction 0, while finishing and going back set their own results.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.ImageEditingFragment;

import com.wn.customer.R;

public class ImageDeleteEditingActivity extends BaseActivity implements
		ImageEditingFragment.ImageEditingDataHandler {

	private boolean allowEdit = true;
	private String imagePath;
	private int imageIndex;
	private boolean confirmed = false;
	private Bitmap bitmap;
	private ImageEditingFragment editingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHomeButtonEnabled(true);
		setContentView(R.layout.activity_image_detail_editing);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String filePath = extras.getString("BitmapImage");
		// allowEdit defaults to true and is passed on to the fragment; turning it off switches the
		// title.
		allowEdit = extras.getBoolean("allowEdit", true);
		if (!allowEdit) {
			setTitle(R.string.title_activity_image_editing);
		}
		imagePath = filePath;
		// Only non-http paths are decoded. For a URL, bitmap stays null and the fragment gets the
		// string from getImageUrl; decodeFile also returns null when the file can't be decoded.
		if (imagePath != null && !imagePath.startsWith("http")) {
			bitmap = BitmapFactory.decodeFile(imagePath);
		}
		imageIndex = intent.getIntExtra("ImageIndex", 0);
		// On recreation the fragment manager restores the fragment, so it is looked up in the
		// container instead of being added a second time.
		if (savedInstanceState == null) {
			editingFragment = ImageEditingFragment.newInstance(allowEdit);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, editingFragment).commit();
		} else {
			editingFragment = (ImageEditingFragment) getSupportFragmentManager()
					.findFragmentById(R.id.container);
		}
		if (WNBaseApplication.getInstance().isTestMode()) {
			getActionBarHelper().setTitle(
					getString(R.string.title_activity_image_editing));
		}
	}

	@Override
	public Bitmap getBitmap() {
		return bitmap;

	}

	@Override
	public String getImageUrl() {
		return imagePath;
	}

	@Override
	public void onDeleteImage() {
		// The themed wrapper gives the dialog the Holo light dialog style; answering no just
		// dismisses it and keeps the activity open.
		new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog))
				.setTitle(getString(R.string.delete))
				.setMessage(getString(R.string.delete_confirm))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								intent.putExtra("ImageIndex", imageIndex);
								intent.putExtra("ImageAction",
										0);
								setResult(RESULT_OK, intent);
								finish();
							}
						}).setNegativeButton(android.R.string.no, null).show();
	}

	@Override
	public void onFinishEditing() {
		Intent intent = new Intent();
		intent.putExtra("ImageIndex", imageIndex);
		if (confirmed) {
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}

	@Override
	public void onAddDescription() {

	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public void onBackPressed() {
		// While the image fragment is showing, back cancels with an empty intent; otherwise it
		// pops the back stack entry on top of that fragment.
		if (editingFragment.isVisible()) {
			setResult(RESULT_CANCELED, new Intent());
			finish();
		} else
			getSupportFragmentManager().popBackStack();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_delete, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		 if (item.getItemId() == R.id.action_delete) {
				Intent intent = new Intent();
				intent.putExtra("ImageIndex", imageIndex);
				intent.putExtra("ImageAction",
						0);
				setResult(RESULT_OK, intent);
				finish();
		}
		return false;
	}
}
