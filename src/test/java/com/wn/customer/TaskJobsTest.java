package com.wn.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.alibaba.fastjson.JSONObject;
import com.wn.customer.activities.CustomerLandingActivity;
import com.wn.customer.activities.CustomerLoginActivity;
import com.wn.customer.activities.CustomerMainTabActivity;
import com.wn.wnbase.activities.paihuo.CommonHuoDetailActivity;
import com.wn.wnbase.activities.paihuo.LabelManagerActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.paihuo.entry.HelpEntry;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import server.ServerData;

/** The task market, as a poster (派活, tab 1) and a worker (抢活, tab 2). */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest extends ServerTest {
	/** The wallet that funds the poster: the seeded account 1, used directly only, never by the app. */
	private static final String BANK = "13800000001";
	/**
	 * Fresh accounts for the two sides (chat sessions of the seeded accounts are shared with other runs):
	 * the poster gets 300 through a finished task of its own, the worker has an empty wallet.
	 */
	private static String POSTER;
	private static String WORKER;
	/** The place LocationTracker reports, where the app user stands. */
	private static final double LAT = 31.2304;
	private static final double LNG = 121.4737;

	/** The other side of a job, talking to the server directly: one session per phone. */
	private static final Map<String, String[]> sessions = new HashMap<>();

	private static JSONObject as(String phone, String path, String... namesAndValues) throws Exception {
		if (!sessions.containsKey(phone)) {
			sessions.put(phone, new String[1]);
			api(sessions.get(phone), "account/authenticate", "cellphone_no", phone, "password", "123456");
		}
		return api(sessions.get(phone), path, namesAndValues);
	}

	/** A task the other account posts at lat/lng with a fixed reward; returns its id. */
	private static String posted(String phone, String content, double lat, double lng, String price) throws Exception {
		JSONObject o = as(phone, "help/create", "help_content", content, "help_category_code", "3", "help_address", "测试地址",
				"help_lat", "" + lat, "help_lon", "" + lng, "help_reward_mode", "1", "help_price", price,
				"help_distance_range", "5000", "help_time_range", "24");
		assertEquals(o.toJSONString(), "success", o.getString("code"));
		return o.getString("help_id");
	}

	/**
	 * Starts logged out, with both sides' direct sessions open: a password login sends "force_logout"
	 * over chat to the account's sessions online then, so the app's old chat session is gone first.
	 */
	@Before
	public void loggedOut() throws Exception {
		if (AppSession.getInstance().hasLogined()) {
			UserAccountManager.logout();
			Thread.sleep(3000);
		}
		HttpDataManager.resetSession();
		if (POSTER == null) {
			POSTER = signedUp();
			WORKER = signedUp();
			String helpId = posted(BANK, "开户资金", LAT, LNG, "300");
			as(POSTER, "help/signup", "help_id", helpId, "offer_price", "300");
			String applicantId = as(BANK, "help/queryapplicants", "help_id", helpId).getJSONArray("ta_applicants").getJSONObject(0).getString("applicant_id");
			as(BANK, "help/payment", "trade_no", as(BANK, "help/assign", "applicant_id", applicantId, "assign_price", "300").getString("trade_no"));
			as(POSTER, "help/accept", "applicant_id", applicantId);
			assertEquals("success", as(BANK, "help/complete", "applicant_id", applicantId).getString("code"));
		}
	}

	/** A new account, signed up by SMS code with the password 123456; returns its phone. */
	private static String signedUp() throws Exception {
		String[] session = new String[1];
		String phone = newAccount(session, "123456");
		sessions.put(phone, session);
		return phone;
	}

	/** From the launcher, opens main tab `tab` (1 post, 2 take) as a user would, logging in with the phone at its gate. */
	private CustomerMainTabActivity tabAs(int tab, String phone) throws Exception {
		app.launch();
		await(app.until(() -> app.top() instanceof CustomerMainTabActivity, 10000));
		CustomerMainTabActivity main = (CustomerMainTabActivity) app.top();
		// Robolectric's TabHost shadow keeps no indicator views: a tap on a tab is setCurrentTab.
		TabHost host = (TabHost) main.findViewById(R.id.main_tab_host);
		host.setCurrentTab(tab);
		await(app.until(() -> app.top() instanceof CustomerLandingActivity, 5000));
		app.top().findViewById(R.id.log_in_button).performClick();
		await(app.until(() -> app.top() instanceof CustomerLoginActivity, 5000));
		Activity login = app.top();
		((EditText) login.findViewById(R.id.login_cellphone_input)).setText(phone);
		((EditText) login.findViewById(R.id.login_password_input)).setText("123456");
		login.findViewById(R.id.login_submit_button).performClick();
		await(app.until(() -> app.top() == main, 10000));
		app.settle(300);
		if (tab == 2 && host.getCurrentTab() != 2) {
			// First use: the tip sheet; its "抢活赚钱" button goes on to the tab.
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_qianghuozhuanqian).performClick();
		} else if (tab == 2) {
			// The list asked before the login and stays empty: the user taps away and back.
			host.setCurrentTab(0);
			host.setCurrentTab(2);
		}
		app.settle(300);
		assertEquals(tab, host.getCurrentTab());
		return main;
	}

	/** Fails with what the screen shows when a wait ran out. */
	private void await(boolean held) {
		assertTrue(app.top() + " " + texts(app.top()) + " toast " + ShadowToast.getTextOfLatestToast(), held);
	}

	private static void writeImage(Uri where) throws Exception {
		File file = new File(where.getPath());
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static List<String> texts(Activity activity) {
		return AppRunner.texts(activity.getWindow().getDecorView());
	}

	private static boolean shows(Activity activity, String text) {
		return texts(activity).stream().anyMatch(t -> t.contains(text));
	}

	/** The shown button that reads the text, found as a user finds it. */
	private static View button(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.stream().filter(v -> v instanceof Button && text.contentEquals(((Button) v).getText()))
				.findFirst().orElseThrow(() -> new AssertionError(text + " not among " + texts(activity)));
	}

	/** The row of the task list whose task has the content, or -1. */
	private static int rowOf(ListView list, String content) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof HelpEntry && content.equals(((HelpEntry) item).getHelp_content())) {
				return i;
			}
		}
		return -1;
	}

	private static boolean listed(ListView list, String content) {
		return rowOf(list, content) >= 0;
	}

	/** Taps the row of the task list whose task has the content; false if there is none. */
	private static boolean tapTask(ListView list, String content) {
		int row = rowOf(list, content);
		return row >= 0 && list.performItemClick(null, row, row) | true;
	}

	/** Taps the label chip with the text among the children of the group with the id. */
	private static void tapChip(Activity activity, int groupId, String text) {
		android.view.ViewGroup group = (android.view.ViewGroup) activity.findViewById(groupId);
		for (int i = 0; i < group.getChildCount(); i++) {
			View chip = group.getChildAt(i);
			if (chip instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) chip).getText())) {
				chip.performClick();
				return;
			}
		}
		throw new AssertionError(text + " not among " + AppRunner.texts(group));
	}

	private static List<String> chips(Activity activity, int groupId) {
		return AppRunner.texts(activity.findViewById(groupId));
	}

	/** Nearby tasks within the chosen radius, followed labels kept by the server, applying with a price and message. */
	@Test
	public void workerFindsNearbyTaskFollowsLabelsAndApplies() throws Exception {
		String content = "疏通下水道 " + System.nanoTime();
		String helpId = posted(POSTER, content, LAT + 0.0135, LNG, "30"); // about 1.5 km north
		CustomerMainTabActivity main = tabAs(2, WORKER);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.huoList)).getRefreshableView();
		await(app.until(() -> listed(list, content), 10000));

		// Radius: 1 km leaves the task out, 2 km brings it back.
		main.findViewById(R.id.setDistance).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		app.settle(2000);
		assertFalse(listed(list, content));
		main.findViewById(R.id.setDistance).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		await(app.until(() -> listed(list, content), 10000));

		// Labels: follow 保洁, then drop it again; the label screen reads back what the server keeps.
		main.findViewById(R.id.setLabels).performClick();
		await(app.until(() -> app.top() instanceof LabelManagerActivity && chips(app.top(), R.id.label_system).contains("保洁"), 10000));
		Activity labels = app.top();
		tapChip(labels, R.id.label_system, "保洁");
		tapChip(labels, R.id.label_system, "维修");
		assertTrue(app.menu(R.id.action_done));
		await(app.until(() -> app.top() == main, 10000));
		main.findViewById(R.id.setLabels).performClick();
		await(app.until(() -> app.top() instanceof LabelManagerActivity && chips(app.top(), R.id.label_my).contains("保洁"), 10000));
		labels = app.top();
		assertTrue(chips(labels, R.id.label_my).contains("维修"));
		tapChip(labels, R.id.label_my, "保洁");
		assertTrue(app.menu(R.id.action_done));
		await(app.until(() -> app.top() == main, 10000));
		main.findViewById(R.id.setLabels).performClick();
		await(app.until(() -> app.top() instanceof LabelManagerActivity && chips(app.top(), R.id.label_my).contains("维修"), 10000));
		assertFalse(chips(app.top(), R.id.label_my).contains("保洁"));
		app.top().finish();
		await(app.until(() -> app.top() == main, 5000));

		// Apply: open the task, sign up with a price and a message.
		await(app.until(() -> listed(list, content), 10000));
		assertTrue(tapTask(list, content));
		await(app.until(() -> app.top() instanceof CommonHuoDetailActivity && shows(app.top(), "我要报名"), 10000));
		Activity detail = app.top();
		detail.findViewById(R.id.operate_2).performClick();
		Dialog signup = ShadowDialog.getLatestDialog();
		((EditText) signup.findViewById(R.id.price)).setText("28");
		((EditText) signup.findViewById(R.id.message)).setText("一小时内到");
		signup.findViewById(R.id.confirm).performClick();
		await(app.until(() -> ShadowDialog.getLatestDialog() != signup && ShadowDialog.getLatestDialog().isShowing(), 10000));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		await(app.until(() -> shows(detail, "你已报名成功"), 10000));
		JSONObject applicant = as(POSTER, "help/queryapplicants", "help_id", helpId).getJSONArray("ta_applicants").getJSONObject(0);
		assertEquals("28", applicant.getString("offer_price"));
		assertEquals("一小时内到", applicant.getString("applicant_comment"));
	}

	/** Posting a task with place, label, description, a photo, a voice note and a reward; the reward is held from the wallet. */
	@Test
	public void posterPostsTaskWithRewardHeldFromWallet() throws Exception {
		System.setProperty("wn.location.city", "上海");
		double before = as(POSTER, "account/querymyaccount").getDoubleValue("account_balance_total");
		CustomerMainTabActivity main = tabAs(1, POSTER);
		await(app.until(() -> shows(main, "个商家和"), 10000));
		main.findViewById(R.id.pahuo).performClick();
		await(app.until(() -> app.top() instanceof LabelManagerActivity && chips(app.top(), R.id.label_system).contains("维修"), 10000));
		tapChip(app.top(), R.id.label_system, "维修");
		assertTrue(app.menu(R.id.action_done));
		await(app.until(() -> app.top() instanceof com.wn.wnbase.activities.paihuo.PaihuoFenxiangCreateActivity, 10000));
		Activity create = app.top();
		String content = "换灯泡 " + System.nanoTime();
		((EditText) create.findViewById(R.id.publish_detail_content)).setText(content);
		button(create, "悬赏").performClick();
		((EditText) create.findViewById(R.id.publish_reward_price)).setText("25");
		// A photo from the camera, cropped.
		shadowOf(create.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		android.view.ViewGroup row = (android.view.ViewGroup) ((android.view.ViewGroup) create.findViewById(R.id.publish_imgs)).getChildAt(0);
		row.getChildAt(row.getChildCount() - 1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		await(app.until(() -> app.outsideRequest() != null, 5000));
		writeImage(app.outsideRequest().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		app.answerOutside(Activity.RESULT_OK, null);
		await(app.until(() -> app.outsideRequest() != null && "com.android.camera.action.CROP".equals(app.outsideRequest().getAction()), 5000));
		writeImage(app.outsideRequest().getParcelableExtra("output"));
		app.answerOutside(Activity.RESULT_OK, new Intent());
		await(app.until(() -> ((android.view.ViewGroup) ((android.view.ViewGroup) create.findViewById(R.id.publish_imgs)).getChildAt(0)).getChildCount() == 2, 5000));
		// A voice note: press, speak, release.
		View voice = create.findViewById(R.id.publish_voice);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		app.settle(1500);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		await(app.until(() -> create.findViewById(R.id.audio_file_list).isShown(), 5000));
		assertTrue(app.menu(R.id.action_complete));
		await(app.until(() -> app.top() instanceof CommonHuoDetailActivity && shows(app.top(), content), 10000));
		assertEquals(before - 25, as(POSTER, "account/querymyaccount").getDoubleValue("account_balance_total"), 0.001);
		JSONObject help = as(POSTER, "help/searchmyhelp").getJSONArray("helps").getJSONObject(0);
		assertEquals(content, help.getString("help_content"));
		assertEquals(1, help.getJSONArray("help_images").size());
		assertFalse(help.getString("help_audio").isEmpty());
	}

	/** A reward beyond the balance is refused by the server and the screen shows the top-up hint; lowered, the task is posted. */
	@Test
	public void postingRewardBeyondBalanceShowsTopUpHint() throws Exception {
		System.setProperty("wn.location.city", "上海");
		CustomerMainTabActivity main = tabAs(1, POSTER);
		main.findViewById(R.id.pahuo).performClick();
		await(app.until(() -> app.top() instanceof LabelManagerActivity && chips(app.top(), R.id.label_system).contains("跑腿"), 10000));
		tapChip(app.top(), R.id.label_system, "跑腿");
		assertTrue(app.menu(R.id.action_done));
		await(app.until(() -> app.top() instanceof com.wn.wnbase.activities.paihuo.PaihuoFenxiangCreateActivity, 10000));
		Activity create = app.top();
		String content = "搬个柜子 " + System.nanoTime();
		((EditText) create.findViewById(R.id.publish_detail_content)).setText(content);
		button(create, "悬赏").performClick();
		((EditText) create.findViewById(R.id.publish_reward_price)).setText("100000");
		int before = as(POSTER, "help/searchmyhelp").getJSONArray("helps").size();
		assertTrue(app.menu(R.id.action_complete));
		await(app.until(() -> "余额不足，请充值！".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(create, app.top());
		assertEquals(before, as(POSTER, "help/searchmyhelp").getJSONArray("helps").size());
		((EditText) create.findViewById(R.id.publish_reward_price)).setText("1");
		assertTrue(app.menu(R.id.action_complete));
		await(app.until(() -> app.top() instanceof CommonHuoDetailActivity && shows(app.top(), content), 10000));
	}

	/** My posted task: its applicant, assigning at a price, paying the reward, confirming completion, rating the worker. */
	@Test
	public void posterAssignsPaysConfirmsAndRatesWorker() throws Exception {
		String content = "组装书架 " + System.nanoTime();
		String helpId = posted(POSTER, content, LAT + 0.001, LNG, "20");
		assertEquals("success", as(WORKER, "help/signup", "help_id", helpId, "offer_price", "18", "applicant_comment", "我来",
				"applicant_lat", "" + LAT, "applicant_lon", "" + LNG).getString("code"));
		double before = as(POSTER, "account/querymyaccount").getDoubleValue("account_balance_total");
		CustomerMainTabActivity main = tabAs(1, POSTER);
		assertTrue(app.menu(R.id.action_pahuo_list));
		await(app.until(() -> app.top() instanceof com.wn.wnbase.activities.paihuo.CommonHuoActivity, 5000));
		ListView list = ((PullToRefreshListView) app.top().findViewById(R.id.pahuoList)).getRefreshableView();
		await(app.until(() -> listed(list, content), 10000));
		assertTrue(tapTask(list, content));
		await(app.until(() -> app.top() instanceof CommonHuoDetailActivity && shows(app.top(), "参与报名人数(1)"), 10000));
		Activity detail = app.top();
		((android.view.ViewGroup) detail.findViewById(R.id.participants)).getChildAt(0).performClick();
		await(app.until(() -> app.top() instanceof com.wn.wnbase.activities.paihuo.ApplicantDetailActivity
				&& app.top().findViewById(R.id.operate) != null && app.top().findViewById(R.id.operate).isShown(), 10000));
		Activity applicant = app.top();
		applicant.findViewById(R.id.operate).performClick();
		Dialog assign = ShadowDialog.getLatestDialog();
		((EditText) assign.findViewById(R.id.final_price)).setText("22");
		assign.findViewById(R.id.confirm).performClick();
		await(app.until(() -> app.top() instanceof com.wn.wnbase.activities.CommonOrderPayActivity, 10000));
		Activity pay = app.top();
		((android.widget.RadioGroup) pay.findViewById(R.id.order_pay_type)).check(R.id.order_pay_type_coin);
		pay.findViewById(R.id.confirm_pay).performClick();
		await(app.until(() -> app.top() == applicant, 10000));
		// The held 20 counts towards the price of 22: 2 more leave the wallet.
		assertEquals(before - 2, as(POSTER, "account/querymyaccount").getDoubleValue("account_balance_total"), 0.001);
		String applicantId = as(POSTER, "help/queryapplicants", "help_id", helpId).getJSONArray("ta_applicants").getJSONObject(0).getString("applicant_id");
		assertEquals("success", as(WORKER, "help/accept", "applicant_id", applicantId).getString("code"));

		// Back on the task: confirm the work is done, then rate the worker.
		applicant.finish();
		await(app.until(() -> app.top() == detail && shows(detail, "确定任务完成"), 10000));
		detail.findViewById(R.id.operate).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		await(app.until(() -> shows(detail, "去评价"), 10000));
		assertEquals("3", as(POSTER, "help/queryhelpdetail", "help_id", helpId).getJSONObject("help").getString("help_status"));
		android.view.ViewGroup participant = (android.view.ViewGroup) ((android.view.ViewGroup) detail.findViewById(R.id.participants)).getChildAt(0);
		participant.findViewById(R.id.evaluate).performClick();
		Dialog rate = ShadowDialog.getLatestDialog();
		((android.widget.RatingBar) rate.findViewById(R.id.stars)).setRating(4);
		((EditText) rate.findViewById(R.id.evaluate)).setText("装得很结实");
		rate.findViewById(R.id.confirm).performClick();
		await(app.until(() -> shows(detail, "看评价"), 10000));
		JSONObject rating = as(POSTER, "help/queryassigncomment", "applicant_id", applicantId).getJSONArray("assign_comments").getJSONObject(0);
		assertEquals("装得很结实", rating.getString("comment_content"));
		assertEquals(4.0, rating.getDoubleValue("comment_star"), 0.001);
	}

	/** A task of the poster that the worker signed up for and got assigned at the price, paid; returns {help id, applicant id}. */
	private static String[] assigned(String content, String price) throws Exception {
		String helpId = posted(POSTER, content, LAT + 0.002, LNG, price);
		as(WORKER, "help/signup", "help_id", helpId, "offer_price", price, "applicant_comment", "马上到");
		String applicantId = as(POSTER, "help/queryapplicants", "help_id", helpId).getJSONArray("ta_applicants").getJSONObject(0).getString("applicant_id");
		JSONObject trade = as(POSTER, "help/assign", "applicant_id", applicantId, "assign_price", price);
		assertEquals("success", as(POSTER, "help/payment", "trade_no", trade.getString("trade_no")).getString("code"));
		return new String[] {helpId, applicantId};
	}

	/** Opens the worker's "my grabbed tasks" list from tab 2 and the task with the content in it. */
	private Activity myGrabbedTask(String content) throws Exception {
		tabAs(2, WORKER);
		assertTrue(app.menu(R.id.action_qianghuo_list));
		await(app.until(() -> app.top() instanceof com.wn.wnbase.activities.paihuo.CommonHuoActivity, 5000));
		ListView list = ((PullToRefreshListView) app.top().findViewById(R.id.pahuoList)).getRefreshableView();
		await(app.until(() -> listed(list, content), 10000));
		assertTrue(tapTask(list, content));
		await(app.until(() -> app.top() instanceof CommonHuoDetailActivity && shows(app.top(), content), 10000));
		return app.top();
	}

	/** The worker accepts an assignment from the list of grabbed tasks and, once it is confirmed done, rates the poster. */
	@Test
	public void workerAcceptsAssignmentAndRatesPoster() throws Exception {
		String content = "代取干洗衣物 " + System.nanoTime();
		String[] ids = assigned(content, "16");
		Activity detail = myGrabbedTask(content);
		await(app.until(() -> shows(detail, "将活指派给了你"), 10000));
		button(detail, "接受指派").performClick();
		await(app.until(() -> shows(detail, "已将悬赏支付到平台"), 10000));
		assertEquals("4", as(POSTER, "help/queryapplicantdetail", "applicant_id", ids[1]).getJSONObject("applicant").getString("applicant_status"));
		assertEquals("success", as(POSTER, "help/complete", "applicant_id", ids[1]).getString("code"));

		detail.finish();
		await(app.until(() -> app.top() instanceof com.wn.wnbase.activities.paihuo.CommonHuoActivity, 5000));
		ListView list = ((PullToRefreshListView) app.top().findViewById(R.id.pahuoList)).getRefreshableView();
		await(app.until(() -> listed(list, content), 10000));
		assertTrue(tapTask(list, content));
		await(app.until(() -> app.top() instanceof CommonHuoDetailActivity && app.top() != detail && shows(app.top(), content), 10000));
		Activity done = app.top();
		await(app.until(() -> shows(done, "已确认任务完成,请评价"), 10000));
		done.findViewById(R.id.operate_2).performClick();
		Dialog rate = ShadowDialog.getLatestDialog();
		((android.widget.RatingBar) rate.findViewById(R.id.stars)).setRating(5);
		((EditText) rate.findViewById(R.id.evaluate)).setText("爽快付款");
		rate.findViewById(R.id.confirm).performClick();
		await(app.until(() -> shows(done, "爽快付款"), 10000));
		JSONObject rating = as(WORKER, "help/querygrabandassigndetail", "help_id", ids[0]).getJSONObject("help").getJSONArray("grab_comments").getJSONObject(0);
		assertEquals(5.0, rating.getDoubleValue("comment_star"), 0.001);
	}

	/** Turning an assignment down gives the poster the held reward back and reopens the task. */
	@Test
	public void workerRejectsAssignmentAndRewardGoesBack() throws Exception {
		double before = as(POSTER, "account/querymyaccount").getDoubleValue("account_balance_total");
		String content = "搬运纸箱 " + System.nanoTime();
		String[] ids = assigned(content, "16");
		assertEquals(before - 16, as(POSTER, "account/querymyaccount").getDoubleValue("account_balance_total"), 0.001);
		Activity detail = myGrabbedTask(content);
		await(app.until(() -> shows(detail, "将活指派给了你"), 10000));
		button(detail, "拒绝指派").performClick();
		await(app.until(() -> shows(detail, "您已拒绝了"), 10000));
		assertEquals(before, as(POSTER, "account/querymyaccount").getDoubleValue("account_balance_total"), 0.001);
		assertEquals("1", as(POSTER, "help/queryhelpdetail", "help_id", ids[0]).getJSONObject("help").getString("help_status"));
		assertEquals("6", as(POSTER, "help/queryapplicantdetail", "applicant_id", ids[1]).getJSONObject("applicant").getString("applicant_status"));
	}

	/** The inbox lists the sign-up the server holds for the poster; the item opens that applicant of the task. */
	@Test
	public void posterOpensSignupFromNotificationsInbox() throws Exception {
		String helpId = posted(POSTER, "修自行车 " + System.nanoTime(), LAT, LNG, "12");
		as(WORKER, "help/signup", "help_id", helpId, "offer_price", "11", "applicant_comment", "工具齐全");
		tabAs(1, POSTER);
		((TabHost) app.top().findViewById(R.id.main_tab_host)).setCurrentTab(4);
		app.settle(500);
		assertTrue(app.menu(R.id.action_notification) || app.menu(R.id.action_notification_new));
		await(app.until(() -> app.top() instanceof com.wn.wnbase.activities.AccountNotificationActivity, 5000));
		Activity inbox = app.top();
		ListView list = ((PullToRefreshListView) inbox.findViewById(R.id.notificationList)).getRefreshableView();
		await(app.until(() -> AppRunner.listed(list).stream().anyMatch(t -> t.contains("报名了您的任务 ￥11")), 10000));
		// The newest notice comes first.
		list.performItemClick(null, 1, 0);
		await(app.until(() -> app.top() instanceof com.wn.wnbase.activities.paihuo.ApplicantDetailActivity && shows(app.top(), "工具齐全"), 10000));
	}

	/** Logged in with the phone, opens the notifications inbox from the Me tab's bell; returns its list. */
	private PullToRefreshListView inboxAs(String phone) throws Exception {
		tabAs(1, phone);
		((TabHost) app.top().findViewById(R.id.main_tab_host)).setCurrentTab(4);
		app.settle(500);
		assertTrue(app.menu(R.id.action_notification) || app.menu(R.id.action_notification_new));
		await(app.until(() -> app.top() instanceof com.wn.wnbase.activities.AccountNotificationActivity, 5000));
		return (PullToRefreshListView) app.top().findViewById(R.id.notificationList);
	}

	/** The quotes of the sign-up notices the inbox lists, in list order. */
	private static List<String> quotes(ListView list) {
		return AppRunner.listed(list).stream().filter(t -> t.startsWith("报价:")).collect(Collectors.toList());
	}

	/** With more notices than a page (20), a pull-up past the end fetches the next page, appended in order, none lost or repeated. */
	@Test
	public void inboxLoadsTheNextPageOnPullUp() throws Exception {
		String poster = signedUp();
		String worker = signedUp();
		List<String> expected = new ArrayList<>();
		for (int price = 101; price <= 123; price++) {
			// Far from where the other tests look for tasks.
			as(worker, "help/signup", "help_id", posted(poster, "浇花 " + price, LAT + 1, LNG, "0"), "offer_price", "" + price);
			expected.add(0, "报价:￥" + price + ".00");
		}
		PullToRefreshListView view = inboxAs(poster);
		ListView list = view.getRefreshableView();
		await(app.until(() -> quotes(list).size() == 20, 10000));
		assertEquals(expected.subList(0, 20), quotes(list));
		// The user scrolls to the end and drags the list further up.
		list.setSelection(list.getCount() - 1);
		app.settle(200);
		list.scrollListBy(list.getHeight());
		app.settle(200);
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y - y * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, 0, 0));
		await(app.until(() -> quotes(list).size() > 20, 10000));
		app.settle(300);
		assertEquals(expected, quotes(list));
	}

	/** The buyer confirms receipt of a shipped order from its notice; the list reloads and shows it received. */
	@Test
	public void buyerConfirmsReceiptFromTheInbox() throws Exception {
		String buyer = ServerData.newBuyer(server, 100).getString("cellphone_no");
		String tradeNo = as(buyer, "seckill/purchase", "seckill_comm_id", "201", "purchase_amount", "1").getString("trade_no");
		assertEquals("success", as(buyer, "seckill/payment", "trade_no", tradeNo).getString("code"));
		JSONObject order = ServerData.find(server, "orders", "trade_no", tradeNo);
		assertEquals("success", as("13800000002", "seckill/delivery", "trade_biz_no", order.getString("trade_biz_no")).getString("code"));
		ListView list = inboxAs(buyer).getRefreshableView();
		await(app.until(() -> AppRunner.listed(list).contains("确认收货"), 10000));
		// The newest notice, the shipping one, comes first, under the list's header row.
		list.setSelection(1);
		app.settle(300);
		View row = list.getChildAt(1 - list.getFirstVisiblePosition());
		List<String> shown = AppRunner.texts(row);
		assertTrue(shown.toString(), shown.containsAll(List.of("待收货", "您的订单已发货", "商品名称:进口车厘子500g 数量:1", "确认收货")));
		// The task buttons (accept, reject) stay hidden on an order notice.
		assertFalse(shown.toString(), shown.contains("接受"));
		row.findViewById(R.id.operate_shouhuo).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(AppRunner.texts(confirm.getWindow().getDecorView()).contains("确认收货?"));
		confirm.findViewById(R.id.button2).performClick();
		await(app.until(() -> AppRunner.listed(list).contains("已收货"), 10000));
		assertEquals(3, order.getIntValue("trade_status"));
	}
}
