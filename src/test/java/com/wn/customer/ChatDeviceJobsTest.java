package com.wn.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wn.customer.activities.CustomerLoginActivity;
import com.wn.customer.activities.CustomerEntityActivity;
import com.wn.customer.activities.CustomerMainTabActivity;
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.customer.activities.CustomerSplashActivity;
import com.wn.wnbase.activities.AccountTicketsActivity;
import com.wn.wnbase.activities.CaptureActivity;
import com.wn.wnbase.activities.CommonAddressActivity;
import com.wn.wnbase.activities.CommonAddressEditActivity;
import com.wn.wnbase.activities.FunctionMessageDoNotDisturbActivity;
import com.wn.wnbase.activities.MoneyMessageActivity;
import com.wn.wnbase.activities.NewMessageAdviseSettingsActivity;
import com.wn.wnbase.activities.QRCodeEncodeActivity;
import com.wn.wnbase.activities.PublicMessageListActivity;
import com.wn.wnbase.activities.SavedMessageListActivity;
import com.wn.wnbase.activities.SlideShowActivity;
import com.wn.wnbase.activities.SelectionCityActivity;
import com.wn.wnbase.activities.SharePlatformAuthActivity;
import com.wn.wnbase.activities.chooseAddress.ChooseAddressMapActivity;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;

