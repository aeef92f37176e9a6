/*
 * Drives the nearby life row. The constructor binds the view, stores the section title and
 * subtitle and builds a PageManager from the task state. Each event then requests the page
 * definition through that manager.
 */
package com.wn.customer.widgets;

import android.view.View;

import com.wn.customer.R;
import com.wn.wnbase.managers.PageManager;

import customer.task.TaskState;

/**
 * 附近的生活栏布局
 * 
 */
public class NearLifeHolder extends BaseHolder {

	private WNNearLifeView nearLifeView;
	private String sectionTitle;
	private String sectionSubtitle;

	// 数据源
	private PageManager dataSource;

	public NearLifeHolder(TaskState taskState, View nearLifeLayout,
			String sectionTitle, String sectionSubtitle) {
		this.nearLifeView = (WNNearLifeView) nearLifeLayout
				.findViewById(R.id.near_life_view);
		this.sectionTitle = sectionTitle;
		this.sectionSubtitle = sectionSubtitle;
		dataSource = new PageManager(taskState);
	}

	@Override
	public boolean handleEvent(long requestTime, String currentCity, double lat,
			double lon, String extraData) {
		if (nearLifeView != null) {
			// The request time and city come from the event, and the title and subtitle come from
			// the constructor. The coordinates are unused.
			nearLifeView.requestPageDefine(dataSource, requestTime,
					currentCity, sectionTitle, sectionSubtitle);
		}
		return true;
	}
}
