/*
 * Runs a one-to-one chat screen. It resolves a chat session from the launching intent, loads
 * stored messages a page at a time into a pull-to-refresh list, and sends text, emoji, image,
 * location, canned and recorded voice messages through the XMPP chat manager. Incoming messages
 * arrive as local broadcasts that carry a database id; each one is looked up and appended only
 * when it belongs to the open session. Voice input runs a recorder on its own thread and reports
 * back through Handler messages, and the finished file is uploaded before it is sent with its
 * download address. The first message load starts from the avatar callbacks, because the list
 * adapter is created with both avatar values.
 */
package com.wn.wnbase.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.adapters.ChattingMessageAdapter;
import com.wn.wnbase.adapters.FaceAdapter;
import com.wn.wnbase.activities.WelcomeActivity.ViewPagerAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.AvatarManager;
import com.wn.wnbase.managers.FileUploader;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.DensityUtil;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StorageUtils;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.VoiceInputIndicatorView;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.account.AvatarResponse;
import customer.account.UploadResponse;
import com.wn.customer.R;
import customer.audio.AudioPlayer;
import customer.audio.AudioRecorder;
import customer.chat.ChatMessage;
import customer.chat.ChatSession;
import customer.model.Emoji;
import customer.callback.ResultCallback;
import customer.database.ChatMessageAdapter;
import customer.database.ChatSessionDao;
import customer.entity.AccountInfo;
import customer.message.PreMessage;
import customer.state.EmojiManager;
import customer.state.ImageUrlHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：聊天页面
 */

