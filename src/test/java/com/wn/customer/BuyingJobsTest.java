/*
 * Drives the customer app's buying flows end to end under Robolectric, against server data that
 * the tests read and change directly. Most tests create a fresh buyer with ServerData.newBuyer and
 * log in through the real login screen. They then click through detail, cart, confirm and pay
 * screens, and check both the text on screen and the server records for orders, cart, addresses
 * and balances. Helpers chain together: open, buyFromPage, buyVoucher and checkoutFromCart carry a
 * purchase to the pay screen, and all, rows, withId, shown and dialogText read the view tree back
 * for assertions. Tests that change a seeded record or the wn.server system property put the old
 * value back in a finally block.
 */
package com.wn.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.wn.customer.activities.CoustomerProductDetailsActivity;
import com.wn.customer.activities.CustomerCouponsDetailsActivity;
import com.wn.customer.activities.CustomerLoginActivity;
import com.wn.customer.activities.CustomerMainTabActivity;
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.customer.activities.ShoppingCartActivity;
import com.wn.wnbase.activities.AccountCashHistoryActivity;
import com.wn.wnbase.activities.AccountDeliveryAddressActivity;
import com.wn.wnbase.activities.AccountDeliveryAddressEditActivity;
import com.wn.wnbase.activities.AccountPayHistoryAcitivty;
import com.wn.wnbase.activities.CashProductDetailsActivity;
import com.wn.wnbase.activities.CommonOrderPayActivity;
import com.wn.wnbase.activities.CommonTradeActivity;
import com.wn.wnbase.activities.DepositActivity;
import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.activities.SeckillCommentListActivity;
import com.wn.wnbase.activities.ShoppingCartConfirmActivity;
import com.wn.wnbase.activities.TicketQrActivity;
import com.wn.wnbase.widgets.TicketCdkView;

