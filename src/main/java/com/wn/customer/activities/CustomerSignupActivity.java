/*
 * Chooses where sign-up ends when the inherited flow calls launchCamera. If the persisted
 * SignUpState says a caller is waiting for a result, it posts DataChange(7, 2) on the bus, returns
 * RESULT_OK and finishes. Otherwise it opens the main tabs as the root of a fresh task.
 */
package com.wn.customer.activities;

import android.content.Intent;

import com.wn.wnbase.activities.SignUpActivity;
import com.wn.wnbase.application.WNBaseApplication;

import customer.tagged.DataChange;

public class CustomerSignupActivity extends SignUpActivity {
	@Override
	protected void launchCamera() {
		if (((SignUpActivity.SignUpState) getPersistence()).mWaitForResult) {
			WNBaseApplication.getBus().post(new DataChange(7, 2));
			setResult(RESULT_OK);
			finish();
		} else {

			Intent intent = new Intent(CustomerSignupActivity.this, CustomerMainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}
}