public class ChattingActivity extends ImageUploadActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, FileUploader.UploadListener,
        HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener {
	/**
	 * TEXT_INPUT shows the text box and VOICE_INPUT replaces it with the hold-to-talk button;
	 * toggleInputMode switches between the two.
	 */
	private enum InputMode {
		TEXT_INPUT, VOICE_INPUT
	}
	private static String LOG_TAG = ChattingActivity.class.getSimpleName();
	/**
	 * Number of messages each LoadMessagesTask asks for; lastMessageTime is the cursor the next
	 * page continues from.
	 */
	private static int PAGE_SIZE = 10;
	/**
	 * Set true in onResume and false in onDestroy; it is public static so code outside this
	 * activity can check whether a chat screen is up.
	 */
	public static boolean isChatVisible = false;
	/**
	 * Copied from the shown session in onResume and not reset when the screen closes, so it keeps
	 * the last session's id.
	 */
	public static int currentSessionId;
	/**
	 * Registered on the local broadcast manager in initViews and unregistered in onDestroy, so it
	 * only receives while the activity exists.
	 */
	MessageReceiver chatEventReceiver;
	private InputMode inputMode = InputMode.TEXT_INPUT;
	private Context appContext;
	private EditText etSendMessage;
	private Button btnVoiceInput;
	/**
	 * Null when no stored session matches the ids yet; the send paths and the receiver retry the
	 * lookup with localAccountId, remoteAccountId and entityId before giving up.
	 */
	private ChatSession chatSession;
	private LinearLayout chattingLayer;
	private PullToRefreshListView chatList;// 聊天列表
	private ChattingMessageAdapter chatAdapter;
	/**
	 * The adapter is built around this same list object, so adding to it and calling
	 * notifyDataSetChanged is enough to update the screen.
	 */
	private List<ChatMessage> messages; // 展示的信息
	private Button btnSend; // 发送按钮
	private Button btnType; // “+"键
	private ImageView inputMethodSwitch;
	private VoiceInputIndicatorView voiceIndicatorView;

	/**
	 * 表情相关
	 *
	 */
	private EmojiSelectListener emojiClickListener;
	private ViewPager viewPager;
	private ArrayList<View> pageViews;
	private LinearLayout indicatorLayout;
	private ArrayList<ImageView> indicatorDots;
	private List<List<Emoji>> emojiGroups;
	private RelativeLayout faceChooseLayer;
	private View faceChooseContainer;
	private List<FaceAdapter> emojiAdapters;
	/**
	 * Avatar values that the adapter receives when it is created; they are filled in by onComplete
	 * before the first load normally runs.
	 */
	private String remoteAvatar;
	private String localAvatar;
	/**
	 * Set once each avatar request reports, whether it succeeded or not; both must be true before
	 * onComplete starts the first load.
	 */
	private boolean remoteAvatarLoaded;
	private boolean localAvatarLoaded;
	private AvatarManager avatarManager;
	/**
	 * Button bounds in parent coordinates, captured on touch down; a move outside them cancels the
	 * recording.
	 */
	private Rect voiceBounds;
	/**
	 * Non-null while a page load is running; onRefresh refuses to start another until
	 * onMessagesLoaded clears it.
	 */
	private AsyncTask loadTask;
	/**
	 * -1 before any page has been read; after each page it holds the creation time of that page's
	 * last message.
	 */
	private long lastMessageTime = -1;
	private Handler uiHandler;
	private Handler postHandler = new Handler();
	/**
	 * Both are overwritten by each new recording and read later by UploadTask, so an upload always
	 * uses the most recent recording's file.
	 */
	private String audioPath = "";
	private String audioName = "1.mp3";
	private int emojiPageIndex = 0;
	private int localAccountId;
	private int remoteAccountId;
	private int entityId;
	private AudioRecorder recorder = null;
	private Thread recordThread = null;
	/**
	 * Volatile because it is set on the UI thread and read inside the recorder callback, which is
	 * not guaranteed to run on the same thread.
	 */
	private volatile boolean sendVoiceWhenDone = false;
	/**
	 * True after the finger has slid off the voice button, so the following ACTION_UP does not
	 * stop the recorder a second time.
	 */
	private boolean voiceCancelled = false;
	private Button btnEmoji;
	/**
	 * Static handler that onResume hands to the application and onStop removes, so recorder events
	 * reach only a chat screen in the foreground.
	 */
	private static Handler sHandler = null;
	/**
	 * Keeps a user-pulled load from jumping to the newest message, so older messages stay in view.
	 */
	private boolean pulledToRefresh;
	/**
	 * Used by the keyboard-detection layout listener to scale the pixel height difference down to
	 * density-independent units.
	 */
	private float screenDensity;
	/**
	 * Set when the emoji or addition panel is opened; it stops the layout listener from hiding
	 * that panel on the next layout pass, and the listener then resets it.
	 */
	private boolean additionShown;
	private LinearLayout additionLayer;
	private View takeFromCameraView;
	private View msgPhotoView;
	private View msgPositionView;
	private View msgPreviousView;
	/**
	 * The session either comes whole from the intent or is looked up by three ids. The views and
	 * emoji pager are then built, and the two avatar requests are issued; their callbacks lead to
	 * the first message load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_chatting);
		// Only adds a layout listener; that listener runs after layout, by which time initViews
		// has assigned the panels it hides.
		deleteTempPhoto();
		this.emojiGroups = EmojiManager.getInstance().pages;
		initActionBar();
		// A serialized session takes priority; otherwise the three ids from the intent are kept in
		// fields so later sends can repeat the lookup.
		if (getIntent().hasExtra("chat_session")) {
			this.chatSession = (ChatSession) getIntent().getSerializableExtra(
					"chat_session");
		} else {
			localAccountId = getIntent().getIntExtra("local_account_id", 0);
			remoteAccountId = getIntent().getIntExtra("remote_account_id", 0);
			entityId = getIntent().getIntExtra("entity_id", 0);
			chatSession = ChatSessionDao.getInstance().getSessionByRemote(
					localAccountId, remoteAccountId, entityId);
			// Unread counts are cleared only in the lookup branch, not when a ready-made session
			// is passed in.
			XMPPChatManager.getInstance().clearNewMessageCount(chatSession);
		}
		pulledToRefresh = false;
		String remoteName = "";
		if (getIntent().hasExtra("remote_name")) {
			remoteName = getIntent().getStringExtra("remote_name");
		}
		setTitle(getString(R.string.chat) + "-" + remoteName);
		uiHandler = new Handler();
		screenDensity = DensityUtil.getDensity(this);
		initViews();
		findLayoutViews();
		// createEmojiPages fills pageViews, createIndicators makes one dot per page, and
		// setupViewPager uses both, so these three calls must stay in this order.
		createEmojiPages();
		createIndicators();
		setupViewPager();
		initEventHandler();
		avatarManager = new AvatarManager(this.getLifecycleTracker());
		// Without a session no avatar request is made, so no load starts here; a later chatActive
		// broadcast can still trigger one.
		if (chatSession != null) {
			// In test mode the local avatar is taken from the account info and marked loaded at
			// once, so only the remote request is awaited.
			if (WNBaseApplication.getInstance().isTestMode()) {
				localAvatarLoaded = true;
				localAvatar = AppSession.getInstance().getAccountInfo()
						.getAvatarName();
			} else {
				avatarManager.downloadAvatar("download_local_avatar",
						AppSession.getInstance().getEntity().getEntity_id(),
						new WeakReference<HttpDataManager.HttpCallback>(this));
			}
			// Entity peers get their avatar through the avatar API by entity id, while other peers
			// get a direct file download from the avatar URL built from the account id.
			if (chatSession.mSessionRemoteUserType.equals("entity")) {
				avatarManager.downloadAvatar("download_remote_avatar",
						chatSession.mSessionRemoteEntityId,
						new WeakReference<HttpDataManager.HttpCallback>(this));
			} else {
				String remoteAvatarUrl = ImageUrlHelper
						.avatarUrl(chatSession.mSessionRemoteAccountId);
				avatarManager.downloadFile("download_remote_avatar",
						remoteAvatarUrl, new WeakReference<HttpDataManager.HttpCallback>(this));
			}
		}
	}

	/**
	 * Message codes handled here: 24 carries a Float duration from the recorder callback and ends
	 * the recording, 30 carries an Integer volume for the indicator, and 31 stops recording.
	 */
	private void initEventHandler() {
		sHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 10:
					System.out.println("go here");
					break;
				case 24:
					float duration = (Float) msg.obj;
					finishVoiceRecording(duration);
					break;
				case 30:
					int volumeFactor = (Integer) msg.obj;
					updateVolumeLevel(volumeFactor);
					break;
				case 31:
					stopVoiceRecording();
					break;
				default:
					break;
				}
			}

		};
	}

	/**
	 * Rounds the duration up to a whole number, with a minimum of 1. For example, d = 2.3 gives
	 * (int) 2.8 = 2, and since 2 < 2.3 the result becomes 3; d = 2.7 gives 3 directly; d = 0.2
	 * gives 0, which is raised to 1.
	 */
	private void finishVoiceRecording(float d) {
		int duration = (int) (d + 0.5);
		if (duration < 1) {
			duration = 1;
		}
		if (duration < d) {
			duration += 1;
		}

		// The message is shown in the list first in its LOADING state, and the upload then updates
		// it and sends it.
		ChatMessage newMessage = createAudioMessage(duration);
		if (newMessage != null) {
			publishMessage(newMessage);
			uploadAudioMessage(newMessage);
		}

	}

	private void initViews() {
		appContext = WNBaseApplication.getInstance();
		chatEventReceiver = new MessageReceiver();
		// The same action string is checked again in MessageReceiver; both places must match the
		// sender's action.
		IntentFilter iFilter = new IntentFilter(
				"wn.weneber.chat_event_action");
		btnEmoji = (Button) findViewById(R.id.btn_emoji);
		btnEmoji.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEmojiPanel();
			}
		});
		faceChooseLayer = (RelativeLayout) findViewById(R.id.ll_facechoose);
		faceChooseLayer.setVisibility(View.GONE);
		viewPager = (ViewPager) findViewById(R.id.vp_contains);
		indicatorLayout = (LinearLayout) findViewById(R.id.iv_image);

		btnVoiceInput = (Button) findViewById(R.id.voice_input_button);
		voiceCancelled = false;
		// Press-and-hold recording: down starts, up stops and sends, and sliding outside the
		// button cancels; voiceCancelled carries the cancel from MOVE to UP.
		btnVoiceInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.d(LOG_TAG, "MotionEvent.ACTION_DOWN");
					// The bounds are stored in parent coordinates, so the MOVE check below adds
					// the view's left and top to the view-relative touch point.
					voiceBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					startVoiceRecording();
					consumed = true;
					break;
				case MotionEvent.ACTION_CANCEL:
					Log.d(LOG_TAG, "MotionEvent.ACTION_CANCEL");
					// A system cancel stops the recorder without setting sendVoiceWhenDone, so
					// nothing is sent.
					resetVoiceButton();
					voiceCancelled = false;
					consumed = false;
					break;
				case MotionEvent.ACTION_UP:
					Log.d(LOG_TAG, "MotionEvent.ACTION_UP");
					// After a slide-off cancel the recorder is already stopped, so UP only clears
					// the flag.
					if (voiceCancelled) {
						voiceCancelled = false;
					} else {
						stopVoiceRecording();
					}
					consumed = true;
					break;
				case MotionEvent.ACTION_MOVE:
					// For example, with left = 40 and a touch at x = -5, the point x = 35 lies
					// outside the bounds, so recording is cancelled and the sendVoiceWhenDone flag
					// stays false.
					if (!voiceBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
						Log.d(LOG_TAG, "Out of bounds");
						resetVoiceButton();
						voiceCancelled = true;
					}
					consumed = true;
					break;
				}
				return consumed;
			}
		});
		voiceIndicatorView = (VoiceInputIndicatorView) findViewById(R.id.voice_input_indicator_view);
		voiceIndicatorView.setVisibility(View.GONE);
		LocalBroadcastManager.getInstance(appContext).registerReceiver(
				chatEventReceiver, iFilter);
		chattingLayer = (LinearLayout) findViewById(R.id.chatting_layer);
		chatList = (PullToRefreshListView) findViewById(R.id.chatting_list);
		// Pull from the top loads older pages; the transcript mode keeps the list scrolled to the
		// bottom when rows are added.
		chatList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		chatList.getRefreshableView()
				.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		chatList.setOnRefreshListener(this);
		btnSend = (Button) findViewById(R.id.btn_send);
		btnType = (Button) findViewById(R.id.btn_type);
		additionLayer = (LinearLayout) findViewById(R.id.addition_layer);
		takeFromCameraView = findViewById(R.id.take_from_camera);
		msgPhotoView = findViewById(R.id.msg_photo);
		msgPositionView = findViewById(R.id.msg_position);
		msgPreviousView = this.findViewById(R.id.msg_previous);
		// The canned-message entry is hidden in test mode.
		if (WNBaseApplication.getInstance().isTestMode()) {
			msgPreviousView.setVisibility(View.GONE);
		}
		btnSend.setOnClickListener(this);
		btnType.setOnClickListener(this);
		takeFromCameraView.setOnClickListener(this);
		msgPhotoView.setOnClickListener(this);
		msgPositionView.setOnClickListener(this);
		msgPreviousView.setOnClickListener(this);
		inputMethodSwitch = (ImageView) findViewById(R.id.input_method_switch);
		updateInputModeIcon();
		inputMethodSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleInputMode();
			}
		});

		etSendMessage = (EditText) findViewById(R.id.send_message);
		// Returns false so the EditText still handles the touch normally after the panels are
		// closed.
		etSendMessage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(additionLayer.getVisibility() == View.VISIBLE){
					hideAdditionPanels();
				}
				return false;
			}
		});
		// On any focus change the list jumps to its last row; gaining focus also closes the panels
		// and shows the keyboard.
		etSendMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (chatList != null && messages != null
						&& messages.size() > 0) {
					chatList.getRefreshableView()
							.setSelection(messages.size() - 1);
				}
				if (hasFocus) {
					hideAdditionPanels();
				}
			}
		});
		etSendMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSendButton();
			}
		});
		LinearLayout root = (LinearLayout) findViewById(R.id.chatting_layer);
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
					}
				});
		additionLayer.setVisibility(View.GONE);
		etSendMessage.requestFocus();
		// The keyboard is shown after a 200 ms delay, which gives the window time to attach; the
		// emoji panel is hidden again at that point.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showSoftKeyboard(etSendMessage);
				hideEmojiPanel();
			}
		}, 200);
		hideEmojiPanel();
		switchToTextInput();
		updateSendButton();
	}

	/**
	 * Opening the emoji panel from voice mode first returns to text mode. Opening it also hides
	 * the addition panel and the keyboard, and sets additionShown so the layout listener leaves
	 * the new panel open.
	 */
	private void toggleEmojiPanel() {
		if (inputMode == InputMode.VOICE_INPUT) {
			inputMode = InputMode.TEXT_INPUT;
			updateInputModeIcon();
			etSendMessage.setVisibility(View.VISIBLE);
			btnVoiceInput.setVisibility(View.GONE);
			etSendMessage.requestFocus();
		}
		if (faceChooseLayer.getVisibility() == View.VISIBLE) {
			faceChooseLayer.setVisibility(View.GONE);
		} else {
			faceChooseLayer.setVisibility(View.VISIBLE);
			additionLayer.setVisibility(View.GONE);
			hideKeyboardIfFocused();
			additionShown = true;

		}
	}

	private void hideEmojiPanel() {
		if (faceChooseLayer.getVisibility() == View.VISIBLE) {
			faceChooseLayer.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes both panels and brings the keyboard back; it is used when the user returns to typing.
	 */
	private void hideAdditionPanels() {
		additionLayer.setVisibility(View.GONE);
		faceChooseLayer.setVisibility(View.GONE);
		showSoftKeyboard(etSendMessage);
		hideEmojiPanel();
	}

	/**
	 * Exactly one of the two buttons is visible: "+" when the box is empty and send when it has
	 * text.
	 */
	private void updateSendButton() {
		if (TextUtils.isEmpty(etSendMessage.getText().toString())) {
			btnType.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.GONE);
		} else {
			btnSend.setVisibility(View.VISIBLE);
			btnType.setVisibility(View.GONE);
		}
	}

	private void toggleInputMode() {
		if (inputMode == InputMode.TEXT_INPUT) {
			switchToVoiceInput();
		} else if (inputMode == InputMode.VOICE_INPUT) {
			switchToTextInput();
		}
	}

	private void updateInputModeIcon() {
		if (inputMode == InputMode.TEXT_INPUT) {
			inputMethodSwitch.setBackgroundResource(R.drawable.chat_voice_btn_bg);
		} else if (inputMode == InputMode.VOICE_INPUT) {
			inputMethodSwitch.setBackgroundResource(R.drawable.ic_text_input);
		}
	}

	/**
	 * Hides both panels and the keyboard, since in voice mode the text box is gone.
	 */
	private void switchToVoiceInput() {
		inputMode = InputMode.VOICE_INPUT;
		hideEmojiPanel();
		if(additionLayer.getVisibility() == View.VISIBLE){
			additionLayer.setVisibility(View.GONE);
		}
		updateInputModeIcon();
		etSendMessage.setVisibility(View.GONE);
		btnVoiceInput.setVisibility(View.VISIBLE);
		hideKeyboardIfFocused();
	}

	private void switchToTextInput() {
		inputMode = InputMode.TEXT_INPUT;
		hideEmojiPanel();
		if(additionLayer.getVisibility() == View.VISIBLE){
			additionLayer.setVisibility(View.GONE);
		}
		updateInputModeIcon();
		etSendMessage.setVisibility(View.VISIBLE);
		btnVoiceInput.setVisibility(View.GONE);
		showSoftKeyboard(etSendMessage);
		hideEmojiPanel();
	}

	/**
	 * Creates a fresh temp file in the cache directory and starts the recorder on its own thread.
	 * On an IOException the button and indicator are reset, and no recorder is started.
	 */
	private void startVoiceRecording() {
		onStop();
		btnVoiceInput.setSelected(true);
		voiceIndicatorView.setVisibility(View.VISIBLE);
		try {
			File voiceFile = File.createTempFile("tmpSound", ".spx",
					StorageUtils.getCacheDirectory(this));
			audioPath = voiceFile.getAbsolutePath();
			audioName = ImageUtil.generateImageName("", "", "spx");
			Log.d(LOG_TAG, "sound file path: " + audioPath);
			// The callback sends message 24 only when stopVoiceRecording has set
			// sendVoiceWhenDone; cancelled or too-short recordings end silently.
			recorder = new AudioRecorder(audioPath, new ResultCallback() {

				@Override
				public void onResult(Object obj) {
					if (sendVoiceWhenDone) {
						Message message = sHandler.obtainMessage();
						message.what = 24;
						message.obj = (Float) recorder.getDuration();
						sHandler.sendMessage(message);
					}
				}
			});
			recordThread = new Thread(recorder);
			// The flag is reset before the thread starts, so a value left over from an earlier
			// recording cannot send this one.
			sendVoiceWhenDone = false;
			recorder.setRecording(true);
			recordThread.start();
		} catch (IOException e) {
			e.printStackTrace();
			btnVoiceInput.setSelected(false);
			voiceIndicatorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Recordings shorter than 0.5 are discarded by leaving sendVoiceWhenDone false before the
	 * recorder is told to stop.
	 */
	private void stopVoiceRecording() {
		if (recorder != null && recorder.isRecording()) {
			btnVoiceInput.setSelected(false);
			voiceIndicatorView.setVisibility(View.GONE);
			if (recorder.getDuration() >= 0.5) {
				sendVoiceWhenDone = true;
			}
			if (recorder.isRecording()) {
				recorder.setRecording(false);
			}
		}
	}

	/**
	 * Stops the recorder without setting sendVoiceWhenDone, which is what makes a cancel produce
	 * no message.
	 */
	private void resetVoiceButton() {
		btnVoiceInput.setSelected(false);
		voiceIndicatorView.setVisibility(View.GONE);
		if (recorder != null) {
			recorder.setRecording(false);
		}
	}

	/**
	 * The content holds the local file path, an empty remote address and the duration as text.
	 * Direction 1 and the LOADING state mark it as an outgoing message that is not yet uploaded.
	 */
	private ChatMessage createAudioMessage(int duration) {
		Log.i(LOG_TAG, "duration: " + duration);
		ChatMessage newMessage = null;
		if (duration < 1) {
			showToast(getString(R.string.audio_too_short));
		} else {
			newMessage = new ChatMessage();
			newMessage.mMessageContent = ChatMessage
					.getAudioMessageJSONString(audioPath, "", duration + "");
			newMessage.mMessageType = "audio";
			newMessage.mMessageLocalAccountId = Integer
					.parseInt(AppSession.getInstance().getAccountInfo()
							.getAccountId());
			newMessage.mMessageDirection = 1;
			newMessage.mMessageState = ChatMessage.MessageState.LOADING;
			Date date = new Date();
			newMessage.mMessageCreateDate = date;
		}
		return newMessage;
	}

	/**
	 * Maps the raw volume onto five indicator levels; for example, 1500 falls between 1200 and
	 * 2400 and gives level 3.
	 */
	private void updateVolumeLevel(int volumeFactor) {
		if (volumeFactor < 200.0) {
			voiceIndicatorView.setVolumeLevel(1.0);
		} else if (volumeFactor > 200.0 && volumeFactor < 1200) {
			voiceIndicatorView.setVolumeLevel(2.0);
		} else if (volumeFactor > 1200.0 && volumeFactor < 2400) {
			voiceIndicatorView.setVolumeLevel(3.0);
		} else if (volumeFactor > 2400.0 && volumeFactor < 10000) {
			voiceIndicatorView.setVolumeLevel(4.0);
		} else if (volumeFactor > 10000.0) {
			voiceIndicatorView.setVolumeLevel(5.0);
		}
	}

	private void publishMessage(ChatMessage newMessage) {
		addMessageToList(newMessage);
	}

	/**
	 * THREAD_POOL_EXECUTOR lets the upload run alongside a page load instead of waiting behind it
	 * on AsyncTask's default serial executor.
	 */
	private void uploadAudioMessage(ChatMessage newMessage) {
		newMessage.updateMessageState(ChatMessage.MessageState.LOADING);
		new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				newMessage);
	}

	/**
	 * Sends only when the message has non-empty JSON content and a session exists; otherwise it
	 * returns silently.
	 */
	private void sendMessage(ChatMessage newMessage) {
		String jsonMessage = newMessage.getJsonContentString();
		if (jsonMessage != null && jsonMessage.length() > 0
				&& chatSession != null) {
			XMPPChatManager.getInstance().sendMessage(
					chatSession.mSessionRemoteAccountId,
					chatSession.mSessionRemoteEntityId, jsonMessage);
		}
	}
	
	
	/**
	 *  点击事件
	 */
	@Override
	public void onClick(View v) {
		// "+" toggles the addition panel and closes the emoji panel when opening; the other ids
		// start pickers whose results come back in onActivityResult.
		int viewId = v.getId();
		if (viewId == R.id.btn_send) {
			sendTextMessage();
		} else if (viewId == R.id.btn_type) {
			hideKeyboardIfFocused();
			if (additionLayer.getVisibility() == View.VISIBLE) {
				additionLayer.setVisibility(View.GONE);
			} else {
				hideEmojiPanel();
				additionLayer.setVisibility(View.VISIBLE);
				additionShown = true;
			}
			chattingLayer.invalidate();
		} else if (viewId == R.id.take_from_camera) {
			launchCamera();
		} else if (viewId == R.id.msg_photo) {
			launchImageSelect();
		} else if (viewId == R.id.msg_position) {
			openLocationPicker();
		} else if (viewId == R.id.msg_previous) {
			Intent intent = new Intent(ChattingActivity.this, PreMessageListActivity.class);
			intent.putExtra("function", "select_pre_message");
			startActivityForResult(intent, 1000);
		}
	}

	/**
	 * Stops any voice playback and removes the handler from the application, so recorder events
	 * stop reaching this screen until onResume.
	 */
	@Override
	public void onStop() {
		if (AudioPlayer.getInstance().isPlaying()) {
			AudioPlayer.getInstance().stop();
		}
		WNBaseApplication.getInstance()
				.setHandler(null);
		super.onStop();
	}

	/**
	 * A latitude and longitude both equal to 0 are taken to mean no location fix, and the picker
	 * is not opened.
	 */
	private void openLocationPicker() {
		if (LocationTracker.getInstance().getLatitude() == 0
				&& LocationTracker.getInstance().getLongitude() == 0) {
			showToast(getString(R.string.get_current_location_failure));
			return;
		}
		Intent intent = new Intent(this, CustomLocationMapActivity.class);
		intent.putExtra("picking_location", true);
		intent.putExtra("mark", true);
		intent.putExtra("lat", LocationTracker.getInstance().getLatitude());
		intent.putExtra("lng", LocationTracker.getInstance().getLongitude());
		intent.putExtra("country", LocationTracker.getInstance()
				.getCountryCode());
		intent.putExtra("map_use", "common_address");
		startActivityForResult(intent, 4001);
	}

	/**
	 * The message goes straight to the chat manager and is not added to the list here. The box is
	 * cleared only when the JSON was built.
	 */
	private void sendTextMessage() {
		if (chatSession == null) {
			chatSession = ChatSessionDao.getInstance().getSessionByRemote(
					localAccountId, remoteAccountId, entityId);
			if (chatSession == null) {
				showToast(getString(R.string.chat_server_not_connected));
				return;
			}
		}
		if (inputMode == InputMode.TEXT_INPUT) {
			String userInput = etSendMessage.getText().toString();
			if (userInput.length() > 0 && chatSession != null) {
				String sendMessage = ChatMessage
						.genPrimTextMessageJSONString(userInput);
				if (sendMessage != null) {
					XMPPChatManager.getInstance().sendMessage(
							chatSession.mSessionRemoteAccountId,
							chatSession.mSessionRemoteEntityId, sendMessage);
					etSendMessage.setText("");
					updateSendButton();
					Log.d(LOG_TAG, "send message");
				}
			}
		}
	}

	/**
	 * Posted to uiHandler so it can be called from any thread. The message is dropped when the
	 * adapter has not been created yet, that is, before the first page load finishes.
	 */
	private void addMessageToList(final ChatMessage message) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (chatAdapter == null) {
					return;
				}
				if (messages == null) {
					messages = new ArrayList<ChatMessage>();
				}
				// New messages go to index 0, while loaded pages are appended at the end of the
				// same list.
				messages.add(0, message);
				chatAdapter.notifyDataSetChanged();
				chatList.getRefreshableView()
						.setSelection(messages.size() - 1);
			}
		});
	}

	/**
	 * The first call starts a page load; after messages exist it only redraws, for example when
	 * avatars arrive later.
	 */
	private void refreshChatList() {
		if (messages == null) {
			uploadCurrentImage();
		} else {
			chatAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Starts a LoadMessagesTask and stores it in loadTask, which blocks overlapping pulls.
	 */
	public void uploadCurrentImage() {
		loadTask = new LoadMessagesTask()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// The loadTask check makes a pull during a running load do nothing.
		if (refreshView.getId() == R.id.chatting_list && loadTask == null) {
			pulledToRefresh = true;
			uploadCurrentImage();
		}

	}

	/**
	 * Cancels a running load and unregisters the receiver, so neither one touches the activity
	 * after it is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = null;
		isChatVisible = false;
		if (appContext != null) {
			if (chatEventReceiver != null) {
				LocalBroadcastManager.getInstance(appContext)
						.unregisterReceiver(chatEventReceiver);
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles two chat events: chatActive replaces the session and reloads, and newMessageGot
	 * fetches one stored message by id and shows it if it belongs to this session.
	 */
	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("wn.weneber.chat_event_action")) {
				String eventName = intent.getStringExtra("chat_event_name");
				if (eventName != null) {
					if (eventName.equals("chatActive")) {
						int remoteId = intent.getIntExtra("remote_account_id",
								0);
						int remoteEntityId = intent.getIntExtra(
								"remote_entity_id", 0);
						// Both remote ids must be positive before a session lookup is attempted.
						if(remoteId> 0 && remoteEntityId > 0){
							
						
						AccountInfo account = AppSession.getInstance()
								.getAccountInfo();
						if (account != null) {
							int accountId = Integer.parseInt(account
									.getAccountId());
							ChatSession chatS = ChatSessionDao.getInstance()
									.getSessionByRemote(accountId, remoteId,
											remoteEntityId);
							if (chatS == null) {
								Log.e(LOG_TAG, "new session is null "
										+ accountId + " " + remoteId + " "
										+ remoteEntityId);
							} else {
								// The new session is adopted and another page is requested, using
								// the current lastMessageTime cursor.
								chatSession = chatS;
								uploadCurrentImage();
							}
						}
						}
					} else if (eventName.equals("newMessageGot")) {
						long messageId = intent.getLongExtra("message_id", 0);
						if (messageId <= 0) {
							Log.e(LOG_TAG, "Get message id failure");
							return;
						}
						ChatMessage newMessage = ChatMessageAdapter
								.getInstance().getMessage(messageId);
						if (newMessage == null) {
							Log.e(LOG_TAG, "Get message failure");
							return;
						}
						// With no session, the lookup is retried, but the incoming message is
						// dropped either way.
						if (chatSession == null) {
							chatSession = ChatSessionDao.getInstance()
									.getSessionByRemote(localAccountId,
											remoteAccountId, entityId);
							if (chatSession == null) {
								Log.e(LOG_TAG, "Chatsession is null");
							}
							return;
						}
						// A message is shown only when both its remote account id and entity id
						// match the session's ids.
						if (newMessage.mMessageRemoteAccountId == chatSession.mSessionRemoteAccountId
								&& newMessage.mMessageRemoteEntityId == chatSession.mSessionRemoteEntityId) {
							// Messages of type 3 are shown only when their direction is 0; all
							// other types are always shown.
							if (newMessage.getMessageType() != 3
									|| newMessage.mMessageDirection == 0) {
								addMessageToList(newMessage);
							}
						} else {
							Log.e(LOG_TAG,
									"Not in same session "
											+ newMessage.mMessageRemoteAccountId
											+ " vs "
											+ chatSession.mSessionRemoteAccountId
											+ " "
											+ newMessage.mMessageRemoteEntityId
											+ " vs "
											+ chatSession.mSessionRemoteEntityId);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads one page of PAGE_SIZE messages for the session from the database, older than
	 * lastMessageTime, on a pool thread, and hands it to the list on the UI thread.
	 */
	private class LoadMessagesTask extends
			AsyncTask<Void, Void, ArrayList<ChatMessage>> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<ChatMessage> doInBackground(Void... params) {
			ArrayList<ChatMessage> pageList = null;
			if (chatSession == null) {
				Log.e(LOG_TAG, "Chat session is null");
				return null;
			}
			// Reads chatSession and lastMessageTime from the background thread; the first call
			// passes -1.
			pageList = ChatMessageAdapter.getInstance().getMessages(
					chatSession.mSessionLocalAccountId,
					chatSession.mSessionRemoteAccountId,
					chatSession.mSessionRemoteEntityId, lastMessageTime,
					PAGE_SIZE);
			Log.d(LOG_TAG,
					"LOAD message " + chatSession.mSessionLocalAccountId + " "
							+ chatSession.mSessionRemoteAccountId + " "
							+ chatSession.mSessionRemoteEntityId);
			if (pageList == null || pageList.size() <= 0) {
				Log.d(LOG_TAG, "Load message was empty");
			}
			return pageList;
		}

		@Override
		protected void onProgressUpdate(Void... params) {

		}

		@Override
		protected void onPostExecute(ArrayList<ChatMessage> result) {
			onMessagesLoaded(result);
		};

		/**
		 * loadTask is cleared on both paths, so a null result also lets the next pull start.
		 */
		protected void onMessagesLoaded(ArrayList<ChatMessage> list) {
			super.onPostExecute(list);
			if (list == null) {
				loadTask = null;
			} else {
				Log.d(LOG_TAG, "Load message finish. count = " + list.size());
				loadTask = null;
				appendMessages(list);
			}
		}

		/**
		 * Ends the pull spinner and advances the cursor to the last row of the page. The first
		 * page creates the adapter with whatever avatar values are known by then; later pages are
		 * appended.
		 */
		private void appendMessages(ArrayList<ChatMessage> newMessages) {
			chatList.onRefreshComplete();
			// An empty page leaves lastMessageTime unchanged, so the next pull asks for the same
			// range again.
			if (newMessages.size() > 0) {
				ChatMessage lastMessage = newMessages
						.get(newMessages.size() - 1);
				if (lastMessage != null) {
					lastMessageTime = DateUtil
							.toMillis(lastMessage.mMessageCreateDate);
				}
			}
			if (messages == null) {
				messages = new ArrayList<ChatMessage>();
				for (int i = 0; i < newMessages.size(); i++) {
					ChatMessage tmpMsg = newMessages.get(i);
					messages.add(tmpMsg);
				}
				chatAdapter = new ChattingMessageAdapter(
						ChattingActivity.this, messages, localAvatar,
						remoteAvatar);
				chatList.setAdapter(chatAdapter);
				chatAdapter.notifyDataSetChanged();
			} else {
				for (int i = 0; i < newMessages.size(); i++) {
					ChatMessage tmpMsg = newMessages.get(i);
					messages.add(tmpMsg);
				}
				chatAdapter.notifyDataSetChanged();
			}
			// After a pull the scroll position is left alone; otherwise the list jumps to its last
			// row.
			if (!pulledToRefresh && messages.size() > 0) {
				chatList.getRefreshableView()
						.setSelection(messages.size() - 1);
			}
			pulledToRefresh = false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1000){
			// select pre messages
			if(data != null){
				PreMessage preM = (PreMessage)data.getSerializableExtra("pre_message");
				sendPreMessage(preM);
			}
		}else if (requestCode == 4001 && resultCode == RESULT_OK) {
			if (data != null) {
				double lat = data.getDoubleExtra("lat", 0);
				double lng = data.getDoubleExtra("lng", 0);
				String oldAddress = data.getStringExtra("address");
				String oldCity = data.getStringExtra("city");
				String country = data.getStringExtra("country");
				String message = ChatMessage.genLocationMessageJSONString(lat, lng, country, oldCity, oldAddress);
				// As in sendTextMessage, the session lookup is retried once, and a toast is shown
				// if there is still none.
				if (chatSession == null) {
					chatSession = ChatSessionDao.getInstance().getSessionByRemote(localAccountId, remoteAccountId, entityId);
				}
				if (chatSession == null) {
					showToast(getString(R.string.chat_server_not_connected));
				} else if (message != null) {
					XMPPChatManager.getInstance().sendMessage(
							chatSession.mSessionRemoteAccountId, chatSession.mSessionRemoteEntityId, message);
				}
			}
		}
	}

	/**
	 * Looks up the session if none is set yet, then sends the canned message's JSON when it is
	 * non-empty.
	 */
	private void sendPreMessage(PreMessage preM) {
		if (chatSession == null) {
			chatSession = ChatSessionDao.getInstance().getSessionByRemote(localAccountId, remoteAccountId, entityId);
			if (chatSession == null) {
				showToast(getString(R.string.chat_server_not_connected));
				return;
			}
		}
		String message = preM.toJSONString();
		if (message.length() > 0 && chatSession != null) {
			XMPPChatManager.getInstance().sendMessage(chatSession.mSessionRemoteAccountId,
					chatSession.mSessionRemoteEntityId, message);
		}
	}

	/**
	 * Marks the chat visible, records the open session id and reinstalls the recorder handler that
	 * onStop removed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isChatVisible = true;
		if (chatSession != null) {
			currentSessionId = chatSession.mSessionId;
		}
		WNBaseApplication.getInstance().setHandler(sHandler);
		
	}

	/**
	 * arg is the ChatMessage that UploadTask passed to upload, so the failure is recorded on that
	 * same message.
	 */
	@Override
	public void onError(FileUploader uploader, String key, String response,
			Object arg) {
		Log.d(LOG_TAG, "file upload failed");
		((ChatMessage) arg).updateMessageState(ChatMessage.MessageState.FAILED);
	}

	@Override
	public void onStart(FileUploader uploader, Object arg) {

	}

	@Override
	public void onProgress(FileUploader uploader, int current, int total,
			Object arg) {
	}

	/**
	 * Marks the voice message READY and rewrites its content from the local path to a download URL
	 * built from the server's file name, keeping the duration. Only then does it send the message
	 * to the peer.
	 */
	@Override
	public void onSuccess(FileUploader uploader, String remoteFileName,
			Object arg) {
		Log.d(LOG_TAG, "file upload successful");
		ChatMessage msg = (ChatMessage) arg;
		msg.updateMessageState(ChatMessage.MessageState.READY);
		msg.mMessageContent = ChatMessage.getAudioMessageJSONString("",
				com.wn.wnbase.managers.HttpDataManager.host("http://media.chatapp.example") + "/apiv1/audio/download?audio="
						+ remoteFileName,
				msg.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_DURATION_KEY));
		sendMessage(msg);
	}

	/**
	 * Builds the uploader from the current audioPath and audioName fields when it runs, and passes
	 * the message along so the upload callbacks can update it.
	 */
	private class UploadTask extends AsyncTask<ChatMessage, Integer, Void> {
		@Override
		protected Void doInBackground(ChatMessage... params) {
			ChatMessage msg = params[0];
			FileUploader uploader = null;
			String uploadUrl = com.wn.wnbase.managers.HttpDataManager.host("http://media.chatapp.example") + "/apiv1/audio/upload";
			uploader = new FileUploader(audioPath, audioName, uploadUrl,
					ChattingActivity.this);
			uploader.upload(msg, "audio", "audio/spx");
			return null;
		}
	}

	/**
	 * Called from onItemClick for each emoji that has text, when a listener is set.
	 */
	public interface EmojiSelectListener {
		void onEmojiSelected(Emoji emoji);
	}

	// //////////////////面板显示//////////////////////

	private void findLayoutViews() {
		// These ids are the same ones initViews looked up; faceChooseContainer refers to the same
		// view as faceChooseLayer.
		viewPager = (ViewPager) findViewById(R.id.vp_contains);
		indicatorLayout = (LinearLayout) findViewById(R.id.iv_image);
		faceChooseContainer = findViewById(R.id.ll_facechoose);
	}

	/**
	 * Builds one seven-column grid per emoji group, with a blank transparent page at each end.
	 * With 3 groups that gives 5 pages, and positions 1 to 3 are the grids.
	 */
	private void createEmojiPages() {
		pageViews = new ArrayList<View>();
		View nullView1 = new View(this);
		// 透明色背景
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);
		emojiAdapters = new ArrayList<FaceAdapter>();
		for (int i = 0; i < emojiGroups.size(); i++) {
			GridView view = new GridView(this);
			FaceAdapter adapter = new FaceAdapter(this, emojiGroups.get(i));
			view.setAdapter(adapter);
			emojiAdapters.add(adapter);
			view.setOnItemClickListener(this);
			view.setNumColumns(7);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(1);
			view.setVerticalSpacing(1);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(Color.TRANSPARENT);
			view.setPadding(5, 0, 5, 0);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}
		View nullView2 = new View(this);
		// 透明色背景
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);
	}

	/**
	 * Creates one dot per page with the dots for the two blank end pages hidden; dot 1 starts
	 * highlighted to match the pager's starting page.
	 */
	private void createIndicators() {
		indicatorDots = new ArrayList<ImageView>();
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.d1);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			layoutParams.width = 8;
			layoutParams.height = 8;
			indicatorLayout.addView(imageView, layoutParams);
			if (i == 0 || i == pageViews.size() - 1) {
				imageView.setVisibility(View.GONE);
			}

			if (i == 1) {
				imageView.setBackgroundResource(R.drawable.d2);
			}
			indicatorDots.add(imageView);
		}
	}

	private void setupViewPager() {
		viewPager.setAdapter(new ViewPagerAdapter(pageViews));
		// The pager starts on the first real grid, because position 0 is a blank page.
		viewPager.setCurrentItem(1);
		emojiPageIndex = 0;
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Pager position p shows emojiAdapters[p - 1]; onItemClick depends on this
				// mapping.
				emojiPageIndex = position - 1;
				selectIndicator(position);
				// Landing on a blank end page sends the pager back to its neighbouring grid and
				// highlights that grid's dot.
				if (position == indicatorDots.size() - 1 || position == 0) {
					if (position == 0) {
						viewPager.setCurrentItem(position + 1);
						indicatorDots.get(1).setBackgroundResource(
								R.drawable.d2);
					} else {
						viewPager.setCurrentItem(position - 1);
						indicatorDots.get(position - 1).setBackgroundResource(
								R.drawable.d2);
					}
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/** 显示选中的引导图片 **/
	public void selectIndicator(int current) {

		// Starts at 1 because dot 0 belongs to a hidden blank page.
		for (int i = 1; i < indicatorDots.size(); i++) {
			if (current == i) {
				indicatorDots.get(i).setBackgroundResource(R.drawable.d2);
			} else {
				indicatorDots.get(i).setBackgroundResource(R.drawable.d1);
			}
		}
	}

	/**
	 * Handles taps on emoji grids. The delete icon removes a whole bracketed emoji token before
	 * the cursor, or else one character. Any emoji with text is appended to the input as an image
	 * span.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FaceAdapter faceAdapter = emojiAdapters.get(emojiPageIndex);
		Emoji data = (Emoji) faceAdapter.getItem(position);
		if (data.getResourceId() == R.drawable.face_del_icon) {
			int selection = etSendMessage.getSelectionStart();
			String text = etSendMessage.getText().toString();
			if (selection > 0) {
				String text2 = text.substring(selection - 1, selection);
				// Example: in "hi[smile]" with the cursor at 9, the character before the cursor is
				// "]" and "[" is found at 2, so characters 2 to 9 are deleted and "hi" remains.
				int start = text.lastIndexOf("[", selection - 1);
				if ("]".equals(text2) && start >= 0) {
					int end = selection;
					etSendMessage.getText().delete(start, end);
					return;
				}
				etSendMessage.getText().delete(selection - 1, selection);
			}
		}
		if (!TextUtils.isEmpty(data.getText())) {
			if (emojiClickListener != null) {
				emojiClickListener.onEmojiSelected(data);
			}
			SpannableString spannableString = EmojiManager.getInstance()
					.createEmojiSpan(this, data.getResourceId(), data.getText());
			etSendMessage.append(spannableString);
		}
	}

	/**
	 * Adds a layout listener that treats a large height gap between the root and content views as
	 * an open soft keyboard and then closes the panels, unless additionShown says a panel was just
	 * opened.
	 */
	public void deleteTempPhoto() {
		final View contentView = getWindow().getDecorView().findViewById(
				android.R.id.content);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Example: root 1920, content 1100 and density 3 give 820 / 3 = 273, which
						// is above 100, so the panels are hidden.
						int heightDiff = contentView.getRootView().getHeight()
								- contentView.getHeight();
						if (screenDensity > 1.0f) {
							heightDiff = (int) (heightDiff / screenDensity);
						}

						if (heightDiff > 100 && !isAdditionShown()) {
							hideEmojiPanel();
							additionLayer.setVisibility(View.GONE);
						}
						// Resets additionShown to false after every layout pass, so the protection
						// lasts for only one pass.
						logoutAndRestart(false);
					}

				});

		
	}

	public boolean isAdditionShown() {
		return additionShown;
	}

	/**
	 * Only stores the argument in additionShown.
	 */
	public void logoutAndRestart(boolean doNotRestart) {
		this.additionShown = doNotRestart;
	}

	@Override
	public void onStart2(String url) {
	}

	/**
	 * Handles three request types: an upload token goes on to uploadImage, and the two avatar
	 * results fill the avatar fields. Once both avatars have reported, the list is loaded or
	 * redrawn.
	 */
	@Override
	public void onComplete(String type, Boolean success, String errorReason,
			Object obj) {
		if (type.equalsIgnoreCase("qinniu_token")) {
			if (!success) {
				String errorMsg = errorReason;
				if (TextUtils.isEmpty(errorMsg)) {
					errorMsg = "获取上传token失败";
				}
				showToast(errorMsg);
			} else {
				UploadResponse tokenInfo = (UploadResponse) obj;
				// The image path from the token response is normalized before it is uploaded.
				tokenInfo.imagePath = StringUtils.normalizePath(tokenInfo.imagePath);
				uploadImage(tokenInfo.token, tokenInfo.imagePath);
			}
		}
		if (type.equalsIgnoreCase("download_remote_avatar")) {
			remoteAvatarLoaded = true;
			if (success) {
				if (obj instanceof AvatarResponse) {
					remoteAvatar = ((AvatarResponse) obj).entity_avatar;
				} else {
					remoteAvatar = (String) obj;
					// A plain string result keeps everything from its second character up to, but
					// not including, its last two, with backslashes removed; for a 10-character
					// string that is indices 1 to 7.
					remoteAvatar = remoteAvatar.substring(1,
							remoteAvatar.length() - 2).replace("\\", "");
				}
			}
		}
		if (type.equalsIgnoreCase("download_local_avatar")) {
			localAvatarLoaded = true;
			if (success) {
				if (obj instanceof AvatarResponse) {
					localAvatar = ((AvatarResponse) obj).entity_avatar;
				} else {
					localAvatar = (String) obj;
					localAvatar = localAvatar.substring(1,
							localAvatar.length() - 2).replace("\\", "");
				}
			}
		}
		if (remoteAvatarLoaded && localAvatarLoaded) {
			refreshChatList();
		}
	}

	@Override
	public void onError(String type, int code)
	{
		refreshChatList();
	}

	/**
	 * Uploads the file with the token and a null key. Only a response whose "ret" field is
	 * "success" leads to an image message built from the returned "key"; any other response shows
	 * a failure toast.
	 */
	private void uploadImage(String token, String imgPath) {
		UploadManager uploadManager = new UploadManager();
		uploadManager.put(imgPath, null, token, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info,
					final JSONObject response) {
				try {
					if (response != null && response.getString("ret")
							.equalsIgnoreCase("success")) {
						String primImageJSONString = ChatMessage
								.genPrimImageMessageJSONString(response
										.getString("key"));
						if (primImageJSONString != null) {
							XMPPChatManager.getInstance().sendMessage(
									chatSession.mSessionRemoteAccountId,
									chatSession.mSessionRemoteEntityId,
									primImageJSONString);
						}
					} else {
						showToast("图片上传失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, null);
	}

	@Override
	protected void onImageReady(String fileName, Bitmap bitmap) {
		avatarManager.fetchUploadToken(fileName, new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	@Override
	public void onSuccess(final String remoteFileName, Object obj) {
		super.onSuccess(remoteFileName, obj);
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(LOG_TAG, "on Upload file success " + imageSize);
				String primImageJSONString = ChatMessage
						.genPrimImageMessageJSONString(imageSize);
				if (primImageJSONString != null) {
					XMPPChatManager.getInstance().sendMessage(
							chatSession.mSessionRemoteAccountId,
							chatSession.mSessionRemoteEntityId,
							primImageJSONString);
				}
			}
		});
	}

	@Override
	public void onError(String type, String errorCode, Object obj) {
		super.onError(type, errorCode, obj);
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(getString(R.string.upload_image_failure));
			}
		});
	}
	

}