import customer.account.AppSession;
import customer.database.SavedMessageDao;
import customer.message.FavoriteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ChatDeviceJobsTest extends ServerTest {

	/** Robolectric's media player plays any sound the app gives it (the scanner's beep, voice notes) for a moment. */
	@Before
	public void soundsPlay() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	/** The app's process ends with the test: its chat session closes (its statics outlive the test in this JVM). */
	@After
	public void endProcess() {
		XMPPChatManager.getInstance().stopWorking();
	}

	/** From the launcher: logs out a session kept from before, logs in with the phone, then opens the Me tab; returns the main screen. */
	private CustomerMainTabActivity me(String phone) {
		app.launch();
		if (AppSession.getInstance().hasLogined()) {
			UserAccountManager.logout();
		}
		Activity login = app.start(new Intent(RuntimeEnvironment.getApplication(), CustomerLoginActivity.class));
		((EditText) login.findViewById(R.id.login_cellphone_input)).setText(phone);
		((EditText) login.findViewById(R.id.login_password_input)).setText("123456");
		login.findViewById(R.id.login_submit_button).performClick();
		assertTrue(app.top() + ": " + shown(app.top()) + " " + ShadowToast.getTextOfLatestToast(),
				app.until(() -> app.top() instanceof CustomerMainTabActivity && app.top() != login, 10000));
		CustomerMainTabActivity main = (CustomerMainTabActivity) app.top();
		// Under Robolectric the tab host keeps its tabs without indicator views; a tap on one sets the current tab.
		((TabHost) main.findViewById(R.id.main_tab_host)).setCurrentTab(4);
		app.settle(300);
		return main;
	}

	/** Taps a control of the screen once it is shown and waits for the screen of the given type to come on top. */
	private Activity tap(Activity on, int id, Class<? extends Activity> opens) {
		assertTrue(app.until(() -> on.findViewById(id) != null, 10000));
		on.findViewById(id).performClick();
		assertTrue(String.valueOf(app.top()), app.until(() -> opens.isInstance(app.top()), 10000));
		return app.top();
	}

	/** ZXing reads the QR code in a bitmap. */
	static String decode(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	/** Points the camera stand-in at a picture of a QR code of the text, opens the scanner from the Me tab, shows it the picture. */
	private Activity scan(CustomerMainTabActivity main, String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		File file = File.createTempFile("scan", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		System.setProperty("wn.scan.image", file.getPath());
		Activity capture = tap(main, R.id.qr_scan, CaptureActivity.class);
		// The system creates the preview surface once the screen shows.
		SurfaceHolder holder = ((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder();
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return capture;
	}

	/** A finger's tap on a view. */
	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** On the address editor: names the place, picks the city, types the street, takes the tip and taps the map there. */
	private void fillAddress(Activity edit, String name, String city, String street) {
		((EditText) edit.findViewById(R.id.address_name)).setText(name);
		Activity cities = tap(edit, R.id.city_name_label, SelectionCityActivity.class);
		app.pick((ListView) cities.findViewById(R.id.country_lvcountry), city);
		assertTrue(app.menu(R.id.action_done));
		assertTrue(app.until(() -> app.top() == edit, 5000));
		((EditText) edit.findViewById(R.id.address_input)).setText(street);
		app.settle(300);
		app.pick((ListView) edit.findViewById(R.id.addressList), street);
		assertTrue(app.until(() -> app.top() instanceof ChooseAddressMapActivity, 5000));
		app.settle(300);
		touch(app.top().findViewById(R.id.amap));
		app.settle(300);
		assertTrue(app.menu(R.id.action_confirm));
	}

	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static String shown(Activity activity) {
		return String.join("|", AppRunner.texts(activity.getWindow().getDecorView()));
	}

	/** Another app starts each detail screen by its explicit, exported component with an id; it shows that item. */
	@Test
	public void detailScreensOpenFromAnotherAppsExplicitIntent() {
		String[][] calls = {
				{"CoustomerProductDetailsActivity", "product_id", "301", "生日蛋糕8寸"},
				{"CustomerCouponsDetailsActivity", "coupons_id", "251", "50元代金券"},
				{"CustomerSeckillCommodityActivity", "seckill_commodity_id", "201", "进口车厘子500g"}};
		for (String[] call : calls) {
			Intent intent = new Intent().setComponent(new ComponentName("com.wn.customer", "com.wn.customer.activities." + call[0]));
			intent.putExtra(call[1], Integer.parseInt(call[2]));
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			assertTrue(call[0], info != null && info.activityInfo.exported);
			Activity detail = app.start(intent);
			assertTrue(call[0] + ": " + shown(detail), app.until(() -> shown(detail).contains(call[3]), 10000));
		}
	}

	/** Me → my QR code shows a code that ZXing reads back as my account for a merchant to register a trade. */
	@Test
	public void myQrCodeHoldsMyAccount() throws Exception {
		Activity qr = tap(me("13800000001"), R.id.qr_code, QRCodeEncodeActivity.class);
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.image_view)).getDrawable()).getBitmap();
		JSONObject read = new JSONObject(decode(bitmap));
		assertEquals("registerTrade", read.getString("function"));
		assertEquals("demo", read.getString("name"));
		assertEquals(1, read.getInt("accountID"));
	}

	/**
	 * The shop owner scans a buyer's gift code: the server finds the paid order, the owner confirms and the gift
	 * is claimed (the order is received, the shop is paid); plain text shows as it is; a link opens the browser; another
	 * function is refused.
	 */
	@Test
	public void scannerReadsQrCodes() throws Exception {
		CustomerMainTabActivity main = me("13800000002");
		// The buyer (account 1) pays for a gift on another device.
		String[] buyer = {null};
		api(buyer, "account/authenticate", "cellphone_no", "13800000001", "password", "123456");
		String tradeNo = api(buyer, "spotproduct/purchase", "product_id", "501", "purchase_amount", "1").getString("trade_no");
		assertEquals("success", api(buyer, "seckill/payment", "trade_no", tradeNo).getString("code"));
		String bizNo = "B" + tradeNo.substring(1);

		Activity capture = scan(main, "{\"function\":\"spotproduct_scanqrcode\",\"biz_no\":\"" + bizNo + "\"}");
		assertTrue(app.until(() -> "点击确认领取礼物".equals(alert()), 10000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(app.until(() -> "礼物兑换成功".equals(alert()), 10000));
		assertEquals(3, api(buyer, "account/querymyorderdetail", "trade_no", tradeNo).getJSONObject("trade_order").getIntValue("trade_status"));
		capture.finish();
		// The same gift code again: the server refuses it and its message shows.
		capture = scan(main, "{\"function\":\"spotproduct_scanqrcode\",\"biz_no\":\"" + bizNo + "\"}");
		assertTrue(app.until(() -> "该礼物已领取或未支付".equals(ShadowToast.getTextOfLatestToast()), 10000));
		capture.finish();

		capture = scan(main, "门店Wi-Fi: guest");
		assertTrue(app.until(() -> "门店Wi-Fi: guest".equals(ShadowToast.getTextOfLatestToast()), 10000));
		capture.finish();
		// A link opens in the browser (the main looper is run here, as AppRunner drops intents for other apps).
		capture = scan(main, "https://shop.example.org/promo?code=SPRING77");
		Intent opened = null;
		for (long end = System.currentTimeMillis() + 10000; opened == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW + " https://shop.example.org/promo?code=SPRING77", opened == null ? ShadowToast.getTextOfLatestToast() : opened.getAction() + " " + opened.getData());
		capture.finish();

		scan(main, "{\"function\":\"registerTrade\",\"name\":\"demo\",\"accountID\":1}");
		assertTrue(app.until(() -> "此账号不支持扫描该种类型二维码".equals(alert()), 10000));
	}

	/** Me → common addresses: add one with a city and a point on the map, edit it, pick it as the home filter's place, delete it. */
	@Test
	public void commonAddressesAddEditPickDelete() {
		CustomerMainTabActivity main = me("13800000001");
		Activity list = tap(main, R.id.common_address, CommonAddressActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.common_address_list_view);
		app.pick(rows, list.getString(R.string.add_caption));
		assertTrue(app.top() instanceof CommonAddressEditActivity);
		fillAddress(app.top(), "公司", "上海", "南京东路");
		assertTrue(app.until(() -> app.top() == list, 5000));
		String point = "31.2304,121.4737";
		assertTrue(AppRunner.listed(rows).toString(), AppRunner.listed(rows).contains("公司(上海" + point + ")"));

		app.pick(rows, "公司(上海" + point + ")");
		fillAddress(app.top(), "新公司", "北京", "长安街");
		assertTrue(app.until(() -> app.top() == list, 5000));
		assertTrue(AppRunner.listed(rows).toString(), AppRunner.listed(rows).contains("新公司(北京" + point + ")"));
		assertTrue(!AppRunner.listed(rows).contains("公司(上海" + point + ")"));
		list.finish();
		app.settle(200);

		((TabHost) main.findViewById(R.id.main_tab_host)).setCurrentTab(0);
		app.settle(500);
		main.findViewById(R.id.layout_location).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		app.pick((ListView) popup.getContentView().findViewById(R.id.measureListView), "新公司");
		assertEquals("新公司", ((android.widget.TextView) main.findViewById(R.id.tv_location)).getText().toString());
		assertEquals("北京", AppSession.getInstance().currentAddressInfo.getCityName());

		((TabHost) main.findViewById(R.id.main_tab_host)).setCurrentTab(4);
		app.settle(300);
		Activity again = tap(main, R.id.common_address, CommonAddressActivity.class);
		ListView rows2 = (ListView) again.findViewById(R.id.common_address_list_view);
		assertTrue(app.menu(R.id.action_delete));
		app.settle(200);
		int at = AppRunner.listed(rows2).indexOf("新公司(北京" + point + ")");
		rows2.getChildAt(at).findViewById(R.id.select_input_box).performClick();
		again.findViewById(R.id.delete_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle(200);
		assertTrue(AppRunner.listed(rows2).toString(), !AppRunner.listed(rows2).toString().contains("新公司"));
	}

	/** Me → message notifications: a toggle and the do-not-disturb choice reach the server, which gives them back at the next start. */
	@Test
	public void notificationSettingsAreKeptOnTheServer() throws Exception {
		CustomerMainTabActivity main = me("13800000002");
		Activity settings = tap(main, R.id.msg_notification, NewMessageAdviseSettingsActivity.class);
		// Each setting reads what it sets, do-not-disturb in a row of its own: six labels, none alike.
		List<String> labels = AppRunner.texts((View) settings.findViewById(R.id.do_not_disturb).getParent());
		assertEquals(labels.toString(), 6, new HashSet<>(labels).size());
		ToggleButton sound = (ToggleButton) settings.findViewById(R.id.new_message_sound_toggle);
		int turned = sound.isChecked() ? 0 : 1;
		sound.performClick();
		app.settle(500);
		Activity quiet = tap(settings, R.id.do_not_disturb, FunctionMessageDoNotDisturbActivity.class);
		List<String> choices = AppRunner.texts((View) quiet.findViewById(R.id.do_not_disturb_open_label).getParent());
		assertEquals(choices.toString(), 3, new HashSet<>(choices).size());
		quiet.findViewById(R.id.do_not_disturb_nighttime_open_label).performClick();
		app.settle(1500);
		// The next start signs in with the kept token and gets the settings back.
		com.alibaba.fastjson.JSONObject info = api(new String[1], "account/authenticate", "token", AppSession.getInstance().getAuthToken())
				.getJSONObject("account_infos");
		assertEquals(turned, info.getIntValue("new_msg_sound_flag"));
		assertEquals(2, info.getIntValue("new_msg_donotdisturb_flag"));
	}

	/** A push notification about a paid order, handed to the app's receiver while it shows, asks in a dialog and opens my vouchers. */
	@Test
	public void pushNotificationOpensTheScreenItNames() {
		CustomerMainTabActivity main = me("13800000001");
		Intent push = new Intent("wn.push.NOTIFICATION_ARRIVED").setPackage("com.wn.customer")
				.putExtra("title", "订单").putExtra("description", "订单支付成功")
				.putExtra("customContent", "{\"biz_type\":\"payment\",\"biz_id\":\"T1\"}");
		main.sendBroadcast(push);
		assertTrue(app.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("订单支付成功", ((android.widget.TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.confirm).performClick();
		assertTrue(String.valueOf(app.top()), app.until(() -> app.top() instanceof AccountTicketsActivity, 5000));
		assertEquals(0, app.top().getIntent().getIntExtra("default_index", -1));
	}

	/** WeChat's requests open the app or toast the message's info; its pay results show in a dialog whose confirm closes the screen. */
	@Test
	public void weChatEntriesAnswerRequestsAndPayResults() {
		Intent show = new Intent().setComponent(new ComponentName("com.wn.customer", "com.wn.customer.wxapi.WXEntryActivity"))
				.putExtra("wn.wx.req", "show").putExtra("wn.wx.extInfo", "seckill/201");
		app.start(show);
		assertEquals("seckill/201", ShadowToast.getTextOfLatestToast());
		app.start(new Intent(show).putExtra("wn.wx.req", "get"));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CustomerSplashActivity.class.getName(), opened.getComponent().getClassName());

		String[][] results = {{"0", "微信支付成功", "true"}, {"-2", "微信支付失败", "false"}};
		for (String[] result : results) {
			Activity pay = app.start(new Intent().setComponent(new ComponentName("com.wn.customer", "com.wn.customer.wxapi.WXPayEntryActivity"))
					.putExtra("wn.wx.type", 5).putExtra("wn.wx.errCode", Integer.parseInt(result[0])));
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(result[1], ((android.widget.TextView) dialog.findViewById(R.id.text)).getText().toString());
			dialog.findViewById(R.id.button2).performClick();
			assertTrue(pay.isFinishing());
			assertEquals(Boolean.parseBoolean(result[2]),
					android.preference.PreferenceManager.getDefaultSharedPreferences(pay).getBoolean("isNeedFinish", !Boolean.parseBoolean(result[2])));
		}
	}

	/** Me → share platforms lists each platform unauthorised; asking to authorise one ends as the stand-in cancels it. */
	@Test
	public void sharePlatformAuthorisationFromTheMeTab() {
		Activity auth = tap(me("13800000001"), R.id.share_layer, SharePlatformAuthActivity.class);
		ListView platforms = (ListView) auth.findViewById(R.id.platform_list);
		assertEquals(7, platforms.getAdapter().getCount());
		assertTrue(AppRunner.listed(platforms).toString(), AppRunner.listed(platforms).contains("QQ（未授权）"));
		app.pick(platforms, "QQ（未授权）");
		assertTrue(app.until(() -> "QQ 已取消授权".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	/**
	 * From a shop's page (its item on the home tab), the latest-messages strip lists its messages; one is long-pressed
	 * and saved. Me → favorites lists it with a money message; each opens by its type; one is deleted from the list and
	 * the store.
	 */
	@Test
	public void favoritesListOpenAndDelete() {
		CustomerMainTabActivity main = me("13800000001");
		((TabHost) main.findViewById(R.id.main_tab_host)).setCurrentTab(0);
		app.settle(500);
		ListView feed = ((com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView) main.findViewById(R.id.content_list)).getRefreshableView();
		assertTrue(app.until(() -> AppRunner.listed(feed).contains("进口车厘子500g"), 10000));
		app.pick(feed, "进口车厘子500g");
		assertTrue(String.valueOf(app.top()), app.until(() -> app.top() instanceof CustomerSeckillCommodityActivity, 5000));
		Activity shop = tap(app.top(), R.id.entity_penal, CustomerEntityActivity.class);
		assertTrue(app.until(() -> shop.findViewById(R.id.public_message_panel) != null
				&& shop.findViewById(R.id.public_message_panel).getVisibility() == View.VISIBLE, 10000));
		touch(shop.findViewById(R.id.public_message_pager));
		assertTrue(String.valueOf(app.top()), app.until(() -> app.top() instanceof PublicMessageListActivity, 5000));
		ListView messages = ((com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView) app.top().findViewById(R.id.public_messages_list)).getRefreshableView();
		assertTrue(app.until(() -> AppRunner.listed(messages).contains("新品到店"), 10000));
		for (int i = 0; i < messages.getAdapter().getCount(); i++) {
			View row = messages.getAdapter().getView(i, null, messages);
			if (AppRunner.texts(row).contains("新品到店")) {
				row.performLongClick();
			}
		}
		app.pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_dialog_list), "收藏");
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		app.top().finish();
		shop.finish();
		app.settle(200);
		((TabHost) main.findViewById(R.id.main_tab_host)).setCurrentTab(4);
		app.settle(300);
		// No shop offers a money message: one is put in the app's own store as the saving screen would.
		FavoriteMessage saved = new FavoriteMessage();
		saved.saved_message_id = 7001;
		saved.message_id = 1191;
		saved.entity_id = 101;
		saved.message_type = "cash";
		saved.message_create_date = System.currentTimeMillis() / 1000;
		saved.message_content = "{\"title\":\"cash标题\",\"summary\":\"摘要\",\"template_type\":\"red\",\"images\":[]}";
		SavedMessageDao.getInstance().save(saved);
		Activity favorites = tap(main, R.id.my_favorite, SavedMessageListActivity.class);
		ListView rows = ((com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView) favorites.findViewById(R.id.saved_messages_list)).getRefreshableView();
		assertTrue(app.until(() -> AppRunner.listed(rows).contains("cash标题"), 5000));
		assertTrue(AppRunner.listed(rows).toString(), AppRunner.listed(rows).contains("新品到店"));
		app.pick(rows, "新品到店");
		assertTrue(String.valueOf(app.top()), app.until(() -> app.top() instanceof SlideShowActivity, 5000));
		assertEquals("新品到店", app.top().getIntent().getStringExtra("title"));
		app.top().finish();
		app.settle(200);
		app.pick(rows, "cash标题");
		assertTrue(String.valueOf(app.top()), app.until(() -> app.top() instanceof MoneyMessageActivity, 5000));
		assertEquals("cash标题", app.top().getIntent().getStringExtra("title"));
		app.top().finish();
		app.settle(200);

		assertTrue(app.menu(R.id.action_delete));
		app.settle(200);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (AppRunner.texts(row).contains("cash标题")) {
				row.findViewById(R.id.select_input_box).performClick();
			}
		}
		favorites.findViewById(R.id.delete_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle(300);
		assertTrue(AppRunner.listed(rows).toString(), !AppRunner.listed(rows).contains("cash标题"));
		assertTrue(AppRunner.listed(rows).contains("新品到店"));
		assertEquals(null, SavedMessageDao.getInstance().getMessage(1191));
	}

	/** A do-not-disturb choice made while the one before is being sent reaches the server too (it was dropped). */
	@Test
	public void doNotDisturbChoiceMadeWhileSendingIsKept() throws Exception {
		CustomerMainTabActivity main = me("13800000002");
		Activity settings = tap(main, R.id.msg_notification, NewMessageAdviseSettingsActivity.class);
		Activity quiet = tap(settings, R.id.do_not_disturb, FunctionMessageDoNotDisturbActivity.class);
		quiet.findViewById(R.id.do_not_disturb_nighttime_open_label).performClick();
		// The choice goes out 500 ms after the tap; the next tap comes before its answer is handled.
		Thread.sleep(800);
		shadowOf(Looper.getMainLooper()).idle();
		quiet.findViewById(R.id.do_not_disturb_close_label).performClick();
		app.settle(1500);
		com.alibaba.fastjson.JSONObject info = api(new String[1], "account/authenticate", "token", AppSession.getInstance().getAuthToken())
				.getJSONObject("account_infos");
		assertEquals(0, info.getIntValue("new_msg_donotdisturb_flag"));
	}
}
