/*
 * Shows sharing and follow actions on social platforms through the ShareSDK one-key share dialog,
 * with share text built from the launching intent's extras. onCreate binds the buttons, makes the
 * SDK cache folder and builds the text once into shareText; each button click then opens the
 * dialog with that text. ShareContentCustomizer alters per-platform fields, using the shareType
 * stored while the text was built. The platform callbacks (onComplete, onError, onCancel) pack a
 * status code, the action code and the platform into a Message, and handleMessage turns it into a
 * toast.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.Shake2Share;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.wn.customer.R;

import java.io.File;
import java.util.HashMap;

public class ShareActivity extends BaseActivity implements Handler.Callback, View.OnClickListener,
		PlatformActionListener {
	private Button shareAllGuiButton;
	private View shareLayer;
	private String shareText;
	private int shareType;
	private StringBuilder shareContentBuilder;

	/**
	 * Returns null when the intent has no share_type or the type is neither 1 nor 2. Type 2 yields
	 * an empty string if charity_name is absent. Type 1 adds one labelled line per extra present,
	 * and the phone line gets no trailing newline. For example, with trade_name "X" and
	 * delivery_phone "Y" it yields "[商品名称]:X\n[联系方式]:Y". It also sets shareType and, for type 2,
	 * relabels the button, so bindViews must have run first.
	 */
	private String buildShareText(Intent intent) {
		String shareText = null;
		if (intent.hasExtra("share_type")) {
			// Kept in a field because ShareContentCustomizer checks it when the dialog shares. A
			// missing or unreadable value defaults to 0, which falls to the default branch.
			shareType = intent.getIntExtra("share_type", 0);
			switch (shareType) {
				case 2:// 公益捐款分享
					shareAllGuiButton.setText("邀请朋友一起为公益加油");
					shareContentBuilder = new StringBuilder();

					if (intent.hasExtra("charity_name")) {
						shareContentBuilder.append("http://www.share-site.example/");
						shareContentBuilder.append("【查看有惊喜】慈善不是钱，是心，我因参与而快乐，期待有你! ");
					}
					shareText = shareContentBuilder.toString();
					break;
				case 1:// 交易管理分享
					shareContentBuilder = new StringBuilder();

					if (intent.hasExtra("trade_name")) {// 商品名称
						shareContentBuilder.append("[商品名称]:"
								+ intent.getStringExtra("trade_name") + "\n");
					}
					if (intent.hasExtra("delivery_add")) {//收货地址
						shareContentBuilder.append("[收货地址]:"
								+ intent.getStringExtra("delivery_add") + "\n");
					}
					if (intent.hasExtra("delivery_consignee")) {// 收货人姓名
						shareContentBuilder.append("[收货人姓名]:"
								+ intent.getStringExtra("delivery_consignee") + "\n");
					}
					if (intent.hasExtra("delivery_phone")) {// 联系方式
						shareContentBuilder.append("[联系方式]:"
								+ intent.getStringExtra("delivery_phone"));
					}
					shareText = shareContentBuilder.toString();
					break;

				default:
					break;
			}
		}
		return shareText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// bindViews must run before buildShareText, which writes to shareAllGuiButton.
		initActionBar();
		setContentView(R.layout.page_demo);
		bindViews();

		ensureCacheDir();
		shareText = buildShareText(getIntent());
	}

	private void bindViews() {
		shareLayer = findViewById(R.id.share_layer);

		shareAllGuiButton = (Button) findViewById(R.id.btnShareAllGui);
		shareAllGuiButton.setOnClickListener(this);
		// The button ids not handled by name in onClick fall into its tag-based branch.
		findViewById(R.id.btnShareAll).setOnClickListener(this);
		findViewById(R.id.btnShareView).setOnClickListener(this);
		findViewById(R.id.btnFlSw).setOnClickListener(this);
		findViewById(R.id.btnGetToken).setOnClickListener(this);
		findViewById(R.id.btnFlTc).setOnClickListener(this);
		findViewById(R.id.btnGetInfor).setOnClickListener(this);
		findViewById(R.id.btnGetUserInfor).setOnClickListener(this);
	}

	// 创建缓存文件夹
	private void ensureCacheDir() {
		// Any failure here, including a null cache path, is only printed, so the activity still
		// starts without the folder.
		try {
			String cache = cn.sharesdk.framework.utils.R.getCachePath(this, null);
			File f = new File(cache);
			f.mkdirs();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * silent is true only for btnShareAll. A non-null notifiedPlatform is passed to the dialog as
	 * its platform, and viewToShare attaches shareLayer as the content to share.
	 */
	private void shareContent(boolean silent, String notifiedPlatform, boolean viewToShare) {
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(getString(R.string.evenote_title));
		oks.setText(shareText);

		oks.setSilent(silent);
		if (notifiedPlatform != null) oks.setPlatform(notifiedPlatform);
		if (viewToShare) oks.setViewToShare(shareLayer);

		oks.setDialogMode();
		// 去自定义不同平台的字段内容
		oks.setShareContentCustomizeCallback(new ShareContentCustomizer());
		oks.show(this);
	}

	/**
	 * Platform names are matched exactly, so a different spelling leaves that platform's params
	 * untouched. Only Twitter is changed for every share type; the other branches act only when
	 * shareType is 2.
	 */
	public class ShareContentCustomizer implements ShareContentCustomizeCallback {
		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			if ("Twitter".equals(platform.getName())) {
				paramsToShare.setText(platform.getContext().getString(R.string.share_content_short));
			}
			// 微信分享为公益
			if ("Wechat".equals(platform.getName()) && shareType == 2) {
				paramsToShare.setTitle("示例应用公益");
			}
			// 朋友圈微信分享为公益
			if ("WechatMoments".equals(platform.getName())
					&& shareType == 2) {
				paramsToShare.setTitle("示例应用公益");
				paramsToShare.setImageUrl("http://www.baidu.com/img/bdlogo.gif");
			}
			// QQ分享为公益
			if ("QQ".equals(platform.getName()) && shareType == 2) {
				paramsToShare.setTitle("示例应用公益");
				paramsToShare.setImageUrl("http://www.baidu.com/img/bdlogo.gif");
			}
			// 新浪微博分享为公益
			if ("SinaWeibo".equals(platform.getName()) && shareType == 2) {
				paramsToShare.setTitle("示例应用公益");
				paramsToShare.setImageUrl("http://www.baidu.com/img/bdlogo.gif");
			}
			// QQ空间分享为公益
			if ("QZone".equals(platform.getName()) && shareType == 2) {
				paramsToShare.setTitle("示例应用公益");
				paramsToShare.setTitleUrl("http://www.share-site.example/web");
				paramsToShare.setImageUrl("http://www.baidu.com/img/bdlogo.gif");
				paramsToShare.setSite("示例应用");
				paramsToShare.setSiteUrl("http://www.share-site.example/web");
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnShareAllGui) {
			shareContent(false, null, false);
		}
		else if (id == R.id.btnShareAll) {
			shareContent(true, null, false);
		}
		else if (id == R.id.btnShareView) {
			Shake2Share shake2Share = new Shake2Share();
			shake2Share.setOnShakeListener(new Shake2Share.OnShakeListener() {
				@Override
				public void onShake() {
					// The shake path always targets SinaWeibo and shares the shareLayer view
					// instead of only the text.
					shareContent(false, "SinaWeibo", true);
				}
			});
			shake2Share.show(this, null);
		}
		else if (id == R.id.btnFlSw) {
			// Results of the follow request come back through onComplete, onError or onCancel of
			// this activity, because it is set as the listener.
			Platform plat = ShareSDK.getPlatform("SinaWeibo");
			plat.setPlatformActionListener(this);
			plat.followFriend("3189087725");
		}
		else if (id == R.id.btnFlTc) {
			Platform plat = ShareSDK.getPlatform("TencentWeibo");
			plat.setPlatformActionListener(this);
			plat.followFriend("shareSDK");
		}
		else {
			// This covers btnGetToken, btnGetInfor, btnGetUserInfor and any other view. It acts
			// only when the view carries a tag, and that tag must be a Platform or the cast
			// throws.
			Object tag = v.getTag();
			if (tag != null) {
				shareContent(false, ((Platform) tag).getName(), false);
			}
		}
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		Message msg = new Message();
		// Status code 1 means success; handleMessage reads arg1 for the outcome and arg2 for the
		// action.
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		// The message goes to handleMessage of this activity, which shows the toast.
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		// Status code 3 marks a cancel for handleMessage.
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();

		Message msg = new Message();
		// Status code 2 marks an error; the throwable itself is only printed and is not passed on.
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		Platform plat = (Platform) msg.obj;
		String text = describeAction(msg.arg2);

		// Any other arg1 leaves text as the bare action name. For example, a completed SinaWeibo
		// follow gives "SinaWeibo completed at ACTION_FOLLOWING_USER".
		switch (msg.arg1) {
			case 1: {
				// 成功
				text = plat.getName() + " completed at " + text;
			}
				break;
			case 2: {
				// 失败
				text = plat.getName() + " caught error at " + text;
			}
				break;
			case 3: {
				// 取消
				text = plat.getName() + " canceled at " + text;
			}
				break;
		}

		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		return false;
	}

	public static String describeAction(int action) {
		String res;
		// Codes 3, 4 and anything above 9 have no case and come back as "UNKNOWN". For example, 9
		// gives "ACTION_SHARE".
		switch (action) {
			case 1:
				res = "ACTION_AUTHORIZING";
				break;
			case 2:
				res = "ACTION_GETTING_FRIEND_LIST";
				break;
			case 6:
				res = "ACTION_FOLLOWING_USER";
				break;
			case 5:
				res = "ACTION_SENDING_DIRECT_MESSAGE";
				break;
			case 7:
				res = "ACTION_TIMELINE";
				break;
			case 8:
				res = "ACTION_USER_INFOR";
				break;
			case 9:
				res = "ACTION_SHARE";
				break;
			default:
				res = "UNKNOWN";
				break;
		}

		return res;
	}

}
