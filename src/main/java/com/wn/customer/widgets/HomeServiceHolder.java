/*
 * Drives the home service row. The constructor finds the service view, keeps the section title and
 * subtitle and builds a PageManager from the task state. Each event asks the view to request its
 * page definition using those strings.
 */
package com.wn.customer.widgets;

import android.view.View;

import com.wn.customer.R;
import com.wn.wnbase.managers.PageManager;

import customer.task.TaskState;

/**
 * 首页服务栏布局
 * 
 */
public class HomeServiceHolder extends BaseHolder {

	private WNHomeServiceView homeServiceView;
	private String sectionTitle;

	private String sectionSubtitle;

	// 数据源
	private PageManager dataSource;

	public HomeServiceHolder(TaskState taskState, View homeServiceLayout,
			String sectionTitle, String sectionSubtitle) {
		this.homeServiceView = (WNHomeServiceView) homeServiceLayout
				.findViewById(R.id.home_service_view);
		this.sectionTitle = sectionTitle;
		this.sectionSubtitle = sectionSubtitle;
		dataSource = new PageManager(taskState);
	}

	@Override
	public boolean handleEvent(long requestTime, String currentCity, double lat,
			double lon, String extraData) {
		if (homeServiceView != null) {
			// The time, city, title and subtitle are passed on, and the coordinates and extra data
			// are dropped. The result is true whether or not the view was found.
			homeServiceView.requestPageDefine(dataSource, requestTime,
					currentCity, sectionTitle, sectionSubtitle);
		}
		return true;
	}
}
