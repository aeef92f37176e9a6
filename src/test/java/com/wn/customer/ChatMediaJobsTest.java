package com.wn.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.wn.customer.activities.CustomerBusinessCardActivity;
import com.wn.customer.activities.CustomerChatActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.ImageSelectActivity;
import com.wn.wnbase.managers.XMPPChatManager;

import customer.account.AppSession;


import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** Chat, the media half: photos and voice notes in a chat with a shop reach the shop's chat account and the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatMediaJobsTest.Microphone.class)
public class ChatMediaJobsTest extends ServerTest {
	/** The shop a test chats with, one per test so that no shop gets another test's messages; its chat account is 2_<id>_entity. */
	private int shopId;
	private final String[] session = new String[1];
	private XMPPConnection shop;
	private final List<String> shopGot = new CopyOnWriteArrayList<>();

	/** The device's microphone: the recorder gets AMR silence frames (20 ms each) for as long as it records. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		static byte[] lastRecording;
		static Microphone last;
		private long started;

		@Override
		@Implementation
		protected void start() {
			super.start();
			started = System.currentTimeMillis();
			last = this;
		}

		@Override
		@Implementation
		protected void stop() {
			super.stop();
			int frames = (int) ((System.currentTimeMillis() - started) / 20);
			byte[] sound = new byte[6 + frames * 32];
			System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, sound, 0, 6);
			for (int i = 0; i < frames; i++) {
				sound[6 + i * 32] = 0x3C;
			}
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(sound);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			lastRecording = sound;
		}
	}

	/** The device's media store: the photos in one folder, as the gallery lists them. */
	public static class Gallery extends ContentProvider {
		static File folder;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			for (File f : folder.listFiles()) {
				cursor.addRow(new Object[] {f.getAbsolutePath()});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@After
	public void endProcess() throws Exception {
		XMPPChatManager.getInstance().stopWorking();
		if (shop != null) {
			shop.disconnect();
		}
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		return c.getInputStream().readAllBytes();
	}

	/** A new account (password 654321) that follows the shop, made by another client; returns its phone. */
	private String newAccountFollowingShop(int shopId) throws Exception {
		this.shopId = shopId;
		String phone = newAccount(session, "654321");
		assertEquals("success", api(session, "entity/follow", "entity_id", "" + shopId, "follow_entity", "true").getString("code"));
		return phone;
	}

	/**
	 * The shop's side: its chat account logged in from another device (a resource of its own, as test runs at the
	 * same time share the chat host), keeping each message body it gets from this app's chat session.
	 */
	private void shopOnline() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "chat.example");
		config.setSendPresence(true);
		shop = new XMPPConnection(config);
		shop.connect();
		shop.addPacketListener(p -> {
			XMPPConnection app = XMPPChatManager.getInstance().connection;
			if (((Message) p).getBody() != null && app != null && p.getFrom().equals(app.getUser())) {
				shopGot.add(((Message) p).getBody());
			}
		}, new PacketTypeFilter(Message.class));
		shop.login("2_" + shopId + "_entity", "XMPP_PASSWORD_PLACEHOLDER", "shop" + System.nanoTime());
	}

	/** From the launcher, logged in: tab 0's "message" menu, new chat, the followed shop; returns the chat screen. */
	private ChattingActivity openShopChat(String phone) {
		ChatJobsTest.login(app, phone);
		assertTrue(app.menu(R.id.action_message));
		assertTrue(app.until(() -> app.top() instanceof CustomerChatActivity, 5000));
		assertTrue(app.menu(1));
		assertTrue(app.until(() -> app.top() instanceof CustomerBusinessCardActivity, 5000));
		ListView shops = app.top().findViewById(R.id.follow_entities_list);
		assertTrue(app.until(() -> shops.getAdapter() != null && shops.getAdapter().getCount() == 1, 10000));
		shops.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(app.until(() -> app.top() instanceof ChattingActivity, 5000));
		app.settle(1000);
		return (ChattingActivity) app.top();
	}

