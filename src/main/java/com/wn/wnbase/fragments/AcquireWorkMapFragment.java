/*
 * Fetches help requests near the user, marks them on the map, then shows them one at a time in a
 * card panel that counts down six seconds per card before moving on, and fetches again once the
 * cards run out. A visit starts in onResume, goes through scheduleRefresh to refreshNearbyHelpers,
 * and the response comes back in onComplete, which places markers and starts the cards. From there
 * showCurrentHelper, nextHelper, bindHelperCard and updateCountdown loop until no help qualifies,
 * and then scheduleRefresh waits for the next fetch. The list, timestamps, status and card index
 * live in FragmentState, and a single Handler runs both the countdown and the refresh runnables. A
 * category dialog edits the shared session category list, and tapping a card or popup plays the
 * help's first audio clip from a disk cache or a download.
 */
package com.wn.wnbase.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CustomerProfileActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.HelpAndAnswerActivity;
import com.wn.wnbase.activities.HelperDetailListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.AudioLoader;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.FileDownloader;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.StorageUtils;

import customer.account.AppSession;
import customer.audio.AudioPlayer;
import customer.listener.OnCompleteListener;
import customer.chat.ChatSession;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.entity.AccountInfo;
import customer.help.CategoriesResponse;
import customer.help.Category;
import customer.help.HelpInfo;
import customer.help.HelpsAndAnswersResponse;
import customer.map.MapMarker;
import com.wn.customer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Network results come back through the HttpCallback methods, keyed by request name:
 * "get_helper_category" for the category list and "find_nearby_grab_helper" for nearby helps.
 */
public class AcquireWorkMapFragment extends CustomLocationMapFragment implements HttpDataManager.HttpCallback{

	protected StateView stateView;
	private ImageView filterButton;
	private HelperManager helperManager;
	/**
	 * One formatter shared by all instances, turning update times into relative text for both map
	 * markers and the card.
	 */
	private static final PrettyTime prettyTime = new PrettyTime();

	private RelativeLayout infoPanel;
	private ImageView soundIcon;
	private ImageView avatarView;
	private TextView contentView;
	private TextView prizeView;
	private TextView distanceView;
	private RelativeLayout acquirePanel;
	private TextView stayView;
	private TextView acquireCountView;
	private TextView publishTimeView;

	private DisplayImageOptions avatarOptions;
	
	private FileDownloader downloader;
	
