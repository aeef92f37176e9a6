/*
 * Shows the logged-in account's public-message conversations as a list, with each row paired with
 * the entity it belongs to. loadSessions starts a background SessionLoadTask that reads the
 * account's conversation rows and looks up each row's entity, and applyResults installs the two
 * index-aligned lists into the adapter. A resume while logged in, or a bus DataChange event of
 * type 7, starts that load. A local broadcast receiver handles chat events: while the fragment is
 * showing, it swaps one updated row into the list on the main thread. Each row's holder renders
 * the title, last message, relative time and unread badge, and fetches the entity avatar
 * asynchronously.
 */
package com.wn.wnbase.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.PublicMessageListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.AvatarManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.util.DateUtil;

import customer.account.AppSession;
import customer.account.AvatarResponse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.database.EntityDao;
import customer.database.PublicMessageSessionAdapter;
import com.wn.customer.R;
import customer.entity.AccountInfo;
import customer.entity.EntityDetail;
import customer.message2.ConversationRow;
import customer.state.StateView;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Acts as the list's item click listener; clicks index into entities, so entities must stay
 * aligned with the adapter's sessions.
 */
public class PublicMessageSessionListFragment extends BaseFragment
		implements AdapterView.OnItemClickListener {

	private ViewStub emptyStub;
	private StateView stateController;
	/**
	 * Holds the running load so onPause can cancel it; it is cleared when the task posts its
	 * result.
	 */
	AsyncTask loadTask;
	private ListView listView;
	private AvatarManager avatarDownloader;
	private ChatEventReceiver chatEventReceiver;
	IntentFilter intentFilter;
	private Handler handler;
	/**
	 * Index-aligned with sessions: entities.get(i) is the entity looked up from
	 * sessions.get(i).entityId, and both getView and onItemClick rely on that alignment.
	 */
	private ArrayList<EntityDetail> entities;
	/**
	 * Null until the first load finishes; afterwards the same list object is shared with
	 * sessionAdapter and updated in place.
	 */
	private ArrayList<ConversationRow> sessions;
	private SessionAdapter sessionAdapter;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	/**
	 * Starts true, and chat events that arrive while the fragment is hidden set it true again;
	 * onResume reloads while it is true.
	 */
	private boolean resumeRefresh = true;
	private PrettyTime prettyTime = new PrettyTime();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		// Shared avatar options: rounded corners, a placeholder while loading or for a null URL,
		// and caching in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(getResources()
								.getDimensionPixelSize(
										R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true)
				.cacheOnDisk(true).build();
		avatarDownloader = new AvatarManager(getHostContext());
		// Created on the thread that runs onCreate, so the receiver's posted runnable touches
		// sessions and the adapter on that same thread.
		handler = new Handler();
		this.chatEventReceiver = new ChatEventReceiver();
		this.intentFilter = new IntentFilter("wn.weneber.chat_event_action");
		// Registered in onCreate and unregistered in onDestroy, so chat events arrive for the
		// whole fragment lifetime, even while paused; onReceive uses isShowing to choose between
		// an in-place update and a deferred refresh.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				this.chatEventReceiver, this.intentFilter);
		// This registration is paired with unregister(this) in onDestroy. Through it, dataChange is called
		// and can trigger a reload.
		WNBaseApplication.getBus().register(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_entity_public_msg_session_form, container, false);
		bindViews(root);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (resumeRefresh) {
			if (AppSession.getInstance().hasLogined()) {
				loadSessions();
			}
		}
	}

	private void bindViews(View view) {
		RelativeLayout containerView = (RelativeLayout) view
				.findViewById(R.id.container_view);
		emptyStub = (ViewStub) view.findViewById(R.id.inflate_stub);
		// The stub is inflated once here and then only hidden; applyResults later toggles its
		// visibility to show the empty state when a load finds no entities.
		emptyStub.inflate();
		emptyStub.setVisibility(View.GONE);
		listView = (ListView) view
				.findViewById(R.id.entities_public_msg_sessions_list);
		// StateView overlays containerView; loadSessions sets it to loading, and onPostExecute or
		// onPause set it back to null.
		stateController = new StateView(getActivity(), containerView);
	}
	
	
	/**
	 * Each call builds a new task on the shared thread pool; the account id string is parsed as an
	 * int inside the task, so a non-numeric id throws NumberFormatException there.
	 */
	public void loadSessions(){
		stateController.setState(StateView.State.STATE_LOADING);
		AccountInfo accountInfo = AppSession.getInstance()
				.getAccountInfo();
		loadTask = new SessionLoadTask();
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { accountInfo.getAccountId() });  
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes entities, which lines up with the adapter rows only because both lists
		// come from the same load.
		EntityDetail entity = entities.get(position);
		Intent tent = new Intent(getActivity(), PublicMessageListActivity.class);
		tent.putExtra("entity_id", entity.mEntityId);
		startActivity(tent);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (loadTask != null) {
			// cancel(true) lets the per-row isCancelled check in queryEntities end the loop early.
			loadTask.cancel(true);
		}
		loadTask = null;
		stateController.setState(StateView.State.STATE_NULL);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(this.chatEventReceiver);
		WNBaseApplication.getBus().unregister(this);
		super.onDestroy();
	}

	/**
	 * Reads from the list passed to the constructor, which is the fragment's sessions list;
	 * applyResults mutates that list in place so that notifyDataSetChanged shows the new data.
	 */
	public class SessionAdapter extends BaseAdapter {
		private ArrayList<ConversationRow> sessions;

		public SessionAdapter(ArrayList<ConversationRow> sessions) {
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
			SessionItemHolder itemHolder;
			// Recycled rows reuse the holder stored in the tag, so bind has to reset everything it
			// sets: text, badge visibility and avatar URL.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater()
						.inflate(R.layout.entity_public_message_session_item, null);
				itemHolder = new SessionItemHolder(convertView);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (SessionItemHolder) convertView.getTag();
			}
			ConversationRow session = sessions.get(position);
			// Reads entities and sessions at the same position, relying on the alignment built in
			// queryEntities.
			itemHolder.bind(entities.get(position), session);
			return convertView;
		}
	}

	/**
	 * Binds one row and receives that row's avatar download callback; avatarUrl keeps the URL last
	 * resolved for the row.
	 */
	class SessionItemHolder implements HttpCallback {
		public ImageView badgeView;
		public ImageView avatarView;
		public TextView titleView;
		public TextView dateView;
		public TextView lastMsgView;
		public String avatarUrl;

		SessionItemHolder(View view) {
			avatarView = (ImageView) view.findViewById(R.id.item_img);
			titleView = (TextView) view.findViewById(R.id.item_title);
			lastMsgView = (TextView) view.findViewById(R.id.last_msg_content);
			dateView = (TextView) view.findViewById(R.id.last_msg_date);
			badgeView = (ImageView) view.findViewById(R.id.badge_public_msg);
		}

		public void bind(EntityDetail entity, ConversationRow conversation) {
			titleView.setText(entity.mEntityName);
			avatarUrl = null;
			// The holder is passed as a weak reference, and onComplete ignores callbacks for any
			// method name other than this one.
			avatarDownloader.downloadAvatar("download_remote_avatar",
					entity.mEntityId,
					new WeakReference<HttpCallback>(this));
			lastMsgView.setText(conversation.lastMsgCount);
			// The badge shows only when the row has new messages, the public-update flag is 1, and
			// the do-not-disturb flag is either 0, or 2 with a day/night mode other than night.
			// Example: newMsgFlag 3, do-not-disturb 2 and update flag 1 gives GONE at night and
			// VISIBLE by day. Any other do-not-disturb value hides the badge.
			if (conversation.newMsgFlag > 0) {
				if (AppSession.getInstance().getAccountInfo()
						.getNewMsgDoNotDisturbFlag() == 0) {
					if (AppSession.getInstance().getAccountInfo()
							.getNewMsgPublicUpdateFlag() == 1) {
						badgeView.setVisibility(View.VISIBLE);
					} else {
						badgeView.setVisibility(View.GONE);
					}
				} else if (AppSession.getInstance().getAccountInfo()
						.getNewMsgDoNotDisturbFlag() == 2) {
					if (AppSession.getInstance().getAccountInfo()
							.getNewMsgPublicUpdateFlag() == 1) {
						if (!"night".equalsIgnoreCase(DateUtil
								.getDayNightMode())) {
							badgeView.setVisibility(View.VISIBLE);
						} else {
							badgeView.setVisibility(View.GONE);
						}

					} else {
						badgeView.setVisibility(View.GONE);
					}
				} else {
					badgeView.setVisibility(View.GONE);
				}
			} else {
				badgeView.setVisibility(View.GONE);
			}
			// lastMsgTime holds seconds, and the long literal makes the product a long; 2,200,000
			// seconds becomes 2,200,000,000 ms, which is past the int range.
			Date date = DateUtil.millisToDate(conversation.lastMsgTime * 1000L);
			String prettyDatestring = prettyTime.format(date);
			dateView.setText(prettyDatestring);
		}

		@Override
		public void onStart2(String methodName) {

		}

		@Override
		public void onComplete(String methodName, Boolean result, String msg,
				Object obj) {
			if (!methodName.equalsIgnoreCase("download_remote_avatar")) {
				return;
			}
			if (result) {
				if (obj instanceof AvatarResponse) {
					avatarUrl = ((AvatarResponse) obj).entity_avatar;
				} else {
					avatarUrl = (String) obj;
					// For a result that is not an AvatarResponse, the payload is a string: its
					// first character and last two characters are cut off and its backslashes
					// removed before it is used as the URL.
					avatarUrl = avatarUrl.substring(1, avatarUrl.length() - 2).replace("\\", "");
				}
			}
			// If the download failed, the loader is called with whatever avatarUrl already holds.
			// bind resets it to null, so a failed download shows no earlier avatar.
			imageLoader.displayImage(avatarUrl, avatarView, displayOptions);
		}

		@Override
		public void onError(String methodName, int statusCode) {
		}
	}

	/**
	 * Returns a two-element array: index 0 holds the entity list and index 1 the session list.
	 */
	private class SessionLoadTask extends
			AsyncTask<String, Void, ArrayList[]> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList[] doInBackground(String... params) {
			String localAccountId = params[0];
			ArrayList[] results = queryEntities(localAccountId);
			return results;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {

		}

		protected ArrayList[] queryEntities(String... params) {
			// The id arrives as a String and is parsed here, on the background thread.
			int localAccountId = Integer.parseInt(params[0]);
			ArrayList[] rets;
			ArrayList<EntityDetail> entities = new ArrayList<EntityDetail>();
			ArrayList<ConversationRow> sessions = PublicMessageSessionAdapter
					.getInstance().getSessions(localAccountId);
			if (sessions != null && sessions.size() > 0) {
				for (int i = 0; i < sessions.size(); ++i) {
					// Checked once per row, so a cancel from onPause ends the lookup between
					// entity reads and returns null.
					if (isCancelled()) {
						return null;
					}
					ConversationRow session = sessions.get(i);
					int entityId = session.entityId;
					EntityDetail entity = EntityDao.getInstance().getEntity(
							entityId);
					entities.add(entity);
				}
				rets = new ArrayList[] { entities, sessions };
				Log.d("EntityPublicMessageSessionListActivity",
						"Load followed entity " + entities.size());
			} else {
				Log.d("EntityPublicMessageSessionListActivity",
						"Load entity public message session was empty");
				// With no sessions, the same empty entity list fills both slots, giving
				// applyResults an empty list for each.
				rets = new ArrayList[] { entities, entities };
			}
			return rets;
		}

		@Override
		protected void onPostExecute(ArrayList[] result) {
			super.onPostExecute(result);
			stateController.setState(StateView.State.STATE_NULL);
			// A null result means the loop stopped on cancellation; nothing is applied, and the
			// previous list stays on screen.
			if (result == null) {
				loadTask = null;
				return;
			} else {
				Log.d("EntityPublicMessageSessionListActivity", "Load entities finish");
				loadTask = null;
				applyResults(result);
			}
		}

		private void applyResults(ArrayList[] result) {
			entities = result[0];
			// The first load creates the adapter around this list and attaches the click listener;
			// later loads copy into the same list, so the adapter, which keeps that reference,
			// sees the change.
			if (null == sessions) {
				sessions = result[1];
				sessionAdapter = new SessionAdapter(sessions);
				listView.setAdapter(sessionAdapter);
				listView.setOnItemClickListener(PublicMessageSessionListFragment.this);
			} else {
				sessions.clear();
				sessions.addAll(result[1]);
				sessionAdapter.notifyDataSetChanged();
			}
			// Empty-state visibility follows the entity count, which equals the session count
			// whenever sessions exist.
			if (entities.size() <= 0) {
				emptyStub.setVisibility(View.VISIBLE);
			} else {
				emptyStub.setVisibility(View.GONE);
			}
		}
	}

	private class ChatEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("wn.weneber.chat_event_action")) {
				String chatEventName = intent
						.getStringExtra("chat_event_name");
				if (chatEventName != null) {
					if (chatEventName
							.equals("public_msg_new_message_get")
							|| chatEventName
									.equals("public_msg_new_message_count_clear")) {
						// When hidden, it only marks resumeRefresh; when showing, the update is
						// posted to handler so it runs on the main thread alongside the other uses
						// of sessions and the adapter.
						if (!isShowing()) {
							resumeRefresh = true;
						} else {
							// Defaults to 0 when the extra is missing.
							final int entityPublicMessageSessionId = intent
									.getIntExtra(
											"entity_public_message_session_id",
											0);
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (null != sessions) {
										for (int i = 0; i < sessions.size(); ++i) {
											// The first row whose localAccountId equals the
											// received id is replaced by a fresh read from
											// PublicMessageSessionAdapter, and the loop stops;
											// entities is left unchanged.
											if (sessions.get(i)
													.localAccountId == entityPublicMessageSessionId) {
												ConversationRow conversationRow = PublicMessageSessionAdapter
														.getInstance()
														.getSessionById(
																entityPublicMessageSessionId);
												sessions.set(i,
														conversationRow);
												sessionAdapter
														.notifyDataSetChanged();
												break;
											}

										}
									}

								}
							});

						}
					}

				}
			}
		}
	}

	@com.squareup.otto.Subscribe
	public void dataChange(DataChange event) {
		// Only events of type 7 call loadSessions; every other type falls through to default and
		// is ignored.
		switch (event.getType()) {
		case 7:
			loadSessions();
			break;
		default:
			break;
		}
	}

}
