/*
 * Shows the signed-in account's public-message conversations, one row per conversation, with the
 * followed entity's name, avatar, last message, relative time and a new-message badge. On resume
 * while logged in, and on a type-7 DataChange bus event, an AsyncTask reads the conversation rows
 * on a worker thread and looks up one EntityDetail per row, returning both lists in a two-element
 * array. applyEntities keeps the two lists index-aligned in the activity's fields, and
 * SessionAdapter and the item click handler both read them by position. A local chat-event
 * broadcast replaces a single row in place, or marks the list for reload while the screen is
 * hidden.
 */
package com.wn.wnbase.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.AvatarManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.DateUtil;

import customer.account.AppSession;
import customer.account.AvatarResponse;
import customer.database.EntityDao;
import customer.database.PublicMessageSessionAdapter;
import customer.entity.AccountInfo;
import customer.entity.EntityDetail;
import customer.message2.ConversationRow;
import com.wn.customer.R;
import customer.state.StateView;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * 已关注实体的公众消息会话列表
 */
public class PublicMessageSessionListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private StateView stateController;
	Context context;
	private ListView listView;
	private ViewStub emptyStub;
	private Handler handler;

	private SessionAdapter adapter;
	/**
	 * sessions and entities are parallel lists: index i of entities holds the entity of the
	 * conversation at index i of sessions.
	 */
	private ArrayList<ConversationRow> sessions;
	private ArrayList<EntityDetail> entities;
	IntentFilter chatEventFilter;
	private SessionReceiver receiver;

	/**
	 * Starts true and is only ever set to true, so every resume while logged in reloads the list;
	 * the receiver also sets it when an event arrives off screen.
	 */
	private boolean needsRefresh = true;
	/**
	 * Kept so onPause can cancel a load that is still running.
	 */
	AsyncTask loadTask;

	private AvatarManager remoteAvatarManager;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	private PrettyTime prettyTime = new PrettyTime();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_entity_public_msg_session_form);
		remoteAvatarManager = new AvatarManager(getLifecycleTracker());
		imageLoader = ImageLoader.getInstance();
		// Corners are rounded to the tiny_corner_radius dimension, the same placeholder is shown
		// while loading and for an empty URI, and images are cached in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(
						getResources()
								.getDimensionPixelSize(
										R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();

		initActionBar();
		setTitle("我的关注");
		context = this;
		handler = new Handler();
		receiver = new SessionReceiver();
		// Only local broadcasts with this action reach SessionReceiver; it is unregistered in
		// onDestroy, together with the bus registration made below.
		chatEventFilter = new IntentFilter("wn.weneber.chat_event_action");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				chatEventFilter);

		// This title replaces the one set a few lines above.
		setTitle(getString(R.string.public_message_entity));
		initViews();
		// 注册Bus总线
		WNBaseApplication.getBus().register(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsRefresh && AppSession.getInstance().hasLogined()) {
			loadSessions();
		}
	}

	private void initViews() {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.container_view);
		emptyStub = (ViewStub) findViewById(R.id.inflate_stub);
		// Once inflated, setVisibility on the stub is applied to the inflated view, so emptyStub
		// can later show or hide the empty-state layout.
		emptyStub.inflate();
		emptyStub.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.entities_public_msg_sessions_list);
		stateController = new StateView(this, rootView);
	}

	public void loadSessions() {
		stateController.setState(StateView.State.STATE_LOADING);
		AccountInfo account = AppSession.getInstance().getAccountInfo();
		loadTask = new LoadSessionsTask();
		// The account id travels as a String and is parsed to int on the worker thread; the thread
		// pool executor lets this task run alongside other AsyncTasks instead of waiting in the
		// serial queue.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { account.getAccountId() });
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads entities, not sessions, by row position, which relies on the two lists staying
		// aligned.
		EntityDetail entity = entities.get(position);
		Intent intent = new Intent(this, PublicMessageListActivity.class);
		intent.putExtra("entity_id", entity.mEntityId);
		startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling makes loadInBackground return null at its next per-row check; AsyncTask then
		// calls onCancelled rather than onPostExecute, so the current lists are left unchanged.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = null;
		stateController.setState(StateView.State.STATE_NULL);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(PublicMessageSessionListActivity.this)
				.unregisterReceiver(receiver);
		WNBaseApplication.getBus().unregister(this);
	}

	private class LoadSessionsTask extends
			AsyncTask<String, Void, ArrayList[]> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList[] doInBackground(String... args) {
			return loadInBackground(args);
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			handleProgress(progress);
		}

		@Override
		protected void onPostExecute(ArrayList[] result) {
			handleResult(result);
		}

		protected void handleProgress(Void... progress) {

		}

		/**
		 * <p>
		 * Runs on the UI thread.
		 * </p>
		 */
		protected void handleResult(ArrayList[] result) {
			super.onPostExecute(result);
			stateController.setState(StateView.State.STATE_NULL);
			// A null result comes only from the cancellation check in loadInBackground.
			if (result == null) {
				loadTask = null;
			} else {
				Log.d("EntityPublicMessageSessionListActivity",
						"Load entities finish");
				loadTask = null;
				applyEntities(result);
			}
		}

		/**
		 * <p>
		 * Runs on a worker thread.
		 * </p>
		 */
		protected ArrayList[] loadInBackground(String... args) {
			// A non-numeric account id makes parseInt throw on the worker thread.
			int accountId = Integer.parseInt(args[0]);
			ArrayList<ConversationRow> sessions;
			ArrayList<EntityDetail> entities = new ArrayList<EntityDetail>();
			sessions = PublicMessageSessionAdapter.getInstance().getSessions(
					accountId);
			ArrayList[] result = null;
			if (sessions == null || sessions.size() <= 0) {
				Log.d("EntityPublicMessageSessionListActivity",
						"Load entity public message session was empty");
				// With no conversations both slots hold the same empty list, so applyEntities
				// shows the empty view and the adapter has no rows.
				result = new ArrayList[] { entities, entities };
			} else {
				for (int i = 0; i < sessions.size(); i++) {
					// Checked once per row, so a cancel stops the entity lookups between two rows.
					if (isCancelled()) {
						return null;
					}
					ConversationRow session = sessions.get(i);
					int entityId = session.entityId;
					EntityDetail entity = EntityDao.getInstance().getEntity(
							entityId);
					// Appended for every conversation without a check, so entities.size() always
					// equals sessions.size().
					entities.add(entity);
				}
				result = new ArrayList[] { entities, sessions };
				Log.d("EntityPublicMessageSessionListActivity",
						"Load followed entity " + entities.size());
			}
			return result;
		}
	}

	private void applyEntities(ArrayList[] nestList) {
		// entities is replaced on every load, while sessions is replaced only on the first load.
		entities = (ArrayList<EntityDetail>) nestList[0];
		// On the first result the returned list becomes sessions and the adapter is built on it;
		// later results are copied into that same list object, which the adapter still references,
		// so notifyDataSetChanged is enough to redraw.
		if (sessions == null) {
			sessions = (ArrayList<ConversationRow>) nestList[1];
			adapter = new SessionAdapter(sessions);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		} else {
			sessions.clear();
			ArrayList<ConversationRow> tmpSessions = nestList[1];
			sessions.addAll(tmpSessions);
			adapter.notifyDataSetChanged();
		}
		if (entities.size() <= 0) {
			emptyStub.setVisibility(View.VISIBLE);
		} else {
			emptyStub.setVisibility(View.GONE);
		}
	}

	// -------------------------------
	public class SessionAdapter extends BaseAdapter {

		private ArrayList<ConversationRow> sessions;

		public SessionAdapter(ArrayList<ConversationRow> sessions) {
			super();
			this.sessions = sessions;
		}

		@Override
		public int getCount() {
			return sessions.size();
		}

		@Override
		public Object getItem(int position) {
			return sessions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			SessionViewHolder holder;
			if (view == null) {
				view = getLayoutInflater()
						.inflate(
								R.layout.entity_public_message_session_item,
								null);
				holder = new SessionViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (SessionViewHolder) view.getTag();
			}
			ConversationRow session = sessions.get(position);
			// The entity comes from the activity's entities list at the conversation's position.
			EntityDetail entity = entities.get(position);
			holder.bind(entity, session);
			return view;
		}

	}

	class SessionViewHolder implements HttpDataManager.HttpCallback {

		public ImageView icon;
		public TextView title;
		public TextView lastMessage;
		public TextView date;
		public ImageView badge;
		private String avatarUrl;

		SessionViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.item_img);
			title = (TextView) view.findViewById(R.id.item_title);
			lastMessage = (TextView) view
					.findViewById(R.id.last_msg_content);
			date = (TextView) view
					.findViewById(R.id.last_msg_date);
			badge = (ImageView) view
					.findViewById(R.id.badge_public_msg);
		}

		/**
		 * Runs for each displayed row, recycled views included; the texts are set at once, while
		 * the avatar arrives later through onComplete on this holder.
		 */
		public void bind(EntityDetail session, ConversationRow session2) {
			this.title.setText(session.mEntityName);
			remoteAvatarManager.downloadAvatar("download_remote_avatar", session.mEntityId,
					new WeakReference<HttpDataManager.HttpCallback>(this));
			lastMessage.setText(session2.lastMsgCount);
			// 信息提示
			if (session2.newMsgFlag > 0) {
				if (AppSession.getInstance().getAccountInfo()
						.getNewMsgDoNotDisturbFlag() == 0) {
					if (AppSession.getInstance().getAccountInfo()
							.getNewMsgPublicUpdateFlag() == 1) {
						badge.setVisibility(View.VISIBLE);
					} else {
						badge.setVisibility(View.GONE);
					}

				} else if (AppSession.getInstance().getAccountInfo()
						.getNewMsgDoNotDisturbFlag() == 2) {

					if (AppSession.getInstance().getAccountInfo()
							.getNewMsgPublicUpdateFlag() == 1) {
						if (!"night"
								.equalsIgnoreCase(DateUtil.getDayNightMode())) {
							badge.setVisibility(View.VISIBLE);
						} else {
							badge.setVisibility(View.GONE);
						}

					} else {
						badge.setVisibility(View.GONE);
					}
				} else {
					badge.setVisibility(View.GONE);
				}
			} else {
				badge.setVisibility(View.GONE);
			}
			// lastMsgTime is in seconds; multiplying by 1000L in long arithmetic gives
			// milliseconds without int overflow, e.g. 1500000000 becomes 1500000000000.
			Date date2 = DateUtil.millisToDate(session2.lastMsgTime * 1000L);
			String fString = prettyTime.format(date2);
			date.setText(fString);
		}

		@Override
		public void onStart2(String requestTag) {

		}

		@Override
		public void onComplete(String requestTag, Boolean success,
				String errDescription, Object result) {
			// Only the avatar tag is handled; on failure avatarUrl keeps its earlier value and
			// that URL is displayed again.
			if (requestTag.equalsIgnoreCase("download_remote_avatar")) {
				if (success) {
					if (result instanceof AvatarResponse) {
						AvatarResponse response = (AvatarResponse) result;
						this.avatarUrl = response.entity_avatar;
					} else {
						// For a plain-string result the first character and the last two are
						// dropped, then every backslash is removed; for a 12-character string,
						// indexes 1 through 9 are kept.
						this.avatarUrl = (String) result;
						this.avatarUrl = this.avatarUrl.substring(1,
								this.avatarUrl.length() - 2);
						this.avatarUrl = this.avatarUrl.replace("\\", "");
					}
				}
				imageLoader.displayImage(this.avatarUrl, icon, displayOptions);
			}
		}

		@Override
		public void onError(String requestTag, int resultCode) {
		}
	}

	/**
	 * 监听广播
	 */
	private class SessionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("wn.weneber.chat_event_action")) {
				String chatEvent = intent
						.getStringExtra("chat_event_name");
				if (chatEvent != null
						&& (chatEvent
								.equals("public_msg_new_message_get")
								|| chatEvent
										.equals("public_msg_new_message_count_clear"))) {
					// While isVisible reports false only the flag is set, so the next resume
					// reloads the whole list instead of patching one row.
					if (!isVisible()) {
						needsRefresh = true;
						return;
					}
					// Defaults to 0 when the extra is absent.
					final int sessionId = intent.getIntExtra(
							"entity_public_message_session_id",
							0);
					// Posted to the main-thread Handler so the list and adapter change on the UI
					// thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 会话列表尚未加载时不做处理
							for (int i = 0; sessions != null && i < sessions.size(); i++) {
								// The first row whose localAccountId equals the sent id is
								// replaced by a fresh row from PublicMessageSessionAdapter;
								// entities is not touched, so that row keeps its entity.
								if (sessions.get(i).localAccountId == sessionId) {
									ConversationRow s = PublicMessageSessionAdapter
											.getInstance()
											.getSessionById(sessionId);
									sessions.set(i, s);
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * 事件类型为 7 时重新加载会话列表
	 */
	@com.squareup.otto.Subscribe
	public void dataChange(final DataChange data) {
		if (data.getType() == 7) {
			loadSessions();
		}
	}
}
