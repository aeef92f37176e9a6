package com.wn.customer.widgets;

/**
 * 首页各栏布局的基类（所有类型均继承）
 * 
 */
public class BaseHolder {

	/**
	 * 处理事件。
	 * 
	 * @return True if succeeded.
	 */
	public boolean handleEvent(long requestTime, String currentCity,
			double lat, double lon, String extraData) {
		// The default is a no-op. Sections with data override this.
		return true;
	}
}
