package com.wn.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.alibaba.fastjson.JSONObject;
import com.wn.customer.activities.CustomerLandingActivity;
import com.wn.customer.activities.CustomerLoginActivity;
import com.wn.customer.activities.CustomerMainTabActivity;
import com.wn.customer.activities.CustomerMyInterestActivity;
import com.wn.customer.activities.CustomerResetPasswordActivity;
import com.wn.customer.activities.CustomerSettingsActivity;
import com.wn.customer.activities.CustomerSignupActivity;
import com.wn.customer.activities.CustomerSplashActivity;
import com.wn.wnbase.activities.SelectionCityActivity;
import com.wn.wnbase.activities.UserInfoSettingsActivity;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import customer.account.AppSession;
import server.ServerData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends ServerTest {

	private CustomerMainTabActivity launchAsGuest() {
		// A chat log-in still under way from an earlier test would finish after the log-out.
		app.until(() -> XMPPChatManager.getInstance().getLoginStatus() != XMPPChatManager.LoginStatus.DOING_LOGIN, 10000);
		UserAccountManager.logout();
		app.launch();
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity, 10000));
		return (CustomerMainTabActivity) app.top();
	}

	/** Robolectric's TabHost keeps tabs as specs, not views: a tap on a tab is its switch by tag. */
	private void tab(CustomerMainTabActivity main, String tag) {
		((TabHost) main.findViewById(R.id.main_tab_host)).setCurrentTabByTag(tag);
		app.settle(300);
	}

	/** Launches as a guest and logs in from the login screen; ends on the main tab as that user. */
	private CustomerMainTabActivity logIn(String phone, String password) {
		CustomerMainTabActivity guest = launchAsGuest();
		Activity login = app.start(new Intent(guest, CustomerLoginActivity.class));
		type(login, R.id.login_cellphone_input, phone);
		type(login, R.id.login_password_input, password);
		login.findViewById(R.id.login_submit_button).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity && app.top() != guest, 10000));
		return (CustomerMainTabActivity) app.top();
	}

	private final String[] session = new String[1];
	private String lastReply;

	/** Another client of the API server (another device); returns the reply's code. */
	private String post(String path, String... params) throws Exception {
		JSONObject reply = api(session, path, params);
		lastReply = reply.toJSONString();
		return reply.getString("code");
	}

	private static String base64(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/** The app's process ends: its chat connection drops and the in-memory session is gone; the stored account stays. */
	private static void endProcess() {
		XMPPChatManager.getInstance().stopWorking();
		AppSession.getInstance().setHasLogined(false);
	}

	private static void tapDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
	}

	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** A login gate (Me → settings) opens the landing; skip browses on, sign-up and log-in open their screens; a log-in returns to settings. */
	@Test
	public void loginGateLandingLeadsBackToTheGatedScreen() throws Exception {
		String phone = newAccount(session, "654321");
		CustomerMainTabActivity guest = launchAsGuest();
		tab(guest, "me");
		guest.findViewById(R.id.settings).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerLandingActivity, 5000));
		app.top().findViewById(R.id.skip_link).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity && app.top() != guest, 5000));
		CustomerMainTabActivity main = (CustomerMainTabActivity) app.top();
		tab(main, "me");
		main.findViewById(R.id.settings).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerLandingActivity, 5000));
		Activity landing = app.top();
		landing.findViewById(R.id.sign_up_button).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerSignupActivity, 5000));
		app.top().finish();
		app.settle(200);
		landing.findViewById(R.id.log_in_button).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerLoginActivity, 5000));
		Activity login = app.top();
		type(login, R.id.login_cellphone_input, phone);
		type(login, R.id.login_password_input, "654321");
		login.findViewById(R.id.login_submit_button).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerSettingsActivity, 10000));
		assertTrue(landing.isFinishing());
		assertTrue(AppSession.getInstance().hasLogined());
	}

	/** Wrong password shows the server's message, an empty field is refused, the right one logs in to the main tab. */
	@Test
	public void logInWithPhoneAndPassword() throws Exception {
		String phone = newAccount(session, "654321");
		CustomerMainTabActivity main = launchAsGuest();
		Activity login = app.start(new Intent(main, CustomerLoginActivity.class));
		type(login, R.id.login_cellphone_input, phone);
		login.findViewById(R.id.login_submit_button).performClick();
		assertEquals(login.getString(R.string.empty_password), alertMessage());
		type(login, R.id.login_password_input, "999999");
		login.findViewById(R.id.login_submit_button).performClick();
		assertTrue(app.until(() -> "手机号或密码错误".equals(alertMessage()), 10000));
		assertTrue(!AppSession.getInstance().hasLogined());
		type(login, R.id.login_password_input, "654321");
		login.findViewById(R.id.login_submit_button).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity && app.top() != main, 10000));
		assertEquals(phone, AppSession.getInstance().getAccountInfo().getPhone_number());
	}

	/** A second launch logs in again with the stored token; once the server refuses that token, the user is left logged out, chat too. */
	@Test
	public void secondLaunchLogsInWithTheStoredToken() throws Exception {
		String phone = newAccount(session, "654321");
		logIn(phone, "654321");
		String accountId = AppSession.getInstance().getAccountInfo().getAccountId();
		endProcess();
		AppRunner second = new AppRunner();
		second.launch();
		assertTrue(second.until(() -> second.top() instanceof CustomerMainTabActivity, 10000));
		assertTrue(AppSession.getInstance().hasLogined());
		assertEquals(accountId, AppSession.getInstance().getAccountInfo().getAccountId());
		endProcess();
		// A log-in elsewhere replaces the token on the server.
		assertEquals("success", post("account/authenticate", "cellphone_no", phone, "password", base64("654321")));
		AppRunner third = new AppRunner();
		third.launch();
		assertTrue(third.until(() -> !(third.top() instanceof CustomerSplashActivity), 10000));
		assertTrue(!AppSession.getInstance().hasLogined());
		third.settle(2000);
		assertEquals(XMPPChatManager.LoginStatus.NOT_LOGIN, XMPPChatManager.getInstance().getLoginStatus());
	}

	/** Sign up with phone and password, confirm the number, enter the server's SMS code: the account exists and is logged in, its interests and city pickable; a wrong code is refused. */
	@Test
	public void signUpWithSmsCode() throws Exception {
		CustomerMainTabActivity main = launchAsGuest();
		String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
		Activity signUp = app.start(new Intent(main, CustomerSignupActivity.class));
		type(signUp, R.id.phone_number, phone);
		type(signUp, R.id.password, "778899");
		signUp.findViewById(R.id.btn_signup).performClick();
		tapDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.until(() -> signUp.findViewById(R.id.verify_code_input) != null, 10000));
		type(signUp, R.id.verify_code_input, "0000".equals(server.lastSmsCode(phone)) ? "1111" : "0000");
		assertTrue(app.menu(R.id.action_done));
		assertTrue(app.until(() -> "验证码错误".equals(alertMessage()), 10000));
		type(signUp, R.id.verify_code_input, server.lastSmsCode(phone));
		assertTrue(app.menu(R.id.action_done));
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity && app.top() != main, 10000));
		assertTrue(AppSession.getInstance().hasLogined());
		// The account's country names the category and city lists: Me → 兴趣分类 lists them, Me → 个人信息 → 城市 picks one.
		CustomerMainTabActivity signedUp = (CustomerMainTabActivity) app.top();
		tab(signedUp, "me");
		signedUp.findViewById(R.id.my_interest_category_panel).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerMyInterestActivity, 5000));
		assertTrue(((ListView) app.top().findViewById(R.id.my_interest_category_list)).getCount() > 0);
		app.top().finish();
		signedUp.findViewById(R.id.person).performClick();
		assertTrue(app.until(() -> app.top() instanceof UserInfoSettingsActivity, 5000));
		((ListView) app.top().findViewById(R.id.user_info_list)).performItemClick(null, 3, 3);
		assertTrue(app.until(() -> app.top() instanceof SelectionCityActivity, 5000));
		((ListView) app.top().findViewById(R.id.country_lvcountry)).performItemClick(null, 0, 0);
		assertTrue(app.menu(R.id.action_done));
		assertTrue(app.until(() -> !TextUtils.isEmpty(AppSession.getInstance().getAccountInfo().getCityCode()), 10000));
		session[0] = null;
		assertEquals("success", post("account/authenticate", "cellphone_no", phone, "password", base64("778899")));
	}

	/** Reset the password by phone and SMS code; the new password logs in, the old one no longer does. */
	@Test
	public void resetPasswordBySmsCode() throws Exception {
		String phone = newAccount(session, "654321");
		CustomerMainTabActivity main = launchAsGuest();
		Activity login = app.start(new Intent(main, CustomerLoginActivity.class));
		login.findViewById(R.id.login_forget_password_link).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerResetPasswordActivity, 5000));
		Activity reset = app.top();
		type(reset, R.id.reset_passord_phone_edittext, phone);
		assertTrue(app.menu(R.id.action_done));
		tapDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.until(() -> reset.findViewById(R.id.sms_code_input) != null, 10000));
		type(reset, R.id.sms_code_input, server.lastSmsCode(phone));
		assertTrue(app.menu(R.id.action_done));
		assertTrue(app.until(() -> reset.findViewById(R.id.reset_password_edittext) != null, 10000));
		type(reset, R.id.reset_password_edittext, "246810");
		type(reset, R.id.reset_password_repeat_edittext, "246810");
		assertTrue(app.menu(R.id.action_done));
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity && app.top() != main, 10000));
		session[0] = null;
		assertEquals("success", post("account/authenticate", "cellphone_no", phone, "password", base64("246810")));
		assertEquals("invalid_password", post("account/authenticate", "cellphone_no", phone, "password", base64("654321")));
	}

	/** Settings finds no update and logs out to the landing screen, the stored token gone. */
	@Test
	public void settingsChecksForUpdateAndLogsOut() throws Exception {
		CustomerMainTabActivity main = logIn(newAccount(session, "654321"), "654321");
		tab(main, "me");
		main.findViewById(R.id.settings).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerSettingsActivity, 5000));
		Activity settings = app.top();
		settings.findViewById(R.id.update_version).performClick();
		app.settle(300);
		assertTrue(app.top() == settings);
		settings.findViewById(R.id.button_logout).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerLandingActivity, 5000));
		assertTrue(!AppSession.getInstance().hasLogined());
		assertEquals(null, AppSession.getInstance().getAuthToken());
	}

	/** Whether the app is signed in to chat as the account now logged in. */
	private static boolean chatsAsCurrentUser() {
		String user = AppSession.getInstance().getAccountInfo().getAccountId() + "_customer@";
		return XMPPChatManager.getInstance().connection != null && XMPPChatManager.getInstance().connection.isAuthenticated()
				&& XMPPChatManager.getInstance().connection.getUser().startsWith(user);
	}

	/** A log-in of the same account on another device sends the user to the landing screen, told why. */
	@Test
	public void logInElsewhereForcesLogout() throws Exception {
		String phone = newAccount(session, "654321");
		logIn(phone, "654321");
		assertTrue(app.until(AccountJobsTest::chatsAsCurrentUser, 15000));
		session[0] = null;
		assertEquals("success", post("account/authenticate", "cellphone_no", phone, "password", base64("654321")));
		assertTrue(app.until(() -> app.top() instanceof CustomerLandingActivity, 10000));
		assertTrue(!AppSession.getInstance().hasLogined());
		assertEquals(app.top().getString(R.string.another_device_login), alertMessage());
	}

	/** Writes a small JPEG where another app (camera, crop) was asked to put its picture. */
	private static void writeImage(Uri where) throws Exception {
		File file = new File(where.getPath());
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** A new nickname, city and avatar (camera, then crop) reach the server and the Me tab. */
	@Test
	public void editNicknameCityAndAvatar() throws Exception {
		String phone = newAccount(session, "654321");
		CustomerMainTabActivity main = logIn(phone, "654321");
		tab(main, "me");
		main.findViewById(R.id.person).performClick();
		assertTrue(app.until(() -> app.top() instanceof UserInfoSettingsActivity, 5000));
		Activity profile = app.top();
		ListView rows = profile.findViewById(R.id.user_info_list);
		rows.performItemClick(null, 1, 1);
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) nameDialog.findViewById(R.id.user_name)).setText("小岛");
		nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(app.until(() -> "小岛".equals(AppSession.getInstance().getAccountInfo().getUserName()), 10000));
		rows.performItemClick(null, 3, 3);
		assertTrue(app.until(() -> app.top() instanceof SelectionCityActivity, 5000));
		Activity cities = app.top();
		((EditText) cities.findViewById(R.id.filter_edit)).setText("杭州");
		ListView cityRows = cities.findViewById(R.id.country_lvcountry);
		cityRows.performItemClick(null, 0, 0);
		assertTrue(app.menu(R.id.action_done));
		assertTrue(app.until(() -> app.top() == profile && "杭州".equals(AppSession.getInstance().getAccountInfo().getCityCode()), 10000));
		// The avatar: the camera app, then the crop app, each answered as that app would.
		shadowOf(profile.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		rows.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(app.until(() -> app.outsideRequest() != null, 5000));
		writeImage(app.outsideRequest().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		app.answerOutside(Activity.RESULT_OK, null);
		assertTrue(app.until(() -> app.outsideRequest() != null && "com.android.camera.action.CROP".equals(app.outsideRequest().getAction()), 5000));
		writeImage(app.outsideRequest().getParcelableExtra("output"));
		app.answerOutside(Activity.RESULT_OK, new Intent());
		// After the upload the app asks for the stored avatar 2 s later on the main looper's clock.
		app.settle(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(app.until(() -> !TextUtils.isEmpty(AppSession.getInstance().getAccountInfo().getAvatarName()), 10000));
		String avatar = AppSession.getInstance().getAccountInfo().getAvatarName();
		profile.finish();
		tab(main, "Search");
		tab(main, "me");
		assertTrue(AppRunner.texts(main.getWindow().getDecorView()).contains("小岛"));
		// What the server holds, as another device logging in sees it.
		session[0] = null;
		assertEquals("success", post("account/authenticate", "cellphone_no", phone, "password", base64("654321")));
		assertTrue(lastReply.contains("\"user_name\":\"小岛\"") && lastReply.contains("\"city\":\"杭州\"")
				&& lastReply.contains("\"avatar_name\":\"" + avatar + "\""));
	}

	/** Sign-up refuses an empty password before asking the server, and shows the server's refusal of a registered phone. */
	@Test
	public void signUpRefusesEmptyPasswordAndRegisteredPhone() throws Exception {
		String phone = newAccount(session, "654321");
		CustomerMainTabActivity main = launchAsGuest();
		Activity signUp = app.start(new Intent(main, CustomerSignupActivity.class));
		type(signUp, R.id.phone_number, phone);
		signUp.findViewById(R.id.btn_signup).performClick();
		assertEquals(signUp.getString(R.string.empty_password), alertMessage());
		type(signUp, R.id.password, "778899");
		signUp.findViewById(R.id.btn_signup).performClick();
		tapDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.until(() -> "该手机号已注册".equals(alertMessage()), 10000));
		assertEquals(null, signUp.findViewById(R.id.verify_code_input));
	}

	/** Password reset: an unknown phone and a wrong code show the server's refusal; a code not of four digits and bad new passwords are refused on the spot. */
	@Test
	public void resetPasswordRefusals() throws Exception {
		CustomerMainTabActivity main = launchAsGuest();
		Activity reset = app.start(new Intent(main, CustomerResetPasswordActivity.class));
		type(reset, R.id.reset_passord_phone_edittext, "13611112222");
		assertTrue(app.menu(R.id.action_done));
		tapDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.until(() -> "重置密码失败该手机号未注册".equals(ShadowToast.getTextOfLatestToast()), 10000));
		String phone = newAccount(session, "654321");
		type(reset, R.id.reset_passord_phone_edittext, phone);
		assertTrue(app.menu(R.id.action_done));
		tapDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.until(() -> reset.findViewById(R.id.sms_code_input) != null, 10000));
		type(reset, R.id.sms_code_input, "123");
		assertTrue(!app.menu(R.id.action_done));
		String wrong = "0000".equals(server.lastSmsCode(phone)) ? "1111" : "0000";
		type(reset, R.id.sms_code_input, wrong);
		assertTrue(app.menu(R.id.action_done));
		assertTrue(app.until(() -> "重置密码失败验证码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
		type(reset, R.id.sms_code_input, wrong + "1");
		assertTrue(app.menu(R.id.action_done));
		assertEquals(reset.getString(R.string.sms_code_must_be_6), alertMessage());
		type(reset, R.id.sms_code_input, server.lastSmsCode(phone));
		assertTrue(app.menu(R.id.action_done));
		assertTrue(app.until(() -> reset.findViewById(R.id.reset_password_edittext) != null, 10000));
		type(reset, R.id.reset_password_edittext, "12345");
		type(reset, R.id.reset_password_repeat_edittext, "12345");
		assertTrue(app.menu(R.id.action_done));
		assertEquals(reset.getString(R.string.password_more_than), alertMessage());
		type(reset, R.id.reset_password_edittext, "246810");
		type(reset, R.id.reset_password_repeat_edittext, "246811");
		assertTrue(app.menu(R.id.action_done));
		assertEquals(reset.getString(R.string.password_not_match), alertMessage());
		app.settle(500);
		session[0] = null;
		assertEquals("success", post("account/authenticate", "cellphone_no", phone, "password", base64("654321")));
	}

	/** Leaving the login screen without logging in leaves the landing open and the gated screen closed. */
	@Test
	public void abandonedLoginKeepsTheGateShut() {
		CustomerMainTabActivity main = launchAsGuest();
		tab(main, "me");
		main.findViewById(R.id.settings).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerLandingActivity, 5000));
		Activity landing = app.top();
		landing.findViewById(R.id.log_in_button).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerLoginActivity, 5000));
		app.top().onBackPressed();
		assertTrue(app.until(() -> app.top() == landing, 5000));
		app.settle(300);
		assertTrue(app.top() == landing && !landing.isFinishing());
		assertTrue(!AppSession.getInstance().hasLogined());
	}

	/** After a log-out and browsing as a guest, chat follows the next account that logs in, not the one logged out. */
	@Test
	public void chatFollowsTheNextAccountAfterLogout() throws Exception {
		String second = newAccount(session, "654321");
		CustomerMainTabActivity main = logIn(newAccount(session, "654321"), "654321");
		assertTrue(app.until(AccountJobsTest::chatsAsCurrentUser, 15000));
		tab(main, "me");
		main.findViewById(R.id.settings).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerSettingsActivity, 5000));
		app.top().findViewById(R.id.button_logout).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerLandingActivity, 5000));
		app.top().findViewById(R.id.skip_link).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity && app.top() != main, 5000));
		app.settle(2000);
		Activity login = app.start(new Intent(app.top(), CustomerLoginActivity.class));
		type(login, R.id.login_cellphone_input, second);
		type(login, R.id.login_password_input, "654321");
		login.findViewById(R.id.login_submit_button).performClick();
		assertTrue(app.until(() -> AppSession.getInstance().hasLogined(), 10000));
		assertTrue(app.until(AccountJobsTest::chatsAsCurrentUser, 15000));
	}

	/** A chat log-in that the chat host refuses (it has no chat account for this buyer) is tried again every two seconds, not ever more often. */
	@Test
	public void refusedChatLoginIsRetriedEveryTwoSeconds() {
		AtomicInteger tries = new AtomicInteger();
		ConnectionCreationListener counter = connection -> tries.incrementAndGet();
		logIn(ServerData.newBuyer(server, 0).getString("cellphone_no"), "123456");
		Connection.addConnectionCreationListener(counter);
		app.settle(10000);
		Connection.removeConnectionCreationListener(counter);
		assertTrue(tries + " tries", tries.get() <= 6);
	}
}
