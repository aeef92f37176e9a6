package com.wn.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.customer.activities.CustomerBusinessCardActivity;
import com.wn.customer.activities.CustomerChatActivity;
import com.wn.customer.activities.CustomerLandingActivity;
import com.wn.customer.activities.CustomerLoginActivity;
import com.wn.customer.activities.CustomerMainTabActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CustomLocationMapActivity;
import com.wn.wnbase.activities.ImageSlideShowActivity;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.message.MessageBase;
import server.ServerData;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Chat, the text half: chat with a followed shop through the chat host; text and emoji both ways; the list and history keep them. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ServerTest {
	/** 街角咖啡, owned by account 2; its chat account is 2_102_entity. */
	private static final int SHOP = 102;
	private final String[] session = new String[1];
	private XMPPConnection shop;
	/** The chats the shop's side has, newest last, and the bodies it got from this test's accounts (ids in mine). */
	private final List<Chat> shopChats = new CopyOnWriteArrayList<>();
	private final List<String> shopGot = new CopyOnWriteArrayList<>();
	private final List<String> mine = new CopyOnWriteArrayList<>();

	@After
	public void endProcess() {
		XMPPChatManager.getInstance().stopWorking();
		if (shop != null) {
			shop.disconnect();
		}
	}

	/** A new account (password 654321) that follows the shop, made on another device; returns its phone and id. */
	private String[] newAccountFollowingShop() throws Exception {
		String phone = newAccount(session, "654321");
		String id = ServerData.find(server, "accounts", "cellphone_no", phone).getString("account_id");
		assertEquals("success", api(session, "entity/follow", "entity_id", "" + SHOP, "follow_entity", "true").getString("code"));
		mine.add(id);
		return new String[] {phone, id};
	}

	/** The shop's side: its chat account signed in on another device (a resource of its own, as test runs share the host). */
	private void shopOnline() throws Exception {
		shop = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "chat.example"));
		shop.connect();
		shop.getChatManager().addChatListener((chat, local) -> {
			if (mine.contains(chat.getParticipant().split("_")[0])) {
				shopChats.add(chat);
			}
			chat.addMessageListener((c, m) -> {
				if (mine.contains(m.getFrom().split("_")[0])) {
					shopGot.add(m.getBody());
				}
			});
		});
		shop.login("2_" + SHOP + "_entity", "XMPP_PASSWORD_PLACEHOLDER", "counter" + System.nanoTime());
	}

	/** From the launcher: logs in with the phone and waits for the app's chat sign-in; returns the main screen. */
	static CustomerMainTabActivity login(AppRunner app, String phone) {
		app.launch();
		if (AppSession.getInstance().hasLogined()) {
			UserAccountManager.logout();
		}
		Activity login = app.start(new Intent(RuntimeEnvironment.getApplication(), CustomerLoginActivity.class));
		((EditText) login.findViewById(R.id.login_cellphone_input)).setText(phone);
		((EditText) login.findViewById(R.id.login_password_input)).setText("654321");
		login.findViewById(R.id.login_submit_button).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerMainTabActivity && app.top() != login, 10000));
		assertTrue(app.until(() -> XMPPChatManager.getInstance().getLoginStatus() == XMPPChatManager.LoginStatus.DONE_LOGIN, 10000));
		return (CustomerMainTabActivity) app.top();
	}

	/** The texts of the text rows of a chat, oldest first. */
	private static List<String> rows(ChattingActivity chat) {
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.chatting_list)).getRefreshableView();
		List<String> out = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.prim_text);
			if (text != null) {
				out.add(text.getText().toString());
			}
		}
		return out;
	}

	/** Tab 0 "message" → new chat with the followed shop; a text and an emoji reach the shop, its reply shows; the list and the history keep them. */
	@Test
	public void chatWithAFollowedShop() throws Exception {
		String phone = newAccountFollowingShop()[0];
		shopOnline();
		login(app, phone);
		assertTrue(app.menu(R.id.action_message));
		assertTrue(app.until(() -> app.top() instanceof CustomerChatActivity, 5000));
		Activity sessions = app.top();
		assertTrue(app.menu(1));
		assertTrue(app.until(() -> app.top() instanceof CustomerBusinessCardActivity, 5000));
		ListView shops = app.top().findViewById(R.id.follow_entities_list);
		assertTrue(app.until(() -> shops.getAdapter() != null && shops.getAdapter().getCount() == 1, 10000));
		assertEquals("街角咖啡", AppRunner.listed(shops).get(0));
		shops.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(app.until(() -> app.top() instanceof ChattingActivity, 5000));
		ChattingActivity chat = (ChattingActivity) app.top();
		app.settle(500);

		// A text, then an emoji from the panel's first face after a word.
		EditText input = (EditText) chat.findViewById(R.id.send_message);
		input.setText("有拿铁吗");
		chat.findViewById(R.id.btn_send).performClick();
		input.setText("谢谢");
		ViewGroup faces = (ViewGroup) chat.findViewById(R.id.vp_contains);
		assertFalse(faces.isShown());
		chat.findViewById(R.id.btn_emoji).performClick();
		app.settle(200);
		assertTrue(faces.isShown());
		for (int i = 0; i < faces.getChildCount(); i++) {
			if (faces.getChildAt(i) instanceof GridView) {
				((GridView) faces.getChildAt(i)).performItemClick(null, 0, 0);
				break;
			}
		}
		assertEquals("谢谢[微笑]", input.getText().toString());
		assertTrue(input.getText() instanceof Spanned && ((Spanned) input.getText()).getSpans(0, input.length(), ImageSpan.class).length == 1);
		chat.findViewById(R.id.btn_send).performClick();
		assertTrue(app.until(() -> shopGot.size() == 2, 10000));
		assertEquals("有拿铁吗", new JSONObject(shopGot.get(0)).getString("content"));
		assertEquals("prim_text", new JSONObject(shopGot.get(1)).getString("message_type"));
		assertEquals("谢谢[微笑]", new JSONObject(shopGot.get(1)).getString("content"));

		// The shop answers in the same chat, as its app sends text.
		shopChats.get(shopChats.size() - 1).sendMessage("{\"message_type\":\"prim_text\",\"content\":\"有的[爱心]\"}");
		assertTrue(app.until(() -> rows(chat).contains("有的[爱心]"), 10000));
		ListView shown = ((PullToRefreshListView) chat.findViewById(R.id.chatting_list)).getRefreshableView();
		TextView reply = (TextView) shown.getAdapter().getView(shown.getAdapter().getCount() - 1, null, shown).findViewById(R.id.prim_text);
		assertEquals(1, ((Spanned) reply.getText()).getSpans(0, reply.length(), ImageSpan.class).length);
		assertEquals(List.of("有拿铁吗", "谢谢[微笑]", "有的[爱心]"), rows(chat).subList(rows(chat).size() - 3, rows(chat).size()));

		// Back in the conversation list the shop's session shows its last message.
		app.back();
		assertTrue(app.until(() -> app.top() == sessions, 5000));
		ListView list = sessions.findViewById(R.id.chat_session_list);
		assertTrue(app.until(() -> AppRunner.listed(list).contains("街角咖啡"), 5000));
		assertTrue(AppRunner.listed(list).toString(), AppRunner.listed(list).get(1).endsWith("有的[爱心]"));

		// Reopened, the chat shows the history from the app's store.
		list.performItemClick(null, 0, 0);
		assertTrue(app.until(() -> app.top() instanceof ChattingActivity && app.top() != chat, 5000));
		ChattingActivity again = (ChattingActivity) app.top();
		assertTrue(app.until(() -> rows(again).size() >= 3, 5000));
		assertEquals(List.of("有拿铁吗", "谢谢[微笑]", "有的[爱心]"), rows(again));
		app.back();
	}

	/** Opens the conversation list from tab 0's menu item (plain "message" or the new-message icon) once it shows; returns the list. */
	private ListView sessions(int item) {
		assertTrue(app.until(() -> app.menu(item), 10000));
		assertTrue(app.until(() -> app.top() instanceof CustomerChatActivity, 5000));
		ListView list = (ListView) app.top().findViewById(R.id.chat_session_list);
		app.settle(300);
		return list;
	}

	/** Opens the shop's chat from the new-message list once it shows the chat; returns the chat's message list. */
	private ListView shopChat() {
		ListView list = sessions(R.id.action_message_new);
		assertTrue(app.until(() -> AppRunner.listed(list).size() == 2, 5000));
		list.performItemClick(null, 0, 0);
		assertTrue(app.until(() -> app.top() instanceof ChattingActivity, 5000));
		return ((PullToRefreshListView) app.top().findViewById(R.id.chatting_list)).getRefreshableView();
	}

	/** The shop writes to an account's chat account first. */
	private void shopWrites(String accountId, String text) throws Exception {
		shop.getChatManager().createChat(accountId + "_customer@chat.example", null)
				.sendMessage(new JSONObject().put("message_type", "prim_text").put("content", text).toString());
	}

	/**
	 * Sessions belong to the signed-in account: a shop that writes first lights the new-message icon and shows
	 * in the list with one unread; what it wrote to another account while that was signed out shows in that
	 * account's list once it signs in on the device, and only that; back on the first, signed in anew, the
	 * session opened from the list is read and the answer reaches the shop.
	 */
	@Test
	public void sessionsFollowTheSignedInAccount() throws Exception {
		String[] first = newAccountFollowingShop();
		String[] second = newAccountFollowingShop();
		shopOnline();
		login(app, first[0]);
		shopWrites(second[1], "会员日");
		shopWrites(first[1], "新豆到店[爱心]");
		ListView list = sessions(R.id.action_message_new);
		assertTrue(AppRunner.listed(list).toString(), app.until(() -> AppRunner.listed(list).size() == 2, 5000));
		assertTrue(AppRunner.listed(list).toString(), AppRunner.listed(list).get(0).endsWith(" (1)"));
		assertTrue(AppRunner.listed(list).get(1).endsWith("新豆到店[爱心]"));
		app.back();

		login(app, second[0]);
		ListView theirs = sessions(R.id.action_message_new);
		assertTrue(AppRunner.listed(theirs).toString(), app.until(() -> AppRunner.listed(theirs).size() == 2, 5000));
		assertTrue(AppRunner.listed(theirs).get(1).endsWith("会员日"));
		app.back();

		login(app, first[0]);
		ListView again = sessions(R.id.action_message);
		assertTrue(AppRunner.listed(again).toString(), AppRunner.listed(again).get(1).endsWith("新豆到店[爱心]"));
		Activity sessions = app.top();
		again.performItemClick(null, 0, 0);
		assertTrue(app.until(() -> app.top() instanceof ChattingActivity, 5000));
		ChattingActivity chat = (ChattingActivity) app.top();
		assertTrue(app.until(() -> rows(chat).equals(List.of("新豆到店[爱心]")), 5000));
		((EditText) chat.findViewById(R.id.send_message)).setText("来一杯");
		chat.findViewById(R.id.btn_send).performClick();
		assertTrue(String.valueOf(shopGot), app.until(() -> shopGot.size() == 1, 10000));
		assertEquals("来一杯", new JSONObject(shopGot.get(0)).getString("content"));
		app.back();
		assertTrue(app.until(() -> app.top() == sessions && AppRunner.listed(again).get(1).endsWith("来一杯"), 5000));
		assertTrue(AppRunner.listed(again).toString(), !AppRunner.listed(again).get(0).endsWith(")"));
	}

	/** A tap on the oldest of three photos the shop sent opens the slideshow on it, with all three to page through. */
	@Test
	public void aPhotoTapShowsEveryPhotoOfTheChat() throws Exception {
		String[] me = newAccountFollowingShop();
		shopOnline();
		login(app, me[0]);
		for (String name : new String[] {"shelf1.png", "shelf2.png", "shelf3.png"}) {
			shop.getChatManager().createChat(me[1] + "_customer@chat.example", null)
					.sendMessage(new JSONObject().put("message_type", "prim_image").put("image_name", name).toString());
			Thread.sleep(50);
		}
		ListView shown = shopChat();
		// Row 0 is the list's pull header; the photos follow, oldest first.
		assertTrue(app.until(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 4, 5000));
		shown.getAdapter().getView(1, null, shown).findViewById(R.id.prim_image).performClick();
		assertTrue(app.until(() -> app.top() instanceof ImageSlideShowActivity, 5000));
		app.settle(300);
		assertEquals("(1/3)", ((TextView) app.top().findViewById(R.id.photo_desc)).getText().toString());
	}

	/** A tap on a place the shop shares from abroad opens it on the Google map; the map outlives a turn of the device. */
	@Test
	public void aPlaceSharedFromAbroadOpensOnTheMap() throws Exception {
		String[] me = newAccountFollowingShop();
		shopOnline();
		login(app, me[0]);
		shop.getChatManager().createChat(me[1] + "_customer@chat.example", null)
				.sendMessage(new JSONObject().put("message_type", "location").put("lat", 48.8584).put("lng", 2.2945)
						.put("country", "FR").put("city", "Paris").put("address", "Champ de Mars").toString());
		ListView shown = shopChat();
		assertTrue(app.until(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 2, 5000));
		shown.getAdapter().getView(1, null, shown).findViewById(R.id.location_image).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomLocationMapActivity, 5000));
		app.settle(300);
		FragmentActivity map = (FragmentActivity) app.top();
		Fragment google = map.getSupportFragmentManager().findFragmentByTag("fragmentGoogleMap");
		assertTrue(app.until(() -> google.getChildFragmentManager().findFragmentById(R.id.map_frame) != null, 5000));
		// A turn of the device: the screen is built anew from its saved state, the map with it.
		Bundle saved = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(map, saved);
		FragmentActivity turned = Robolectric.buildActivity(CustomLocationMapActivity.class, map.getIntent()).setup(saved).get();
		Fragment again = turned.getSupportFragmentManager().getFragments().get(0);
		assertTrue(again.getChildFragmentManager().findFragmentById(R.id.map_frame).isResumed());
	}

	/** A tap on each of the shop's message cards (image-text, money, coupon, recommendation) opens its screen with that card. */
	@Test
	public void aCardTapOpensItsMessage() throws Exception {
		String[] me = newAccountFollowingShop();
		shopOnline();
		login(app, me[0]);
		String[] types = {"pic_text", "cash", "coupon", "recom"};
		for (int i = 0; i < types.length; i++) {
			shop.getChatManager().createChat(me[1] + "_customer@chat.example", null)
					.sendMessage(new JSONObject().put("message_type", types[i]).put("message_id", 3101 + i).put("entity_id", SHOP)
							.put("message_content", "{\"title\":\"卡" + i + "\",\"summary\":\"摘要\",\"template_type\":\"red\",\"images\":[]}").toString());
			Thread.sleep(50);
		}
		ListView shown = shopChat();
		Activity chat = app.top();
		// Row 0 is the list's pull header; the cards follow, oldest first.
		assertTrue(app.until(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 5, 5000));
		for (int i = 0; i < types.length; i++) {
			shown.getAdapter().getView(i + 1, null, shown).findViewById(R.id.chat_message_container).performClick();
			assertTrue(app.until(() -> app.top() != chat, 5000));
			MessageBase card = (MessageBase) app.top().getIntent().getSerializableExtra("message");
			assertEquals(types[i], card.message_type);
			assertEquals(3101 + i, card.message_id);
			assertEquals(SHOP, card.entity_id);
			assertEquals("卡" + i, card.getMessageTitle());
			app.top().finish();
			assertTrue(app.until(() -> app.top() == chat, 5000));
		}
	}

	/** A guest's new chat: the conversation list asks to sign in first, then the followed shops of the account show. */
	@Test
	public void aGuestSignsInBeforeANewChat() throws Exception {
		String phone = newAccountFollowingShop()[0];
		app.launch();
		if (AppSession.getInstance().hasLogined()) {
			UserAccountManager.logout();
		}
		sessions(R.id.action_message);
		assertTrue(app.menu(1));
		assertTrue(app.until(() -> app.top() instanceof CustomerLandingActivity, 5000));
		app.top().findViewById(R.id.log_in_button).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerLoginActivity, 5000));
		Activity login = app.top();
		((EditText) login.findViewById(R.id.login_cellphone_input)).setText(phone);
		((EditText) login.findViewById(R.id.login_password_input)).setText("654321");
		login.findViewById(R.id.login_submit_button).performClick();
		assertTrue(app.until(() -> app.top() instanceof CustomerBusinessCardActivity, 10000));
		ListView shops = (ListView) app.top().findViewById(R.id.follow_entities_list);
		assertTrue(app.until(() -> shops.getAdapter() != null && shops.getAdapter().getCount() == 1, 10000));
		assertEquals("街角咖啡", AppRunner.listed(shops).get(0));
	}
}
