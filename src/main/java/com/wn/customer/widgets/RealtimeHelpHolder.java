/*
 * Opens the real-time help feature when its container is tapped. The holder requires the host to
 * be the main tab activity, asks for login first when no account is logged in, and then calls the
 * activity's share SDK setup. Its event handler does no work.
 */
package com.wn.customer.widgets;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.wn.customer.R;
import com.wn.customer.activities.CustomerMainTabActivity;

import customer.account.MomentsManager;
import customer.listener.OnCompleteListener;

/**
 * 实时救援的点击打开布局
 * 
 * 
 */
public class RealtimeHelpHolder extends BaseHolder {
	private RelativeLayout helpContainer;

	/**
	 * 初始化实时救援的有关信息
	 * 
	 * @param RealtimeHelpLayout
	 */
	public RealtimeHelpHolder(View RealtimeHelpLayout, final Context context) {
		this.helpContainer = (RelativeLayout) RealtimeHelpLayout
				.findViewById(R.id.realtime_help_container);
		helpContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps from any other host context are ignored.
				if (context instanceof CustomerMainTabActivity) {
					final CustomerMainTabActivity activity = ((CustomerMainTabActivity) context);
					if (!MomentsManager.getInstance().hasLogined()) { // 需要登录
						// Help opens only after the login flow reports completion. Otherwise the
						// click ends here.
						activity.requireLogin(new OnCompleteListener() {

							@Override
							public void onComplete() {
								openHelp(activity);
							}
						});
					} else {
						openHelp(activity);
					}
				}
			}
		});
	}

	private void openHelp(CustomerMainTabActivity activity) {
		// Opening help only initialises the share SDK on the activity.
		activity.initShareSdk();
	}

	@Override
	public boolean handleEvent(long requestTime, String currentCity, double lat,
			double lon, String extraData) {
		// The row loads no data, so events are accepted and do nothing.
		return true;
	}
}
