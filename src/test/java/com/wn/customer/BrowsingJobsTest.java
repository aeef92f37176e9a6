/*
 * Robolectric UI tests that drive the customer app against the test server set up by ServerTest.
 * Each test launches the app as a guest or signs in through the login screen. It then taps tiles,
 * rows, popups, tabs and menus, and checks which activity was started, with which extras, and what
 * the lists show. The helpers wait on the app runner's top activity and let the main looper settle
 * between steps. The UserAccountManager and AppSession globals are reset before launch and after
 * each test so one test's sign-in or chosen place does not reach the next. Review tests first seed
 * buyers, orders and comments on the server through ServerData and the api helper, then read them
 * back in the app.
 */
package com.wn.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;

import com.alibaba.fastjson.JSONObject;
import com.wn.customer.activities.CoustomerProductDetailsActivity;
import com.wn.customer.activities.CustomerBrandEntityDetailActivity;
import com.wn.customer.activities.CustomerBrandListActivity;
import com.wn.customer.activities.CustomerBusinessCardActivity;
import com.wn.customer.activities.CustomerCouponsDetailsActivity;
import com.wn.customer.activities.CustomerEntityActivity;
import com.wn.customer.activities.CustomerHomeServiceActivity;
import com.wn.customer.activities.CustomerLandingActivity;
import com.wn.customer.activities.CustomerLoginActivity;
import com.wn.customer.activities.CustomerMainTabActivity;
import com.wn.customer.activities.CustomerMyInterestActivity;
import com.wn.customer.activities.CustomerNearLifeActivity;
import com.wn.customer.activities.CustomerNearbyProductsActivity;
import com.wn.customer.activities.CustomerNearbySeckillActivity;
import com.wn.customer.activities.CustomerSearchBranchActivity;
import com.wn.customer.activities.CustomerSeckillCommodityActivity;
import com.wn.customer.application.CustomerApplication;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.CommonOrderPayActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.PublicWelfareDetailActivity;
import com.wn.wnbase.activities.PublicWelfareListActivity;
import com.wn.wnbase.activities.SeckillCommentListActivity;
import com.wn.wnbase.activities.TicketCommentsActivity;
import com.wn.wnbase.managers.SettingsStore;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.account.CommonAddress;
import customer.database.CommonAddressDao;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ServerData;

