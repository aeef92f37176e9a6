/*
 * Opens an EntityImageGalleryFragment for the Entity2, title, type and edit flag passed in as
 * extras. When onEntityUpdated is called, it returns the updated entity to the caller with
 * RESULT_OK; back returns RESULT_CANCELED with no data.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;

import com.wn.wnbase.fragments.EntityImageGalleryFragment;

import customer.catalog.Entity2;
import com.wn.customer.R;

public class ImageGalleryActivity extends ImageQinNiuActivity  implements EntityImageGalleryFragment.OnGalleryChangeListener {
	private String title;
	private int type;
	private boolean edit;
	private Entity2 entity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_gallery);
		configureActionBar(true);
		Intent intent = getIntent();
		title = intent.getStringExtra("title_argument");
		type = intent.getIntExtra("type_argument", 0);
		edit = intent.getBooleanExtra("edit_argument", false);
		entity = (Entity2) intent.getSerializableExtra("entity_argument");

		// After recreation the fragment manager restores the gallery fragment, so it is created
		// only on first start.
		if (savedInstanceState == null) {
			EntityImageGalleryFragment fragment = EntityImageGalleryFragment
					.newInstance(title, type, edit, entity);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment).commit();
		}
	}

	@Override
	public void onEntityUpdated(Entity2 entity) {
		Intent intent = new Intent();
		// The entity goes back under the same extra key it arrived with.
		intent.putExtra("entity_argument", entity);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
