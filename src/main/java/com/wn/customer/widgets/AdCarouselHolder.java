/*
 * Connects a home page banner carousel to its own page data source. The constructor finds the
 * carousel in the given layout and builds a PageManager from the task state, and each event hands
 * the request time, city and section id to the carousel's ad request.
 */
package com.wn.customer.widgets;

import android.view.View;

import com.wn.customer.R;
import com.wn.wnbase.managers.PageManager;

import customer.task.TaskState;

/**
 * 首页 Banner栏布局
 * 
 */
public class AdCarouselHolder extends BaseHolder {

	private String sectionId;

	// Banner栏
	private AdCarouselView carouselView;

	// 数据源
	private PageManager dataSource;

	public AdCarouselHolder(TaskState taskState, View adCarouselLayout,
			String sectionId) {
		this.carouselView = (AdCarouselView) adCarouselLayout
				.findViewById(R.id.ad_carouselView);
		this.sectionId = sectionId;
		dataSource = new PageManager(taskState);
	}

	@Override
	public boolean handleEvent(long requestTime, String currentCity, double lat,
			double lon, String extraData) {
		if (carouselView != null) {
			// Only the request time, city and section id are used; latitude, longitude and the
			// extra data are ignored.
			carouselView.requestAd(dataSource, requestTime, currentCity,
					sectionId);
		}
		return true;
	}
}
