/*
 * Shows the user's saved (favorite) messages in a pull-to-refresh list, ten per load, read from
 * SavedMessageDao on a background AsyncTask and kept in the activity's ListState. The adapter and
 * ListState share one ArrayList, so appends and deletions show after notifyDataSetChanged. A row
 * tap opens a slideshow or a detail activity depending on message_type, and a long press opens a
 * menu dialog whose share item builds a OnekeyShare dialog. A delete toggle in the options menu
 * shows per-row select boxes whose flags live in ListState, indexed by backing-list position.
 * Confirmed deletes remove rows from both the DAO and the list.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.widgets.MenuDialog;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.database.SavedMessageDao;
import customer.entity.AccountInfo;
import customer.message.FavoriteMessage;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.state.TwitterShareCallback;

import java.util.ArrayList;

import org.ocpsoft.prettytime.PrettyTime;

public class SavedMessageListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, MenuDialog.OnMenuItemListener,
		PullToRefreshBase.OnRefreshListener2 {

	/**
	 * Ids passed to MenuDialog; onItemSelected compares the reported value against ITEM_SHARE.
	 */
	private static int ITEM_OPEN = 0;
	private static int ITEM_SHARE = 2;

	/**
	 * Set to this in onCreate.
	 */
	Context activityContext;
	private DisplayImageOptions avatarOptions;
	private DisplayImageOptions imageOptions;
	private ViewStub inflateStub;
	private PullToRefreshListView messageListView;
	private StateView listStateView;

	private MenuDialog actionSheet;

	private String menuItemTitles[];
	/**
	 * Handed to MenuDialog together with menuItemTitles, which holds one title.
	 */
	private int menuItemIds[] = { ITEM_SHARE, ITEM_OPEN };

	private PrettyTime prettyTime = new PrettyTime();

	/**
	 * Set by a row's long-click listener before the action sheet is shown; shareMessage reads it,
	 * so sharing relies on a long press having happened first.
	 */
	private FavoriteMessage selectedMessage;

	/**
	 * Per-activity list data obtained through getPersistence(); dataSelectedForDeleteFlagList is
	 * indexed by backing-list index, not by row position.
	 */
	private static class ListState extends ActivityPersistence {
		public boolean firstLoad = true;
		/**
		 * Allocated by logoutAndRestart when delete mode is entered and reallocated after deletes,
		 * so its length matches mMessageList at those points.
		 */
		public boolean[] dataSelectedForDeleteFlagList;
		private ArrayList<FavoriteMessage> mMessageList;
		/**
		 * Passed to queryMessages as the starting id: 0 on a fresh or pull-down load, and the id
		 * of the last backing-list item on pull-up.
		 */
		private int firstMessageID;
	}

	/**
	 * Casts whatever createPersistence produced, which here is always a ListState.
	 */
	public ListState getState() {
		return (ListState) getPersistence();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		return new ListState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_saved_messages_list_form);
		initActionBar();
		setTitle(getString(R.string.my_favorite));

		activityContext = this;

		menuItemTitles = new String[] { getString(R.string.share) };

		actionSheet = new MenuDialog(this,
				getString(R.string.operator), menuItemTitles,
				menuItemIds, this);

		// Avatars use a fixed 10-pixel corner radius and the default avatar while loading or when
		// the URI is empty, cached in memory and on disk.
		this.avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_hd_avatar)
				.showImageForEmptyUri(R.drawable.default_hd_avatar).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		// Message images take their corner radius from the tiny_corner_radius dimension and use
		// the image placeholder for loading and empty URIs.
		this.imageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(
						getResources()
								.getDimensionPixelSize(
										R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.ic_image_placeholder)
				.showImageForEmptyUri(R.drawable.ic_image_placeholder).cacheInMemory(true)
				.cacheOnDisk(true).build();

		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d("WNSavedMessageListActivity", "Activity on start");

		// Loads only when no list exists yet; if ListState already holds a list, the existing data
		// is kept and nothing is re-queried.
		if (getState().mMessageList == null) {
			getState().firstMessageID = 0;
			getState().firstLoad = true;
			loadMessages();
		}
	}

	private void initViews() {
		RelativeLayout container = (RelativeLayout) findViewById(R.id.container_view);

		inflateStub = (ViewStub) findViewById(R.id.inflate_stub);
		// The stub is inflated and then immediately hidden, so its contents exist in the hierarchy
		// but are not shown.
		inflateStub.inflate();
		inflateStub.setVisibility(View.GONE);

		messageListView = (PullToRefreshListView) findViewById(R.id.saved_messages_list);

		// BOTH enables pull-down (reload from id 0) and pull-up (reload from the last item's id).
		messageListView.setMode(PullToRefreshBase.Mode.BOTH);

		messageListView
				.getRefreshableView()
				.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		messageListView.setOnRefreshListener(this);

		// The StateView tracks loading versus idle; both refresh handlers act only when it reports
		// STATE_NULL.
		listStateView = new StateView(this, container);

		messageListView.setOnItemClickListener(this);

		// The cancel button leaves delete mode; the delete button asks for confirmation before
		// anything is removed.
		this.deleteButtonsPanel = (LinearLayout) findViewById(R.id.delete_buttons_panel);
		TextView cancelBtn = (TextView) findViewById(R.id.cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDeleteModeVisibility(false);
			}
		});

		TextView deleteBtn = (TextView) findViewById(R.id.delete_button);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		if (refreshView.getId() == R.id.saved_messages_list) {
			// Skips the pull while a load is in progress (state LOADING); otherwise clears the
			// shared list in place so the adapter keeps its reference, then reloads the first
			// page.
			if (listStateView.getState() == StateView.State.STATE_NULL) {
				getState().firstMessageID = 0;
				getState().mMessageList.clear();
				loadMessages();
			}
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Requires a non-empty list because the last backing element supplies the next starting
		// id.
		if (refreshView.getId() == R.id.saved_messages_list
				&& listStateView.getState() == StateView.State.STATE_NULL
				&& getState().mMessageList.size() != 0) {
			// With the rows reversed, the last backing element is the row shown at position 0.
			FavoriteMessage topMessage = getState().mMessageList
					.get(getState().mMessageList.size() - 1);
			getState().firstMessageID = topMessage.message_id;
			// The list is cleared rather than extended, so each pull-up replaces the visible page
			// with the next query's result.
			getState().mMessageList.clear();
			loadMessages();
		}
	}

	public void loadMessages() {
		// Switches the StateView to LOADING first, which blocks further refresh handling until
		// appendMessages resets it.
		listStateView.setState(StateView.State.STATE_LOADING);

		loadTask = new MessageLoadTask();
		// The thread pool executor runs the task in parallel with other AsyncTasks instead of
		// queueing it on the serial default executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private MessageLoadTask loadTask;

	private class MessageLoadTask extends AsyncTask<Void, Void, ArrayList> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList doInBackground(Void... voids) {
			return fetchMessages(voids);
		}

		@Override
		protected void onPostExecute(ArrayList arrayList) {
			showResult(arrayList);
		}

		@Override
		protected void onProgressUpdate(Void... voids) {
			reportProgress(voids);
		}

		protected void reportProgress(Void... voids) {
		}

		/**
		 * Runs off the UI thread; reads firstMessageID from ListState and asks the DAO for up to
		 * 10 messages from that id. Null or empty results are returned unchanged.
		 */
		protected ArrayList fetchMessages(Void... voids) {
			ArrayList<FavoriteMessage> messageList = SavedMessageDao
					.getInstance().queryMessages(getState().firstMessageID, 10);
			Log.d("WNSavedMessageListActivity", "LOAD message "
					+ getState().firstMessageID);
			if (messageList == null || messageList.size() <= 0) {
				Log.d("WNSavedMessageListActivity", "Load message was empty");
			}
			return messageList;
		}

		/**
		 * Called from onPostExecute on the UI thread. A null result only clears loadTask, so the
		 * list and the StateView keep their current state.
		 */
		protected void showResult(ArrayList<FavoriteMessage> ret) {
			super.onPostExecute(ret);

			if (null == ret) {
				loadTask = null;
			} else {
				Log.d("WNSavedMessageListActivity", "Load message finish. count = "+ ret.size());
				loadTask = null;
				appendMessages(ret);
			}
		}

		private void appendMessages(ArrayList<FavoriteMessage> ret) {
			// Resets to STATE_NULL so the refresh handlers accept the next pull.
			listStateView.setState(StateView.State.STATE_NULL);
			if (ret != null) {
				// On the first load the list and adapter are created together; the adapter keeps
				// this same ArrayList, so later addAll and remove calls are seen by it.
				if (null == getState().mMessageList) {
					getState().mMessageList = new ArrayList<FavoriteMessage>();
					for (int i = 0; i < ret.size(); i++) {
						FavoriteMessage message = ret.get(i);
						getState().mMessageList.add(message);
					}

					listAdapter = new MessageListAdapter(
							getState().mMessageList);
					messageListView.setAdapter(listAdapter);
				} else {
					// After a refresh cleared the list, addAll refills it; an empty result leaves
					// the list empty.
					if (ret.size() > 0) {
						getState().mMessageList.addAll(ret);
					}
				}
				listAdapter.notifyDataSetChanged();
				
				// Ends the pull-to-refresh animation whichever direction triggered the load.
				messageListView.onRefreshComplete();
			}
		}
	}

	public class MessageListAdapter extends BaseAdapter {
		private ArrayList<FavoriteMessage> messages;

		public MessageListAdapter(ArrayList<FavoriteMessage> messages) {
			super();
			this.messages = messages;
		}

		@Override
		public int getCount() {
			// Row count equals the backing list size, so deleted or cleared items disappear after
			// notifyDataSetChanged.
			return messages.size();
		}

		// Rows are shown in reverse order of the backing list.
		@Override
		public Object getItem(int position) {
			// With 5 messages, position 0 maps to index 4 and position 4 to index 0.
			int actualPos = messages.size();
			return messages.get(actualPos - 1 - position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the backing-list index for the row, matching the index getItem reads.
			return messages.size() - 1 - position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int actualPos = messages.size();
			// Uses the same index mapping as getItem, and passes that backing index to bind so the
			// select box toggles the right delete flag.
			final FavoriteMessage message = messages.get(actualPos - 1
					- position);
			MessageViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.saved_message_list_item,
						null);
				holder = new MessageViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (MessageViewHolder) convertView.getTag();
			}

			convertView
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							selectedMessage = message;
							actionSheet.show();
							return true;
						}
					});
			holder.bind(message, actualPos - 1 - position);

			return convertView;
		}
	}

	private class MessageViewHolder {
		private ImageView selectBox;
		private ImageView avatarView;
		private TextView titleView;
		private TextView contentView;
		private TextView timeView;
		private ImageView messageImageView;
		private TextView durationView;
		private LinearLayout durationPanel;
		/**
		 * Backing-list index of the bound message, used to read and toggle the delete flag.
		 */
		private int position;

		public MessageViewHolder(View convertView) {
			selectBox = (ImageView) convertView
					.findViewById(R.id.select_input_box);
			avatarView = (ImageView) convertView
					.findViewById(R.id.message_avatar);
			titleView = (TextView) convertView
					.findViewById(R.id.user_name_label);
			contentView = (TextView) convertView
					.findViewById(R.id.message_content_label);
			timeView = (TextView) convertView
					.findViewById(R.id.save_time_label);
			messageImageView = (ImageView) convertView
					.findViewById(R.id.message_image);
			durationView = (TextView) convertView
					.findViewById(R.id.audio_duration_time_label);
			durationPanel = (LinearLayout) convertView
					.findViewById(R.id.audio_message_time_duration_panel);
		}

		public void bind(FavoriteMessage message, int position) {
			// The select box shows only in delete mode; rows are rebound through
			// notifyDataSetChanged when the mode changes.
			if (deleteMode) {
				selectBox.setVisibility(View.VISIBLE);
			} else {
				selectBox.setVisibility(View.GONE);
			}

			this.position = position;
			if (deleteMode) {
				updateSelectionIcon();
			}

			String avatarUrlPath = ImageUrlHelper.avatarUrl(message
					.getAccount_id());
			ImageLoader.getInstance().displayImage(avatarUrlPath, avatarView, avatarOptions);

			titleView.setText(message.getMessageTitle());
			contentView.setText(message.getMessageContent());

			if (!TextUtils.isEmpty(message.getDefaultImagePath())) {
				String imageUrlPath = ImageUrlHelper.toFullUrl(message
						.getDefaultImagePath());
				ImageLoader.getInstance().displayImage(imageUrlPath, messageImageView,
						imageOptions);
			} else {
				// An explicit placeholder keeps a recycled row from showing the previous message's
				// image.
				messageImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_image_placeholder));
			}

			timeView.setText(prettyTime.format(message.getMessageCreateDate()));
			// The audio duration panel is always hidden for saved messages.
			durationPanel.setVisibility(View.GONE);

			selectBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the flag at the backing index and refreshes only this row's icon;
					// the flag array must exist, which holds once delete mode has allocated it.
					boolean selected = !getState().dataSelectedForDeleteFlagList[MessageViewHolder.this.position];
					getState().dataSelectedForDeleteFlagList[MessageViewHolder.this.position] = selected;
					updateSelectionIcon();
				}
			});
		}

		private void updateSelectionIcon() {
			if (getState().dataSelectedForDeleteFlagList[position]) {
				selectBox.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_inputboxsel));
			} else {
				selectBox.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_inputbox));
			}
		}
	}

	private void showImageSlideshow(FavoriteMessage message) {
		ArrayList<String> images = message.getImagesUrlList();
		// Needs at least one image URL; otherwise a long toast reports that there are no images.
		if (images != null && images.size() > 0) {
			Intent intent = new Intent(this, SlideShowActivity.class);
			intent.putExtra("images", images);
			intent.putExtra("title", message.getMessageTitle());

			String messageContent = message.getMessageContent();
			// Falls back to the summary when content is null; if both are null, imageDesc is not
			// added.
			if (messageContent == null)
				messageContent = message.getMessageSummary();
			if (messageContent != null) {
				intent.putExtra("imageDesc", messageContent);
			}
			startActivity(intent);
		} else {
			Toast.makeText(
					this,
					getString(R.string.error_business_image_empty),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Maps the tapped position as size minus position; for a list of 5, position 1 reads index
		// 4.
		int actualPos = getState().mMessageList.size();
		FavoriteMessage message = getState().mMessageList.get(actualPos - position);

		String message_type = message.message_type;
		// pic_text opens the slideshow, while cash, coupon and recom open a detail screen; any
		// other type does nothing.
		if (message_type.equals("pic_text")) {
			showImageSlideshow(message);
		} else if (message_type.equals("cash") || message_type.equals("coupon")
				|| message_type.equals("recom")) {
			openMessageDetail(message);
		}
	}

	private void openMessageDetail(FavoriteMessage message) {
		// Each branch passes the whole message plus selected fields, and adds image_name only when
		// a default image path exists.
		if (message.getMessage_type().equalsIgnoreCase("pic_text")) {
			Intent intent = new Intent(this, ImageTextMessageActivity.class);
			intent.putExtra("title", message.getMessageTitle());
			intent.putExtra("content", message.getMessageContent());
			intent.putExtra("summary", message.getMessageSummary());
			intent.putExtra("link", message.getMessageLink());
			intent.putExtra("message", message);

			if (message.getDefaultImagePath() != null) {
				intent.putExtra("image_name", message.getDefaultImagePath());
			}
			startActivity(intent);
		} else if (message.getMessage_type().equalsIgnoreCase("cash")) {
			Intent intent = new Intent(this, MoneyMessageActivity.class);
			intent.putExtra("title", message.getMessageTitle());
			intent.putExtra("content", message.getMessageContent());
			intent.putExtra("message", message);

			if (message.getDefaultImagePath() != null) {
				intent.putExtra("image_name", message.getDefaultImagePath());
			}

			intent.putExtra("summary", message.getMessageSummary());
			intent.putExtra("expire_date", message.getExpireDateFlag());
			intent.putExtra("template_type", message.getTemplateType());
			// The start and end extras are sent only when the expire flag is set; the 1000L
			// literal makes the product a long, so a timestamp of 2000000000 gives 2000000000000
			// without int overflow.
			if (message.getExpireDateFlag()) {
				intent.putExtra("start_date",
						message.getMessageStartDateTimeStamp() * 1000L);
				intent.putExtra("end_date",
						message.getMessageEndDateTimeStamp() * 1000L);
			}
			startActivity(intent);
		} else if (message.getMessage_type().equalsIgnoreCase("coupon")) {
			Intent intent = new Intent(this, DiscountMessageActivity.class);
			intent.putExtra("title", message.getMessageTitle());
			intent.putExtra("content", message.getMessageContent());
			intent.putExtra("message", message);

			if (message.getDefaultImagePath() != null) {
				intent.putExtra("image_name", message.getDefaultImagePath());
			}

			intent.putExtra("summary", message.getMessageSummary());
			intent.putExtra("expire_date", message.getExpireDateFlag());
			intent.putExtra("template_type", message.getTemplateType());
			if (message.getExpireDateFlag()) {
				intent.putExtra("start_date",
						message.getMessageStartDateTimeStamp() * 1000L);
				intent.putExtra("end_date",
						message.getMessageEndDateTimeStamp() * 1000L);
			}
			startActivity(intent);
		} else if (message.getMessage_type().equalsIgnoreCase("recom")) {
			Intent intent = new Intent(this, RecommendMessageActivity.class);
			intent.putExtra("title", message.getMessageTitle());
			intent.putExtra("content", message.getMessageContent());
			intent.putExtra("message", message);

			if (message.getDefaultImagePath() != null) {
				intent.putExtra("image_name", message.getDefaultImagePath());
			}

			intent.putExtra("expire_date", message.getExpireDateFlag());
			intent.putExtra("template_type", message.getTemplateType());
			if (message.getExpireDateFlag()) {
				intent.putExtra("start_date",
						message.getMessageStartDateTimeStamp() * 1000L);
				intent.putExtra("end_date",
						message.getMessageEndDateTimeStamp() * 1000L);
			}
			startActivity(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onItemSelected(int position) {
		// Dismisses the dialog before starting the share UI so the two dialogs are not stacked.
		if (position == ITEM_SHARE) {
			actionSheet.dismiss();

			shareMessage();
		}
	}

	private void shareMessage() {
		OnekeyShare oks = new OnekeyShare();

		oks.setComment(getString(R.string.share));
		oks.setSite(getString(R.string.app_name));

		// OnekeyShare takes float coordinates, so the tracker's values are narrowed.
		oks.setLatitude((float) LocationTracker.getInstance().getLatitude());
		oks.setLongitude((float) LocationTracker.getInstance().getLongitude());

		oks.setSilent(false);

		oks.setTitle(selectedMessage.getMessageTitle());

		// Recommendation messages get a link carrying the message id and the current account id,
		// which becomes both the title URL and the tail of the share text.
		if (selectedMessage.getMessage_type().equals("recom")) {
			AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
			String shareUrl = "https://mobile.example/app/index.html?recommend_id="
					+ selectedMessage.getMessage_id()
					+ "&reid="
					+ accountInfo.getAccountId();

			ArrayList<String> images = selectedMessage.getImagesUrlList();
			// Only the first image URL is shared; with no images, no image URL is set.
			if (images != null && images.size() > 0) {
				oks.setImageUrl(images.get(0));
			}

			oks.setTitleUrl(shareUrl);
			oks.setText(selectedMessage.getMessageContent() + " " + shareUrl);
		} else {
			ArrayList<String> images = selectedMessage.getImagesUrlList();
			if (images != null && images.size() > 0) {
				oks.setImageUrl(images.get(0));
			}

			oks.setText(selectedMessage.getMessageContent());
		}

		oks.setDialogMode();

		oks.disableSSOWhenAuthorize();

		oks.setShareContentCustomizeCallback(new TwitterShareCallback());

		oks.setEditPageBackground(findViewById(R.id.container_view));

		oks.show(this);
	}

	private boolean deleteMode;
	private LinearLayout deleteButtonsPanel;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing before inflating keeps the delete item from being added again each time the
		// menu is prepared.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_delete, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean consumed = true;
		if (itemId == R.id.action_delete) {
			// Toggles delete mode; any other item goes to the base class.
			updateDeleteModeVisibility(!deleteMode);
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	private void updateDeleteModeVisibility(boolean deleteMode) {
		this.deleteMode = deleteMode;
		if (this.deleteMode) {
			deleteButtonsPanel.setVisibility(View.VISIBLE);
		} else {
			deleteButtonsPanel.setVisibility(View.GONE);
		}
		// Delegates the adapter refresh and the flag allocation to logoutAndRestart, which also
		// stores the mode again.
		logoutAndRestart(this.deleteMode);
	}

	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(getString(R.string.confirm));
		builder.setMessage(getString(R.string.delete_confirm));
		builder.setPositiveButton(
				getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteSelectedMessages();
					}
				});
		// A null listener makes "no" only dismiss the dialog.
		builder.setNegativeButton(getString(R.string.no), null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void deleteSelectedMessages() {
		// Walks indices from high to low so a removal never shifts an index not yet visited; flags
		// [true, false, true] remove index 2, then index 0.
		for (int i = getState().dataSelectedForDeleteFlagList.length - 1; i >= 0; --i) {
			if (getState().dataSelectedForDeleteFlagList[i]) {
				FavoriteMessage message = getState().mMessageList.get(i);
				// The DAO delete runs synchronously on the UI thread before the row leaves the
				// in-memory list.
				SavedMessageDao.getInstance().delete(message.saved_message_id);
				getState().mMessageList.remove(i);
			}
		}
		// A fresh all-false array sized to the shrunken list keeps the flags aligned with backing
		// indices.
		getState().dataSelectedForDeleteFlagList = new boolean[getState().mMessageList
				.size()];

		listAdapter.notifyDataSetChanged();
	}

	private MessageListAdapter listAdapter;

	/**
	 * Stores the mode and redraws the rows so select boxes appear or disappear. Entering delete
	 * mode clears every selection by allocating a new flag array; leaving it keeps the old array.
	 */
	public void logoutAndRestart(boolean deleteMode) {
		this.deleteMode = deleteMode;
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
		if (this.deleteMode && getState().mMessageList != null) {
			getState().dataSelectedForDeleteFlagList = new boolean[getState().mMessageList
					.size()];
		}
	}

}
