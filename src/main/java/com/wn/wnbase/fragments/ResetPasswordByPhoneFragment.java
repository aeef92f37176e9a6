/*
 * First step of a phone-based password reset: the user types a phone number, and the done action
 * validates it, asks for confirmation, then requests an SMS code. The done menu item stays hidden
 * until the first edit; afterTextChanged sets hasInput and invalidates the menu, so
 * onPrepareOptionsMenu rebuilds it. The number is saved when done is tapped and reused by the
 * confirm listener and by onComplete, which on a "success" code asks ResetPasswordActivity to show
 * the SMS-code step, so the host must be that activity.
 */
package com.wn.wnbase.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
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
import com.wn.wnbase.util.PhoneNumberValidator;

import customer.account.StatusResponse;
import com.wn.customer.R;

import java.lang.ref.WeakReference;

public class ResetPasswordByPhoneFragment extends BaseFragment implements HttpDataManager.HttpCallback {

	private UserAccountManager resetManager;

	private EditText phoneEditText;

	/**
	 * Trimmed number captured when done is tapped; later edits do not change what is sent or
	 * passed on.
	 */
	private String phoneNumber;
	/**
	 * Becomes true on the first text change and is never reset, so the done item stays visible
	 * even if the field is later cleared.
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

		View rootView = inflater.inflate(R.layout.page_reset_password_verification, container, false);

		phoneEditText = (EditText) rootView.findViewById(R.id.reset_passord_phone_edittext);
		phoneEditText.requestFocus();
		phoneEditText.addTextChangedListener(new TextWatcher() {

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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only when the number passes validation and the confirm dialog is shown; an
		// invalid number refocuses the field, shows an alert and returns false.
		boolean rst = false;
		if (item.getItemId() == R.id.action_done) {
			phoneNumber = phoneEditText.getText().toString().trim();
			if (!PhoneNumberValidator.isValid(phoneNumber)) {
				// invalid phone number
				phoneEditText.requestFocus();
				baseActivity.showAlert(getString(R.string.cellphone_number_check),
						getString(R.string.invalid_phone_num));
			} else {
				// dialog for phone number confirm
				String title = getString(R.string.confirm_cellphone_title);
				String message = getString(R.string.confirm_cellphone_message);
				String posBtn = getString(R.string.confirm_ok);
				String negBtn = getString(R.string.confirm_cancel);

				showConfirmDialog(title, message + " " + phoneNumber, posBtn, negBtn);
				rst = true;
			}
		} else {
			rst = super.onOptionsItemSelected(item);
		}
		return rst;
	}

	/**
	 * The positive button dismisses the dialog and fetches an SMS code for the saved phoneNumber,
	 * holding this fragment only through a WeakReference; the negative button only dismisses.
	 */
	private void showConfirmDialog(String title, String message, String posButton,
			String negButton) {
		DialogInterface.OnClickListener mPosListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				resetManager.fetchSmsCode(phoneNumber,
						new WeakReference<HttpDataManager.HttpCallback>(ResetPasswordByPhoneFragment.this));
			}
		};
		DialogInterface.OnClickListener mNegListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		};
		baseActivity.showConfirmDialog(title, message, posButton, negButton, mPosListener, mNegListener);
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
	public void onStart2(String method_name) {
		Log.d("WNResetPasswordByPhoneFragment", "didStartRequest " + method_name);
	}

	@Override
	public void onComplete(String method_name, Boolean success, String error_message,
			Object result) {
		Log.d("WNResetPasswordByPhoneFragment", "didFinish " + method_name + result);

		// Replies are ignored while isActive() is false. A successful call whose code is not
		// "success" shows the failure text joined with the server's error message.
		if (isActive()) {
			if (method_name.equalsIgnoreCase("fetch_sms_code")) {
				if (!success) {
					baseActivity.showToast(getString(R.string.reset_password_failure), Toast.LENGTH_LONG);
				} else {
					StatusResponse regResult = (StatusResponse) result;

					if (regResult.getCode().equalsIgnoreCase("success")) {
						ResetPasswordActivity act = (ResetPasswordActivity) baseActivity;
						act.showSmsCodeFragment(phoneNumber);
					} else {
						String error = getString(R.string.reset_password_failure)
								+ regResult.getError_message();
						baseActivity.showToast(error, Toast.LENGTH_LONG);
					}
				}
			}
		}
	}

	@Override
	public void onError(String method_name, int code) {
		Log.d("WNResetPasswordByPhoneFragment", "didFailRequest " + method_name + " code = " + code);
		// While active, hides the activity's progress indicator and shows the server error text
		// with the numeric code.
		if (isActive()) {
			baseActivity.hideProgress();
			showMessage(getString(R.string.server_error) + ", code:" + code);
		}
	}

}
