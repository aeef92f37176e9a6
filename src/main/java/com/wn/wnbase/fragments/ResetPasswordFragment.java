/*
 * Final step of a password reset: the user enters a new password twice, and the done action
 * validates both entries and sends the reset request. Only the repeat field's watcher sets
 * hasInput and invalidates the menu, so done appears after the user starts typing the repeat. The
 * reply comes back through onComplete, which on a "success" code calls noOp on the host
 * ResetPasswordActivity and otherwise shows a toast.
 */
package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.wn.wnbase.activities.ResetPasswordActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.Base64Util;

import customer.account.StatusResponse;
import com.wn.customer.R;

import java.lang.ref.WeakReference;

public class ResetPasswordFragment extends BaseFragment implements HttpDataManager.HttpCallback {

	private UserAccountManager resetManager;
	private EditText passwordEditText, repeatPasswordEditText;

	/**
	 * Set on the first change of the repeat field only and never reset.
	 */
	private boolean hasInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		resetManager = new UserAccountManager(getRequestContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.page_reset_password_new, container, false);

		passwordEditText = (EditText) rootView.findViewById(R.id.reset_password_edittext);
		repeatPasswordEditText = (EditText) rootView.findViewById(R.id.reset_password_repeat_edittext);

		passwordEditText.requestFocus();

		repeatPasswordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				hasInput = true;
				baseActivity.supportInvalidateOptionsMenu();
			}
		});

		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on each call, so repeated invalidations never add
		// duplicate done items.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_done, menu);
		if (hasInput) {
			menu.findItem(R.id.action_done).setVisible(true);
		} else {
			menu.findItem(R.id.action_done).setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Checks run in this order: empty, length from 6 to 20 after trimming, then equality with
		// the repeat. The first failure focuses the field at fault, shows an alert and returns
		// false; for example "abc12" has 5 characters and fails the length check, and "abcdef"
		// against "abcdeg" fails the match.
		boolean rst = false;
		if (item.getItemId() == R.id.action_done) {
			String password = passwordEditText.getText().toString().trim();
			String repeatPassword = repeatPasswordEditText.getText().toString().trim();

			if (TextUtils.isEmpty(password)) {
				passwordEditText.requestFocus();
				baseActivity.showAlert(getString(R.string.password_check),
						getString(R.string.empty_password));
			} else if (password.length() < 6 || password.length() > 20) {
				passwordEditText.requestFocus();
				baseActivity.showAlert(getString(R.string.password_check),
						getString(R.string.password_more_than));
			} else if (!password.equals(repeatPassword)) {
				repeatPasswordEditText.requestFocus();
				baseActivity.showAlert(getString(R.string.password_check),
						getString(R.string.password_not_match));
			} else {
				// Sends both the trimmed plain password and its Base64 form; which one reaches the
				// server is up to UserAccountManager.resetPassword. The callback is held through a
				// WeakReference.
				String encodePassword = Base64Util.encode(password);

				resetManager.resetPassword(password, encodePassword,
						new WeakReference<HttpDataManager.HttpCallback>(ResetPasswordFragment.this));
				rst = true;
			}
		} else {
			rst = super.onOptionsItemSelected(item);
		}
		return rst;
	}

	@Override
	public void onStart2(String method_name) {
		Log.d("WNResetPasswordFragment", "didStartRequest " + method_name);

	}

	@Override
	public void onComplete(String method_name, Boolean success, String error_message,
			Object result) {
		Log.d("WNResetPasswordFragment", "didFinish " + method_name + result);

		// Replies are ignored while isActive() is false. A successful call whose code is not
		// "success" shows the failure text joined with the server's error message.
		if (isActive()) {
			if (method_name.equalsIgnoreCase("reset_password")) {
				if (!success) {
					baseActivity.showToast(getString(R.string.reset_password_failure), Toast.LENGTH_LONG);
				} else {
					StatusResponse apiResponse = (StatusResponse) result;

					if (apiResponse.getCode().equalsIgnoreCase("success")) {
						((ResetPasswordActivity) baseActivity).noOp();
					} else {
						String error = getString(R.string.reset_password_failure)
								+ apiResponse.getError_message();
						baseActivity.showToast(error, Toast.LENGTH_LONG);
					}
				}
			}
		}
	}

	@Override
	public void onError(String method_name, int code) {
		Log.d("WNResetPasswordFragment", "didFailRequest " + method_name + " code = " + code);

		// While active, hides the activity's progress indicator and shows the server error text
		// with the numeric code.
		if (isActive()) {
			baseActivity.hideProgress();
			showMessage(getString(R.string.server_error) + ", code:" + code);
		}
	}
}
