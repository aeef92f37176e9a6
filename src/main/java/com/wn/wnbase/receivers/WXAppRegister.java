/*
 * Handles any broadcast it receives by creating a WeChat API for the context and registering the
 * app ID, choosing the test ID when the application reports test mode.
 */
package com.wn.wnbase.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.wnbase.application.WNBaseApplication;

public class WXAppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		
		if (WNBaseApplication.getInstance().isTestMode()) {
			api.registerApp("YOUR_WECHAT_TEST_APP_ID");
		}
		else {
			api.registerApp("YOUR_WECHAT_APP_ID");
		}
	}

}
