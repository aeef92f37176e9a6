/*
 * Collects a cellphone number and password, checks them locally, then sends them through
 * UserAccountManager and gets the answer through the HttpCallback methods. login rejects a number
 * that PhoneNumberValidator refuses, or a blank password, before any request is made. onComplete
 * treats the login as done only when the call succeeded and the AccountResponse code is "success".
 * Otherwise it shows the server's error message, the callback message or a generic text.
 * mWaitForResult lives in LoginState and is also written to the saved bundle. onLoginSuccess and
 * the two link handlers are meant to be overridden.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.PhoneNumberValidator;

import java.lang.ref.WeakReference;

import customer.account2.AccountResponse;
import com.wn.customer.R;

/**
 * Log in with cellphone number and password. On success the account is stored (and chat signed
 * in) by UserAccountManager.applyAccountResponse, then onLoginSuccess lets the app go on. The
 * "wait_result" extra tells that a login gate waits for the result.
 */
public class LoginActivity extends BaseActivity implements HttpCallback {

    /**
     * Public so code outside this class can read whether a caller waits for the login result.
     */
    public static class LoginState extends ActivityPersistence {
        public boolean mWaitForResult;
    }

    private UserAccountManager accountManager;
    private EditText cellphoneInput;
    private EditText passwordInput;

    @Override
    protected ActivityPersistence createPersistence() {
        return new LoginState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(getString(R.string.login_title));
        accountManager = new UserAccountManager(getLifecycleTracker());

        LoginState state = (LoginState) getPersistence();
        // The first creation takes the flag from the intent; a restore prefers the bundle value
        // and falls back to what the persisted state already holds.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            state.mWaitForResult = intent.getBooleanExtra("wait_result", false);
        } else {
            state.mWaitForResult = savedInstanceState.getBoolean("wait_result", state.mWaitForResult);
        }

        cellphoneInput = (EditText) findViewById(R.id.login_cellphone_input);
        passwordInput = (EditText) findViewById(R.id.login_password_input);
        Button loginButton = (Button) findViewById(R.id.login_submit_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        ((TextView) findViewById(R.id.login_forget_password_link)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgetPasswordClick();
            }
        });
        ((TextView) findViewById(R.id.login_sign_up_link)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpClick();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("wait_result", ((LoginState) getPersistence()).mWaitForResult);
    }

    private void login() {
        // The number is trimmed but the password is sent exactly as typed, including leading or
        // trailing spaces.
        String cellphone = cellphoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (!PhoneNumberValidator.isValid(cellphone)) {
            cellphoneInput.requestFocus();
            showAlert(getString(R.string.error), getString(R.string.cellphone_number_check));
            return;
        }
        // Trimmed only for this check, so a password made only of spaces is rejected while " abc "
        // is sent unchanged.
        if (TextUtils.isEmpty(password.trim())) {
            passwordInput.requestFocus();
            showAlert(getString(R.string.error), getString(R.string.empty_password));
            return;
        }
        // The keyboard is hidden before the request so the progress shown by onStart2 is not
        // covered.
        hideKeyboard();
        accountManager.loginWithPassword(cellphone, password, new WeakReference<HttpCallback>(this));
    }

    @Override
    public void onStart2(String tag) {
        showProgress(null, null);
    }

    @Override
    public void onError(String tag, int cause) {
        dismissProgress();
        showAlert(getString(R.string.error), getString(R.string.server_error));
    }

    @Override
    public void onComplete(String tag, Boolean success, String msg, Object result) {
        dismissProgress();
        // A null result or one of another type is handled as a failed login.
        AccountResponse response = result instanceof AccountResponse ? (AccountResponse) result : null;
        if (success && response != null && "success".equalsIgnoreCase(response.getCode())) {
            onLoginSuccess(response);
        } else {
            // Message order: the response's error_message if not empty, then the callback message,
            // and unknown_error when both are empty.
            String message = response != null && !TextUtils.isEmpty(response.getError_message())
                    ? response.getError_message() : msg;
            showAlert(getString(R.string.login_failed), TextUtils.isEmpty(message) ? getString(R.string.unknown_error) : message);
        }
    }

    /** Stores the logged-in account; subclasses then go on to the app or back to the login gate. */
    protected void onLoginSuccess(AccountResponse response) {
        // An override should call this first so the account is stored before the app moves on.
        UserAccountManager.applyAccountResponse(response);
    }

    /**
     * These hooks do nothing here, so the two links have no effect unless a subclass overrides
     * them.
     */
    protected void onForgetPasswordClick() {
    }

    protected void onSignUpClick() {
    }
}
