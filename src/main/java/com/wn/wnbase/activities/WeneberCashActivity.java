/*
 * Runs a four-step withdrawal flow in the fragment_cash container: an amount step, a card step, a
 * password step and a completion step. showStep(1) adds the first fragment, and steps 2 to 4 each
 * replace the current one and go on the back stack, so Back returns to the previous step. Each
 * step fragment is given this activity through setActivity, both when it is created here and when
 * it is restored through onAttachFragment. Values for the last step are collected with
 * putCompletedArg and kept across recreation, and lockBack makes the Back key do nothing.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.wn.wnbase.fragments.WeneberCashCardFragment;
import com.wn.wnbase.fragments.WeneberCashCompletedFragment;
import com.wn.wnbase.fragments.WeneberCashMoneyFragment;
import com.wn.wnbase.fragments.WeneberCashPasswordFragment;

import com.wn.customer.R;
import customer.state.CityLoader;

/**
 * 提现页面
 * 
 * 
 */
public class WeneberCashActivity extends BaseActivity {

	private Fragment moneyFragment, cardFragment, passwordFragment,
			completedFragment;
	/**
	 * Read from the intent; it changes only the title of the first step.
	 */
	private boolean isCash;
	/**
	 * Once set, it stays set for the life of this instance; it is not written to the saved state.
	 */
	private boolean backLocked = false;
	/**
	 * Filled through putCompletedArg and handed to the completion fragment as its arguments.
	 */
	private Bundle completedArgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weneber_cash);
		configureActionBar(true);
		isCash = getIntent().getBooleanExtra("isCash", false);
		// The first step is added only on a fresh start; a restored activity gets its steps back.
		if (savedInstanceState == null) {
			showStep(1);
		} else {
			// Restores the values collected before recreation, so the completion step can still
			// receive them.
			completedArgs = savedInstanceState.getBundle("completedArgs");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("completedArgs", completedArgs);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Restored steps are linked to this activity as showStep links new ones.
		if (fragment instanceof WeneberCashMoneyFragment)
			((WeneberCashMoneyFragment) fragment).setActivity(this);
		else if (fragment instanceof WeneberCashCardFragment)
			((WeneberCashCardFragment) fragment).setActivity(this);
		else if (fragment instanceof WeneberCashPasswordFragment)
			((WeneberCashPasswordFragment) fragment).setActivity(this);
		else if (fragment instanceof WeneberCashCompletedFragment)
			((WeneberCashCompletedFragment) fragment).setActivity(this);
	}

	public void showStep(int step) {
		switch (step) {
		case 1:
			if (moneyFragment == null) {
				moneyFragment = new WeneberCashMoneyFragment();
				((WeneberCashMoneyFragment) moneyFragment).setActivity(this);
			}
			setTitle(isCash ? "人民币提现" : getString(R.string.cash_title));
			// The first step is added without a back stack entry, so Back on it has nothing to pop
			// and leaves the activity.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_cash, moneyFragment).commit();
			break;
		case 2:
			if (cardFragment == null) {
				cardFragment = new WeneberCashCardFragment();
				((WeneberCashCardFragment) cardFragment).setActivity(this);
			}
			setTitle(getString(R.string.cash_bank_title));
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_cash, cardFragment)
					.addToBackStack(null).commit();
			break;
		case 3:
			if (passwordFragment == null) {
				passwordFragment = new WeneberCashPasswordFragment();
				((WeneberCashPasswordFragment) passwordFragment)
						.setActivity(this);
			}
			setTitle(getString(R.string.cash_password_title));
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_cash, passwordFragment)
					.addToBackStack(null).commit();
			break;
		case 4:
			if (completedFragment == null) {
				completedFragment = new WeneberCashCompletedFragment();
				((WeneberCashCompletedFragment) completedFragment)
						.setActivity(this);
			}
			// The arguments are attached each time step 4 is shown, so the completion screen gets
			// whatever has been collected so far, or null if nothing was collected.
			completedFragment.setArguments(completedArgs);
			setTitle(getString(R.string.cash_complted_title));
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_cash, completedFragment)
					.addToBackStack(null).commit();
			break;
		}
	}

	/**
	 * Creates the bundle on first use; a repeated key overwrites the earlier value.
	 */
	public void putCompletedArg(String key, String value) {
		if (completedArgs == null)
			completedArgs = new Bundle();
		completedArgs.putString(key, value);
	}

	public void lockBack() {
		backLocked = true;
	}

	public void openCitySelection() {
		// The city picker result comes back to onActivityResult under request code 3001.
		String[] nameArray = CityLoader.loadCityNames(this, "cn");
		Intent intent = new Intent(this, SelectionCityActivity.class);
		intent.putExtra("name_array", nameArray);
		startActivityForResult(intent, 3001);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3001) {
			if (data != null) {
				Bundle b = data.getExtras();
				if (b != null) {
					String selectedCity = b.getString("selected_name");
					// The city is passed on only if this instance has created the card fragment; a
					// missing selected_name reaches it as null.
					if (cardFragment != null) {
						((WeneberCashCardFragment) cardFragment)
								.setCityText(selectedCity);
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key is always reported as consumed, even while locked, so the system never
		// handles it on its own.
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!backLocked) {
				onBackPressed();
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
}
