/*
 * When the inherited password-reset flow calls noOp, opens the main tab screen as the root of a
 * fresh task, clearing the old one, and finishes.
 */
package com.wn.customer.activities;

import android.content.Intent;

import com.wn.wnbase.activities.ResetPasswordActivity;

public class CustomerResetPasswordActivity extends ResetPasswordActivity
{
    @Override
    public void noOp()
    {
        Intent intent = new Intent(CustomerResetPasswordActivity.this, CustomerMainTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
