/*
 * Entry screen that offers login and sign-up. It records whether its caller wants the outcome
 * reported back ("wait_result"), runs UmengUpdateAgent's update check, and shows a one-time alert
 * when it was opened after a login on another device. setupAnimations, which subclasses call once
 * they have assigned the view fields, slides the logo up, fades in the bottom buttons and wires
 * their clicks. In wait mode, sign-up runs for result, and a successful result finishes this
 * screen with RESULT_OK.
 */
package com.wn.wnbase.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.update.UmengUpdateAgent;
import com.wn.wnbase.application.WNBaseApplication;

import com.wn.customer.R;

/**
 * Login SignUp landing activity
 *
 */
public class LandingActivity extends Activity {
    
    /**
     * Delay in milliseconds before the logo and button animation starts.
     */
    private static long splashDelay = 1000;
    protected Button registerButton;
    protected Button loginButton;
    protected LinearLayout bottomLayout;
    protected LinearLayout logoLayout;
    protected ImageView logoView;
    // true if login or signup result need to be processed by the launch activity
    protected boolean waitForResult;
    private boolean anotherDeviceLogin;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        waitForResult = false;

        // A fresh start reads the flag from the Intent; a recreation reads it from the saved
        // state, so it survives rotation.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent.hasExtra("wait_result")) {
                waitForResult = intent.getBooleanExtra("wait_result", false);
            }
        } else {
            waitForResult = savedInstanceState.getBoolean("wait_result", false);
        }
        UmengUpdateAgent.update(this);
        // Read only on a fresh start and never saved, so a recreated activity does not show the
        // alert again.
        if (savedInstanceState == null) {
            anotherDeviceLogin = getIntent().getBooleanExtra("another_device_login", false);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("wait_result", waitForResult);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (anotherDeviceLogin) {
            // Cleared before showing, so later resumes do not repeat the alert.
            anotherDeviceLogin = false;
            showDialog("", getString(R.string.another_device_login));
        }
    }
    
    public void showDialog(String title, String message) {
        // Uses a Holo Light dialog theme, and the single OK button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void hideBottomLayout() {
        // Only the alpha changes, so the layout stays in place and the fade in setupAnimations can
        // bring it back.
        bottomLayout.setAlpha(0);
    }
    
    /**
     * bottomLayout, logoLayout, logoView and both buttons must be assigned before this call, since
     * nothing in this class assigns them.
     */
    protected void setupAnimations() {
        // setup animation
        logoLayout.getTranslationY();

        // Moves the logo 220 pixels up, then fades the bottom layout from 0 to 1. The two run one
        // after the other, starting after splashDelay.
        ObjectAnimator logoMove = ObjectAnimator.ofFloat(logoLayout, "translationY", 0, -220);
        ObjectAnimator bottomControlAnim = ObjectAnimator.ofFloat(bottomLayout, "alpha", 0, 1);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(logoMove, bottomControlAnim);
        set.setStartDelay(splashDelay);
        set.start();

        // The loginButton field opens SignUpActivity through openSignUp.
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSignUp();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onRegisterClick();
            }
        });
        // The logo drawable depends on whether the application reports test mode.
        if(!WNBaseApplication.getInstance().isTestMode()) {
            logoView.setImageResource(R.drawable.shangjiabanlogo);
        }
        else {
            logoView.setImageResource(R.drawable.logo_full);
        }

    }
    

    protected void openSignUp() {
        Intent intent = new Intent(this, SignUpActivity.class);
        // Passes the wait flag on. In wait mode, sign-up is started with request 600 so its
        // outcome comes back to onActivityResult.
        intent.putExtra("wait_result", waitForResult);
        if (waitForResult) {
            startActivityForResult(intent, 600);
        } else {
            startActivity(intent);
        }
    }
    
    /**
     * Empty hook; subclasses supply the register action.
     */
    protected void onRegisterClick() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // login was success
        if (resultCode == Activity.RESULT_OK && requestCode == 600) {
            setResult(RESULT_OK);
            finish();
        }
    }

}