import customer.widget2.CartProductView;
import server.ServerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * RobolectricTestRunner runs activities, dialogs, toasts and AsyncTasks in-process, so the
 * Robolectric shadows used below can read them back; the app and server fields come from
 * ServerTest, and server is static because the static helpers here read it.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyingJobsTest extends ServerTest {

	/** Logs in through the app as a new buyer of this test (wallet balance as given); returns the buyer's id. */
	private int logInAsNewBuyer(double balance) {
		// The phone number is what the login form takes, and the account id is what every later
		// orders, cart and addresses lookup filters on.
		JSONObject buyer = ServerData.newBuyer(server, balance);
		logIn(buyer.getString("cellphone_no"));
		return buyer.getIntValue("account_id");
	}

	private void logIn(String phone) {
		app.launch();
		// The login form is filled with a fixed password, so the buyers made by
		// ServerData.newBuyer must accept it.
		Activity login = app.start(new Intent(RuntimeEnvironment.getApplication(), CustomerLoginActivity.class));
		((EditText) login.findViewById(R.id.login_cellphone_input)).setText(phone);
		((EditText) login.findViewById(R.id.login_password_input)).setText("123456");
		login.findViewById(R.id.login_submit_button).performClick();
		// Login counts as done only when a main-tab screen other than the login screen is on top;
		// if that does not happen within 10000 ms the assertion fails the test.
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity && app.top() != login, 10000));
	}

	/**
	 * Puts the id in as an int extra; the spot product page reads a long id, so its tests build
	 * their own intent instead.
	 */
	private Activity open(Class<?> type, String key, int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		intent.putExtra(key, id);
		return app.start(intent);
	}

	/** All views of a type under a view, in screen order. */
	static <T extends View> List<T> all(View view, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(all(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return out;
	}

	/**
	 * Joins everything AppRunner.texts finds under the window with a bar, so a contains check
	 * matches text from any widget on the screen.
	 */
	static String shown(Activity activity) {
		return String.join("|", AppRunner.texts(activity.getWindow().getDecorView()));
	}

	/** Adds a seckill item to the cart from its page, raises its quantity in the cart, selects it, settles and submits. */
	private Activity checkoutFromCart(int seckillId) {
		Activity detail = open(CustomerSeckillCommodityActivity.class, "seckill_commodity_id", seckillId);
		// The cart button appearing is taken as the page having loaded its item.
		assertTrue(app.until(() -> detail.findViewById(R.id.shopping_cart) != null, 10000));
		detail.findViewById(R.id.shopping_cart).performClick();
		app.settle(500);
		Activity cart = app.start(new Intent(RuntimeEnvironment.getApplication(), ShoppingCartActivity.class));
		// A fresh buyer's cart holds just the item added above, so row 0 is that item.
		assertTrue(app.until(() -> !all(cart.getWindow().getDecorView(), CartProductView.class).isEmpty(), 10000));
		// One tap of add takes the quantity from 1 to 2, which the next wait confirms on that
		// row's own count.
		all(cart.getWindow().getDecorView(), CartProductView.class).get(0).findViewById(R.id.product_add).performClick();
		assertTrue(app.until(() -> "2".equals(((TextView) all(cart.getWindow().getDecorView(), CartProductView.class).get(0)
				.findViewById(R.id.product_num)).getText().toString()), 5000));
		((CheckBox) cart.findViewById(R.id.choose_all)).performClick();
		// The settle label counts quantity rather than rows: one row holding 2 shows (2).
		assertTrue(app.until(() -> shown(cart).contains("结算(2)"), 5000));
		cart.findViewById(R.id.settlement).performClick();
		assertTrue(app.until(() -> app.top() instanceof ShoppingCartConfirmActivity, 5000));
		Activity confirm = app.top();
		// Submit waits until the seeded default consignee appears, so the order goes out with that
		// address, which the cart test then finds on the server.
		assertTrue(app.until(() -> shown(confirm).contains("收货人:张三"), 5000));
		confirm.findViewById(R.id.confirm_submit).performClick();
		assertTrue(app.until(() -> app.top() instanceof CommonOrderPayActivity, 5000));
		// Returns the pay screen so callers can choose a payment method on it.
		return app.top();
	}

	private static double balance(int accountId) {
		// Reads the balance from the server's accounts record, not from anything shown in the app.
		return ServerData.find(server, "accounts", "account_id", accountId).getDoubleValue("balance");
	}

	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns an empty string when no dialog exists or the latest one is hidden, so a contains
		// check fails until the dialog is actually showing.
		return dialog == null || !dialog.isShowing() ? "" : String.join("|", AppRunner.texts(dialog.getWindow().getDecorView()));
	}

	/** Cart by shop, quantity raised, all selected, settled with the default address, submitted. */
	@Test
	public void cartCheckoutPlacesTheOrderAndEmptiesTheCart() {
		int me = logInAsNewBuyer(500);
		Activity pay = checkoutFromCart(202);
		List<JSONObject> orders = ServerData.all(server, "orders", "account_id", me);
		// Exactly one order for this buyer shows the checkout submitted once.
		assertEquals(1, orders.size());
		JSONObject order = orders.get(0);
		// Status 1 is a placed, unpaid order; the coin payment test sees it become 2, and the
		// failed payments keep it at 1.
		assertEquals(1, order.getIntValue("trade_status"));
		assertEquals(2, order.getJSONArray("trade_products").getJSONObject(0).getIntValue("trade_product_amount"));
		assertEquals("张三", order.getJSONObject("trade_delivery_addr").getString("delivery_consignee"));
		// Submitting the order removes its item from the buyer's server-side cart.
		assertTrue(ServerData.all(server, "cart", "account_id", me).isEmpty());
		// The pay screen shows the order total exactly as the server stores it, compared as a
		// string.
		assertEquals(order.getString("trade_total_cash"), ((TextView) pay.findViewById(R.id.pay_total_cash)).getText().toString());
	}

	/** Paying with coins takes the amount from the wallet, marks the order paid and reports success. */
	@Test
	public void payWithCoinsLowersTheBalance() {
		int me = logInAsNewBuyer(500);
		Activity pay = checkoutFromCart(201);
		JSONObject order = ServerData.all(server, "orders", "account_id", me).get(0);
		((RadioButton) pay.findViewById(R.id.order_pay_type_coin)).setChecked(true);
		pay.findViewById(R.id.order_pay_submit).performClick();
		// The success text must appear in the latest showing dialog, not in a toast.
		assertTrue(app.until(() -> dialogText().contains("付款成功"), 5000));
		assertEquals(2, order.getIntValue("trade_status"));
		// Worked: a wallet of 500 and an order total T leave 500 - T; the 0.001 tolerance absorbs
		// double rounding.
		assertEquals(500 - order.getDoubleValue("trade_total_cash"), balance(me), 0.001);
	}
	/** A seckill item bought from its page: past the personal limit the quantity is refused; within it the order is placed. */
	@Test
	public void seckillItemBoughtWithinItsLimit() {
		int me = logInAsNewBuyer(500);
		Activity detail = open(CustomerSeckillCommodityActivity.class, "seckill_commodity_id", 203);
		assertTrue(app.until(() -> detail.findViewById(R.id.second_kill_item_detail_purchase_button) != null, 10000));
		detail.findViewById(R.id.second_kill_item_detail_purchase_button).performClick();
		assertTrue(app.until(() -> detail.findViewById(R.id.second_kill_order_next) != null, 5000));
		// From the starting quantity 1, three taps reach 4, past the per-person limit, so the next
		// tap is refused with a toast. One tap of minus then gives 3, which is accepted and is the
		// amount checked on the order.
		for (int i = 0; i < 3; i++) {
			detail.findViewById(R.id.second_kill_order_price_add).performClick();
		}
		detail.findViewById(R.id.second_kill_order_next).performClick();
		assertEquals("您的购买数量已超过每人限购数", ShadowToast.getTextOfLatestToast());
		// settle returns the top activity, which must not be the confirm screen after the refusal.
		assertTrue(!(app.settle(300) instanceof ShoppingCartConfirmActivity));
		detail.findViewById(R.id.second_kill_order_price_sub).performClick();
		detail.findViewById(R.id.second_kill_order_next).performClick();
		assertTrue(app.until(() -> app.top() instanceof ShoppingCartConfirmActivity, 5000));
		Activity confirm = app.top();
		assertTrue(app.until(() -> shown(confirm).contains("收货人:张三"), 5000));
		confirm.findViewById(R.id.confirm_submit).performClick();
		assertTrue(app.until(() -> app.top() instanceof CommonOrderPayActivity, 5000));
		JSONObject product = ServerData.all(server, "orders", "account_id", me).get(0).getJSONArray("trade_products").getJSONObject(0);
		// The server stores the product id as a string, hence "203" rather than an int.
		assertEquals("203", product.getString("trade_product_id"));
		assertEquals(3, product.getIntValue("trade_product_amount"));
	}
	/** Opens a voucher's page, buys the given quantity and submits the confirmed order; the pay screen is returned. */
	private Activity buyVoucher(int couponId, int quantity) {
		Activity detail = open(CustomerCouponsDetailsActivity.class, "coupons_id", couponId);
		assertTrue(app.until(() -> detail.findViewById(R.id.buy_immediately) != null, 10000));
		detail.findViewById(R.id.buy_immediately).performClick();
		assertTrue(app.until(() -> detail.findViewById(R.id.voucher_order_pay_submit) != null, 5000));
		app.settle(500);
		// The form starts at 1, so quantity - 1 taps reach the wanted quantity, and quantity 1
		// means no tap at all.
		for (int i = 1; i < quantity; i++) {
			detail.findViewById(R.id.voucher_order_account_add).performClick();
		}
		detail.findViewById(R.id.voucher_order_pay_submit).performClick();
		// These settles give the form and the confirm screen time to finish loading before the
		// next click.
		app.settle(1500);
		assertTrue(app.until(() -> app.top() instanceof ShoppingCartConfirmActivity, 5000));
		Activity confirm = app.top();
		app.settle(1500);
		confirm.findViewById(R.id.confirm_submit).performClick();
		assertTrue(app.until(() -> app.top() instanceof CommonOrderPayActivity, 5000));
		return app.top();
	}

	/** A voucher bought from its page in a quantity within stock and limit. */
	@Test
	public void voucherBought() {
		int me = logInAsNewBuyer(500);
		buyVoucher(251, 2);
		JSONObject product = ServerData.all(server, "orders", "account_id", me).get(0).getJSONArray("trade_products").getJSONObject(0);
		// The order line records the product type, which sets it apart from cart and seckill
		// orders.
		assertEquals("coupon", product.getString("trade_product_type"));
		assertEquals(2, product.getIntValue("trade_product_amount"));
	}
	/** Opens an item's page (a started intent), taps buy, raises the quantity and submits the order form. */
	private Activity buyFromPage(Intent intent, int add, int submit, int quantity) {
		// The intent is started exactly as given, so callers can carry either an int or a long id
		// extra.
		Activity detail = app.start(intent);
		assertTrue(app.until(() -> detail.findViewById(R.id.buy_immediately) != null, 10000));
		detail.findViewById(R.id.buy_immediately).performClick();
		// The submit id is the caller's, because each page type builds its own order form.
		assertTrue(app.until(() -> detail.findViewById(submit) != null, 5000));
		app.settle(500);
		// The add id is only looked up when quantity is above 1, so callers that buy one may pass
		// 0.
		for (int i = 1; i < quantity; i++) {
			detail.findViewById(add).performClick();
		}
		detail.findViewById(submit).performClick();
		// Returns the page rather than the next screen, because submit may lead to a toast, a
		// confirm screen or a trade screen, depending on the caller.
		return detail;
	}

	private JSONObject onlyOrderedProduct(int buyer) {
		List<JSONObject> orders = ServerData.all(server, "orders", "account_id", buyer);
		// Fails unless the buyer has exactly one order, then returns that order's first product
		// line.
		assertEquals(1, orders.size());
		return orders.get(0).getJSONArray("trade_products").getJSONObject(0);
	}

	/** A pre-order product bought in quantity 2 for home delivery to the default address leads to the trade screen. */
	@Test
	public void preOrderProductBought() {
		int me = logInAsNewBuyer(500);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoustomerProductDetailsActivity.class).putExtra("product_id", 301);
		buyFromPage(intent, R.id.product_order_account_add, R.id.product_order_submit, 2);
		// Pre-order products skip the confirm screen and go straight to the trade screen.
		assertTrue(app.until(() -> app.top() instanceof CommonTradeActivity, 5000));
		JSONObject product = onlyOrderedProduct(me);
		assertEquals("301", product.getString("trade_product_id"));
		assertEquals(2, product.getIntValue("trade_product_amount"));
	}

	/** A home-service reservation needs a service address: refused without one, booked once one is chosen. */
	@Test
	public void reservationBookedAtAChosenAddress() {
		int me = logInAsNewBuyer(500);
		// Clearing the default flag on the buyer's only address leaves the form without a service
		// address, so the first submit must be refused.
		ServerData.find(server, "addresses", "account_id", me).put("delivery_is_default", "0");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReservationDetailsActivity.class).putExtra("reservation_id", 401);
		// Quantity 1 makes the add loop run zero times, so the add id 0 is never looked up.
		Activity detail = buyFromPage(intent, 0, R.id.reservation_order_submit, 1);
		assertEquals("请选择服务地址", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.address).performClick();
		// Waits for both the address list and its choose button, since clicking before the button
		// exists would fail on null.
		assertTrue(app.until(() -> app.top() instanceof AccountDeliveryAddressActivity
				&& app.top().findViewById(R.id.btn_choose_as_delivery) != null, 5000));
		app.top().findViewById(R.id.btn_choose_as_delivery).performClick();
		// The chosen address must show on the reservation page before the second submit is tried.
		assertTrue(app.until(() -> shown(detail).contains("上海市黄浦区南京东路100号"), 5000));
		detail.findViewById(R.id.reservation_order_submit).performClick();
		assertTrue(app.until(() -> app.top() instanceof CommonTradeActivity, 5000));
		assertEquals("401", onlyOrderedProduct(me).getString("trade_product_id"));
	}

	/** A spot product is added to the cart from its page, and bought in quantity 2 through the confirm screen. */
	@Test
	public void spotProductAddedToCartAndBought() {
		int me = logInAsNewBuyer(500);
		// This page reads product_id as a long, unlike the int extras that open passes.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CashProductDetailsActivity.class).putExtra("product_id", 501L);
		Activity detail = app.start(intent);
		assertTrue(app.until(() -> detail.findViewById(R.id.shopping_cart) != null, 10000));
		// No label on the page or the order form reads 提现 (withdraw): the shop row reads 店铺, the minus button 减少.
		assertTrue(shown(detail), shown(detail).contains("店铺") && !shown(detail).contains("提现"));
		detail.findViewById(R.id.shopping_cart).performClick();
		// Adding to the cart is checked on the server: one cart row for this buyer.
		assertTrue(app.until(() -> ServerData.all(server, "cart", "account_id", me).size() == 1, 5000));
		// Closes the screen left on top after the add, then the buy path starts a new page from
		// the same intent.
		app.top().finish();
		Activity form = buyFromPage(intent, R.id.cash_order_account_add, R.id.cash_order_submit, 2);
		assertTrue(shown(form), shown(form).contains("减少") && !shown(form).contains("提现"));
		// Spot products go through the confirm screen, unlike pre-orders.
		assertTrue(app.until(() -> app.top() instanceof ShoppingCartConfirmActivity, 5000));
		Activity confirm = app.top();
		assertTrue(app.until(() -> shown(confirm).contains("收货人:张三"), 5000));
		confirm.findViewById(R.id.confirm_submit).performClick();
		assertTrue(app.until(() -> app.top() instanceof CommonOrderPayActivity, 5000));
		JSONObject product = onlyOrderedProduct(me);
		assertEquals("501", product.getString("trade_product_id"));
		assertEquals(2, product.getIntValue("trade_product_amount"));
	}

	/** A spot product's quantity raised in the cart (7.90 each, 2 of it) is priced at the raised quantity. */
	@Test
	public void cartTotalFollowsARaisedQuantity() {
		int me = logInAsNewBuyer(500);
		Activity detail = app.start(new Intent(RuntimeEnvironment.getApplication(), CashProductDetailsActivity.class).putExtra("product_id", 501L));
		assertTrue(app.until(() -> detail.findViewById(R.id.shopping_cart) != null, 10000));
		detail.findViewById(R.id.shopping_cart).performClick();
		// The server-side cart row must exist before the cart screen is opened, or that screen may
		// load an empty cart.
		assertTrue(app.until(() -> ServerData.all(server, "cart", "account_id", me).size() == 1, 5000));
		Activity cart = app.start(new Intent(RuntimeEnvironment.getApplication(), ShoppingCartActivity.class));
		assertTrue(app.until(() -> !all(cart.getWindow().getDecorView(), CartProductView.class).isEmpty(), 10000));
		// One tap of add raises the single row from 1 to 2.
		all(cart.getWindow().getDecorView(), CartProductView.class).get(0).findViewById(R.id.product_add).performClick();
		((CheckBox) cart.findViewById(R.id.choose_all)).performClick();
		assertTrue(shown(cart), app.until(() -> shown(cart).contains("结算(2)"), 5000));
		// Worked: 7.90 × 2 = 15.80. This is checked once the count shows (2), so the total
		// reflects the raised quantity.
		assertTrue(shown(cart), shown(cart).contains("总计:￥15.80"));
		((CheckBox) cart.findViewById(R.id.choose_all)).performClick();
		assertTrue(app.until(() -> !shown(cart).contains("结算(2)"), 5000));
	}
	/** A balance too small opens top-up; UnionPay, WeChat Pay and Alipay answer unpaid and the app says so; the order stays unpaid. */
	@Test
	public void paymentsThatFailLeaveTheOrderUnpaid() {
		// A wallet of 1 cannot cover the order, so the coin payment must show the
		// insufficient-balance dialog.
		int me = logInAsNewBuyer(1);
		Activity pay = checkoutFromCart(202);
		JSONObject order = ServerData.all(server, "orders", "account_id", me).get(0);
		((RadioButton) pay.findViewById(R.id.order_pay_type_coin)).setChecked(true);
		pay.findViewById(R.id.order_pay_submit).performClick();
		assertTrue(app.until(() -> dialogText().contains("账户余额不足"), 5000));
		// The dialog's second button leads to the deposit screen, which is closed at once to
		// return to the pay screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		assertTrue(app.until(() -> app.top() instanceof DepositActivity, 5000));
		app.top().finish();
		assertTrue(app.until(() -> app.top() == pay, 5000));
		// Lets the pay screen settle after coming back, before the next method is chosen.
		app.settle(300);
		((RadioButton) pay.findViewById(R.id.order_pay_type_unionpay)).setChecked(true);
		pay.findViewById(R.id.order_pay_submit).performClick();
		// UnionPay reports the payment as cancelled by the user, through a toast.
		assertTrue(app.until(() -> "用户取消了支付".equals(ShadowToast.getTextOfLatestToast()), 5000));
		((RadioButton) pay.findViewById(R.id.order_pay_type_wx)).setChecked(true);
		pay.findViewById(R.id.order_pay_submit).performClick();
		// WeChat Pay's failure arrives as a dialog and its screen is closed by finishing the top
		// activity.
		assertTrue(app.until(() -> dialogText().contains("微信支付失败"), 5000));
		app.top().finish();
		assertTrue(app.until(() -> app.top() == pay, 5000));
		app.settle(300);
		((RadioButton) pay.findViewById(R.id.order_pay_type_alipay)).setChecked(true);
		pay.findViewById(R.id.order_pay_submit).performClick();
		assertTrue(app.until(() -> dialogText().contains("付款失败"), 5000));
		// None of the four attempts changed anything: the status stays 1 and the balance stays 1.
		assertEquals(1, order.getIntValue("trade_status"));
		assertEquals(1, balance(me), 0.001);
	}
	/** A pay request that cannot reach the server gives the submit button back: tapped again, the payment goes through. */
	@Test
	public void payRetriedAfterTheServerCouldNotBeReached() {
		int me = logInAsNewBuyer(500);
		Activity pay = checkoutFromCart(201);
		JSONObject order = ServerData.all(server, "orders", "account_id", me).get(0);
		((RadioButton) pay.findViewById(R.id.order_pay_type_coin)).setChecked(true);
		String host = System.getProperty("wn.server");
		// Port 1 on loopback refuses the connection, so the pay request fails, and the test needs
		// the submit button enabled again afterwards.
		System.setProperty("wn.server", "http://127.0.0.1:1");
		try {
			pay.findViewById(R.id.order_pay_submit).performClick();
			assertTrue(app.until(() -> pay.findViewById(R.id.order_pay_submit).isEnabled(), 5000));
		} finally {
			// Restored in finally, so later tests in the same JVM reach the real server address
			// again.
			System.setProperty("wn.server", host);
		}
		// The same button, tapped again with the server reachable, must now pay the order.
		pay.findViewById(R.id.order_pay_submit).performClick();
		assertTrue(app.until(() -> dialogText().contains("付款成功"), 5000));
		assertEquals(2, order.getIntValue("trade_status"));
	}
	/** The views with an id under an activity's window, in screen order (e.g. one per list row). */
	private static List<View> withId(Activity activity, int id) {
		List<View> out = new ArrayList<>();
		// Matches every view from all() by id, so rows of a list that share an id each appear
		// once, in tree order; only views attached under the window are found.
		for (View view : all(activity.getWindow().getDecorView(), View.class)) {
			if (view.getId() == id) {
				out.add(view);
			}
		}
		return out;
	}

	/** Opens an entry of the Me tab of the main tabs on top. */
	private Activity openFromMe(int entry) {
		// The cast requires the main tab screen to be on top, as it is right after
		// logInAsNewBuyer.
		CustomerMainTabActivity main = (CustomerMainTabActivity) app.top();
		((TabHost) main.findViewById(R.id.main_tab_host)).setCurrentTabByTag("me");
		assertTrue(app.until(() -> main.findViewById(entry) != null, 5000));
		main.findViewById(entry).performClick();
		// The entry opens a new screen, and that new top is returned.
		assertTrue(app.until(() -> app.top() != main, 5000));
		return app.top();
	}

	/** Every row of a list (or the list inside a view) of an activity, scrolled into sight or not. */
	private static List<View> rows(Activity activity, int id) {
		return rows(activity.findViewById(id));
	}

	private static List<View> rows(View view) {
		// Takes the first ListView in the subtree, which is the view itself when the id names a
		// ListView, because all() includes its root.
		ListView list = all(view, ListView.class).get(0);
		// Header and footer views are dropped by unwrapping HeaderViewListAdapter, so indexes
		// match data rows.
		ListAdapter adapter = list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
		List<View> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built afresh from the adapter instead of being read from the ListView's
			// children, so rows off screen are included.
			out.add(adapter.getView(i, null, list));
		}
		return out;
	}

	/** From Me, an address is added, edited, made the default, and the old one deleted; the server holds the result. */
	@Test
	public void deliveryAddressesManaged() {
		// No payment happens here, so the buyer starts with a balance of 0.
		int me = logInAsNewBuyer(0);
		Activity list = openFromMe(R.id.receiver_address);
		assertTrue(list instanceof AccountDeliveryAddressActivity);
		// A fresh buyer already has one seeded address, and it is the default.
		assertTrue(app.until(() -> rows(list, R.id.list_receive_address).size() == 1, 5000));
		addAddress(list);
		// Row 1 is the address just added; its edit pane opens the edit screen.
		rows(list, R.id.list_receive_address).get(1).findViewById(R.id.pane_receive_address_edit).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountDeliveryAddressEditActivity, 5000));
		Activity change = app.top();
		((EditText) change.findViewById(R.id.et_receive_person_address)).setText("上海市静安区2号");
		change.findViewById(R.id.btn_create_new_address).performClick();
		assertTrue(app.until(() -> AppRunner.texts(rows(list, R.id.list_receive_address).get(1)).contains("上海市静安区2号"), 5000));
		// Row 0 is still the default, so deleting it is refused with the cannot-delete toast.
		rows(list, R.id.list_receive_address).get(0).findViewById(R.id.pane_receive_address_delete).performClick();
		assertEquals(list.getString(R.string.delivery_address_cannot_delete), ShadowToast.getTextOfLatestToast());
		rows(list, R.id.list_receive_address).get(1).findViewById(R.id.pane_receive_address_set_default).performClick();
		// Index 1 on the server is the added address, which must now be the default.
		assertTrue(app.until(() -> "1".equals(ServerData.all(server, "addresses", "account_id", me).get(1).getString("delivery_is_default")), 5000));
		app.settle(500);
		// Once row 0 is no longer the default, the same delete goes through.
		rows(list, R.id.list_receive_address).get(0).findViewById(R.id.pane_receive_address_delete).performClick();
		assertTrue(app.until(() -> rows(list, R.id.list_receive_address).size() == 1, 5000));
		List<JSONObject> addresses = ServerData.all(server, "addresses", "account_id", me);
		assertEquals(1, addresses.size());
		// Only the edited address remains on the server, and it is the default.
		assertEquals("上海市静安区2号", addresses.get(0).getString("delivery_full_addr"));
		assertEquals("1", addresses.get(0).getString("delivery_is_default"));
	}
	/** A voucher's quantity cannot pass the stock left; at the cap the order keeps the quantity in stock. */
	@Test
	public void voucherQuantityStopsAtTheStockLeft() {
		int me = logInAsNewBuyer(500);
		JSONObject coupon = ServerData.find(server, "coupons", "coupon_id", "252");
		int sold = coupon.getIntValue("coupon_purchased_amount");
		// Stock left is coupon_amount minus coupon_purchased_amount, so setting the purchased
		// count to amount - 2 leaves exactly 2.
		coupon.put("coupon_purchased_amount", coupon.getIntValue("coupon_amount") - 2);
		try {
			Activity detail = open(CustomerCouponsDetailsActivity.class, "coupons_id", 252);
			assertTrue(app.until(() -> detail.findViewById(R.id.buy_immediately) != null, 10000));
			detail.findViewById(R.id.buy_immediately).performClick();
			assertTrue(app.until(() -> detail.findViewById(R.id.voucher_order_pay_submit) != null, 5000));
			// From 1, the taps try to pass the 2 left, so the stock toast must show and the
			// quantity stays capped.
			for (int i = 0; i < 3; i++) {
				detail.findViewById(R.id.voucher_order_account_add).performClick();
			}
			assertEquals(detail.getString(R.string.order_coupon_zero), ShadowToast.getTextOfLatestToast());
			detail.findViewById(R.id.voucher_order_pay_submit).performClick();
			assertTrue(app.until(() -> app.top() instanceof ShoppingCartConfirmActivity, 5000));
			Activity confirm = app.top();
			app.settle(1000);
			confirm.findViewById(R.id.confirm_submit).performClick();
			assertTrue(app.until(() -> app.top() instanceof CommonOrderPayActivity, 5000));
			assertEquals(2, onlyOrderedProduct(me).getIntValue("trade_product_amount"));
		} finally {
			// The seeded coupon is shared through the static server, so its sold count is restored
			// even when an assertion fails.
			coupon.put("coupon_purchased_amount", sold);
		}
	}

	/** A spot product's page turned (recreated, as on rotation) still opens its order form when buy is tapped. */
	@Test
	public void spotProductBoughtAfterThePageIsTurned() {
		logInAsNewBuyer(500);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CashProductDetailsActivity.class).putExtra("product_id", 501L);
		// Built with Robolectric.buildActivity so its controller can recreate it; recreate
		// destroys and rebuilds the activity, and page.get() then returns the new instance.
		ActivityController<CashProductDetailsActivity> page = Robolectric.buildActivity(CashProductDetailsActivity.class, intent).setup();
		assertTrue(app.until(() -> page.get().findViewById(R.id.buy_immediately) != null, 10000));
		page.recreate();
		// Each later lookup uses the rebuilt instance, not the one from before the recreate.
		Activity turned = page.get();
		assertTrue(app.until(() -> turned.findViewById(R.id.buy_immediately) != null, 10000));
		turned.findViewById(R.id.buy_immediately).performClick();
		assertTrue(app.until(() -> turned.findViewById(R.id.cash_order_submit) != null, 5000));
	}

	/** A flash-sale page left (another screen over it) while its item is still loading shows the item on return. */
	@Test
	public void flashSalePageLeftWhileLoadingShowsItsItemOnReturn() {
		// No login here: the page is read as a guest.
		app.launch();
		// The app's requests wait until the user is back on the page.
		List<Runnable> waiting = new ArrayList<>();
		// Every AsyncTask submitted from now on is queued in the list instead of running, so the
		// page's loading request is still pending when the user leaves and comes back.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		Activity detail = open(CustomerSeckillCommodityActivity.class, "seckill_commodity_id", 201);
		app.start(new Intent(detail, CustomerLoginActivity.class));
		app.back();
		// The override is cleared before the queued tasks are handed to the real thread pool, so
		// tasks they start run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		waiting.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		assertTrue(app.until(() -> detail.findViewById(R.id.shopping_cart) != null, 10000));
		// The seeded item's name must be on the page once the delayed load completes.
		assertTrue(shown(detail).contains("进口车厘子500g"));
	}

	/** Back from the confirm screen, a flash-sale quantity still stops at the stock left. */
	@Test
	public void flashSaleQuantityStopsAtTheStockLeftAfterTheConfirmScreen() {
		logInAsNewBuyer(500);
		JSONObject item = ServerData.find(server, "seckill", "seckill_comm_id", "203");
		int sold = item.getIntValue("seckill_comm_purchased_amount");
		// Leaves a stock of 2 for this flash-sale item; the finally block restores the sold count.
		item.put("seckill_comm_purchased_amount", item.getIntValue("seckill_comm_amount") - 2);
		try {
			Activity detail = open(CustomerSeckillCommodityActivity.class, "seckill_commodity_id", 203);
			assertTrue(app.until(() -> detail.findViewById(R.id.second_kill_item_detail_purchase_button) != null, 10000));
			detail.findViewById(R.id.second_kill_item_detail_purchase_button).performClick();
			assertTrue(app.until(() -> detail.findViewById(R.id.second_kill_order_next) != null, 5000));
			// Going to confirm at quantity 1 and then coming back is the path whose cap is
			// checked.
			detail.findViewById(R.id.second_kill_order_next).performClick();
			assertTrue(app.until(() -> app.top() instanceof ShoppingCartConfirmActivity, 5000));
			app.back();
			assertTrue(app.until(() -> app.top() == detail, 5000));
			// Worked: 1 → 2 is allowed and 2 → 3 passes the 2 left, so the stock toast shows and
			// the count stays 2.
			for (int i = 0; i < 2; i++) {
				detail.findViewById(R.id.second_kill_order_price_add).performClick();
			}
			assertEquals(detail.getString(R.string.order_amount_zero), ShadowToast.getTextOfLatestToast());
			assertEquals("2", ((TextView) detail.findViewById(R.id.second_kill_order_amount)).getText().toString());
		} finally {
			item.put("seckill_comm_purchased_amount", sold);
		}
	}

	/** A pull made while a new default address is being sent leaves the list able to reload on the next pull. */
	@Test
	public void addressListReloadsAfterAPullDuringARequest() {
		int me = logInAsNewBuyer(0);
		Activity list = openFromMe(R.id.receiver_address);
		assertTrue(app.until(() -> rows(list, R.id.list_receive_address).size() == 1, 5000));
		addAddress(list);
		app.settle(300);
		View view = list.findViewById(R.id.list_receive_address);
		// The pull starts without waiting for the set-default request, so the two overlap.
		rows(list, R.id.list_receive_address).get(1).findViewById(R.id.pane_receive_address_set_default).performClick();
		pullUp(view);
		// The set-default request must still reach the server despite the pull.
		assertTrue(app.until(() -> "1".equals(ServerData.all(server, "addresses", "account_id", me).get(1).getString("delivery_is_default")), 5000));
		app.settle(300);
		// Changed elsewhere (another device); the next pull shows it.
		ServerData.all(server, "addresses", "account_id", me).get(1).put("delivery_consignee", "王五");
		pullUp(view);
		// If the earlier pull had left the list stuck, this second pull would never show the
		// edited consignee.
		assertTrue(app.until(() -> AppRunner.listed(view).contains("王五"), 5000));
	}

	/** Adds 李四's address through the list's create button; the list then shows two. */
	private void addAddress(Activity list) {
		list.findViewById(R.id.button_receive_address_create_new).performClick();
		assertTrue(app.until(() -> app.top() instanceof AccountDeliveryAddressEditActivity, 5000));
		Activity edit = app.top();
		((EditText) edit.findViewById(R.id.et_receive_person_name)).setText("李四");
		((EditText) edit.findViewById(R.id.et_receive_person_phone)).setText("13900000009");
		((EditText) edit.findViewById(R.id.et_receive_person_address)).setText("上海市静安区1号");
		edit.findViewById(R.id.btn_create_new_address).performClick();
		// The list must grow to two rows: the seeded address and this new one.
		assertTrue(app.until(() -> rows(list, R.id.list_receive_address).size() == 2, 5000));
	}

	/** A finger pulling a list, which shows its end, further up. */
	private static void pullUp(View view) {
		// Passes a start 10 px above the view's bottom edge and an offset of -1000, on a list that
		// is already showing its end.
		AppRunner.drag(view, view.getHeight() - 10, -1000);
	}

	/** The cart tab still counts a selection after a cart opened from a page on top of it is closed. */
	@Test
	public void cartTabCountsASelectionAfterAnotherCartCloses() {
		int me = logInAsNewBuyer(500);
		Activity detail = open(CustomerSeckillCommodityActivity.class, "seckill_commodity_id", 202);
		assertTrue(app.until(() -> detail.findViewById(R.id.shopping_cart) != null, 10000));
		detail.findViewById(R.id.shopping_cart).performClick();
		assertTrue(app.until(() -> ServerData.all(server, "cart", "account_id", me).size() == 1, 5000));
		// Back from the page lands on the main tab screen, whose cart tab is then chosen.
		app.back();
		Activity main = app.top();
		((TabHost) main.findViewById(R.id.main_tab_host)).setCurrentTabByTag("cart");
		assertTrue(app.until(() -> !all(main.getWindow().getDecorView(), CartProductView.class).isEmpty(), 10000));
		// A second cart screen is opened over the main tab and closed again, and the tab's own
		// cart is checked after that.
		Activity cart = app.start(new Intent(RuntimeEnvironment.getApplication(), ShoppingCartActivity.class));
		assertTrue(app.until(() -> !all(cart.getWindow().getDecorView(), CartProductView.class).isEmpty(), 10000));
		app.back();
		assertTrue(app.until(() -> app.top() == main && !all(main.getWindow().getDecorView(), CartProductView.class).isEmpty(), 10000));
		((CheckBox) main.findViewById(R.id.choose_all)).performClick();
		// One row at quantity 1 must show a count of (1) once selected; a second tap must clear
		// it.
		assertTrue(shown(main), app.until(() -> shown(main).contains("结算(1)"), 5000));
		((CheckBox) main.findViewById(R.id.choose_all)).performClick();
		assertTrue(app.until(() -> !shown(main).contains("结算(1)"), 5000));
	}

	/** A guest taps buy on a reservation, logs in at the gate, and goes on to the booking form. */
	@Test
	public void reservationBuyGoesOnToTheFormAfterTheLoginGate() {
		// Makes the buyer on the server without logging in, so the app sees a guest.
		String phone = ServerData.newBuyer(server, 500).getString("cellphone_no");
		// Clears any account left logged in from an earlier test before the app starts.
		com.wn.wnbase.managers.UserAccountManager.logout();
		app.launch();
		Activity detail = app.start(new Intent(RuntimeEnvironment.getApplication(), ReservationDetailsActivity.class).putExtra("reservation_id", 401));
		assertTrue(app.until(() -> detail.findViewById(R.id.buy_immediately) != null, 10000));
		detail.findViewById(R.id.buy_immediately).performClick();
		// A guest tapping buy is sent to the landing screen first, and its log-in button leads to
		// the login form.
		assertTrue(app.until(() -> app.top() instanceof com.wn.customer.activities.CustomerLandingActivity, 5000));
		app.top().findViewById(R.id.log_in_button).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerLoginActivity, 5000));
		Activity login = app.top();
		((EditText) login.findViewById(R.id.login_cellphone_input)).setText(phone);
		((EditText) login.findViewById(R.id.login_password_input)).setText("123456");
		login.findViewById(R.id.login_submit_button).performClick();
		// After logging in, the app must return to the same reservation page and open its booking
		// form.
		assertTrue(shown(detail), app.until(() -> app.top() == detail && detail.findViewById(R.id.reservation_order_submit) != null, 10000));
	}
}