	/** A small real photo: a 4:3 JPEG, orange on the left and blue on the right. */
	private static void writePhoto(File file) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, (x < 32 ? Color.ORANGE : Color.BLUE).getRGB());
			}
		}
		ImageIO.write(image, "jpg", file);
	}

	/** The message bodies the shop got of a type. */
	private JSONObject shopGot(String type) throws Exception {
		for (String body : shopGot) {
			JSONObject json = new JSONObject(body);
			if (type.equals(json.optString("message_type"))) {
				return json;
			}
		}
		return null;
	}

	/** A photo picked from the gallery (cropped) and a voice note held on the button reach the shop's chat, and their files the server. */
	@Test
	public void photoAndVoiceNoteReachTheShop() throws Exception {
		String phone = newAccountFollowingShop(101);
		shopOnline();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Gallery.folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
		File photo = new File(Gallery.folder, "shelf.jpg");
		writePhoto(photo);
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		ChattingActivity chat = openShopChat(phone);

		// The photo: the "+" panel, the app's picker, a tap on the picture, then the crop app.
		chat.findViewById(R.id.btn_type).performClick();
		app.settle(100);
		assertTrue(AppRunner.texts(chat.findViewById(R.id.addition_layer)).contains(chat.getString(R.string.photo_album)));
		chat.findViewById(R.id.msg_photo).performClick();
		assertTrue(app.until(() -> app.top() instanceof ImageSelectActivity, 5000));
		GridView grid = app.top().findViewById(R.id.id_gridView);
		assertTrue(app.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 5000));
		grid.performItemClick(null, 0, 0);
		assertTrue(app.until(() -> app.outsideRequest() != null, 5000));
		Uri output = app.outsideRequest().getParcelableExtra("output");
		Files.copy(photo.toPath(), new File(output.getPath()).toPath());
		app.answerOutside(Activity.RESULT_OK, new Intent(output.toString()));
		assertTrue(app.until(() -> shopGot.size() == 1, 10000));
		JSONObject image1 = shopGot("prim_image");
		assertArrayEquals(Files.readAllBytes(photo.toPath()),
				get(System.getProperty("wn.server") + "/" + image1.getString("image_name")));

		// The voice note: switch to voice input, hold the button for a second and a half, let go.
		chat.findViewById(R.id.input_method_switch).performClick();
		View hold = chat.findViewById(R.id.voice_input_button);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		app.settle(1500);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(app.until(() -> shopGot.size() == 2, 10000));
		JSONObject voice = shopGot("audio");
		assertEquals("2", voice.getString("duration"));
		assertArrayEquals(Microphone.lastRecording, get(voice.getString("audio_url")));
	}

	/** A photo taken with the camera app, then cropped, reaches the shop's chat and the server. */
	@Test
	public void cameraPhotoReachesTheShop() throws Exception {
		String phone = newAccountFollowingShop(103);
		shopOnline();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChattingActivity chat = openShopChat(phone);
		chat.findViewById(R.id.btn_type).performClick();
		chat.findViewById(R.id.take_from_camera).performClick();
		assertTrue(app.until(() -> app.outsideRequest() != null, 5000));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, app.outsideRequest().getAction());
		writePhoto(new File(((Uri) app.outsideRequest().getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		app.answerOutside(Activity.RESULT_OK, null);
		assertTrue(app.until(() -> app.outsideRequest() != null, 5000));
		assertEquals("com.android.camera.action.CROP", app.outsideRequest().getAction());
		Uri output = app.outsideRequest().getParcelableExtra("output");
		writePhoto(new File(output.getPath()));
		app.answerOutside(Activity.RESULT_OK, new Intent(output.toString()));
		assertTrue(app.until(() -> shopGot.size() == 1, 10000));
		assertArrayEquals(Files.readAllBytes(new File(output.getPath()).toPath()),
				get(System.getProperty("wn.server") + "/" + shopGot("prim_image").getString("image_name")));
	}

	/** Sliding off the held voice button cancels the note: the recording ends and nothing is sent. */
	@Test
	public void slidingOffTheVoiceButtonCancelsTheNote() throws Exception {
		String phone = newAccountFollowingShop(104);
		shopOnline();
		ChattingActivity chat = openShopChat(phone);
		chat.findViewById(R.id.input_method_switch).performClick();
		View hold = chat.findViewById(R.id.voice_input_button);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		app.settle(1000);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, -300, 0));
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, -300, 0));
		assertTrue(app.until(() -> Microphone.last.getState() == ShadowMediaRecorder.STATE_RELEASED, 3000));
		app.settle(1000);
		assertTrue(shopGot.isEmpty());
	}

	/** A voice note from the shop that can't be fetched (the phone's storage card is out): after the tap it no longer shows as playing. */
	@Test
	public void voiceNoteThatCannotBeFetchedStopsShowingAsPlaying() throws Exception {
		String phone = newAccountFollowingShop(111);
		shopOnline();
		ChattingActivity chat = openShopChat(phone);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		HttpURLConnection upload = (HttpURLConnection) new URL(System.getProperty("wn.server") + "/apiv1/audio/upload").openConnection();
		upload.setDoOutput(true);
		upload.setRequestProperty("Content-Type", "audio/amr");
		upload.getOutputStream().write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
		String file = new JSONObject(new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("file");
		shop.getChatManager().createChat(AppSession.getInstance().getAccountInfo().getAccountId() + "_customer@chat.example", null)
				.sendMessage(new JSONObject().put("message_type", "audio").put("audio_file", "").put("duration", "2")
						.put("audio_url", System.getProperty("wn.server") + "/apiv1/audio/download?audio=" + file).toString());
		assertTrue(app.until(() -> chat.findViewById(R.id.btn_audio) != null, 10000));
		chat.findViewById(R.id.btn_audio).performClick();
		assertTrue(chat.findViewById(R.id.voice_animation_image).getBackground() instanceof AnimationDrawable);
		assertTrue(app.until(() -> !(chat.findViewById(R.id.voice_animation_image).getBackground() instanceof AnimationDrawable), 5000));
	}
}
