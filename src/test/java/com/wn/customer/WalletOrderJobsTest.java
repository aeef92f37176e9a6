/*
 * Drives the customer app in Robolectric against the test server set up by the inherited
 * ServerTest fixture. The tests cover cash and coin withdrawals, a WeChat top-up, vouchers and
 * their redemption QR, and order receipt and comments. Each test makes a fresh buyer with
 * newAccount and logs in through meTab. It then clicks through screens, waiting on app.until at
 * each hand-off, and checks both the visible texts and the server records read through ServerData.
 * Purchases, payments, deliveries and redemptions are set up beforehand with direct api calls: the
 * buyer's through the per-test session array, the merchant's through the static shop array that
 * asShop fills once per run.
 */
package com.wn.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.wn.customer.activities.CustomerLoginActivity;
import com.wn.customer.activities.CustomerMainTabActivity;
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.customer.wxapi.WXPayEntryActivity;
import com.wn.wnbase.activities.AccountCashHistoryActivity;
import com.wn.wnbase.activities.AccountHistoryActivity;
import com.wn.wnbase.activities.AccountPayHistoryAcitivty;
import com.wn.wnbase.activities.AccountTicketsActivity;
import com.wn.wnbase.activities.DepositActivity;
import com.wn.wnbase.activities.MyTicketDetailActivity;
import com.wn.wnbase.activities.SeckillCommentListActivity;
import com.wn.wnbase.activities.SelectionCityActivity;
import com.wn.wnbase.activities.TicketQrActivity;
import com.wn.wnbase.activities.WeneberCashActivity;
import com.wn.wnbase.activities.order.AccountOrderHistoryActivity;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.widgets.TicketCdkView;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ServerData;