/**
 * The app, server, api and newAccount members used throughout come from ServerTest; every wait
 * below goes through app.until with a timeout in milliseconds, and its result is asserted so a
 * timeout fails the test.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest extends ServerTest {
	/** Rows above the nearby list on the home tab: the adapter's header rows and the pull indicator. */
	private static final int HOME_HEADERS = 10;

	/** Signs out at the end, closing this test's chat session so the next sign-in does not force it out. */
	@After
	public void signOut() {
		UserAccountManager.logout();
	}

	/**
	 * Pops the next start request that Robolectric's shadow application recorded; each call
	 * consumes one, so a test must read them in the order the clicks made them, and a null result
	 * means nothing further was started.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches the app as a guest and waits for the main tabs. */
	private CustomerMainTabActivity home() {
		// Logging out first makes every caller start as a guest, whatever the previous test left
		// signed in.
		UserAccountManager.logout();
		// Clearing the chosen place makes the home list use the current position again; the
		// place-filter test sets this field.
		AppSession.getInstance().currentAddressInfo = null;
		app.launch();
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity, 10000));
		return (CustomerMainTabActivity) app.top();
	}

	/** Logs in from the login screen over the launched app; ends on the main tabs. */
	private CustomerMainTabActivity logIn(String phone) {
		home();
		return signIn(phone);
	}

	private CustomerMainTabActivity signIn(String phone) {
		// The login screen is started on top of the main tabs that home() left, so a successful
		// sign-in has to bring a main tab back to the top.
		Activity login = app.start(new Intent(RuntimeEnvironment.getApplication(), CustomerLoginActivity.class));
		((EditText) login.findViewById(R.id.login_cellphone_input)).setText(phone);
		((EditText) login.findViewById(R.id.login_password_input)).setText("123456");
		login.findViewById(R.id.login_submit_button).performClick();
		// Waits up to 10 s for the login screen to give way to a main tab after submit.
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity && app.top() != login, 10000));
		return (CustomerMainTabActivity) app.top();
	}

	/** Picks a row of the drop-down list that the app shows last. */
	private void pickFromPopup(int position) {
		// Relies on the popup just opened by the caller's click being the latest one the shadow
		// application saw; with no popup shown this returns null and the next line throws.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView options = (ListView) popup.getContentView().findViewById(R.id.measureListView);
		// The view is null and the id equals the position, so only the list's item-click listener
		// sees the choice.
		options.performItemClick(null, position, position);
		// Gives the click handler 100 ms to run its reload before the caller starts waiting on the
		// list.
		app.settle(100);
	}

	private static ListView list(Activity activity, int id) {
		// The inner ListView's count includes the adapter's header rows and the pull indicator,
		// which is why home counts add HOME_HEADERS.
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** Scrolls a pull-to-refresh list to its end and pulls it further up, as a user loading more. */
	private void pullUp(Activity activity, int id) {
		PullToRefreshListView view = (PullToRefreshListView) activity.findViewById(id);
		ListView list = view.getRefreshableView();
		// Selecting the last row first puts the list at its end; a pull from the middle of the
		// list would not count as pulling past the end.
		list.setSelection(list.getCount() - 1);
		app.settle(200);
		// Scrolling a further screen height pushes against the bottom edge so the wrapper sees the
		// list as fully scrolled.
		list.scrollListBy(list.getHeight());
		app.settle(200);
		// The negative second value makes this an upward pull of half the view's height, the
		// gesture that asks for the next page; toggleFollowOfLastShop passes a positive value to
		// pull down instead.
		AppRunner.drag(view, view.getHeight() / 2f, -view.getHeight() / 2f);
	}

	/** The home tab lists the nearby rows a page at a time; pulling past the end loads the next page; a row opens its kind's detail. */
	@Test
	public void homeFeedPagesOnPullUpAndRowsOpenTheirDetailScreens() {
		// Stored before launch because the size of the first home page depends on the saved
		// distance index.
		SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX", "3");
		CustomerMainTabActivity main = home();
		ListView list = list(main, R.id.content_list);
		// The first page holds 20 nearby rows, so with the 10 header rows the list counts 30.
		assertTrue(app.until(() -> list.getCount() == HOME_HEADERS + 20, 10000));
		pullUp(main, R.id.content_list);
		// After the pull the count is 31, so the second page adds a single row.
		assertTrue(app.until(() -> list.getCount() == HOME_HEADERS + 21, 10000));
		list.setSelection(list.getCount() - 1);
		app.settle(300);
		// getChildAt takes an index among the visible children, so the adapter position is shifted
		// by the first visible position; for example, count 31 with row 25 first visible gives
		// child 5.
		View last = list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
		assertTrue(AppRunner.texts(last).contains("巷尾洗衣"));
		// Clicking the last adapter position opens that shop; the intent's entity_id defaults to
		// 0, so a missing extra fails the check.
		list.performItemClick(last, list.getCount() - 1, 0);
		Intent shop = nextStarted();
		assertEquals(CustomerEntityActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(117, shop.getIntExtra("entity_id", 0));

		list.setSelection(0);
		app.settle(300);
		// Position HOME_HEADERS is the first nearby row, and that row is a flash-sale item, so it
		// opens the seckill screen instead of a shop.
		list.performItemClick(null, HOME_HEADERS, 0);
		Intent seckill = nextStarted();
		assertEquals(CustomerSeckillCommodityActivity.class.getName(), seckill.getComponent().getClassName());
		assertEquals(201, seckill.getIntExtra("seckill_commodity_id", 0));
	}

	/** After another tab and back, the home tab lists the nearby rows again (its view is made anew). */
	@Test
	public void homeFeedComesBackAfterATabSwitch() {
		SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX", "3");
		CustomerMainTabActivity main = home();
		// The list is looked up again inside each poll because the home tab's view is built anew
		// on return, so a ListView held from before the switch would be stale.
		assertTrue(app.until(() -> list(main, R.id.content_list).getCount() == HOME_HEADERS + 20, 10000));
		android.widget.TabHost tabs = (android.widget.TabHost) main.findViewById(R.id.main_tab_host);
		// Switches away by tag and back to "Search", the tag the home tab is reached by here.
		tabs.setCurrentTabByTag("me");
		app.settle(300);
		tabs.setCurrentTabByTag("Search");
		app.settle(300);
		assertTrue(app.until(() -> list(main, R.id.content_list).getCount() == HOME_HEADERS + 20, 10000));
	}

	/** The distance bar reloads the home list for the radius picked and keeps it; a saved place without coordinates is refused. */
	@Test
	public void distanceAndPlaceFiltersReloadTheHomeList() {
		CustomerMainTabActivity main = logIn("13800000001");
		ListView list = list(main, R.id.content_list);
		// Without the index set first, this account's home list shows 8 nearby rows.
		assertTrue(app.until(() -> list.getCount() == HOME_HEADERS + 8, 10000));
		main.findViewById(R.id.layout_rang).performClick();
		// The first distance option stores index "0" and leaves a single nearby row in range.
		pickFromPopup(0);
		assertTrue(app.until(() -> list.getCount() == HOME_HEADERS + 1, 10000));
		assertEquals("0", SettingsStore.getSetting("PREFERRED_DISTANCE_INDEX"));
		assertEquals(main.getString(R.string.within_500m), ((TextView) main.findViewById(R.id.tv_rang)).getText().toString());

		main.findViewById(R.id.layout_location).performClick();
		// The third place row is a saved address with no coordinates, so the app refuses it with a
		// toast and leaves both the label and the session's current address unchanged.
		pickFromPopup(2);
		assertEquals("该地址信息不完善，请先完善信息.", ShadowToast.getTextOfLatestToast());
		assertEquals("当前位置", ((TextView) main.findViewById(R.id.tv_location)).getText().toString());
		assertEquals(null, AppSession.getInstance().currentAddressInfo);

		// Saves a place that has latitude and longitude, then reloads the session's address list
		// so the place popup can offer it.
		CommonAddressDao.getInstance().save(new CommonAddress("中国", "上海", "公司", 2, "31.2604", "121.4437", "上海市静安区"));
		AppSession.getInstance().loadCommonAddress();
		// Relaunching builds a new main tab whose place popup includes the new address; the wait
		// excludes the old instance.
		app.launch();
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity && app.top() != main, 10000));
		CustomerMainTabActivity again = (CustomerMainTabActivity) app.top();
		ListView near = list(again, R.id.content_list);
		again.findViewById(R.id.layout_location).performClick();
		// The fourth row is expected to be the address just saved, as the label check below
		// confirms.
		pickFromPopup(3);
		// The place switch reloads from the new coordinates, and this wait is allowed 20 s; a shop
		// that only the current position reaches must then be gone.
		assertTrue(app.until(() -> AppRunner.listed(near).contains("面馆连锁"), 20000));
		assertTrue(!AppRunner.listed(near).contains("鲜果小铺"));
		assertEquals("公司", ((TextView) again.findViewById(R.id.tv_location)).getText().toString());
		// Leaves the session without a chosen place for the tests that follow.
		AppSession.getInstance().currentAddressInfo = null;
	}

	private static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** The home tiles and the other links the router knows open their screens with the link's extras; an unknown link opens nothing. */
	@Test
	public void linksOpenTheScreensTheyName() {
		CustomerMainTabActivity main = home();
		AbsListView tiles = (AbsListView) main.findViewById(R.id.navigation_grid_view);
		// The navigation grid fills from the server, so the test waits until it holds all 8 tiles.
		assertTrue(app.until(() -> tiles.getAdapter() != null && tiles.getAdapter().getCount() == 8, 10000));
		// The first five tiles open these screens in this order.
		Class<?>[] screens = {CustomerNearLifeActivity.class, CustomerHomeServiceActivity.class,
				CustomerNearbySeckillActivity.class, PublicWelfareListActivity.class, CustomerBrandListActivity.class};
		for (int i = 0; i < screens.length; i++) {
			tiles.performItemClick(null, i, i);
			Intent opened = nextStarted();
			assertOpens(screens[i], opened);
			if (i == 2) {
				// The flash-sale tile passes category 0 and its title; the -9 default makes a
				// missing extra fail.
				assertEquals(0, opened.getIntExtra("category", -9));
				assertEquals("爆款秒杀", opened.getStringExtra("category_name"));
			}
		}
		// The eighth tile is a product category and passes its category id and name.
		tiles.performItemClick(null, 7, 7);
		Intent bakery = nextStarted();
		assertOpens(CustomerNearbyProductsActivity.class, bakery);
		assertEquals(115, bakery.getIntExtra("category", 0));
		assertEquals("烘焙", bakery.getStringExtra("category_name"));
		// The service strip: each slot shows its item's image (the server's 160 px picture, not the placeholder) and opens its link.
		int[] slots = {R.id.left_image, R.id.top_right_image, R.id.bottom_middle_image, R.id.bottom_right_image};
		Class<?>[] linked = {CustomerNearbyProductsActivity.class, CustomerHomeServiceActivity.class,
				CustomerNearLifeActivity.class, CustomerNearbyProductsActivity.class};
		// The strip is below the screen: scrolled into sight as a user would.
		list(main, R.id.content_list).setSelection(7);
		app.settle(100);
		// Waits until all four slots have swapped the placeholder for the server picture, so the
		// images are loaded from the server before any click.
		assertTrue(app.until(() -> Arrays.stream(slots).allMatch(id -> serverPicture(main.findViewById(id))), 10000));
		for (int i = 0; i < slots.length; i++) {
			// Each click starts exactly one activity, which the next nextStarted call consumes.
			main.findViewById(slots[i]).performClick();
			assertOpens(linked[i], nextStarted());
		}

		// The application object resolves link strings into activity starts through
		// openLink(context, name, link).
		CustomerApplication router = (CustomerApplication) main.getApplication();
		// With stype=1 a brand link opens the brand page and passes the id as a String extra,
		// unlike the int entity_id of shop links.
		router.openLink(main, "清茶品牌", "brand/106?stype=1");
		Intent brand = nextStarted();
		assertOpens(CustomerBrandEntityDetailActivity.class, brand);
		assertEquals("106", brand.getStringExtra("entity_id"));
		assertEquals("清茶品牌", brand.getStringExtra("entity_name"));
		router.openLink(main, "清茶品牌", "brand/106?stype=2");
		assertOpens(CustomerSearchBranchActivity.class, nextStarted());
		// brand_entity mirrors the brand link: type 2 opens the branch search and type 1 the brand
		// page.
		router.openLink(main, "清茶品牌", "brand_entity/106/2");
		Intent branches = nextStarted();
		assertOpens(CustomerSearchBranchActivity.class, branches);
		assertEquals("106", branches.getStringExtra("entity_id"));
		router.openLink(main, "清茶品牌", "brand_entity/106/1");
		assertOpens(CustomerBrandEntityDetailActivity.class, nextStarted());
		// A plain entity link opens the shared shop activity with an int id.
		router.openLink(main, "", "entity/101");
		Intent shop = nextStarted();
		assertOpens(EntityActivity.class, shop);
		assertEquals(101, shop.getIntExtra("entity_id", 0));
		router.openLink(main, "", "seckill/201");
		assertEquals(201, nextStarted().getIntExtra("seckill_commodity_id", 0));
		router.openLink(main, "", "public_benefit_product/601");
		Intent charity = nextStarted();
		assertOpens(PublicWelfareDetailActivity.class, charity);
		assertEquals("601", charity.getStringExtra("product_id"));
		// PAIHUO does two things: it switches the main tabs to "My Request" and also starts the
		// landing activity.
		router.openLink(main, "", "PAIHUO");
		assertEquals("My Request", main.updateChatBadge().getCurrentTabTag());
		assertOpens(CustomerLandingActivity.class, nextStarted());

		// None of these three links is known to the router; since every earlier start was
		// consumed, one null read shows that none of the three started anything.
		router.openLink(main, "", "brand_entity/106/3");
		router.openLink(main, "", "brand/106?stype=3");
		router.openLink(main, "", "moments/1");
		assertEquals(null, nextStarted());
	}

	/** Whether an image view shows one of the server's pictures (160 px wide), not the app's 24 px placeholder. */
	private static boolean serverPicture(View view) {
		// A view that is not an ImageView would throw on the cast; a null view counts as not
		// loaded, so callers can poll before layout.
		return view != null && ((ImageView) view).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth() == 160;
	}

	/** Taps a tile of the home navigation grid and lets the app open its screen. */
	private Activity tapHomeTile(int position) {
		// Always starts from a fresh guest launch.
		CustomerMainTabActivity main = home();
		AbsListView tiles = (AbsListView) main.findViewById(R.id.navigation_grid_view);
		// Waits only until the grid has a tile at the requested position, then returns whatever
		// screen the click puts on top.
		assertTrue(app.until(() -> tiles.getAdapter() != null && tiles.getAdapter().getCount() > position, 10000));
		tiles.performItemClick(null, position, position);
		assertTrue(app.until(() -> app.top() != main, 5000));
		return app.top();
	}

	/** A category tile opens that category's nearby items, most popular first, titled by the tile. */
	@Test
	public void categoryTileListsTheCategorysNearbyItems() {
		SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX", "3");
		Activity bakery = tapHomeTile(7);
		assertTrue(bakery instanceof CustomerNearbyProductsActivity);
		assertEquals("烘焙", ((ActionBarActivity) bakery).getSupportActionBar().getTitle());
		ListView list = list(bakery, R.id.content_list);
		// This list has no header rows, so a count of 3 means three bakery items.
		assertTrue(app.until(() -> list.getCount() == 3, 10000));
		List<String> rows = AppRunner.listed(list);
		// If the cake were missing, indexOf would return -1 and the ordering check would fail, so
		// this also proves both items are present.
		assertTrue(rows.indexOf("新人专享吐司") >= 0 && rows.indexOf("新人专享吐司") < rows.indexOf("生日蛋糕8寸"));
		// An item from another category must not show up in this one.
		assertTrue(!rows.contains("进口车厘子500g"));
	}

	/** The countdown of the first row on screen, a second of the clock later. */
	private static String countdownOfFirstRow(ListView list) {
		// Advancing the main looper's clock by one second lets the countdown tick, so each poll
		// sees a newer value.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View row = list.getChildAt(1);
		// Returns an empty string while the second visible child is not laid out yet, so app.until
		// keeps polling instead of failing.
		return row == null ? "" : ((TextView) row.findViewById(R.id.findout_seckill_commodity_timetobegin)).getText().toString();
	}

	/** The flash-sale tile lists the seckill items with running countdowns; the new-user list holds only new-user specials. */
	@Test
	public void flashSaleAndNewUserListsShowTheServersItems() {
		SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX", "3");
		Activity sales = tapHomeTile(2);
		assertTrue(sales instanceof CustomerNearbySeckillActivity);
		ListView list = list(sales, R.id.content_list);
		assertTrue(app.until(() -> list.getCount() == 4, 10000));
		// Every poll moves the clock on by a second, so within the 10 s timeout the countdown of
		// the first row must show a running sale.
		assertTrue(app.until(() -> countdownOfFirstRow(list).startsWith("距结束"), 10000));
		assertTrue(AppRunner.listed(list).containsAll(Arrays.asList("进口车厘子500g", "有机苹果2kg", "新人专享吐司")));

		// Started directly with category -1 to get the new-user list, which should hold just 2
		// rows.
		Activity specials = app.start(new Intent(sales, CustomerNearbySeckillActivity.class)
				.putExtra("category", -1).putExtra("category_name", "新用户专享"));
		ListView newUser = list(specials, R.id.content_list);
		assertTrue(app.until(() -> newUser.getCount() == 2, 10000));
		assertTrue(AppRunner.listed(newUser).contains("新人专享吐司"));
	}

	/** The nearby-life and service-booking tiles open pages with their banner, tiles and the nearby shops of their categories. */
	@Test
	public void nearbyLifeAndServicePagesShowTheirShops() {
		SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX", "3");
		Activity life = tapHomeTile(0);
		assertTrue(life instanceof CustomerNearLifeActivity);
		ListView shops = list(life, R.id.content_list);
		// The nearby-life list shows fruit shops but not home-service items; the tile names are
		// read from all the page's text.
		assertTrue(app.until(() -> AppRunner.listed(shops).contains("进口车厘子500g"), 10000));
		assertTrue(!AppRunner.listed(shops).contains("家庭保洁2小时"));
		assertTrue(app.until(() -> AppRunner.texts(life.getWindow().getDecorView()).containsAll(Arrays.asList("水果", "烘焙")), 10000));

		// The service page is started directly, without a tile tap, and must show the reverse:
		// service items but no fruit.
		Activity service = app.start(new Intent(life, CustomerHomeServiceActivity.class));
		ListView services = list(service, R.id.content_list);
		assertTrue(app.until(() -> AppRunner.listed(services).contains("家庭保洁2小时"), 10000));
		assertTrue(!AppRunner.listed(services).contains("进口车厘子500g"));
		assertTrue(app.until(() -> AppRunner.texts(service.getWindow().getDecorView()).contains("上门保洁"), 10000));
	}

	/** The brand tile lists the brands; a type-1 brand opens its brand page with its products, a type-2 brand its branches near me. */
	@Test
	public void brandListOpensBrandPagesAndBranchLists() {
		SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX", "3");
		Activity brands = tapHomeTile(4);
		assertTrue(brands instanceof CustomerBrandListActivity);
		ListView list = list(brands, R.id.brandList);
		assertTrue(app.until(() -> list.getCount() == 3, 10000));
		// A brand row shows the brand's big picture from the server.
		assertTrue(app.until(() -> serverPicture(list.findViewById(R.id.item_image)), 10000));
		// Row 1 is a type-1 brand, so it opens the brand page with its vouchers and products.
		list.performItemClick(null, 1, 1);
		assertTrue(app.until(() -> app.top() instanceof CustomerBrandEntityDetailActivity, 5000));
		Activity brand = app.top();
		assertTrue(app.until(() -> AppRunner.texts(brand.getWindow().getDecorView()).containsAll(Arrays.asList("清茶品牌", "清茶20元券", "手作茶点礼盒")), 10000));
		// A pre-order product of the brand opens its detail.
		AbsListView grid = (AbsListView) brand.findViewById(R.id.gv_product);
		ArrayList<View> tea = new ArrayList<>();
		// Finds the grid cell showing this product's name so its adapter position can be derived
		// from the view, without relying on a fixed index.
		grid.findViewsWithText(tea, "手作茶点礼盒", View.FIND_VIEWS_WITH_TEXT);
		grid.performItemClick(tea.get(0), grid.getPositionForView(tea.get(0)), 0);
		assertTrue(app.until(() -> app.top() instanceof CoustomerProductDetailsActivity, 5000));
		Activity product = app.top();
		assertTrue(app.until(() -> AppRunner.texts(product.getWindow().getDecorView()).contains("手作茶点礼盒，新鲜制作"), 10000));
		// Finishing the product and brand screens brings the brand list back to the top for the
		// second row.
		product.finish();
		brand.finish();
		app.settle(100);
		// Row 2 is a type-2 brand, so it opens the list of that brand's nearby branches, which has
		// to leave out a branch that is not near.
		list.performItemClick(null, 2, 2);
		assertTrue(app.until(() -> app.top() instanceof CustomerSearchBranchActivity, 5000));
		Activity branches = app.top();
		assertTrue(app.until(() -> AppRunner.listed(branches.getWindow().getDecorView()).contains("面馆(外滩店)"), 10000));
		assertTrue(!AppRunner.listed(branches.getWindow().getDecorView()).contains("清茶(南京路店)"));
	}

	/** The charity tile lists the charities; a charity shows its comments; a donation of 7元 asks 7 and takes 7 coins. */
	@Test
	public void charityListDetailAndDonationGoOnToPayment() {
		// The new buyer is given 100 in coins, the starting balance that the final check subtracts
		// from.
		JSONObject donor = ServerData.newBuyer(server, 100);
		logIn(donor.getString("cellphone_no"));
		CustomerMainTabActivity main = (CustomerMainTabActivity) app.top();
		AbsListView tiles = (AbsListView) main.findViewById(R.id.navigation_grid_view);
		// Waits only for the charity tile at position 3 to exist.
		assertTrue(app.until(() -> tiles.getAdapter() != null && tiles.getAdapter().getCount() > 3, 10000));
		tiles.performItemClick(null, 3, 3);
		assertTrue(app.until(() -> app.top() instanceof PublicWelfareListActivity, 5000));
		Activity charities = app.top();
		ListView list = list(charities, R.id.listView);
		assertTrue(app.until(() -> AppRunner.listed(list).contains("山区儿童午餐"), 10000));
		list.performItemClick(null, 1, 1);
		assertTrue(app.until(() -> app.top() instanceof PublicWelfareDetailActivity, 5000));
		Activity detail = app.top();
		// The comments button appears once the detail has loaded; the label must show zero
		// comments for a fresh charity.
		assertTrue(app.until(() -> detail.findViewById(R.id.check_message) != null, 10000));
		assertTrue(AppRunner.texts(detail.getWindow().getDecorView()).contains("爱心祝福(0)"));
		detail.findViewById(R.id.check_message).performClick();
		assertTrue(app.until(() -> app.top() instanceof CommentsActivity, 5000));
		// The comment screen is told which kind of target it lists through comment_type; charities
		// use 4.
		assertEquals(4, app.top().getIntent().getIntExtra("comment_type", 0));
		app.top().finish();
		app.settle(100);
		// Opens the donation amount input; the 500 ms settle lets it be laid out before the text
		// is set.
		detail.findViewById(R.id.pw_buy).performClick();
		app.settle(500);
		((EditText) detail.findViewById(R.id.product_order_amount)).setText("7");
		detail.findViewById(R.id.product_order_submit).performClick();
		assertTrue(app.until(() -> app.top() instanceof CommonOrderPayActivity, 10000));
		Activity pay = app.top();
		// The pay screen shows the amount as a decimal, so 7 is displayed as "7.0".
		assertEquals("7.0", ((TextView) pay.findViewById(R.id.pay_total_cash)).getText().toString());
		((RadioButton) pay.findViewById(R.id.order_pay_type_coin)).setChecked(true);
		pay.findViewById(R.id.order_pay_submit).performClick();
		// Paying in coins should leave 100 - 7 = 93 on the donor's account.
		assertTrue(app.until(() -> donor.getDoubleValue("balance") == 93, 5000));
	}

	/** Opens the shop of the last home row (a plain shop) and taps its follow button. */
	private void toggleFollowOfLastShop(CustomerMainTabActivity main) {
		ListView list = list(main, R.id.content_list);
		// If the 8 rows do not show within 5 s, a downward pull refreshes the list before the
		// longer wait.
		if (!app.until(() -> list.getCount() == HOME_HEADERS + 8, 5000)) {
			View content = main.findViewById(R.id.content_list);
			AppRunner.drag(content, content.getHeight() / 2f, list.getHeight() / 2f);
		}
		assertTrue(app.until(() -> list.getCount() == HOME_HEADERS + 8, 10000));
		// HOME_HEADERS + 7 is the eighth and last nearby row, the shop whose follow state is
		// changed.
		list.performItemClick(null, HOME_HEADERS + 7, 0);
		assertTrue(app.until(() -> app.top() instanceof CustomerEntityActivity, 5000));
		Activity shop = app.top();
		// The follow panel is shown only after the shop details load, so clicking earlier could
		// hit a hidden button.
		assertTrue(app.until(() -> shop.findViewById(R.id.follow_button_panel) != null
				&& shop.findViewById(R.id.follow_button_panel).getVisibility() == View.VISIBLE, 10000));
		assertTrue(AppRunner.texts(shop.getWindow().getDecorView()).contains("上海市黄浦区南京东路108号"));
		// The button toggles, so a first call follows the shop and a second unfollows it; the 2 s
		// settle lets the request finish.
		shop.findViewById(R.id.button_follow).performClick();
		app.settle(2000);
		shop.finish();
		app.settle(100);
	}

	/** Opens Me → followed shops and lets it sync; returns that screen. */
	private Activity openFollowed(CustomerMainTabActivity main) {
		// Tab 4 is the Me tab, reached through the object that updateChatBadge returns.
		main.updateChatBadge().setCurrentTab(4);
		app.settle(300);
		main.findViewById(R.id.weneber_contact).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerBusinessCardActivity, 5000));
		// Gives the screen 2 s to sync its list and uses the activity that settle returns.
		return app.settle(2000);
	}

	/** The followed shops that Me → followed shops lists. */
	private List<String> followedShops(CustomerMainTabActivity main) {
		Activity card = openFollowed(main);
		List<String> shops = AppRunner.listed(card.getWindow().getDecorView());
		// Closing the screen and going back to tab 0 lets the next toggleFollowOfLastShop find the
		// home list again.
		card.finish();
		main.updateChatBadge().setCurrentTab(0);
		app.settle(100);
		return shops;
	}

	/**
	 * A shop row opens the shop page with its phone and description, and its chat menu the chat with
	 * the shop; following it puts it in the followed-shops list; unfollowing on its page, or ticked in that list,
	 * takes it out.
	 */
	@Test
	public void followAndUnfollowAShopChangesTheFollowedList() throws Exception {
		// A freshly made account starts with no followed shops, so the list checks depend only on
		// this test's taps.
		CustomerMainTabActivity main = logIn(newAccount(new String[1], "123456"));
		toggleFollowOfLastShop(main);
		assertTrue(followedShops(main).contains("清茶(人民广场店)"));
		toggleFollowOfLastShop(main);
		assertTrue(!followedShops(main).contains("清茶(人民广场店)"));

		main.findViewById(R.id.layout_rang).performClick();
		// The fourth distance option widens the range enough for the flower shop to be listed.
		pickFromPopup(3);
		ListView list = list(main, R.id.content_list);
		assertTrue(app.until(() -> AppRunner.listed(list).contains("四季花坊"), 10000));
		app.pick(list, "四季花坊");
		assertTrue(app.until(() -> app.top() instanceof CustomerEntityActivity, 5000));
		Activity shop = app.top();
		// The shop page has to show the shop's phone and its description line.
		assertTrue(app.until(() -> AppRunner.texts(shop.getWindow().getDecorView()).containsAll(Arrays.asList("021-60000112", "四季花坊 - 附近的好店")), 10000));
		shop.findViewById(R.id.button_follow).performClick();
		app.settle(2000);
		// The chat menu item must be handled and open a chat bound to this shop's entity id, 112.
		assertTrue(app.menu(R.id.action_chat));
		assertTrue(app.until(() -> app.top() instanceof ChattingActivity, 5000));
		assertEquals(112, app.top().getIntent().getIntExtra("entity_id", 0));
		app.back();

		Activity card = openFollowed(main);
		ListView followed = card.findViewById(R.id.follow_entities_list);
		assertTrue(AppRunner.listed(followed).contains("四季花坊"));
		// The delete action turns on selection mode, which shows a tick box on each row.
		assertTrue(app.menu(R.id.action_delete));
		app.settle(300);
		View box = followed.getChildAt(0).findViewById(R.id.select_input_box);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.performClick();
		// Deleting the ticked shop asks for confirmation, and the positive button of the latest
		// dialog confirms it.
		card.findViewById(R.id.delete_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(app.until(() -> !AppRunner.listed(followed).contains("四季花坊"), 10000));
	}

	private Activity openInterests(CustomerMainTabActivity main) {
		// Opens the Me tab and then the interest categories screen from it.
		main.updateChatBadge().setCurrentTab(4);
		app.settle(300);
		main.findViewById(R.id.my_interest_category_panel).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerMyInterestActivity, 5000));
		app.settle(300);
		return app.top();
	}

	private static ToggleButton toggleOfRow(Activity interests, int row) {
		// row is a visible child index, so it only reaches rows already laid out.
		ListView list = (ListView) interests.findViewById(R.id.my_interest_category_list);
		return (ToggleButton) list.getChildAt(row).findViewById(R.id.category_toggle);
	}

	/** A category toggled on is kept for the account and shown on again when the screen is reopened. */
	@Test
	public void interestCategoriesToggledAreKeptForTheAccount() {
		CustomerMainTabActivity main = logIn("13800000001");
		Activity interests = openInterests(main);
		// Reading the starting state lets the test pass whether or not the account already had
		// this category on.
		boolean before = toggleOfRow(interests, 0).isChecked();
		toggleOfRow(interests, 0).performClick();
		// Choices are stored in default preferences under a key ending in the account id, so each
		// account keeps its own set.
		Set<String> kept = PreferenceManager.getDefaultSharedPreferences(interests)
				.getStringSet("my_interest_category_key__" + AppSession.getInstance().getAccountInfo().getAccountId(), null);
		// The stored set is non-empty exactly when the toggle is now on.
		assertEquals(!before, kept != null && !kept.isEmpty());
		interests.finish();
		app.settle(100);
		Activity again = openInterests(main);
		assertEquals(!before, toggleOfRow(again, 0).isChecked());
		// On reopening, both the first and the second row are expected to show the new state.
		assertEquals(!before, toggleOfRow(again, 1).isChecked());
		// Toggling back restores the account's earlier choice for later runs.
		toggleOfRow(again, 0).performClick();
	}

	/** Signs a new buyer in on the API server apart from the app; it buys the item (kind/purchase with idKey=id) and reviews each order. */
	private static String reviewer(String kind, String idKey, String id, int orders, String text) throws Exception {
		String phone = ServerData.newBuyer(server, 1000).getString("cellphone_no");
		// A one-element array is passed to every api call as the session slot that authenticate
		// fills.
		String[] session = {null};
		api(session, "account/authenticate", "cellphone_no", phone, "password", "123456");
		for (int i = 0; i < orders; i++) {
			// Each order is bought, paid through seckill/payment whatever the kind, and then
			// reviewed; for example, text "别人的评价0-" with 7 orders writes 别人的评价0-0 through
			// 别人的评价0-6.
			String tradeNo = api(session, kind + "/purchase", idKey, id).getString("trade_no");
			api(session, "seckill/payment", "trade_no", tradeNo);
			assertEquals("success", api(session, kind + "/createcomment", "trade_no", tradeNo,
					"comment_star", "4.5", "comment_content", text + i).getString("code"));
		}
		// Returns the buyer's phone so a test can sign in as that reviewer.
		return phone;
	}

	private static List<String> othersReviews(Activity reviews) {
		// Keeps only the rows whose text starts with the prefix the other buyers' reviews were
		// written with.
		return AppRunner.listed(reviews.findViewById(R.id.comments_list)).stream().filter(t -> t.startsWith("别人的评价")).collect(Collectors.toList());
	}

	/** A product's reviews show the user's own first, then the others 20 at a time; pulling up at the end loads the rest once. */
	@Test
	public void productReviewsShowOwnFirstThenOthersAPageAtATime() throws Exception {
		// One review by the user who will sign in, then three other buyers with seven each, 21
		// others in all.
		String phone = reviewer("product", "product_id", "301", 1, "我的评价");
		for (int b = 0; b < 3; b++) {
			reviewer("product", "product_id", "301", 7, "别人的评价" + b + "-");
		}
		// The server's count of comments on product 301, less the user's own one, gives the total
		// the app must show in the end.
		int others = ServerData.all(server, "comments", "target_id", "301").size() - 1;
		SettingsStore.setSetting("PREFERRED_DISTANCE_INDEX", "3");
		CustomerMainTabActivity main = logIn(phone);
		AbsListView tiles = (AbsListView) main.findViewById(R.id.navigation_grid_view);
		assertTrue(app.until(() -> tiles.getAdapter() != null && tiles.getAdapter().getCount() > 7, 10000));
		tiles.performItemClick(null, 7, 7);
		assertTrue(app.until(() -> app.top() instanceof CustomerNearbyProductsActivity, 5000));
		ListView bakery = list(app.top(), R.id.content_list);
		assertTrue(app.until(() -> AppRunner.listed(bakery).contains("生日蛋糕8寸"), 10000));
		app.pick(bakery, "生日蛋糕8寸");
		assertTrue(app.until(() -> app.top().findViewById(R.id.products_item_detail_feedback_pane) != null, 10000));
		Activity detail = app.top();
		app.settle(500);
		detail.findViewById(R.id.products_item_detail_feedback_pane).performClick();
		assertTrue(app.until(() -> app.top() instanceof CommentsActivity, 5000));
		Activity reviews = app.top();
		// The first page shows exactly 20 of the others.
		assertTrue(app.until(() -> othersReviews(reviews).size() == 20, 10000));
		List<String> shown = AppRunner.listed(reviews.findViewById(R.id.comments_list));
		// The user's own review sits at row 1, ahead of every other review, and only once.
		assertEquals("我的评价0", shown.get(1));
		assertEquals(1, shown.stream().filter(t -> t.startsWith("我的评价")).count());
		// The newest review comes first: 别人的评价2-6 is the last one the third buyer wrote.
		assertEquals("别人的评价2-6", othersReviews(reviews).get(0));
		pullUp(reviews, R.id.comments_list);
		assertTrue(app.until(() -> othersReviews(reviews).size() == others, 10000));
		// Matching the set size to the total proves the second page repeated no review from the
		// first.
		assertEquals(others, new HashSet<>(othersReviews(reviews)).size());
		assertEquals("我的评价0", AppRunner.listed(reviews.findViewById(R.id.comments_list)).get(1));
	}

	/** A voucher's reviews page on without showing a review twice; a flash sale's reviews by others are drawn as reviews, with their author. */
	@Test
	public void voucherReviewsPageWithoutRepeatsAndFlashSaleReviewsShowTheirAuthors() throws Exception {
		// Four buyers with five reviews each and a fifth with one make 21 others, one more than a
		// page.
		String phone = reviewer("coupon", "coupon_id", "251", 1, "我的评价");
		for (int b = 0; b < 5; b++) {
			reviewer("coupon", "coupon_id", "251", b < 4 ? 5 : 1, "别人的评价" + b + "-");
		}
		int others = ServerData.all(server, "comments", "target_id", "251").size() - 1;
		logIn(phone);
		// The voucher screen takes its id as an int coupons_id extra.
		Activity voucher = app.start(new Intent(RuntimeEnvironment.getApplication(), CustomerCouponsDetailsActivity.class).putExtra("coupons_id", 251));
		assertTrue(app.until(() -> voucher.findViewById(R.id.coupon_item_detail_feedback_pane) != null, 10000));
		app.settle(500);
		voucher.findViewById(R.id.coupon_item_detail_feedback_pane).performClick();
		assertTrue(app.until(() -> app.top() instanceof TicketCommentsActivity, 5000));
		Activity reviews = app.top();
		assertTrue(app.until(() -> othersReviews(reviews).size() == 20, 10000));
		pullUp(reviews, R.id.comments_list);
		// Waiting for at least the total and then requiring exactly it catches a page that repeats
		// reviews.
		assertTrue(app.until(() -> othersReviews(reviews).size() >= others, 10000));
		assertEquals(others, othersReviews(reviews).size());
		assertEquals("我的评价0", AppRunner.listed(reviews.findViewById(R.id.comments_list)).get(1));

		Activity sale = app.start(new Intent(reviews, CustomerSeckillCommodityActivity.class).putExtra("seckill_commodity_id", 201));
		assertTrue(app.until(() -> sale.findViewById(R.id.second_kill_item_detail_feedback_pane) != null, 10000));
		sale.findViewById(R.id.second_kill_item_detail_feedback_pane).performClick();
		assertTrue(app.until(() -> app.top() instanceof SeckillCommentListActivity, 5000));
		Activity saleReviews = app.top();
		// The flash sale's review list must show each review's author name.
		assertTrue(app.until(() -> AppRunner.listed(saleReviews.getWindow().getDecorView()).contains("店主小王"), 5000));
	}

	/** A shop page the user leaves while its details load shows them when the user comes back (it stayed loading). */
	@Test
	public void shopPageLeftWhileLoadingShowsTheShopOnReturn() {
		CustomerMainTabActivity main = home();
		((CustomerApplication) main.getApplication()).openLink(main, "", "entity/101");
		org.robolectric.android.controller.ActivityController<EntityActivity> shop =
				org.robolectric.Robolectric.buildActivity(EntityActivity.class, nextStarted()).create().start().resume();
		// Stopping right away leaves the screen while its details are still loading.
		shop.pause().stop();
		// Gives the load a second to finish while the screen is stopped.
		app.settle(1000);
		// On its return the shop page must show the shop's name.
		shop.restart().resume();
		assertTrue(app.until(() -> AppRunner.texts(shop.get().getWindow().getDecorView()).contains("鲜果小铺"), 10000));
	}
}
