/*
 * Drives the hot seckill row. The constructor binds the view, gives it the caller's Handler and
 * builds a FindOutManager. Each event requests seckill data and then restarts the view's
 * per-second countdown.
 */
package com.wn.customer.widgets;

import android.os.Handler;
import android.view.View;

import com.wn.customer.R;
import com.wn.wnbase.managers.FindOutManager;

import customer.task.TaskState;

/**
 * 爆款秒杀栏布局
 * 
 */
public class SeckillHolder extends BaseHolder {

	private WNSeckillView seckillView;
	private FindOutManager requestManager;

	public SeckillHolder(TaskState taskState, View DNBLayout, Handler handler) {
		seckillView = (WNSeckillView) DNBLayout
				.findViewById(R.id.seckill_view);
		seckillView.setHandler(handler);
		this.requestManager = new FindOutManager(taskState);
	}

	@Override
	public boolean handleEvent(long requestTime, String currentCity, double lat,
			double lon, String extraData) {
		if (seckillView != null) {
			// Every argument is passed through, including the coordinates and extra data.
			seckillView.requestSeckill(requestManager, requestTime, currentCity,
					lat, lon, extraData);
			// Any exception from starting the countdown is swallowed, so handleEvent still returns
			// true.
			try {
				seckillView.startCountdown();
			} catch (Exception e) {
			}
		}
		return true;
	}
}
