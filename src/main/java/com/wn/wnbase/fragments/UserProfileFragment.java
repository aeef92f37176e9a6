/*
 * Adds a notifications action to the options menu. It shows either a plain or a "new" variant,
 * depending on NewNotificationManager, and hides both when MomentsManager reports no login.
 * Choosing either variant clears the new-notification flag and opens AccountNotificationActivity.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.wn.wnbase.activities.AccountNotificationActivity;
import com.wn.wnbase.managers.NewNotificationManager;

import customer.account.MomentsManager;
import com.wn.customer.R;

public class UserProfileFragment extends BaseFragment {

	protected MenuItem notificationItem;
	protected MenuItem newNotificationItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the options-menu callbacks below are not called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on each prepare, so item visibility always
		// reflects the current notification and login state.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_me,
				menu);
		notificationItem = menu.findItem(R.id.action_notification);
		newNotificationItem = menu.findItem(R.id.action_notification_new);
		if (NewNotificationManager.getInstance().hasNewNotification()) {
			notificationItem.setVisible(false);
			newNotificationItem.setVisible(true);
			Log.d("UserProfileFragment", "New notification found");
		} else {
			notificationItem.setVisible(true);
			newNotificationItem.setVisible(false);
			Log.d("UserProfileFragment", "No notification found");
		}
		// This runs after the choice above, so a logged-out user sees neither item whatever the
		// notification flag says.
		if (!MomentsManager.getInstance().hasLogined()) {
			notificationItem.setVisible(false);
			newNotificationItem.setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_notification
				|| itemId == R.id.action_notification_new) {
			// The flag is cleared before leaving, so the next menu preparation shows the plain
			// item.
			if (NewNotificationManager.getInstance().hasNewNotification()) {
				NewNotificationManager.getInstance().clearNewNotification();
			}
			startActivity(new Intent(baseActivity, AccountNotificationActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
