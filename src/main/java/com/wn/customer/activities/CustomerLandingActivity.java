/*
 * Customizes the shared landing screen with this app's layout. It binds the inherited view fields
 * and adds a skip link that opens the main tabs. The sign-up and login screens receive the
 * wait_result flag, and are started for a result with request code 600 when that flag is set.
 */
package com.wn.customer.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.wnbase.activities.LandingActivity;

public class CustomerLandingActivity extends LandingActivity {

    private TextView skipLinkView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_landing);

        hideBottomLayout();
        setupAnimations();
    }

    @Override
    protected void hideBottomLayout() {
        logoLayout = (LinearLayout) findViewById(R.id.full_logo);
        loginButton = (Button) findViewById(R.id.sign_up_button);
        bottomLayout = (LinearLayout) findViewById(R.id.action_area);
        registerButton = (Button) findViewById(R.id.log_in_button);
        skipLinkView = (TextView) findViewById(R.id.skip_link);
        skipLinkView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        logoView = (ImageView) findViewById(R.id.custom_logo);

        skipLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //打开首页
                Intent i = new Intent(CustomerLandingActivity.this, CustomerMainTabActivity.class);
                // CLEAR_TASK together with NEW_TASK makes the main tabs the only activity in a new
                // task, so Back does not return to the landing screen.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                CustomerLandingActivity.this.startActivity(i);
            }
        });
        super.hideBottomLayout();
    }

    @Override
    protected void openSignUp() {
        Intent intent = new Intent(this, CustomerSignupActivity.class);
        intent.putExtra("wait_result", waitForResult);
        if (waitForResult) {
            startActivityForResult(intent, 600);
        }
        else {
            startActivity(intent);
        }
    }

    @Override
    protected void onRegisterClick() {
        Intent intent = new Intent(this, CustomerLoginActivity.class);
        intent.putExtra("wait_result", waitForResult);
        if (waitForResult) {
            startActivityForResult(intent, 600);
        }
        else {
            startActivity(intent);
        }

    }
}
