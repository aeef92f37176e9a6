/*
 * Swaps the share text for a shorter string resource when the target platform's name is "Twitter",
 * and leaves every other platform's parameters as they are.
 */
package com.wn.wnbase.activities;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.wn.customer.R;

/**
 * 分享到Twitter时改用短文本。
 * 
 */
public class TwitterShareCustomizer implements ShareContentCustomizeCallback {
	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		if ("Twitter".equals(platform.getName())) {
			paramsToShare.setText(platform.getContext()
					.getString(R.string.share_content_short));
		}
	}

}