	/**
	 * Stored in mRefreshStatus. Idle is also the status while a delayed refresh is waiting,
	 * refreshing means a fetch is outstanding, and showing means cards are cycling.
	 */
	private final int statusIdle = 0;
	private final int statusRefreshing = 1;
	private final int statusShowing = 2;
	/**
	 * Seconds between fetches: normal after the cards are exhausted, urgent after a failed fetch;
	 * countdownSeconds is how long each card stays up.
	 */
	private final int normalRefreshSeconds = 30;
	private final int urgentRefreshSeconds = 5;
	private final int countdownSeconds = 6;
	/**
	 * Has no Looper argument, so it binds to the thread that constructs the fragment; every remove
	 * and post of the two runnables goes through it.
	 */
	private Handler handler = new Handler();
	/**
	 * One tick of the card countdown; updateCountdown reposts it every second until the card
	 * expires.
	 */
	Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
		    updateCountdown();		
		}
	};
	/**
	 * Posted with a delay by scheduleRefresh so a fetch runs once the interval has passed.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshNearbyHelpers();
		}
	};
	/**
	 * Receives messages from AudioPlayer; when playback finishes it stops the player, so the next
	 * tap in playAudioUrl starts a new clip instead of stopping.
	 */
	private Handler audioHandler;
	
	/**
	 * State kept in the base fragment's state object instead of fields; onCreate allocates the
	 * list only when there is no saved instance state.
	 */
	protected static class FragmentState extends BaseFragment.FragmentState {
	
		/**
		 * Helps from the last successful fetch; replaced only when a response carries a non-null
		 * array.
		 */
		protected ArrayList< HelpInfo > mNearbyHelpers;
		/**
		 * Epoch seconds when the last fetch was sent. Setting it to zero makes the next
		 * scheduleRefresh fetch at once, because any current time exceeds 0 + interval.
		 */
		protected long mLastRefreshTime;
		protected int mRefreshStatus;
		/**
		 * Position in mNearbyHelpers of the card on screen; nextHelper increments it before
		 * scanning, so -1 means start at the first entry.
		 */
		protected int mCurrentShowHelperIndex;
		/**
		 * Epoch seconds when the current card was bound, the base from which updateCountdown
		 * measures.
		 */
		protected long mHelperStartRefreshTime;
		/**
		 * Parsed help ID of the last card shown. showHelperCards looks it up in a new list to
		 * continue after it; -1 after the list is exhausted makes the next cycle start from the
		 * top.
		 */
		protected int mLastShowHelperID;
	}
	
	/**
	 * The cast holds because createState below supplies this subclass.
	 */
	public AcquireWorkMapFragment.FragmentState getState() {
		return ( AcquireWorkMapFragment.FragmentState )getBaseState();
	}

	@Override
	protected BaseFragment.FragmentState createState() {
		return new AcquireWorkMapFragment.FragmentState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState == null) {
			getState().mNearbyHelpers = new ArrayList< HelpInfo >();
		}
		helperManager = new HelperManager(getBaseActivity());
		
		// Avatars show the default image while loading or when the URL is empty, are cached in
		// memory and on disk, and are drawn with a corner radius of 10.
		avatarOptions = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.default_hd_avatar)
	        .showImageForEmptyUri(R.drawable.default_hd_avatar)
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .displayer(new RoundedBitmapDisplayer(10))
	        .build();
		audioHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what)
				{
				case AudioPlayer.PLAYBACK_FINISHED:
					AudioPlayer.getInstance().stop();
					break;
				}
			}
		};
		// Starting idle makes the first onResume call scheduleRefresh.
		getState().mRefreshStatus = statusIdle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_acquire_work_map, container, false);
		filterButton = (ImageView)rootView.findViewById(R.id.works_filter_button);
		stateView = new StateView(mActivity, (RelativeLayout)rootView.findViewById(R.id.container_view));
		// Registered here and unregistered in onDestroyView, so registration follows each creation
		// of the view, not the fragment's lifetime.
		WNBaseApplication.getBus().register(this);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCategoryDialog();
			}
		});
		
		infoPanel = (RelativeLayout) rootView.findViewById(R.id.work_info_panel);
		soundIcon = (ImageView) infoPanel.findViewById(R.id.work_icon_sound);
		avatarView = (ImageView) infoPanel.findViewById(R.id.work_avatar);
		contentView = (TextView) infoPanel.findViewById(R.id.work_helper_content);
		prizeView = (TextView) infoPanel.findViewById(R.id.coin_prize_amount);
		distanceView = (TextView) infoPanel.findViewById(R.id.distance_label);
		acquirePanel = (RelativeLayout) infoPanel.findViewById(R.id.acquire_button_panel);
		stayView = (TextView) infoPanel.findViewById(R.id.stay_seconds);
		acquireCountView = (TextView) infoPanel.findViewById(R.id.acquire_count);
		publishTimeView = (TextView) infoPanel.findViewById(R.id.publish_time);
		return rootView;
	}

	/**
	 * Does nothing until categories are loaded. Each checkbox writes its selected flag straight
	 * into the shared session list, so the cancel button only skips saving and refreshing; the
	 * in-memory flags stay as toggled.
	 */
	private void showCategoryDialog(){
		if(AppSession.getInstance().helperCategories != null && AppSession.getInstance().helperCategories.size() > 0) {
			GridView categoryGridView = new GridView(getActivity());
			categoryGridView.setAdapter(new CategoryAdapter());
			categoryGridView.setNumColumns(4);
			categoryGridView.setColumnWidth(getResources().getDimensionPixelOffset(R.dimen.public_message_create_date_panel_height));
			categoryGridView.setHorizontalSpacing(getResources().getDimensionPixelOffset(R.dimen.page_title_left_margin));
			categoryGridView.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.customer_trade_history_title_left_margin));
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
					android.R.style.Theme_Holo_Light_Dialog));
			builder.setView(categoryGridView);
			builder.setTitle("");
			// The positive slot carries the cancel label and just dismisses; the negative slot
			// carries confirm, saves the category selection and fetches again with it.
			builder.setPositiveButton(getString(R.string.cancel), null);
			builder.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					HelperManager.saveHelperCategoryState();
					refreshNearbyHelpers();
				}
			});
			builder.show();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		WNBaseApplication.getBus().unregister(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Categories are fetched once per session; the result lands in onComplete under
		// "get_helper_category".
		if(AppSession.getInstance().getHelperCategories() == null){
			helperManager.fetchHelperCategories(new WeakReference<HttpDataManager.HttpCallback>(this));
		}
	}

	/**
	 * Hides the card and cancels both pending runnables, so no countdown or second refresh fires
	 * while this request is outstanding. Uses the chosen address when one is set, otherwise the
	 * tracker's position, and entity ID 0 when the session has no entity.
	 */
	protected void refreshNearbyHelpers() {
		infoPanel.setVisibility(View.GONE);
		handler.removeCallbacks(countdownRunnable);
		handler.removeCallbacks(refreshRunnable);
		String distanceFilter = AppSession.getInstance().getDistanceFilter();
		double lat;
		double lng;
		if (AppSession.getInstance().currentAddressInfo == null) {
			lat = LocationTracker.getInstance().getLatitude();
			lng = LocationTracker.getInstance().getLongitude();
		}else{
			lat = AppSession.getInstance().currentAddressInfo.getLat();
			lng = AppSession.getInstance().currentAddressInfo.getLng();
		}
		int entityID = 0;
		if (AppSession.getInstance().getEntity() != null) {
			entityID = AppSession.getInstance().getEntity().getEntity_id();
		}
		
		getState().mRefreshStatus = statusRefreshing;
		// Recorded when the request is sent, not when it answers, so intervals in scheduleRefresh
		// count from this moment.
		getState().mLastRefreshTime = DateUtil.now()/1000;

		helperManager.findNearbyGrabHelper(entityID, 0, lat, lng, distanceFilter, AppSession.getInstance()
				.helperCategories, new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	@Override
	public void onStart2(String s) {
		// Responses can arrive after the UI has gone away; they are dropped then.
		if (!isUIActive()){
			return;
		}
		// Only the helper fetch shows the loading state; the category fetch runs silently.
		if(!(s.equals("get_helper_category"))) {
			stateView.setState(StateView.State.STATE_LOADING);
		}
	}

	@Override
	public void onComplete(String s, Boolean succ, String msg, Object obj) {
		if (!isUIActive()) {
			return;
		}
		// A successful category response replaces the session list with a new one, filled only if
		// the array is non-null. The saved selection state is loaded after the list is rebuilt.
		if(s.equals("get_helper_category")) {
			if(succ) {
				AppSession.getInstance().helperCategories = new ArrayList<Category>();
				Category[] categoriyArry = ( (CategoriesResponse)obj ).categories;
				if (categoriyArry != null) {
					AppSession.getInstance().helperCategories.addAll(Arrays.asList(categoriyArry));
				}
				HelperManager.loadHelperCategoryState();
			}
			showResultMessage(msg);
		}
		else {
			// Every non-category response clears the loading state, whether it succeeded or not.
			stateView.setState(StateView.State.STATE_NULL);
			if (s.equalsIgnoreCase("find_nearby_grab_helper")) {
				// On failure, retry on the urgent interval. For a request sent at 100 that fails
				// at 103, the refresh is posted 100+5-103 = 2 s later; if it fails at 106, it
				// refetches immediately.
				if (!succ) {
					scheduleRefresh(true);
					showResultMessage(msg);
					return;
				}
				HelpsAndAnswersResponse response = (HelpsAndAnswersResponse) obj;
				// A null helps array leaves the previous list in place, and it is still drawn and
				// cycled.
				if (response.helps != null) {
					getState().mNearbyHelpers.clear();
					Collections.addAll(getState().mNearbyHelpers, response.helps);
				}
				addHelperMarkers();
				refreshCurrentPosition();
				showHelperCards();
			}
		}
	}

	/**
	 * Clears the previous helper and answer markers, then adds one per help that passes the
	 * filters. A help is dropped if it sits at (0,0), belongs to the current user, or has status
	 * above 2 with nothing grabbed. Otherwise it is shown if its status is not 2, it has been
	 * grabbed, or it was updated within 300 s. For status 2, ungrabbed, updated 400 s ago:
	 * skipped; updated 200 s ago: shown.
	 */
	private void addHelperMarkers() {
		removeLocationsByTag("tag_helper");
		removeLocationsByTag("tag_answer");
		// Seconds, to compare with helpLastUpdateTime, which is also in seconds.
		long curTime = DateUtil.toMillis(new Date())/1000;
		for (int i = 0; i < getState().mNearbyHelpers.size(); i++) {
			HelpInfo helper = getState().mNearbyHelpers.get(i);
			if (helper.helpContent.helpAddress.lat == 0 && helper.helpContent.helpAddress.lng == 0) {
				continue;
			}
			if (UserAccountManager.isCurrentUser(helper.accountID, helper.entityID)) {
				continue;
			}
			if (helper.helpStatus > 2 && NumberUtils.toInt(helper.helpHasGrabbed) < 1) {
				continue;
			}
			if (helper.helpStatus != 2 || NumberUtils.toInt(helper.helpHasGrabbed) >= 1
					|| helper.helpLastUpdateTime + 300L >= curTime) {
				MapMarker info = new MapMarker();
				// Per-help ID that bindHelperCard passes to removeMarkersByTag when that help's
				// card appears; tag groups all helper markers for bulk removal.
				String id = "tag_helper_" + helper.helpID;
				info.lat = helper.helpContent.helpAddress.lat;
				info.lng = helper.helpContent.helpAddress.lng;
				// The seconds value is widened to milliseconds with a long multiply before
				// conversion.
				info.content1 = prettyTime.format(DateUtil.millisToDate(helper.helpLastUpdateTime * 1000L));
				info.title = helper.userName + getString(R.string.send_help);
				info.content = helper.helpContent.contentText;
				info.bubbleDrawableID = getBubbleDrawableId("" + helper.helpCategoryCode);
				info.tag = "tag_helper";
				info.id = id;
				info.titleColorID = R.color.send_help_text_color_on_map;
				info.contentColorID = R.color.app_content_text_color;
				info.content1ColorID = R.color.app_content_text_color;
				info.showInfo = true;
				// The help ID is carried on the marker so createInfoView can look the help up
				// again with findHelperById.
				info.userData = helper.helpID;
				addMarker(info);
			}
		}
	}

	/**
	 * Fetches at once if the interval has already passed since the last send; otherwise goes idle
	 * and posts refreshRunnable for the remainder. With a last send at 1000, now 1012 and the
	 * normal interval, the delay is 30+1000-1012 = 18 s. At exactly 1030 the strict comparison
	 * fails and a 0 ms delay is posted.
	 */
	private void scheduleRefresh(boolean urgent) {
		infoPanel.setVisibility(View.GONE);
		long interval = normalRefreshSeconds;
		if (urgent) {
			interval = urgentRefreshSeconds;
		}
		long currentSecond = DateUtil.now()/1000;
		if (currentSecond > getState().mLastRefreshTime + interval) {
			Log.d("NearbyHelperMapFragment", "current time " + currentSecond + " " + getState().mLastRefreshTime);
			refreshNearbyHelpers();
		} else {
			getState().mRefreshStatus = statusIdle;
			handler.removeCallbacks(refreshRunnable);
			currentSecond = interval + getState().mLastRefreshTime - currentSecond;
			handler.postDelayed(refreshRunnable, currentSecond * 1000);
		}
	}
	
	/**
	 * Category codes "1" to "8" get their own bubble; any other code, including "9", gets the
	 * generic one.
	 */
	private int getBubbleDrawableId(String code) {
		if (code.equals("1")) {
			return R.drawable.t_bubble_codeand;
		}
		if (code.equals("2")) {
			return R.drawable.t_bubbledo_sth_for_sb;
		}
		if (code.equals("3")) {
			return R.drawable.t_bubblehousekeeping;
		}
		if (code.equals("4")) {
			return R.drawable.t_bubblesprivatetutor;
		}
		if (code.equals("5")) {
			return R.drawable.t_bubbleimaintenance;
		}
		if (code.equals("6")) {
			return R.drawable.t_bubblehandling;
		}
		if (code.equals("7")) {
			return R.drawable.t_bubblethe_rescue;
		}
		if (code.equals("8")) {
			return R.drawable.t_bubbleinquiries;
		}
		return R.drawable.t_bubbleother;
	}

	@Override
	public void onError(String s, int nErrorCode) {
		Log.e("NearbyHelperMapFragment", getString(R.string.server_error) + ", " + s + "  code:" + nErrorCode);
		if (!s.equals("get_helper_category")) {
			scheduleRefresh(true);
			stateView.setState(StateView.State.STATE_NULL);
		}
	}

	/**
	 * Reads the shared session list directly, with no copy, so checkbox edits are visible to
	 * HelperManager without extra steps; a null list shows as empty.
	 */
	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (AppSession.getInstance().helperCategories == null) {
				return 0;
			}
			return AppSession.getInstance().helperCategories.size();
		}

		@Override
		public Object getItem(int position) {

			return AppSession.getInstance().helperCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			Category category = AppSession.getInstance().helperCategories.get(position);
			CategoryViewHolder viewHolder;
			// Inflates and attaches a holder only for a new row; recycled rows reuse the holder
			// stored in the tag.
			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.helper_category_item, null);
				viewHolder = new AcquireWorkMapFragment.CategoryViewHolder(v);
				v.setTag(viewHolder);
			}else {
				viewHolder = (CategoryViewHolder) v.getTag();
			}
			viewHolder.bind(category, position);
			return v;
		}
	}
	
	/**
	 * Inner (non-static) so it can reach getResources of the enclosing fragment.
	 */
	private class CategoryViewHolder {

		private ImageView iconView;
		private TextView descView;
		protected CheckBox checkBox;
		private int position;

		public CategoryViewHolder(View v) {
			checkBox = ((CheckBox)v.findViewById(R.id.category_checkbox));
			iconView = (ImageView)v.findViewById(R.id.category_image);
			descView = (TextView)v.findViewById(R.id.category_desc);
		}
		
		private int getPosition() {
			return this.position;
		}

		/**
		 * The old listener is removed before setChecked. Otherwise setChecked would fire it while
		 * position still holds the recycled row's old index, writing this row's state into another
		 * category.
		 */
		public void bind(Category category, int index) {
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(category.selected);
			descView.setText(category.name);
			position = index;
			updateIcon();
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Reads the position when the box is clicked, so it follows whichever row the
					// holder is bound to at that time.
					AppSession.getInstance().helperCategories.get(getPosition()).selected = checkBox.isChecked();				
				}
			});
		}
		/**
		 * Codes "1" to "9" each set an icon; for any other code the image is left as it was, so a
		 * recycled row keeps its previous icon.
		 */
		public void updateIcon()
		{
			Category category = AppSession.getInstance().helperCategories.get(getPosition());
			if(category.code.equals("1"))
			{
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_iccodeand));
			}
			else if(category.code.equals("2"))
			{
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_icdo_sth_for_sb));
			}
			else if(category.code.equals("3"))
			{
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_ichousekeeping));
			}
			else if(category.code.equals("4"))
			{
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_icprivatetutor));
			}
			else if(category.code.equals("5"))
			{
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_imaintenance));
			}
			else if(category.code.equals("6"))
			{
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_ichandling));
			}
			else if(category.code.equals("7"))
			{
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_icthe_rescue));
			}
			else if(category.code.equals("8"))
			{
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_icinquiries));
			}
			else if(category.code.equals("9"))
			{
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.t_icother));
			}				
		}
	}
	
	/**
	 * Stops requests, timers, audio and any download. A fetch cut off here has its status set back
	 * to idle so the next onResume schedules a new one; a showing status is kept so onResume
	 * resumes the countdown.
	 */
	@Override
	public void onStop() {
		super.onStop();
		helperManager.cancelRequests();
		stateView.setState(StateView.State.STATE_NULL);
		handler.removeCallbacks(countdownRunnable);
		handler.removeCallbacks(refreshRunnable);
		if(AudioPlayer.getInstance().isPlaying())
			AudioPlayer.getInstance().stop();
		if(downloader != null)
		{
			downloader.cancel();
			downloader = null;
		}
		if (getState().mRefreshStatus == statusRefreshing) {
			getState().mRefreshStatus = statusIdle;
		}
	}

	/**
	 * Linear search by string help ID; returns null when the marker's help is no longer in the
	 * list.
	 */
	private HelpInfo findHelperById(String id) {
		for (int i = 0; i < getState().mNearbyHelpers.size(); i++) {
			HelpInfo helper = getState().mNearbyHelpers.get(i);
			if (helper.helpID.equals(id)) {
				return helper;
			}
		}
		return null;
	}
	
	/**
	 * Entity ID 0 marks a personal account, which opens the customer profile; anything else opens
	 * the entity page.
	 */
	private void openHelperProfile(HelpInfo helper) {
		if (helper.entityID == 0) {
			Intent intent = new Intent(getActivity(), CustomerProfileActivity.class);
			intent.putExtra("account_id", helper.accountID);
			intent.putExtra("member_query", false);
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), EntityActivity.class);
			intent.putExtra("entity_id", helper.entityID);
			startActivity(intent);
		}
	}

	/**
	 * Builds the marker popup for the help found through the marker's userData. If the help is
	 * gone, the inflated layout is returned with no data or listeners bound.
	 */
	@Override
	public View createInfoView(MapMarker info) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.acquire_work_map_info_view, null);
		RelativeLayout workPanel = (RelativeLayout) view.findViewById(R.id.acquire_work_panel);
		ImageView avatarView = (ImageView) view.findViewById(R.id.avatar_image);
		TextView contentView = (TextView) view.findViewById(R.id.helper_content);
		TextView distanceView = (TextView) view.findViewById(R.id.distance_label);
		TextView coinView = (TextView) view.findViewById(R.id.coin_prize_amount);
		TextView countView = (TextView) view.findViewById(R.id.workers_count);
		ImageView chatButton  = (ImageView) view.findViewById(R.id.chat_icon);
		ImageView soundButton = (ImageView) view.findViewById(R.id.audio_icon);
		TextView chatBadgeView = (TextView) view.findViewById(R.id.chat_badge);
		TextView acquireButton =  (TextView) view.findViewById(R.id.acquire_button);
		final HelpInfo helper = findHelperById(info.userData);
		if (helper != null) {
			avatarView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openHelperProfile(helper);
				}
			});
			workPanel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), HelperDetailListActivity.class);
					// The detail screen takes the help ID as an int, so the string ID is parsed.
					intent.putExtra("helper_id", NumberUtils.toInt(helper.helpID));
					startActivity(intent);
				}
			});
			String imgUrl = ImageUrlHelper.avatarUrl(helper.accountID);
			ImageLoader.getInstance().displayImage(imgUrl, avatarView, avatarOptions);
			contentView.setText(helper.helpContent.contentText);
			distanceView.setText(helper.helpDistance);
			coinView.setText("赏金" + helper.helpCoinPrize);
			countView.setText("共有" + helper.workersCount + "人抢");
			
			// Only the first audio clip is playable; without clips the sound button is hidden.
			if (helper.helpContent.contentAudios != null && helper.helpContent.contentAudios.length > 0) {
				final String file = helper.helpContent.contentAudios[0].file;
				soundButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						playAudioUrl(file);
					}
				});
			} else {
				soundButton.setVisibility(View.GONE);
			}
			AccountInfo account = AppSession.getInstance().getAccountInfo();
			// Stays null when no account is logged in, which hides the unread badge below.
			ChatSession session = null;
			if (account != null) {
				session = XMPPChatManager.getInstance().getSession(NumberUtils.toInt(account.getAccountId()), helper.accountID, helper.entityID);
			}
			final int remoteAccountID = helper.accountID;
			final int entityID = helper.entityID;
			// Chats with an entity use the entity's name; personal helps use the user's name.
			final String remoteName = entityID > 0? helper.entityName : helper.userName;
			final int localAccountID = account == null? 0 : NumberUtils.toInt(account.getAccountId());
			chatButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// When logged out, login runs first and the account-dependent values are
					// computed again in the callback, because the ones captured above were built
					// before login and carry local account 0.
					if (!AppSession.getInstance().hasLogined()) {
						((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
							@Override
							public void onComplete() {
								AccountInfo account = AppSession.getInstance().getAccountInfo();
								if (account != null) {
									XMPPChatManager.getInstance().getSession(NumberUtils.toInt(account.getAccountId()), helper.accountID, helper.entityID);
								}
								final int remoteAccountID = helper.accountID;
								final int entityID = helper.entityID;
								final String remoteName = entityID > 0? helper.entityName : helper.userName;
								final int localAccountID = account == null? 0 : NumberUtils.toInt(account.getAccountId());
								// Auto-connect is enabled for the pair before the chat screen
								// opens.
								XMPPChatManager.getInstance().enableAutoConnect(localAccountID, remoteAccountID, entityID);
								Intent intent = new Intent(getActivity(), ChattingActivity.class);
								intent.putExtra("local_account_id", localAccountID);
								intent.putExtra("remote_account_id", remoteAccountID);
								intent.putExtra("entity_id", entityID);
								if (remoteName != null) {
									intent.putExtra("remote_name", remoteName);
								}
								startActivity(intent);
							}
						});
					}else {
						XMPPChatManager.getInstance().enableAutoConnect(localAccountID, remoteAccountID, entityID);
						Intent intent = new Intent(getActivity(), ChattingActivity.class);
						intent.putExtra("local_account_id", localAccountID);
						intent.putExtra("remote_account_id", remoteAccountID);
						intent.putExtra("entity_id", entityID);
						if (remoteName != null) {
							intent.putExtra("remote_name", remoteName);
						}
						startActivity(intent);						
					}
				}
			});
			if (session!= null && session.mSessionNewMsgCount > 0) {
				chatBadgeView.setText("" + session.mSessionNewMsgCount);
			} else {
				chatBadgeView.setVisibility(View.GONE);
			}

			// The acquire action is offered only while fewer than three workers are attached,
			// nothing is grabbed and status is below 2, the same rule the card panel uses.
			if (helper.workersCount < 3 && NumberUtils.toInt(helper.helpHasGrabbed) <= 0 && helper.helpStatus < 2) {
				final String helpID = helper.helpID;
				acquireButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!AppSession.getInstance().hasLogined()) {
							((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
								@Override
								public void onComplete() {
									// Cancelling the countdown and zeroing the refresh time with
									// idle status makes onResume fetch immediately when the user
									// returns from answering.
									handler.removeCallbacks(countdownRunnable);
									getState().mLastRefreshTime = 0;
									getState().mRefreshStatus = statusIdle;
									Intent intent = new Intent(getActivity(), HelpAndAnswerActivity.class);
									intent.putExtra("HELP_ID_KEY", helpID);
									// Started through the activity, so the 4002 result goes to the
									// activity's onActivityResult, not this fragment's.
									getActivity().startActivityForResult(intent, 4002);
								}
							});
						}else {
							handler.removeCallbacks(countdownRunnable);
							getState().mLastRefreshTime = 0;
							getState().mRefreshStatus = statusIdle;
							Intent intent = new Intent(getActivity(), HelpAndAnswerActivity.class);
							intent.putExtra("HELP_ID_KEY", helpID);
							getActivity().startActivityForResult(intent, 4002);							
						}
					}
				});
			} else {
				acquireButton.setVisibility(View.GONE);
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getState().mRefreshStatus == statusIdle || AppSession.getInstance().mNeedRefreshHelpers) {
			scheduleRefresh(false);
			AppSession.getInstance().mNeedRefreshHelpers = false;
		} else if (getState().mRefreshStatus == statusShowing) {
			updateCountdown();
		}
	}

	/**
	 * Copies the cached audio into a new temporary .spx file in the cache directory and plays it,
	 * with finish messages sent to audioHandler. Both streams are closed even if the copy fails; a
	 * null handle does nothing.
	 */
	private void playAudio(AudioLoader.AudioHandle handle) throws Exception
	{
		if(handle != null)
		{
			File file = File.createTempFile( "tmpSound" , ".spx" , StorageUtils.getCacheDirectory(getActivity()));
			FileOutputStream output = new FileOutputStream(file);
			try {
				customer.codec.IoUtils.copy(handle.getInputStream(), output);
			} finally {
				output.close();
				handle.close();
			}
			AudioPlayer.getInstance().play(file.getAbsolutePath(), audioHandler);
		}
	}
	
	/**
	 * Works as a toggle: a tap while audio plays only stops it. Otherwise any running download is
	 * cancelled, the name becomes a URL, and the clip is played from the disk cache or after a
	 * download.
	 */
	private void playAudioUrl(String url)
	{
		if(AudioPlayer.getInstance().isPlaying())
			AudioPlayer.getInstance().stop();
		else
		{
			if(downloader != null)
			{
				downloader.cancel();
				downloader = null;
			}
			// relative audio names are resolved against the download service
			if (!url.startsWith( "http:" ))
				url = com.wn.wnbase.managers.HttpDataManager.host("http://media.example") + "/apiv1/audio/download?audio=" + url;
			try {
				// A cache hit plays right away with no download; any exception during lookup or
				// playback ends the attempt silently.
				AudioLoader.AudioHandle handle = WNBaseApplication.getInstance().diskCache.get(url);
				if(handle != null)
				{
					playAudio(handle);
					return;
				}
			} catch (Exception e1) {
				return;
			}
			// The URL doubles as the file ID, so the finished download is read back from the disk
			// cache under the same key. A failed download plays nothing.
			downloader = new FileDownloader(url, url, new FileDownloader.DownloadListener() {
				
				@Override
				public void onDownloadFinished(boolean success, String fileID) {
					if(success)
					{
						AudioLoader.AudioHandle handle;
						try {
							handle = WNBaseApplication.getInstance().diskCache.get(fileID);
							playAudio(handle);
						} catch (Exception e) {
							return;
						}
					}
				}
			});
			downloader.start();
		}
		
	}
	
	/**
	 * Advances the index by one, then scans forward for the first eligible help and leaves the
	 * index there; returns null when none remain. A help is skipped at (0,0), when it is the
	 * user's own, when its status is above 2, or when it is grabbed with status 1. It qualifies
	 * with fewer than three workers and status below 2, or an update within 300 s. Status 0, five
	 * workers, updated 10 minutes ago: skipped; updated 2 minutes ago: shown.
	 */
	private HelpInfo nextHelper() {
		getState().mCurrentShowHelperIndex++;
		if (getState().mCurrentShowHelperIndex < getState().mNearbyHelpers.size()) {
			long curTime = DateUtil.toMillis(new Date())/1000;
			for (int i = getState().mCurrentShowHelperIndex; i < getState().mNearbyHelpers.size(); i++) {
				HelpInfo helper = getState().mNearbyHelpers.get(i);
				if (helper.helpContent.helpAddress.lat == 0 && helper.helpContent.helpAddress.lng == 0) {
					Log.d("NearbyHelperMapFragment", "skip id " + helper.helpID + " invalid loc");
					continue;
				}
				if (UserAccountManager.isCurrentUser(helper.accountID, helper.entityID)) {
					continue;
				}
				if (helper.helpStatus > 2 || (NumberUtils.toInt(helper.helpHasGrabbed) > 0 && helper.helpStatus == 1)) {
					Log.d("NearbyHelperMapFragment", "skip id " + helper.helpID + " " + helper.workersCount + " " + NumberUtils.toInt(helper.helpHasGrabbed) + helper.helpStatus);
					continue;
				}
				if ((helper.workersCount < 3 && helper.helpStatus < 2) || helper.helpLastUpdateTime + 300L >= curTime) {
					getState().mCurrentShowHelperIndex = i;
					return getState().mNearbyHelpers.get(getState().mCurrentShowHelperIndex);
				} else {
					Log.d("NearbyHelperMapFragment", "skip id " + helper.helpID + " " + helper.workersCount + " " + NumberUtils.toInt(helper.helpHasGrabbed) + helper.helpStatus);
				}
			}
		}
		return null;
	}

	/**
	 * An empty list waits for a normal refresh. Otherwise the pending refresh is cancelled and
	 * cycling resumes after the last shown help: if ID 42 is found at index 3, the index becomes 3
	 * and nextHelper starts at 4. If it is not found, the cycle starts at 0.
	 */
	private void showHelperCards() {
		if (getState().mNearbyHelpers.size() <= 0) {
			scheduleRefresh(false);
		} else {
			handler.removeCallbacks(refreshRunnable);
			infoPanel.setVisibility(View.VISIBLE);
			getState().mRefreshStatus = statusShowing;		
			
			getState().mCurrentShowHelperIndex = -1;
			if (getState().mLastShowHelperID > 0) {
				for (int i = 0; i < getState().mNearbyHelpers.size(); i++) {
					if (NumberUtils.toInt(getState().mNearbyHelpers.get(i).helpID) == getState().mLastShowHelperID) {
						getState().mCurrentShowHelperIndex = i;
						Log.d("NearbyHelperMapFragment", "index = " + i + " size = " + getState().mLastShowHelperID);
						break;
					}
				}
			}
			showCurrentHelper();	
		}

	}

	/**
	 * When no help qualifies, the last ID is reset so the next cycle starts from the top, and a
	 * normal refresh is scheduled.
	 */
	private void showCurrentHelper() {
		final HelpInfo helper = nextHelper();
		if (helper == null) {
			getState().mLastShowHelperID = -1;
			scheduleRefresh(false);
		}
		else {
			bindHelperCard(helper);
		}
	}

	/**
	 * Fills the card, records its start time and help ID, shows the acquire panel under the same
	 * rule as the popup, starts the one-second countdown, and removes this help's map marker.
	 */
	private void bindHelperCard(final HelpInfo helper) {
		if (helper.helpContent.contentAudios == null || helper.helpContent.contentAudios.length == 0) {
			soundIcon.setVisibility(View.GONE);
		} else {
			soundIcon.setVisibility(View.VISIBLE);
			final String file = helper.helpContent.contentAudios[0].file;
			soundIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					playAudioUrl(file);
				}
			});
		}
		String avatarUrl = ImageUrlHelper.avatarUrl(helper.accountID);
		ImageLoader.getInstance().displayImage(avatarUrl, avatarView, avatarOptions);
		avatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openHelperProfile(helper);
				
			}
		});
		contentView.setText(helper.helpContent.contentText);
		prizeView.setText("赏金" + helper.helpCoinPrize);
		distanceView.setText(helper.helpDistance);
		acquireCountView.setText("共有" + helper.helpAnswerCount + "人抢");
		getState().mHelperStartRefreshTime = DateUtil.now()/1000;
		stayView.setText("6秒");
		publishTimeView.setText(prettyTime.format(DateUtil.millisToDate(helper.helpLastUpdateTime * 1000L)));
		getState().mLastShowHelperID = NumberUtils.toInt(helper.helpID);
		
		if (helper.workersCount < 3 && NumberUtils.toInt(helper.helpHasGrabbed) <= 0 && helper.helpStatus < 2) {
			acquirePanel.setVisibility(View.VISIBLE);
			acquirePanel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handler.removeCallbacks(countdownRunnable);
					getState().mLastRefreshTime = 0;
					getState().mRefreshStatus = statusIdle;
					Intent intent = new Intent(getActivity(), HelpAndAnswerActivity.class);
					intent.putExtra("HELP_ID_KEY", helper.helpID);
					getActivity().startActivityForResult(intent, 4002);
				}
			});
		} else {
			// INVISIBLE, unlike GONE, keeps the panel's space in the layout.
			acquirePanel.setVisibility(View.INVISIBLE);
		}
		handler.removeCallbacks(countdownRunnable);
		handler.postDelayed(countdownRunnable, 1000);
		removeMarkersByTag("tag_helper_" + helper.helpID);
	}
	
	/**
	 * Remaining seconds are 6 minus the seconds elapsed since bind. With a start at 1000 and now
	 * 1004, it shows "2秒" and ticks again in 1 s; at 1006 it shows "0秒" and moves to the next
	 * card. Each path removes the pending tick first, so at most one stays queued.
	 */
	private void updateCountdown() {
		long countdown = countdownSeconds - (DateUtil.now()/1000 - getState().mHelperStartRefreshTime);
		if (countdown <= 0) {
			stayView.setText("0秒");
			handler.removeCallbacks(countdownRunnable);
			// The advance is posted rather than called, so it runs after this callback returns.
			handler.post(new Runnable() {	
				@Override
				public void run() {
					showCurrentHelper();
				}
			});
		} else {
			stayView.setText(countdown + "秒");	
			handler.removeCallbacks(countdownRunnable);
			handler.postDelayed(countdownRunnable, 1000);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only logs; timers, requests and audio were already stopped in onStop.
		Log.d("NearbyHelperMapFragment", "on Destroy");		
	}
}
