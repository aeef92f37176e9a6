/*
 * Builds the settings page with version labels, an update check and logout. setupViews fills the
 * version texts from BuildInfo, applies a Roboto font, registers this activity as the click
 * listener and hides the test-version row outside test builds, and onClick then dispatches on the
 * view id.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.BuildInfo;
import com.wn.wnbase.util.FontUtil;

import com.wn.customer.R;
import customer.state.StateView;

/**
 * 系统设置页面
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private StateView stateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_customer_settings);
        initActionBar();
        setTitle(getString(R.string.settings));

        // The StateView wraps the content view so that logout can show a loading state over it.
        stateView = new StateView(this, (LinearLayout) findViewById(R.id.content_view));
        setupViews();
    }

    private void setupViews() {
        RelativeLayout changeUserName = (RelativeLayout) findViewById(R.id.update_version);

        RelativeLayout updateVersion = (RelativeLayout) findViewById(R.id.update_version);

        RelativeLayout testVersionLayout = (RelativeLayout) findViewById(R.id.test_version);

        TextView upgradeInfoView = (TextView) findViewById(R.id.upgrade_info);

        TextView testVersionView = (TextView) findViewById(R.id.test_version_info);

        // The internal test number is always written, but its row is hidden below unless BuildInfo
        // reports a test build.
        String testVersion = "内部测试号:" + BuildInfo.getTestVersion();
        testVersionView.setText(testVersion);

        String verInfo = BuildInfo.getVersionName();
        String updateTxt = getString(R.string.update_version) + "(" + verInfo + ")";
        upgradeInfoView.setText(updateTxt);
        TextView aboutUsInfo = (TextView) findViewById(R.id.about_us_info);

        // Both labels use the same Roboto font, loaded through FontUtil.
        upgradeInfoView.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        aboutUsInfo.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));

        changeUserName.setOnClickListener(this);
        updateVersion.setOnClickListener(this);
        ((Button) findViewById(R.id.button_logout)).setOnClickListener(this);

        if (!BuildInfo.isTestVersion()){
            testVersionLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.update_version) {
            // Asks the Umeng update agent to check for a newer version of the app.
            UmengUpdateAgent.update(this);
        } else if (id == R.id.about_us_info) {
        } else if (id == R.id.button_logout) {
            // The loading check ignores repeated taps while a logout is in progress; logout is
            // called inline and the state is reset right after, before the page moves to login.
            if (stateView.getState() != StateView.State.STATE_LOADING) {
                stateView.setState(StateView.State.STATE_LOADING);
                UserAccountManager.logout();
                stateView.setState(StateView.State.STATE_NULL);

                navigateToLogin(true, false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
