package com.wn.customer.activities;

import android.content.Intent;

import com.wn.wnbase.activities.LoginActivity;
import com.wn.wnbase.application.WNBaseApplication;

import customer.account2.AccountResponse;
import customer.tagged.DataChange;

public class CustomerLoginActivity extends LoginActivity {

    @Override
    protected void onLoginSuccess(AccountResponse response) {
        super.onLoginSuccess(response);

        // When started for a result, it posts the event, returns RESULT_OK and finishes.
        // Otherwise it opens the main tabs as a fresh task.
        if (((LoginState)getPersistence()).mWaitForResult) {
            WNBaseApplication.getBus().post(new DataChange(7,2));
            setResult(RESULT_OK);
            finish();
        }
        else {
            Intent i = new Intent(this, CustomerMainTabActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }


    @Override
    protected void onForgetPasswordClick() {
        startActivityAndTrack(new Intent(this, CustomerResetPasswordActivity.class));
    }

    @Override
    protected void onSignUpClick() {
        startActivity(new Intent(this, CustomerSignupActivity.class));
    }
}
