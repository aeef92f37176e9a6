package com.wn.wnbase.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.NewNotificationManager;
import com.wn.wnbase.util.StringUtils;

import com.wn.customer.R;

/**
 * Base of the app's main screen: a tab host (layout activity_main_tab with the host main_tab_host
 * and the fragment frame realtabcontent) whose tabs the subclass adds in onLoadState. It keeps
 * the tab badges and shows the "new notification" dot on the "me" tab.
 */
public class MainTabActivity extends BaseActivity {

    /** Dot on the "me" tab while a notification is unread. */
    protected ImageView notificationDot;
    protected TextView helperMessageBadge;
    protected ImageView zhuanqianBadge;
    protected TextView cartBadge;
    /** Set while the grab-job tab is shown, so its pending push hint is not shown again. */
    protected boolean helpDismissed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        onLoadState(savedInstanceState);
    }

    /** Builds the tabs; called once the layout is set. */
    protected void onLoadState(Bundle savedInstanceState) {
    }

    public void onTabChanged(String tabId) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (notificationDot != null) {
            updateNotificationDot();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void updateNotificationDot() {
        notificationDot.setVisibility(NewNotificationManager.getInstance().hasNewNotification() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the title bar of a tab: with showPlace the current place name (cut to 10 characters),
     * else the app name.
     */
    protected void logoutAndRestart(boolean showPlace) {
        String placeName = LocationTracker.getInstance().getPlaceName();
        if (showPlace && placeName != null) {
            setTitle(placeName.length() > 10 ? StringUtils.truncate(placeName, 10) : placeName);
        } else {
            setTitle(getApplicationInfo().loadLabel(getPackageManager()).toString());
        }
    }
}
