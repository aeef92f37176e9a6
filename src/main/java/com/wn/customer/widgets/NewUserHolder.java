/*
 * Drives the new user purchase row. The constructor binds the view, hands it the caller's Handler
 * and builds a FindOutManager. Each event forwards every argument to the view's seckill request.
 */
package com.wn.customer.widgets;

import android.os.Handler;
import android.view.View;

import com.wn.customer.R;
import com.wn.wnbase.managers.FindOutManager;

import customer.task.TaskState;

/**
 * 新人购栏布局
 * 
 */
public class NewUserHolder extends BaseHolder {

	private WNNewUserView newUserView;
	private FindOutManager requestManager;

	public NewUserHolder(TaskState taskState, View newUserLayout,
			Handler handler) {
		newUserView = (WNNewUserView) newUserLayout
				.findViewById(R.id.new_user_view);
		// The handler is passed in before any event, so the view has it ready by the time it needs
		// it.
		newUserView.setHandler(handler);
		this.requestManager = new FindOutManager(taskState);
	}

	@Override
	public boolean handleEvent(long requestTime, String currentCity, double lat,
			double lon, String extraData) {
		if (newUserView != null) {
			// Unlike the page-based holders, this one passes latitude, longitude and extra data
			// through as well.
			newUserView.requestSeckill(requestManager, requestTime, currentCity,
					lat, lon, extraData);
		}
		return true;
	}
}
