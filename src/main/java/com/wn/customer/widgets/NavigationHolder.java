/*
 * Drives the top navigation row. The constructor finds the navigation view, stores the section
 * title and subtitle and creates its own PageManager. Each event forwards a page definition
 * request to the view.
 */
package com.wn.customer.widgets;

import android.view.View;

import com.wn.customer.R;
import com.wn.wnbase.managers.PageManager;

import customer.task.TaskState;

/**
 * 顶级导航（分为推荐和分类）栏布局
 * 
 */
public class NavigationHolder extends BaseHolder {

	private WNNavigationView navigationView;
	private String sectionTitle;
	private String sectionSubtitle;

	// 数据源
	private PageManager dataSource;

	public NavigationHolder(TaskState taskState, View navigationLayout,
			String sectionTitle, String sectionSubtitle) {
		this.navigationView = (WNNavigationView) navigationLayout
				.findViewById(R.id.navigation_view);
		this.sectionTitle = sectionTitle;
		this.sectionSubtitle = sectionSubtitle;
		dataSource = new PageManager(taskState);
	}

	@Override
	public boolean handleEvent(long requestTime, String currentCity, double lat,
			double lon, String extraData) {
		if (navigationView != null) {
			// Only the request time, city and the two stored strings reach the view; the location
			// and extra data are not used.
			navigationView.requestPageDefine(dataSource, requestTime,
					currentCity, sectionTitle, sectionSubtitle);
		}
		return true;
	}
}
