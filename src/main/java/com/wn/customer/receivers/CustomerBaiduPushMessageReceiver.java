/*
 * Supplies the inherited push receiver with this app's package name; nothing else is overridden.
 */
package com.wn.customer.receivers;

import com.wn.wnbase.receivers.BaiduPushMessageReceiver;

public class CustomerBaiduPushMessageReceiver extends BaiduPushMessageReceiver {

	@Override
	protected String getPushPackageName() {
		return "com.wn.customer";
	}

}
