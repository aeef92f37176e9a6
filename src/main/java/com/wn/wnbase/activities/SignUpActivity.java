/*
 * Runs a sign-up flow that moves from a registration form fragment to an SMS verification
 * fragment, and then through a chain of account requests. Confirming the phone number stores the
 * profile in SignUpState and starts registration. After that, each successful HttpCallback
 * completion is dispatched by its tag to the next step: register shows the verification form,
 * register_verify stores the account and updates the user info, account_update logs in by token,
 * and login applies the account and calls launchCamera. The stored profile is the shared state
 * across these steps. Failures end in an alert or a toast, and back navigation first leaves the
 * verification form, then closes the activity.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;

import com.wn.wnbase.fragments.RegisterFormFragment;
import com.wn.wnbase.fragments.RegisterFormFragment.UserInfoListener;
import com.wn.wnbase.fragments.RegisterVerifySMSCodeFragment;
import com.wn.wnbase.fragments.RegisterVerifySMSCodeFragment.VerificationCodeListener;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.UserAccountManager;

import customer.account.AppSession;
import customer.account.UserProfile;
import customer.account2.AccountResponse;
import com.wn.customer.R;

import java.lang.ref.WeakReference;

public class SignUpActivity extends BaseProfileImagePickingActivity implements
		UserInfoListener, VerificationCodeListener, HttpCallback {

	/**
	 * Built during field initialisation, so it exists before onCreate. Every request below goes
	 * through it and reports back to this activity as its HttpCallback.
	 */
	private UserAccountManager accountManager = new UserAccountManager(
			this.getLifecycleTracker());

	/**
	 * Returns the same persistence object as getState, so the image-picking base class and the
	 * sign-up steps share one state object.
	 */
	@Override
	public PickingState getPickingState() {
		return this.getState();
	}

	private RegisterFormFragment registerFragment;
	private RegisterVerifySMSCodeFragment verifyFragment;

	/**
	 * Holds the wait-for-result flag and the profile entered in the form, which verification,
	 * user-info update and the phone-number display all read back later.
	 */
	public static class SignUpState extends PickingState {
		public boolean mWaitForResult;
		private UserProfile mUserInfo;

		protected SignUpState() {
		}
	}

	/**
	 * The cast relies on createPersistence below supplying a SignUpState.
	 */
	public SignUpState getState() {
		return (SignUpState) this.getPersistence();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		return new SignUpState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_sign_up);
		this.setTitle(getString(R.string.sign_up));

		// Resets the flag first, then reads it from the intent extra on a fresh start or from the
		// saved bundle on restore. Both sources use the same "wait_result" key that
		// onSaveInstanceState writes.
		getState().mWaitForResult = false;
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent.hasExtra("wait_result")) {
				getState().mWaitForResult = intent.getBooleanExtra(
						"wait_result", false);
			}
		} else {
			getState().mWaitForResult = savedInstanceState.getBoolean(
					"wait_result", false);
		}
		// On a fresh create the form is added under "register_fragment". On restore it is looked
		// up by that same tag instead of being added a second time. Both branches make the form
		// the pickerCallback.
		if (savedInstanceState == null) {
			registerFragment = new RegisterFormFragment();
			pickerCallback = registerFragment;
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, registerFragment, "register_fragment")
					.commit();
		} else {
			RegisterFormFragment f = (RegisterFormFragment) getSupportFragmentManager()
					.findFragmentByTag("register_fragment");
			// If no fragment has that tag, registerFragment and pickerCallback are left unset.
			if (f != null) {
				registerFragment = f;

				pickerCallback = registerFragment;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written here so that the restore branch of onCreate can read it back.
		outState.putBoolean("wait_result", getState().mWaitForResult);
	}

	@Override
	public void onRegisterFormSubmitted(final UserProfile profile) {
		// Shows the phone number appended to the confirmation message. Only the Yes button
		// continues; No just dismisses the dialog.
		new AlertDialog.Builder(new ContextThemeWrapper(SignUpActivity.this,
				android.R.style.Theme_Holo_Light_Dialog))
				.setTitle(
						this.getString(R.string.confirm_cellphone_title))
				.setMessage(
						this.getString(R.string.confirm_cellphone_message)
								+ profile.phoneNumber)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Stored before the request is sent because onComplete and
								// onCodeSubmitted read the profile back from state rather than
								// from this closure.
								getState().mUserInfo = profile;
								accountManager.registerByProfile(profile,
										new WeakReference<HttpCallback>(
												SignUpActivity.this));
							}

						}).setNegativeButton(android.R.string.no, null).show();
	}

	@Override
	public void onStart2(String tag) {
		// onShown here and onHidden in onComplete and onError bracket every request made through
		// accountManager.
		this.onShown();
	}

	@Override
	public void onComplete(String tag, Boolean success, String message,
			Object data) {
		this.onHidden();
		if (success) {
			if (tag == "register") {
				// Creates the verification fragment on the first successful registration, and
				// otherwise reuses it with the phone number refreshed.
				if (verifyFragment == null && getState().mUserInfo != null) {
					verifyFragment = RegisterVerifySMSCodeFragment
							.newInstance(getState().mUserInfo.phoneNumber);
				} else {
					verifyFragment.setPhoneNumber(getState().mUserInfo.phoneNumber);
				}
				replaceFragment(verifyFragment, "smsVerificationForm");
			} else if (tag == "register_verify") {
				// The verified account info goes into AppSession first, because the later
				// account_update branch logs in with the session's auth token.
				AccountResponse response = (AccountResponse) data;
				AppSession.getInstance().setAccountInfo(response.getAccountInfo());

				accountManager.updateUserInfo(getState().mUserInfo,
						new WeakReference<HttpCallback>(this));

			} else if (tag == "account_update") {
				accountManager.loginByToken(AppSession
						.getInstance().getAuthToken(),
						new WeakReference<HttpCallback>(this));

			} else if (tag == "login") {
				AccountResponse response = (AccountResponse) data;
				UserAccountManager.applyAccountResponse(response);
				// Called only after a successful login response has been applied.
				this.launchCamera();
			}
		} else {
			// Prefers the server's message and falls back to the generic unknown-error text.
			if (message != null) {
				showAlert(this.getString(R.string.error), message);
			} else {
				showAlert(this.getString(R.string.error),
						this.getString(R.string.unknown_error));
			}
		}
	}

	/**
	 * Empty hook that a subclass can override to continue once sign-up has logged in.
	 */
	protected void launchCamera() {

	}

	@Override
	public void onError(String tag, int errorCode) {
		// Request errors only show a toast with the code and leave the flow at its current step.
		this.onHidden();
		this.showToast(this.getString(R.string.server_error)+", code:"+errorCode);
	}

	@Override
	public void onCodeSubmitted(String verificationCode) {
		// Sends the entered code together with the profile stored when the confirm dialog's Yes
		// was pressed.
		accountManager.verifyAndRegister(verificationCode, getState().mUserInfo,
				new WeakReference<HttpCallback>(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button acts as Back only while the verification form is visible. Otherwise it
			// falls through to the default handling.
			if (verifyFragment != null && verifyFragment.isVisible()) {
				this.onBackPressed();
				result = true;
				break;
			}
			// falls through to the default handling when the verification form is not shown
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Returns from the verification form to the registration form. From the form itself, the
		// activity closes.
		if (verifyFragment != null && verifyFragment.isVisible()) {
			getSupportFragmentManager().popBackStack();
		} else {
			this.finish();
		}
	}
}