/**
 * Runs under Robolectric; app, server, api and the two-argument newAccount are inherited members,
 * not declared here.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletOrderJobsTest extends ServerTest {

	/** Launches, logs in from the login screen and opens the Me tab. */
	private CustomerMainTabActivity meTab(String phone) {
		// Logging out first makes launch land on a guest main tab, so the login screen below is
		// always needed.
		UserAccountManager.logout();
		app.launch();
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity, 10000));
		// The guest main activity is kept so the wait after login can tell the new main activity
		// apart from it.
		Activity guest = app.top();
		Activity login = app.start(new Intent(guest, CustomerLoginActivity.class));
		((EditText) login.findViewById(R.id.login_cellphone_input)).setText(phone);
		((EditText) login.findViewById(R.id.login_password_input)).setText("123456");
		login.findViewById(R.id.login_submit_button).performClick();
		// Checking the type alone would pass at once, since the guest screen is already a
		// CustomerMainTabActivity; requiring a different instance waits for the post-login one.
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity && app.top() != guest, 10000));
		CustomerMainTabActivity main = (CustomerMainTabActivity) app.top();
		((TabHost) main.findViewById(R.id.main_tab_host)).setCurrentTabByTag("me");
		// The settle gives the "me" tab time to lay out, because callers click my_account,
		// my_tickets or my_shopping on it straight away.
		app.settle(300);
		return main;
	}

	/**
	 * One-element holder for the buyer's client session, filled by signup and reused by buyVoucher
	 * and the direct api calls in the same test.
	 */
	private final String[] session = new String[1];

	/** A new account with password 123456 and the given wallet, signed up on the server by the test's client. */
	private String newAccount(double wallet) throws Exception {
		// Cleared so the signup below starts a new session instead of carrying one over from an
		// earlier account.
		session[0] = null;
		String phone = newAccount(session, "123456");
		// The wallet is written straight into the server's account record rather than through any
		// screen.
		account(phone).put("balance", wallet);
		return phone;
	}

	/**
	 * Looked up by phone each time it is called, so assertions read the record as the server holds
	 * it at that moment.
	 */
	private static JSONObject account(String phone) {
		return ServerData.find(server, "accounts", "cellphone_no", phone);
	}

	/**
	 * Joins every text in the window with "|" so one contains check can look for a label anywhere
	 * on screen.
	 */
	private static String shown(Activity activity) {
		return String.join("|", AppRunner.texts(activity.getWindow().getDecorView()));
	}

	/** Me → my account → cash record → withdraw: amount, bank card, password, done; the balance drops by amount and fee in both records. */
	@Test
	public void withdrawalThroughTheWizardLowersTheBalance() throws Exception {
		String phone = newAccount(500);
		meTab(phone).findViewById(R.id.my_account).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountHistoryActivity, 5000));
		app.top().findViewById(R.id.rlayout_toCash).performClick();
		// Waits for the loaded balance as well as the screen, so the record kept below already
		// shows 500.00 before the wizard starts.
		assertTrue(app.until(() -> app.top() instanceof AccountCashHistoryActivity && shown(app.top()).contains("500.00"), 5000));
		// Kept so it can be refreshed after the wizard and checked for the new entry.
		AccountCashHistoryActivity record = (AccountCashHistoryActivity) app.top();
		// app.menu selects the action_cash menu item on the top activity; the assert fails if that
		// could not be done.
		assertTrue(app.menu(R.id.action_cash));
		assertTrue(app.until(() -> app.top() instanceof WeneberCashActivity && shown(app.top()).contains("500.0 元"), 5000));
		Activity cash = app.top();
		((EditText) cash.findViewById(R.id.withdrawals)).setText("50");
		cash.findViewById(R.id.btn_next).performClick();
		// The next wizard step replaces views inside the same activity, so the wait is for its
		// name field to appear, not for a new activity.
		assertTrue(app.until(() -> cash.findViewById(R.id.ed_cash_user_name) != null, 5000));
		((EditText) cash.findViewById(R.id.ed_cash_user_name)).setText("张三");
		cash.findViewById(R.id.ed_cash_card_city).performClick();
		// The city comes from SelectionCityActivity: the first country row, then the done menu
		// item; the settle lets the pick return to the cash screen.
		assertTrue(app.until(() -> app.top() instanceof SelectionCityActivity, 5000));
		pick(app.top().findViewById(R.id.country_lvcountry), 0);
		assertTrue(app.menu(R.id.action_done));
		app.settle(300);
		((EditText) cash.findViewById(R.id.ed_cash_card_no)).setText("6222020200112233445");
		cash.findViewById(R.id.ed_cash_bank_detail).performClick();
		// Bank row 1 is the one the server records as 中国建设银行 with code CCB.
		pick(ShadowDialog.getLatestDialog().findViewById(R.id.bank_list), 1);
		cash.findViewById(R.id.btn_cash_next).performClick();
		assertTrue(app.until(() -> cash.findViewById(R.id.ed_cash_password) != null, 5000));
		((EditText) cash.findViewById(R.id.ed_cash_password)).setText("123456");
		cash.findViewById(R.id.btn_cash_submit).performClick();
		// 500 − 50 − a 1.5 fee = 448.5; the same 51.50 total shows as the −51.50 entry on the cash
		// record.
		assertTrue(app.until(() -> shown(cash).contains("目前账户余额为448.5元"), 5000));
		assertEquals(448.5, account(phone).getDoubleValue("balance"), 0.001);
		JSONObject withdrawal = ServerData.find(server, "cash", "account_id", account(phone).get("account_id"));
		assertEquals("中国建设银行", withdrawal.getString("card_bank"));
		assertEquals("CCB", withdrawal.getString("card_bank_code"));
		cash.findViewById(R.id.btn_cash_completed).performClick();
		// Finishing the pay history screen brings the kept cash record back to the top.
		assertTrue(app.until(() -> app.top() instanceof AccountPayHistoryAcitivty && shown(app.top()).contains("448.50"), 5000));
		app.top().finish();
		// Calls the list's pull-down handler directly instead of simulating a drag, so the record
		// reloads and must list −51.50 and the new 448.50 balance.
		record.onPullDownToRefresh((PullToRefreshBase) record.findViewById(R.id.history_cashList));
		assertTrue(app.until(() -> AppRunner.listed(record.findViewById(R.id.history_cashList)).contains("-51.50"), 5000));
		assertTrue(shown(record).contains("448.50"));
	}

	/** Coin record → withdraw offers the coins the record shows; 100 coins and the flat fee of 15 leave 385 in the wallet and the record. */
	@Test
	public void coinWithdrawalTakesTheCoinsTheRecordShows() throws Exception {
		String phone = newAccount(500);
		meTab(phone).findViewById(R.id.my_account).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountHistoryActivity, 5000));
		// rlayout_toWeibi leads to the coin record, whose withdraw button opens the same cash
		// screen in coin (微币) mode.
		app.top().findViewById(R.id.rlayout_toWeibi).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountPayHistoryAcitivty && shown(app.top()).contains("500.00"), 5000));
		app.top().findViewById(R.id.withdraw_button).performClick();
		assertTrue(app.until(() -> app.top() instanceof WeneberCashActivity && shown(app.top()).contains("500.0 微币"), 5000));
		Activity cash = app.top();
		((EditText) cash.findViewById(R.id.withdrawals)).setText("100");
		withdrawToCard(cash);
		// 500 − 100 − the flat 15 fee = 385, and the coin list shows the combined −115.00.
		assertTrue(app.until(() -> shown(cash).contains("目前账户余额为385.0微币"), 5000));
		assertEquals(385, account(phone).getDoubleValue("balance"), 0.001);
		cash.findViewById(R.id.btn_cash_completed).performClick();
		// Balance and list entry are awaited together because the list may fill after the balance
		// text.
		assertTrue(app.until(() -> app.top() instanceof AccountPayHistoryAcitivty && shown(app.top()).contains("385.00")
				&& AppRunner.listed(app.top().findViewById(R.id.coin_history_list_view)).contains("-115.00"), 5000));
	}

	/** Me → my account → coin record → top up 200 by WeChat: the payment stand-in answers unpaid, the app says so, the balance stays. */
	@Test
	public void topUpByWeChatStaysUnpaid() throws Exception {
		String phone = newAccount(20);
		meTab(phone).findViewById(R.id.my_account).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountHistoryActivity, 5000));
		app.top().findViewById(R.id.rlayout_toWeibi).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountPayHistoryAcitivty && shown(app.top()).contains("20.00"), 5000));
		app.top().findViewById(R.id.deposit_button).performClick();
		assertTrue(app.until(() -> app.top() instanceof DepositActivity, 5000));
		Activity deposit = app.top();
		// Grid position 1 is the 200 option, as the confirmation text "￥200" then shows.
		pick(deposit.findViewById(R.id.deposit_grid_view), 1);
		deposit.findViewById(R.id.deposit_with_weixin).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(AppRunner.texts(confirm.getWindow().getDecorView()).contains("您是否确认使用微信支付￥200"));
		confirm.findViewById(R.id.button2).performClick();
		// The payment result comes back through WXPayEntryActivity, which shows the failure dialog
		// checked next.
		assertTrue(app.until(() -> app.top() instanceof WXPayEntryActivity, 5000));
		Dialog result = ShadowDialog.getLatestDialog();
		assertTrue(AppRunner.texts(result.getWindow().getDecorView()).contains("微信支付失败"));
		result.findViewById(R.id.button2).performClick();
		// Dismissing the failure returns to the deposit screen, which must stay open rather than
		// finish.
		assertTrue(app.until(() -> app.top() == deposit, 5000));
		app.settle(300);
		assertTrue(!deposit.isFinishing());
		List<JSONObject> charges = ServerData.all(server, "charges", "account_id", account(phone).get("account_id"));
		// Exactly one charge of 200 is on the server, marked unpaid, and the wallet keeps its 20.
		assertEquals(1, charges.size());
		assertEquals(200, charges.get(0).getDoubleValue("amount"), 0.001);
		assertEquals(false, charges.get(0).getBooleanValue("paid"));
		assertEquals(20, account(phone).getDoubleValue("balance"), 0.001);
	}

	/** An amount past the balance (less the fee) or under the minimum stays on the amount step; a wrong password is refused by the server and nothing is taken. */
	@Test
	public void withdrawalPastTheBalanceOrWithAWrongPasswordIsRefused() throws Exception {
		String phone = newAccount(100);
		meTab(phone);
		// Opened straight from an Intent with isCash true, the cash (元) mode reached through the
		// cash record elsewhere.
		Activity cash = app.start(new Intent(app.top(), WeneberCashActivity.class).putExtra("isCash", true));
		assertTrue(app.until(() -> shown(cash).contains("100.0 元"), 5000));
		EditText amount = cash.findViewById(R.id.withdrawals);
		// With 100 in the wallet the hint offers 99.0, which is 100 less a 1.0 fee at the most
		// that can be drawn.
		assertEquals("当前可提现的最大金额为99.0元", amount.getHint().toString());
		// 99.5 is over that 99.0, so the amount step refuses it with the insufficient-balance
		// toast.
		amount.setText("99.5");
		cash.findViewById(R.id.btn_next).performClick();
		assertEquals("余额不足,无法提现", ShadowToast.getTextOfLatestToast());
		// 9.5 is under the 10 minimum; the step still shows no card form afterwards.
		amount.setText("9.5");
		cash.findViewById(R.id.btn_next).performClick();
		assertEquals("提现金额不少于10元", ShadowToast.getTextOfLatestToast());
		assertEquals(null, cash.findViewById(R.id.ed_cash_user_name));
		amount.setText("20");
		cash.findViewById(R.id.btn_next).performClick();
		assertTrue(app.until(() -> cash.findViewById(R.id.ed_cash_user_name) != null, 5000));
		((EditText) cash.findViewById(R.id.ed_cash_user_name)).setText("张三");
		((EditText) cash.findViewById(R.id.ed_cash_card_no)).setText("6222020200112233445");
		((EditText) cash.findViewById(R.id.ed_cash_card_city)).setText("上海");
		cash.findViewById(R.id.btn_cash_next).performClick();
		// Without a bank the card step stops with invalid_bank_name before asking for a password.
		assertEquals(cash.getString(R.string.invalid_bank_name), ShadowToast.getTextOfLatestToast());
		cash.findViewById(R.id.ed_cash_bank_detail).performClick();
		pick(ShadowDialog.getLatestDialog().findViewById(R.id.bank_list), 0);
		cash.findViewById(R.id.btn_cash_next).performClick();
		assertTrue(app.until(() -> cash.findViewById(R.id.ed_cash_password) != null, 5000));
		((EditText) cash.findViewById(R.id.ed_cash_password)).setText("654321");
		cash.findViewById(R.id.btn_cash_submit).performClick();
		assertTrue(app.until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// After the refused password no success text appears, the balance stays 100 and no cash
		// record exists.
		assertTrue(!shown(cash).contains("目前账户余额"));
		assertEquals(100, account(phone).getDoubleValue("balance"), 0.001);
		assertTrue(ServerData.all(server, "cash", "account_id", account(phone).get("account_id")).isEmpty());
	}

	/** The withdrawal screen turned (recreated, as on rotation) on its amount step shows that step again, and turned on its password step still withdraws the amount entered. */
	@Test
	public void withdrawalScreenTurnedGoesOnWithItsSteps() throws Exception {
		String phone = newAccount(100);
		meTab(phone);
		Intent intent = new Intent(app.top(), WeneberCashActivity.class).putExtra("isCash", true);
		// Built with buildActivity instead of app.start so the test holds the controller and can
		// recreate the activity; setup runs it up to resumed.
		ActivityController<WeneberCashActivity> cash = Robolectric.buildActivity(WeneberCashActivity.class, intent).setup();
		assertTrue(app.until(() -> shown(cash.get()).contains("100.0 元"), 5000));
		// recreate replaces the activity instance, so each later step reads the new one from
		// cash.get().
		cash.recreate();
		Activity turned = cash.get();
		assertTrue(app.until(() -> shown(turned).contains("100.0 元"), 5000));
		((EditText) turned.findViewById(R.id.withdrawals)).setText("50");
		fillInCard(turned);
		// The second recreate happens on the password step; the new instance must come back on
		// that step with the entered amount still in effect.
		cash.recreate();
		Activity again = cash.get();
		assertTrue(app.until(() -> again.findViewById(R.id.ed_cash_password) != null, 5000));
		((EditText) again.findViewById(R.id.ed_cash_password)).setText("123456");
		again.findViewById(R.id.btn_cash_submit).performClick();
		// 100 − 50 − 1.5 = 48.5, the same fee as in the first withdrawal.
		assertTrue(app.until(() -> shown(again).contains("目前账户余额为48.5元"), 5000));
		assertEquals(48.5, account(phone).getDoubleValue("balance"), 0.001);
	}

	/** From the amount step: goes on, fills in 张三's card, picks the first bank, and submits with the right password. */
	private void withdrawToCard(Activity cash) {
		// fillInCard returns only once the password field exists, so the field can be filled at
		// once.
		fillInCard(cash);
		((EditText) cash.findViewById(R.id.ed_cash_password)).setText("123456");
		cash.findViewById(R.id.btn_cash_submit).performClick();
	}

	/** From the amount step: goes on, fills in 张三's card, picks the first bank, and goes on to the password step. */
	private void fillInCard(Activity cash) {
		cash.findViewById(R.id.btn_next).performClick();
		assertTrue(app.until(() -> cash.findViewById(R.id.ed_cash_user_name) != null, 5000));
		((EditText) cash.findViewById(R.id.ed_cash_user_name)).setText("张三");
		((EditText) cash.findViewById(R.id.ed_cash_card_no)).setText("6222020200112233445");
		((EditText) cash.findViewById(R.id.ed_cash_card_city)).setText("上海");
		cash.findViewById(R.id.ed_cash_bank_detail).performClick();
		// Bank row 0 is picked here, unlike the row 1 of the first withdrawal test.
		pick(ShadowDialog.getLatestDialog().findViewById(R.id.bank_list), 0);
		cash.findViewById(R.id.btn_cash_next).performClick();
		assertTrue(app.until(() -> cash.findViewById(R.id.ed_cash_password) != null, 5000));
	}

	/** Buys and pays a voucher through the server's own endpoints as the test's client (the account's own session). */
	private JSONObject buyVoucher(String couponId, int count) throws Exception {
		// Buys through the server's own endpoint with the buyer's session; the count goes as a
		// string parameter.
		JSONObject bought = api(session, "coupon/purchase", "coupon_id", couponId, "purchase_amount", String.valueOf(count));
		assertEquals("success", bought.getString("code"));
		assertEquals("success", api(session, "seckill/payment", "trade_no", bought.getString("trade_no")).getString("code"));
		// The bought voucher record is found by the trade number the purchase returned.
		return ServerData.find(server, "my_coupons", "coupon_trade_no", bought.getString("trade_no"));
	}

	/** Me → my vouchers: the unused tab lists the bought voucher and its codes; a code opens its QR, which holds the scan function and that code. */
	@Test
	public void voucherCodeShowsItsRedemptionQr() throws Exception {
		String phone = newAccount(200);
		// Two vouchers are bought so the second code can be checked as a separate QR page.
		JSONObject voucher = buyVoucher("251", 2);
		meTab(phone).findViewById(R.id.my_tickets).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountTicketsActivity, 5000));
		AccountTicketsActivity tickets = (AccountTicketsActivity) app.top();
		// Page 0 of the tickets pager is the unused tab.
		View unused = page(0);
		// The test expects the stored array to hold at least two codes for a purchase of two.
		String[] codes = voucher.getJSONArray("coupon_biz_no").toArray(new String[0]);
		// Waits on the second code, the last to appear, before checking the rest of the row.
		assertTrue(app.until(() -> AppRunner.listed(unused).contains("券号：" + codes[1]), 5000));
		assertTrue(AppRunner.listed(unused).containsAll(Arrays.asList("街角咖啡", "50元代金券", "x 2", "券号：" + codes[0])));
		ListView list = BuyingJobsTest.all(unused, ListView.class).get(0);
		// Builds the first data row from the adapter past any header rows, so it does not depend
		// on the list having been laid out.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// Clicking the second code opens the QR pager on item 1.
		BuyingJobsTest.all(row, TicketCdkView.class).get(1).performClick();
		assertTrue(app.until(() -> app.top() instanceof TicketQrActivity, 5000));
		TicketQrActivity qr = (TicketQrActivity) app.top();
		app.settle(300);
		ViewPager pages = (ViewPager) qr.findViewById(R.id.ticket_cdk);
		assertEquals(1, pages.getCurrentItem());
		TextView shownCode = null;
		// Picks the TextView showing the second code; if none matches, shownCode stays null and
		// the line after fails.
		for (TextView t : BuyingJobsTest.all(qr.getWindow().getDecorView(), TextView.class)) {
			if (codes[1].equals(t.getText().toString())) {
				shownCode = t;
			}
		}
		// Index 1 of the compound drawables is the top one, which holds the QR bitmap.
		Bitmap image = ((BitmapDrawable) shownCode.getCompoundDrawables()[1]).getBitmap();
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		// The bitmap's pixels are decoded with ZXing, going from RGB luminance through a hybrid
		// binarizer to the QR reader.
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
		// The decoded text is JSON naming the scan function and the voucher code.
		assertEquals("scanVoucherQR", JSON.parseObject(text).getString("function"));
		assertEquals(codes[1], JSON.parseObject(text).getString("biz_no"));
	}

	/**
	 * Static so the merchant's session outlives one test and the login runs once per run.
	 */
	private static final String[] shop = new String[1];

	/** A call of the shop owner (seeded account 2), as the merchant's app would make it; logged in once a run. */
	private void asShop(String path, String... params) throws Exception {
		if (shop[0] == null) {
			// The password is sent Base64-encoded without line breaks in the form
			// account/authenticate takes here.
			assertEquals("success", api(shop, "account/authenticate", "cellphone_no", "13800000002",
					"password", Base64.encodeToString("123456".getBytes(), Base64.NO_WRAP)).getString("code"));
		}
		JSONObject reply = api(shop, path, params);
		// The full reply is the failure message, so a refused merchant call shows what the server
		// said.
		assertEquals(reply.toString(), "success", reply.getString("code"));
	}

	/** Once the shop redeems it, the voucher leaves the unused tab for the used one, opens its detail, and takes a comment. */
	@Test
	public void redeemedVoucherIsListedAsUsedAndTakesAComment() throws Exception {
		String phone = newAccount(200);
		JSONObject voucher = buyVoucher("252", 1);
		// The shop confirms the voucher's first code, which turns it into a used voucher.
		asShop("coupon/confirmcoupon", "coupon_biz_no", voucher.getJSONArray("coupon_biz_no").getString(0));
		meTab(phone).findViewById(R.id.my_tickets).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountTicketsActivity, 5000));
		AccountTicketsActivity tickets = (AccountTicketsActivity) app.top();
		// A fixed settle is used because an empty unused list has no text to wait for.
		app.settle(1000);
		assertEquals(Collections.emptyList(), AppRunner.listed(page(0)));
		tickets.findViewById(R.id.vouchers_used).performClick();
		// The used tab is page 1 of the pager once its button is clicked.
		View used = page(1);
		assertTrue(app.until(() -> AppRunner.listed(used).contains("清茶20元券"), 5000));
		ListView list = BuyingJobsTest.all(used, ListView.class).get(0);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		row.findViewById(R.id.merchan_comment).performClick();
		Dialog comment = ShadowDialog.getLatestDialog();
		((RatingBar) comment.findViewById(R.id.comment_starts)).setRating(4);
		((EditText) comment.findViewById(R.id.comment_content)).setText("茶很好喝");
		comment.findViewById(R.id.btn_sure).performClick();
		// Waits until any comment by this account reaches the server, then checks that it names
		// coupon 252, this voucher's trade and 4 stars.
		assertTrue(app.until(() -> !ServerData.all(server, "comments", "account_id", account(phone).get("account_id")).isEmpty(), 5000));
		JSONObject made = ServerData.find(server, "comments", "account_id", account(phone).get("account_id"));
		assertEquals("252", made.getString("target_id"));
		assertEquals(voucher.getString("coupon_trade_no"), made.getString("trade_no"));
		assertEquals(4, made.getIntValue("comment_star"));
		row.findViewById(R.id.ticket_info).performClick();
		// Tapping the ticket info opens the detail screen, which shows ￥15.00 and the voucher's
		// title.
		assertTrue(app.until(() -> app.top() instanceof MyTicketDetailActivity && shown(app.top()).contains("￥15.00"), 5000));
		assertTrue(shown(app.top()).contains("清茶20元券"));
	}

	/** A used voucher's codes open no QR; its comment needs a rating and text before it is sent. */
	@Test
	public void usedVoucherCodesOpenNoQrAndItsCommentNeedsRatingAndText() throws Exception {
		String phone = newAccount(200);
		JSONObject voucher = buyVoucher("251", 1);
		asShop("coupon/confirmcoupon", "coupon_biz_no", voucher.getJSONArray("coupon_biz_no").getString(0));
		meTab(phone).findViewById(R.id.my_tickets).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountTicketsActivity, 5000));
		Activity tickets = app.top();
		tickets.findViewById(R.id.vouchers_used).performClick();
		View used = page(1);
		assertTrue(app.until(() -> AppRunner.listed(used).contains("50元代金券"), 5000));
		View row = row(used);
		BuyingJobsTest.all(row, TicketCdkView.class).get(0).performClick();
		app.settle(300);
		// A used code opens no QR screen, so the tickets activity stays on top.
		assertTrue(app.top() == tickets);
		row.findViewById(R.id.merchan_comment).performClick();
		Dialog comment = ShadowDialog.getLatestDialog();
		((EditText) comment.findViewById(R.id.comment_content)).setText("不错");
		comment.findViewById(R.id.btn_sure).performClick();
		// Rating is checked before text: with text but no stars the dialog asks for a score.
		assertEquals("请为代金券打分", ShadowToast.getTextOfLatestToast());
		((RatingBar) comment.findViewById(R.id.comment_starts)).setRating(2);
		((EditText) comment.findViewById(R.id.comment_content)).setText("");
		comment.findViewById(R.id.btn_sure).performClick();
		// With stars but empty text it asks for some words, and the dialog stays open.
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
		assertTrue(comment.isShowing());
		// The settle gives any request time to land before the server is checked for no comment.
		app.settle(500);
		assertTrue(ServerData.all(server, "comments", "account_id", account(phone).get("account_id")).isEmpty());
	}

	/** Me → my orders: a delivered order waits under 待收货; confirming receipt moves it to 已完成, where a comment on its product shows in that product's reviews. */
	@Test
	public void receivedOrderTakesACommentShownInItsReviews() throws Exception {
		String phone = newAccount(200);
		JSONObject bought = api(session, "seckill/purchase", "seckill_comm_id", "201", "purchase_amount", "1");
		// Commodity 201 is bought and paid as the buyer, then the shop marks it delivered by its
		// trade_biz_no.
		assertEquals("success", api(session, "seckill/payment", "trade_no", bought.getString("trade_no")).getString("code"));
		JSONObject order = ServerData.find(server, "orders", "trade_no", bought.getString("trade_no"));
		asShop("seckill/delivery", "trade_biz_no", order.getString("trade_biz_no"));
		meTab(phone).findViewById(R.id.my_shopping).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountOrderHistoryActivity, 5000));
		AccountOrderHistoryActivity orders = (AccountOrderHistoryActivity) app.top();
		app.settle(1000);
		// The order_type_5 button shows pager page 2, the awaiting-delivery list.
		orders.findViewById(R.id.order_type_5).performClick();
		View delivered = page(2);
		assertTrue(app.until(() -> AppRunner.listed(delivered).contains("进口车厘子500g"), 5000));
		row(delivered).findViewById(R.id.confirm_receipt).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(AppRunner.texts(confirm.getWindow().getDecorView()).contains("确认收货?"));
		// Confirming receipt moves the order to page 3, and the pager itself switches to item 3.
		confirm.findViewById(R.id.button2).performClick();
		View done = page(3);
		assertTrue(app.until(() -> AppRunner.listed(done).contains("进口车厘子500g"), 5000));
		// The server's trade_status is 3 after the receipt is confirmed.
		assertEquals(3, order.getIntValue("trade_status"));
		assertEquals(3, ((ViewPager) orders.findViewById(R.id.viewpager)).getCurrentItem());
		row(done).findViewById(R.id.immediate_evaluation).performClick();
		Dialog comment = ShadowDialog.getLatestDialog();
		((RatingBar) comment.findViewById(R.id.comment_starts)).setRating(5);
		((EditText) comment.findViewById(R.id.comment_content)).setText("车厘子很新鲜");
		comment.findViewById(R.id.btn_sure).performClick();
		assertTrue(app.until(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The commodity screen is opened straight from an Intent with id 201; its feedback pane
		// can take longer to build, hence the 10000 limit.
		Activity item = app.start(new Intent(orders, CustomerSeckillCommodityActivity.class).putExtra("seckill_commodity_id", 201));
		assertTrue(app.until(() -> item.findViewById(R.id.second_kill_item_detail_feedback_pane) != null, 10000));
		item.findViewById(R.id.second_kill_item_detail_feedback_pane).performClick();
		assertTrue(app.until(() -> app.top() instanceof SeckillCommentListActivity, 5000));
		Activity reviews = app.top();
		assertTrue(app.until(() -> {
			List<String> listed = AppRunner.listed(reviews.getWindow().getDecorView());
			// The comment must be listed before the 全部评价 label; if that label is missing, indexOf
			// gives −1 and the check stays false.
			return listed.contains("车厘子很新鲜") && listed.indexOf("车厘子很新鲜") < listed.indexOf("全部评价");
		}, 5000));
	}

	/** An unpaid order waits only under 待付款 with its pay countdown and no evaluation action; a comment needs text and is taken once per product. */
	@Test
	public void unpaidOrderCountsDownAndACommentIsTakenOnce() throws Exception {
		String phone = newAccount(200);
		// Commodity 202 is bought but left unpaid, while 201 is paid, delivered and received
		// through the api, so the two orders sit under different tabs.
		assertEquals("success", api(session, "seckill/purchase", "seckill_comm_id", "202", "purchase_amount", "1").getString("code"));
		JSONObject bought = api(session, "seckill/purchase", "seckill_comm_id", "201", "purchase_amount", "1");
		assertEquals("success", api(session, "seckill/payment", "trade_no", bought.getString("trade_no")).getString("code"));
		JSONObject order = ServerData.find(server, "orders", "trade_no", bought.getString("trade_no"));
		asShop("seckill/delivery", "trade_biz_no", order.getString("trade_biz_no"));
		assertEquals("success", api(session, "seckill/receive", "trade_biz_no", order.getString("trade_biz_no")).getString("code"));
		meTab(phone).findViewById(R.id.my_shopping).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountOrderHistoryActivity, 5000));
		AccountOrderHistoryActivity orders = (AccountOrderHistoryActivity) app.top();
		View waiting = page(0);
		assertTrue(app.until(() -> AppRunner.listed(waiting).contains("有机苹果2kg"), 5000));
		assertTrue(!AppRunner.listed(waiting).contains("进口车厘子500g"));
		// The unpaid tab offers no evaluation text and does not list the received order.
		assertTrue(!AppRunner.listed(waiting).contains("评价"));
		ListView list = BuyingJobsTest.all(waiting, ListView.class).get(0);
		// Only the prefix of the countdown is matched, so the seconds after it can be any value.
		assertTrue(app.until(() -> list.getChildCount() > 0 && AppRunner.texts(list).stream().anyMatch(t -> t.startsWith("支付剩余时间: 29分钟")), 5000));
		// The order_type_3 button shows page 3, the completed list.
		orders.findViewById(R.id.order_type_3).performClick();
		View done = page(3);
		assertTrue(app.until(() -> AppRunner.listed(done).contains("进口车厘子500g"), 5000));
		assertTrue(!AppRunner.listed(done).contains("有机苹果2kg"));
		View row = row(done);
		row.findViewById(R.id.immediate_evaluation).performClick();
		Dialog comment = ShadowDialog.getLatestDialog();
		((RatingBar) comment.findViewById(R.id.comment_starts)).setRating(3);
		comment.findViewById(R.id.btn_sure).performClick();
		// Stars without text are refused with 评价内容不能为空, and the dialog stays up.
		assertEquals("评价内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(comment.isShowing());
		((EditText) comment.findViewById(R.id.comment_content)).setText("一般");
		comment.findViewById(R.id.btn_sure).performClick();
		assertTrue(app.until(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		row.findViewById(R.id.immediate_evaluation).performClick();
		comment = ShadowDialog.getLatestDialog();
		((RatingBar) comment.findViewById(R.id.comment_starts)).setRating(5);
		((EditText) comment.findViewById(R.id.comment_content)).setText("再评一次");
		comment.findViewById(R.id.btn_sure).performClick();
		// A second comment on the same product is refused with 已评价, leaving one comment on the
		// server.
		assertTrue(app.until(() -> "已评价".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(1, ServerData.all(server, "comments", "account_id", account(phone).get("account_id")).size());
	}

	/** The view of a page of the top activity's pager, once the pager has made it. */
	private View page(int position) {
		FragmentActivity activity = (FragmentActivity) app.top();
		// This is the tag format FragmentPagerAdapter gives its page fragments, so it only finds
		// pages of a pager whose id is R.id.viewpager.
		String tag = "android:switcher:" + R.id.viewpager + ":" + position;
		// A fragment can exist before its view does, so both are awaited.
		assertTrue(app.until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null, 5000));
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** The first row of the list under a view, as the list's adapter makes it. */
	private static View row(View page) {
		ListView list = BuyingJobsTest.all(page, ListView.class).get(0);
		// Skips header rows so the first data row is made, built fresh from the adapter.
		return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
	}

	/** Taps a row of a list as a user would, once the list holds it. */
	private void pick(AbsListView list, int position) {
		// Waits until the adapter holds the position, since rows may come from a server reply.
		assertTrue(app.until(() -> list.getAdapter().getCount() > position, 5000));
		// Fires the list's item-click listener with the adapter's own view and id for that row.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** A cash amount typed with two decimals is cut to one on screen, and the withdrawal takes the amount shown. */
	@Test
	public void withdrawalTakesTheAmountAsShownAfterItIsCut() throws Exception {
		String phone = newAccount(500);
		meTab(phone).findViewById(R.id.my_account).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountHistoryActivity, 5000));
		app.top().findViewById(R.id.rlayout_toCash).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountCashHistoryActivity && shown(app.top()).contains("500.00"), 5000));
		assertTrue(app.menu(R.id.action_cash));
		assertTrue(app.until(() -> app.top() instanceof WeneberCashActivity && shown(app.top()).contains("500.0 元"), 5000));
		Activity cash = app.top();
		((EditText) cash.findViewById(R.id.withdrawals)).setText("50.25");
		// 50.25 shows as 50.2, cut rather than rounded, which would have given 50.3.
		assertEquals("50.2", ((EditText) cash.findViewById(R.id.withdrawals)).getText().toString());
		withdrawToCard(cash);
		// 500 − 50.2 − 1.5 = 448.3, so the fee stays 1.5 and the cut amount is the one taken; the
		// screen text is the failure message.
		assertTrue(shown(cash), app.until(() -> shown(cash).contains("目前账户余额为448.3元"), 5000));
		assertEquals(448.3, account(phone).getDoubleValue("balance"), 0.001);
	}
}
