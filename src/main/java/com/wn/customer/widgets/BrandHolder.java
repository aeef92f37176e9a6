/*
 * Drives the brand row on the home page. The constructor finds the brand view and its title bar,
 * builds a FindOutManager from the task state and registers a data listener. Each event starts a
 * brand load for the current city, and the view's answer decides whether the whole row is shown.
 */
package com.wn.customer.widgets;

import android.view.View;
import android.widget.RelativeLayout;

import com.wn.customer.R;
import com.wn.wnbase.managers.FindOutManager;

import customer.task.TaskState;

/**
 * 品牌入驻栏布局
 * 
 */
public class BrandHolder extends BaseHolder {

	private WNBrandView brandView;
	private RelativeLayout brandTitle;
	private FindOutManager requestManager;

	public BrandHolder(TaskState taskState, View DNBLayout) {
		brandView = (WNBrandView) DNBLayout.findViewById(R.id.brand_view);
		brandTitle = (RelativeLayout) DNBLayout.findViewById(R.id.brand_title);
		requestManager = new FindOutManager(taskState);
		// The title bar and the brand view are always shown or hidden together, so a brand load
		// with no data leaves no empty heading behind.
		brandView.setOnHaveDataListener(new WNBrandView.OnHaveDataListener() {

			@Override
			public void onHaveData(boolean haveData) {
				if (!haveData) {
					brandTitle.setVisibility(View.GONE);
					brandView.setVisibility(View.GONE);
				} else {
					brandTitle.setVisibility(View.VISIBLE);
					brandView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public boolean handleEvent(long requestTime, String currentCity, double lat,
			double lon, String extraData) {
		if (brandView != null) {
			// Only the manager and the city are passed on; the request time and the coordinates
			// are ignored.
			brandView.loadBrands(requestManager, currentCity);
		}
		return true;
	}
}
