/*
 * Replaces the share text with a short string resource only when the platform is named "Twitter",
 * and leaves other platforms unchanged.
 */
package customer.state;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.wn.customer.R;

public class TwitterShareCallback implements ShareContentCustomizeCallback {

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		if ("Twitter".equals(platform.getName())) {
			paramsToShare.setText(platform.getContext().getString(R.string.share_content_short));
		}
	}
}
