/*
 * Lets the user pick or confirm a map location and returns latitude, longitude, address, city and
 * country to the caller as an activity result. onCreate copies the caller's extras into fields and
 * adds a map fragment chosen by country, handing that fragment the same extras. The fragment
 * reports picks through populateResult, which updates the coordinates and the map-side address in
 * originalAddress. The "done" menu item then rejects an unset location, asks the user to choose
 * between two differing addresses, or returns straight away.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;

import com.wn.wnbase.fragments.CustomLocationFragment;
import com.wn.wnbase.fragments.CustomLocationGaodeMapFragment;
import com.wn.wnbase.fragments.CustomLocationGoogleMapFragment;
import com.wn.wnbase.util.StringUtils;

import com.wn.customer.R;

public class CustomLocationMapActivity extends BaseActivity implements
		CustomLocationFragment.LocationResultListener {
	/**
	 * Country, city and map use come only from the intent; country and city are sent back
	 * unchanged in the result.
	 */
	private String country;
	private double latitude;
	private double longitude;
	private String address;
	private String city;
	private String originalAddress;
	private boolean mark;
	private int markDrawable;
	private boolean pickingLocation;
	private String mapUse;
	private CustomLocationFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_location_map);
		initActionBar();
		Intent data = getIntent();
		this.latitude = data.getDoubleExtra("lat", 0.0);
		this.longitude = data.getDoubleExtra("lng", 0.0);
		this.city = data.getStringExtra("city");
		this.address = data.getStringExtra("address");
		this.markDrawable = data.getIntExtra("mark_drawable", 0);
		// At this point originalAddress equals the caller's address, but populateResult overwrites
		// it with the fragment's address, so on "done" the two fields hold the caller's and the
		// map's address.
		this.originalAddress = this.address;
		this.mark = data.getBooleanExtra("mark", false);
		this.pickingLocation = data.getBooleanExtra("picking_location", false);
		this.country = data.getStringExtra("country");
		this.mapUse = data.getStringExtra("map_use");

		if (!StringUtils.isEmpty(this.address)) {
			this.showAddress(this.address);
		} else {
			this.showLocation(this.latitude, this.longitude);
		}

        // The country is compared without case: "cn" or "+86" selects
        // CustomLocationGaodeMapFragment, and any other value selects
        // CustomLocationGoogleMapFragment.
        if (country.equalsIgnoreCase("cn") || country.equalsIgnoreCase("+86")) {
            fragment = CustomLocationGaodeMapFragment
                    .newInstance(data.getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "fragmentBaiduMap").commit();
        }else {
            fragment = CustomLocationGoogleMapFragment
                    .newInstance(data.getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "fragmentGoogleMap").commit();
        }
	}

	private void showAddress(String address) {

	}

	private void showLocation(double latitude, double longitude) {

	}

	// use the menu with "done" to choose location
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_done, menu);

		return true;

	}

	// action when click menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		// Only the done item is handled here; every other item goes to the base class.
		if (item.getItemId() == R.id.action_done) {

			// Both coordinates at 0.0 mean no location is known, because that is the default in
			// both onCreate and populateResult; the error text depends on mapUse being
			// "common_address", "helper_address" or anything else.
			if (this.latitude == 0.0 && this.longitude == 0.0) {
				if (!StringUtils.isEmpty(this.mapUse)
						&& "common_address".equals(this.mapUse)) {
					this.showAlert(this.getString(R.string.error),
							this.getString(R.string.map_choose_common_address));
				} else if (!StringUtils.isEmpty(this.mapUse)
						&& "helper_address".equals(this.mapUse)) {
					this.showAlert(this.getString(R.string.error),
							this.getString(R.string.map_choose_helper_address));
				} else {
					this.showAlert(this.getString(R.string.error),
							this.getString(R.string.map_choose_store_address));
				}

			} else {
				// if the picked address differs from the current one, ask
				// before using it
				if (this.address == null
						|| !this.address.equalsIgnoreCase(this.originalAddress)) {
					this.confirmAddressChange();
				} else {
					this.returnResult();
				}
			}
			// The done item is consumed even when only an alert is shown.
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void confirmAddressChange() {
		String changMessage = this
				.getString(R.string.different_address_confirm);
		if (!StringUtils.isEmpty(this.mapUse)
				&& "common_address".equals(this.mapUse)) {
			changMessage = this
					.getString(R.string.different_common_address_confirm);
		} else if (!StringUtils.isEmpty(this.mapUse)
				&& "helper_address".equals(this.mapUse)) {
			changMessage = this
					.getString(R.string.different_helper_address_confirm);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light_Dialog));

		builder.setTitle(this.getString(R.string.shop_address));
		builder.setMessage(changMessage);

		builder.setPositiveButton(this.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Yes adopts the map's address; if that is empty, a toast reports the
						// failed lookup but the result is still returned.
						CustomLocationMapActivity.this.address = CustomLocationMapActivity.this.originalAddress;
						if (TextUtils.isEmpty(CustomLocationMapActivity.this.address)) {
							CustomLocationMapActivity.this
									.showToast(CustomLocationMapActivity.this
											.getString(R.string.cannot_get_address_from_geo));
						}
						CustomLocationMapActivity.this.returnResult();
					}
				});
		builder.setNegativeButton(this.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// No keeps the current address and returns it with the picked coordinates.
						CustomLocationMapActivity.this.returnResult();
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The result carries the latest coordinates and the chosen address under the same keys the
	 * intent used, then closes this screen with RESULT_OK.
	 */
	private void returnResult() {
		Intent intent = new Intent();
		intent.putExtra("lat", this.latitude);
		intent.putExtra("lng", this.longitude);
		intent.putExtra("address", this.address);
		intent.putExtra("city", this.city);
		intent.putExtra("country", this.country);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

    @Override
    public void populateResult(Bundle data) {
        // Fragment callback: missing keys default to 0.0, which the done check reads as "no
        // location".
        this.latitude = data.getDouble("lat", 0.0);
        this.longitude = data.getDouble("lng", 0.0);
        this.originalAddress = data.getString("address");
        // address is filled only while it is still empty, so the first reported address replaces a
        // missing caller address and later picks only change originalAddress.
        if(StringUtils.isEmpty(this.address)){
        	this.address = this.originalAddress;
        }
        Log.d("CustomLocationMap", "lang " + latitude + "lng" + longitude);
    }
}
