/*
 * Shows one help request and its answers as markers on a map, lets the requester assign the work
 * to one answerer, and plays attached voice clips. On a first activity creation, and on resume
 * when the session refresh flag is set, loadHelperAnswers asks HelperManager for all answers with
 * this fragment as the HttpCallback. onComplete fills the answer list held in ViewState and
 * rebuilds the markers, and the map then calls createInfoView to build each bubble, either the
 * request panel or an answer panel with assign, chat and audio actions. A successful assignment
 * marks the request as status 2, reloads the answers and shows a notice dialog. Audio is loaded
 * from the disk cache or downloaded, written to a temp file and played by the shared AudioPlayer,
 * whose finish message comes back through the handler.
 */
package com.wn.wnbase.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CustomerProfileActivity;
import com.wn.wnbase.activities.EntityActivity;
import com.wn.wnbase.activities.HelperDetailListActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.AudioLoader;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.FileDownloader;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.StorageUtils;

import customer.account.AppSession;
import com.wn.customer.R;
import customer.audio.AudioPlayer;
import customer.listener.OnCompleteListener;
import customer.chat.ChatSession;
import customer.entity.AccountInfo;
import customer.help.AnswerInfo;
import customer.help.AnswersResponse;
import customer.help.CategoriesResponse;
import customer.help.Category;
import customer.help.HelpInfo;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.io.AudioStreamWriter;
import customer.map.MapMarker;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.state.StateView.State;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Supplies marker bubbles to the location map base class through createInfoView, and receives the
 * results of HelperManager requests as their HttpCallback.
 */
public class AssignWorkMapFragment extends CustomLocationMapFragment implements HttpCallback{
	/**
	 * One formatter shared by all instances, used to turn update times into the relative text
	 * shown in content1 of each marker.
	 */
	private static final PrettyTime prettyTime = new PrettyTime();
	private DisplayImageOptions imageOptions;
	private HelperManager requestManager;
	protected StateView stateLayout;
	/**
	 * The download in progress for a clip that was not in the disk cache; it is cancelled when
	 * another clip starts or the fragment stops.
	 */
	private FileDownloader audioDownloader;
    private Handler handler;
    /**
     * The last temp file written for playback; playAudio deletes it before writing the next one,
     * so this code keeps at most one such file.
     */
    private File tmpSoundFile;

	/**
	 * The cast holds because createState always returns a ViewState.
	 */
	public ViewState getState() {
		return (ViewState) getFragmentState();
	}

	@Override
	protected BaseFragment.FragmentState createState() {
		return new ViewState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read only on a first creation; when recreated, the helper and answer list
		// are whatever the base fragment state holds.
		if (savedInstanceState == null) {
			Bundle bundle = getArguments();
			// The "helper" argument is optional; without it mHelper stays null, and
			// loadHelperAnswers then sends no request.
			if (bundle.containsKey("helper")) {
				getState().mHelper = (HelpInfo) bundle.getSerializable("helper");
			}
			// Created here so the later clear and addAll calls always have a list to work on.
			getState().mHelperAnswers = new ArrayList<AnswerInfo>();
		}
        // Rebuilt on every onCreate, recreation included, because the manager is not kept in
        // ViewState.
        requestManager = new HelperManager(getBaseActivity());
		// Round corners of radius 10; the default avatar shows while loading and when the URL is
		// empty.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_hd_avatar)
				.showImageForEmptyUri(R.drawable.default_hd_avatar).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
        // This handler is passed to AudioPlayer.play, so end-of-playback messages arrive here on
        // the thread that created it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only PLAYBACK_FINISHED is handled; it stops the shared player. Other messages are
                // ignored.
                switch (msg.what) {
                    case AudioPlayer.PLAYBACK_FINISHED:
                        AudioPlayer.getInstance().stop();
                        break;
                }
            }
        };
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_nearby_helper_map, container, false);
		// Starting at STATE_NULL matters: loadHelperAnswers only sends a request while the view is
		// in that state.
		stateLayout = new StateView(baseActivity, (RelativeLayout) v.findViewById(R.id.container_view));
		stateLayout.setState(State.STATE_NULL);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		WNBaseApplication.getBus().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void loadHelperAnswers(){
		// The STATE_NULL check drops calls made while a request is in flight; onStart2 switches to
		// STATE_LOADING, and onComplete, onError and onStop set it back.
		if(stateLayout.getState() == State.STATE_NULL){
			if(getState().mHelper != null){
				// Clearing first makes size() 0, so the offset sent is always 0 and the whole
				// answer list is fetched from the start.
				getState().mHelperAnswers.clear();
				requestManager.searchAllAnswers(getState().mHelper.helpID, getState().mHelperAnswers.size(), new WeakReference<HttpCallback>(this));
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only a first creation records whether a location fix was ready and triggers the load; a
		// recreated fragment keeps its state and skips the request.
		if (savedInstanceState == null) {
			if (LocationTracker.getInstance().isReady()) {
				getState().mLocationGotten = true;
			} else {
				getState().mLocationGotten = false;
			}
			loadHelperAnswers();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppSession.getInstance().mNeedRefreshHelpers) {
			// The flag is reset before loading, so a refresh asked for elsewhere runs once even if
			// several resumes follow.
			AppSession.getInstance().mNeedRefreshHelpers = false;
			loadHelperAnswers();
		}
	}

	@Override
	public void onStart2(String url) {		
		// Callbacks can arrive after the fragment is no longer active, so isActive gates all UI
		// work.
		if (isActive()) {
			Log.d("AssignWorkMapFragment", "didStartRequest " + url);
			// The category request runs in the background and does not show the loading state.
			if(!url.equals("get_helper_category")){
				stateLayout.setState(State.STATE_LOADING);
			}
		}
	}

	@Override
	public void onComplete(String url,  Boolean success, String detail, Object result) {
		if (isActive()) {
			if(url.equals("get_helper_category")){
				if (success) {
					// The response replaces the session-wide category list; a null array leaves it
					// empty before HelperManager.loadHelperCategoryState runs.
					AppSession.getInstance().helperCategories = new ArrayList<Category>();
					Category[] categories = ((CategoriesResponse) result).categories;
					if (categories != null) {
						AppSession.getInstance().helperCategories.addAll(Arrays.asList(categories));
					}
					HelperManager.loadHelperCategoryState();
				}
			} else {
				// Every other response ends the loading state, whether it succeeded or not, so
				// loadHelperAnswers can run again.
				stateLayout.setState(State.STATE_NULL);
				if (url.equalsIgnoreCase(HelperManager.searchAllHelperAnswer)) {
					if (success) {
						AnswersResponse helperResponse = (AnswersResponse) result;
						if (helperResponse != null) {
							getState().mHelperAnswers.clear();
							getState().mHelperAnswers.addAll(Arrays.asList(helperResponse.answers));
							// Markers are rebuilt only after a successful, non-null answer
							// response; a failure keeps the old markers and shows the error text.
							addMapMarkers();
						}
					} else {
						showError(detail);
					}
				} else if(url.equalsIgnoreCase(HelperManager.acceptHelp)){
					if(success){
						// Status 2 marks the request as assigned; createAnswerInfoView makes the
						// assign button invisible once the status is 2 or more.
						getState().mHelper.helpStatus = 2;
						// Reloading fetches the answers again, so the accepted answer's
						// answerIsAccept flag shows up in its bubble.
						loadHelperAnswers();
						showAssignedNotice();
					}
				}
			}
		}
	}
	
	/**
	 * Reuses a confirm layout with one button hidden; the other button closes the dialog and opens
	 * the detail list for this request.
	 */
	private void showAssignedNotice(){
		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();

		TextView titleView = (TextView) dialog.findViewById(R.id.text_title);
		titleView.setText("温馨提示");

		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText("已指派该用户去完成活，活完成后请点击详情页面中\"完成并支付赏金\"按钮");
		
		TextView button1 = (TextView) dialog.findViewById(R.id.button1);
		button1.setVisibility(View.GONE);

		TextView button2 = (TextView) dialog.findViewById(R.id.button2);
		button2.setText(getString(R.string.confirm));

		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent data = new Intent(getActivity(), HelperDetailListActivity.class);
				// The detail activity gets the request ID as an int, so the helpID is converted
				// with NumberUtils.toInt.
				data.putExtra("helper_id", NumberUtils.toInt(getState().mHelper.helpID));
				startActivity(data);

			}
		});
		dialog.show();
	}

	private void addMapMarkers() {
		// Both tags are removed first, so calling this again after a reload replaces the markers
		// instead of adding duplicates.
		removeLocationsByTag("tag_helper");
		removeLocationsByTag("tag_answer");
		
		HelpInfo helper = getState().mHelper;
		// Without a help request no markers are added at all, answers included.
		if(helper != null){
			MapMarker mapMarker = new MapMarker();
			String mapID = "tag_helper_"+helper.helpID;
			
			mapMarker.lat = helper.helpContent.helpAddress.lat;
			mapMarker.lng = helper.helpContent.helpAddress.lng;
			// Update times are in seconds and are multiplied by 1000 to get milliseconds; 1,700 s
			// becomes 1,700,000 ms.
			mapMarker.content1 = prettyTime.format(DateUtil.millisToDate(helper.helpLastUpdateTime * 1000L));
			// A positive entityID means an entity posted the request, so its name is shown;
			// otherwise the user name is.
			mapMarker.title = (helper.entityID > 0 ? helper.entityName : helper.userName) + getString(R.string.send_help);
			mapMarker.content = helper.helpContent.contentText;
			mapMarker.bubbleDrawableID = R.drawable.help_location_blue_me;
			mapMarker.tag = "tag_helper";
			mapMarker.id = mapID;
			mapMarker.titleColorID = R.color.send_help_text_color_on_map;
			mapMarker.contentColorID = R.color.app_content_text_color;
			mapMarker.content1ColorID = R.color.app_content_text_color;
			mapMarker.showInfo = true;
			addMarker(mapMarker);
		
			for(int i=0;i< getState().mHelperAnswers.size(); i++){
				AnswerInfo answer = getState().mHelperAnswers.get(i);			
				// An answer with both lat and lng exactly 0 counts as having no location and gets
				// no marker; a point with only one zero coordinate is still shown.
				if(answer.answerContent.helpAddress.lat == 0 && answer.answerContent.helpAddress.lng == 0){
					continue;
				}
				MapMarker answerMarker = new MapMarker();
				String answerMapID = "tag_answer_"+answer.answerID;

				answerMarker.lat = answer.answerContent.helpAddress.lat;
				answerMarker.lng = answer.answerContent.helpAddress.lng;
				answerMarker.content1 = prettyTime.format(DateUtil.millisToDate(answer.answerLastUpdateTime * 1000L));
				// The entity name is used for any non-zero entityID and the user name when it is
				// 0.
				answerMarker.title = (answer.entityID == 0 ? answer.answerUserName : answer.entityName) + getString(R.string.answer_help);
				answerMarker.content = answer.answerContent.contentText;
				answerMarker.bubbleDrawableID = R.drawable.panda;
				answerMarker.tag = "tag_answer";
				answerMarker.id = answerMapID;
				// The answer ID is stored as a string; createAnswerInfoView parses it back to find
				// the answer with findAnswer.
				answerMarker.userData = ""+answer.answerID;
				answerMarker.titleColorID = R.color.answer_text_color_on_map;
				answerMarker.contentColorID = R.color.app_content_text_color;
				answerMarker.content1ColorID = R.color.app_content_text_color;
				answerMarker.showInfo = true;
				addMarker(answerMarker);
			}
		}
	}

	@Override
	public void onError(String url,  int mErrorCode) {
		Log.e("AssignWorkMapFragment", getString(R.string.server_error) + ", " + url + "  code:" + mErrorCode);
		// As in onStart2, a failed category request leaves the state view alone; other failures
		// clear the loading state so new requests can run.
		if(!url.equals("get_helper_category")){
			stateLayout.setState(State.STATE_NULL);
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Cancels pending requests and resets the state view, so the next trigger can load again;
		// playback and any audio download are stopped too.
		requestManager.cancelAll();
		stateLayout.setState(State.STATE_NULL);
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        }
		if(audioDownloader != null){
			audioDownloader.cancel();
			audioDownloader = null;
		}
	}
	
	/**
	 * The bubble for the request marker; all of its content comes from mHelper, not from the
	 * marker.
	 */
	private View createHelperInfoView(final MapMarker marker) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.assign_work_map_info_view, null);
		RelativeLayout answerPanel = (RelativeLayout) view.findViewById(R.id.assign_work_panel);
		ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
		TextView helperContentText = (TextView) view.findViewById(R.id.helper_content);
		TextView distanceText = (TextView) view.findViewById(R.id.distance_label);
		TextView coinPrizeText = (TextView) view.findViewById(R.id.coin_prize_amount);
		TextView workersCountText = (TextView) view.findViewById(R.id.workers_count);
		ImageView audioIcon = (ImageView) view.findViewById(R.id.audio_icon);
		
		String avatarUrl = ImageUrlHelper.avatarUrl(getState().mHelper.accountID);
		ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, imageOptions);
		helperContentText.setText(getState().mHelper.helpContent.contentText);
		distanceText.setText(getState().mHelper.helpDistance);
		coinPrizeText.setText("赏金"+getState().mHelper.helpCoinPrize);
		workersCountText.setText("共有"+getState().mHelper.workersCount+"人抢");
		
		// Only the first attached clip can be played; the icon is hidden when there are none.
		if(getState().mHelper.helpContent.contentAudios != null && getState().mHelper.helpContent.contentAudios.length > 0){
			final String audioFile = getState().mHelper.helpContent.contentAudios[0].file;
			audioIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    playAudioUrl(audioFile);
				}
			});
		} else {
			audioIcon.setVisibility(View.GONE);
		}
		
		answerPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent data = new Intent(getActivity(), HelperDetailListActivity.class);
				data.putExtra("helper_id", NumberUtils.toInt(getState().mHelper.helpID));
				startActivity(data);
			}
		});		
		return view;
	}
	
	/**
	 * Linear search that returns the first answer with this ID, or null when none matches, for
	 * example after the list was reloaded.
	 */
	private AnswerInfo findAnswer(int answerID){
		for(int i=0;i<getState().mHelperAnswers.size(); i++){
			AnswerInfo answer = getState().mHelperAnswers.get(i);
			if(answerID == answer.answerID){
				return answer;
			}
		}
		return null;
	}
	
	private void openAnswerProfile(AnswerInfo answer){
		// An entityID of 0 means a personal account, so the customer profile opens with
		// member_query false; otherwise the entity page opens.
		if (answer.entityID == 0) {
			Intent intent = new Intent(getActivity(), CustomerProfileActivity.class);
			intent.putExtra("account_id", answer.answerAccountID);
			intent.putExtra("member_query", false);
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), EntityActivity.class);
			intent.putExtra("entity_id", answer.entityID);
			startActivity(intent);
		}
	}
	
	private View createAnswerInfoView(final MapMarker marker) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.answer_work_map_info_view, null);
		RelativeLayout answerPanel = (RelativeLayout) view.findViewById(R.id.answer_work_panel);
		ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
		TextView helperContentText = (TextView) view.findViewById(R.id.helper_content);
		TextView distanceText = (TextView) view.findViewById(R.id.distance_label);
		TextView assignedToHimText = (TextView)view.findViewById(R.id.assigned_to_him);
		ImageView chatIcon = (ImageView) view.findViewById(R.id.chat_icon);
		ImageView audioIcon = (ImageView) view.findViewById(R.id.audio_icon);
		TextView chatBadgeCount = (TextView) view.findViewById(R.id.chat_badge);
		TextView assignButton = (TextView)view.findViewById(R.id.assign_button);
		// The answer is looked up by the ID stored in userData; if none is found, the bubble is
		// returned with no data or listeners.
		final AnswerInfo answer = findAnswer(NumberUtils.toInt(marker.userData));
		
		if(answer != null){
			avatarImage.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					openAnswerProfile(answer);
				}
			});
			// An accepted answer shows a label saying whether it was assigned to the current user
			// or to another, and its assign button is removed.
			if(answer.answerIsAccept > 0){
				assignedToHimText.setVisibility(View.VISIBLE);
				if(UserAccountManager.isCurrentUser(answer.answerAccountID, answer.entityID)){
					assignedToHimText.setText("已指派给我");
				} else {
					assignedToHimText.setText("已指派给该用户");
				}
				assignButton.setVisibility(View.GONE);
			} else {
				assignButton.setVisibility(View.VISIBLE);
				
				assignedToHimText.setVisibility(View.GONE);
				// An unaccepted answer keeps the assign button only while the request status is
				// below 2; INVISIBLE keeps its layout space, and the label ends up INVISIBLE as
				// well.
				if(getState().mHelper.helpStatus < 2){
					assignButton.setVisibility(View.VISIBLE);
				} else {
					assignButton.setVisibility(View.INVISIBLE);
				}
				assignedToHimText.setVisibility(View.INVISIBLE);						
			}
			
			// The listener is attached even when the button is hidden; the result comes back
			// through the acceptHelp branch of onComplete.
			assignButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestManager.acceptHelpAnswer(answer.answerID, new WeakReference<HttpCallback>(AssignWorkMapFragment.this));	
				}
			});
			
			String avatarUrl = ImageUrlHelper.avatarUrl(answer.answerAccountID);
			ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, imageOptions);
			helperContentText.setText(answer.answerContent.contentText);
			distanceText.setText(answer.answerDistance);
			
			if(answer.answerContent.contentAudios != null && answer.answerContent.contentAudios.length > 0){
				final String audioFile = answer.answerContent.contentAudios[0].file;
				audioIcon.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {                        
						playAudioUrl(audioFile);
					}
				});
			} else {
				audioIcon.setVisibility(View.GONE);
			}	
			
			// These values are read when the bubble is built and are used by the chat tap when the
			// user is already logged in.
			final AccountInfo localAccount = AppSession.getInstance().getAccountInfo();
			final int remoteAccountID = answer.answerAccountID;
			final int entityID = answer.entityID;
			final String remoteName = answer.entityID > 0 ? answer.entityName : answer.answerUserName;
			final int localAccountID = localAccount == null ? 0 : NumberUtils.toInt(localAccount.getAccountId());
			chatIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					// When not logged in, login is required first, and the local account is read
					// again after it completes, since it only exists then.
					if(AppSession.getInstance().hasLogined() == false){
						BaseActivity baseActivity = (BaseActivity)getActivity();
						baseActivity.requireLogin(new OnCompleteListener() {
							@Override
							public void onComplete() {
								AccountInfo loginAccount = AppSession.getInstance().getAccountInfo();
								int loginAccountID = answer.answerAccountID;
								int loginEntityID = answer.entityID;
								String loginRemoteName = answer.entityID > 0 ? answer.entityName : answer.answerUserName;
								int loginLocalAccountID = loginAccount == null ? 0 : NumberUtils.toInt(loginAccount.getAccountId());
								
								// Auto-connect is enabled for the same local, remote and entity
								// IDs before the chat screen opens.
								XMPPChatManager.getInstance().enableAutoConnect(loginLocalAccountID, loginAccountID, loginEntityID);

								Intent chatIntent = new Intent(getActivity(), ChattingActivity.class);
								chatIntent.putExtra("local_account_id", loginLocalAccountID);
								chatIntent.putExtra("remote_account_id", loginAccountID);
								chatIntent.putExtra("entity_id", loginEntityID);
								
								// remote_name is added only when a name exists.
								if(loginRemoteName != null){
									chatIntent.putExtra("remote_name", loginRemoteName);
								}
								startActivity(chatIntent);
							}
						});
					} else {						
						XMPPChatManager.getInstance().enableAutoConnect(localAccountID, remoteAccountID, entityID);

						Intent chatIntent = new Intent(getActivity(), ChattingActivity.class);
						chatIntent.putExtra("local_account_id", localAccountID);
						chatIntent.putExtra("remote_account_id", remoteAccountID);
						chatIntent.putExtra("entity_id", entityID);
						
						if(remoteName != null){
							chatIntent.putExtra("remote_name", remoteName);
						}
						startActivity(chatIntent);
					}
				}
			});
			
			// Without a logged-in account there is no chat session to show a badge for
			ChatSession chatSession = localAccount == null ? null : XMPPChatManager.getInstance().getSession(NumberUtils.toInt(localAccount.getAccountId()), remoteAccountID, entityID);
			// The badge shows the unread count only when it is positive; otherwise it is hidden.
			if (chatSession != null && chatSession.mSessionNewMsgCount > 0) {
				chatBadgeCount.setText(""+chatSession.mSessionNewMsgCount);
			} else {
				chatBadgeCount.setVisibility(View.GONE);
			}
			
			answerPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {				
					Intent data = new Intent(getActivity(), HelperDetailListActivity.class);
					data.putExtra("helper_id", NumberUtils.toInt(getState().mHelper.helpID));
					startActivity(data);
				}
			});
		}		
		return view;
	}

	@Override
	public View createInfoView(MapMarker marker) {
		// Any marker not tagged tag_helper is treated as an answer; addMapMarkers creates only
		// these two tags.
		if(marker.tag.equals("tag_helper")){
			return createHelperInfoView(marker);
		} else {
			return createAnswerInfoView(marker);
		}
	}

    /**
     * Copies the clip into a temp .spx file in app storage, then plays that file; a null handle
     * does nothing.
     */
    private void playAudio(AudioLoader.AudioHandle audioHandle) throws Exception{
        if (audioHandle != null) {
            if (tmpSoundFile != null) {
                tmpSoundFile.delete();
            }
            File tempFile = File.createTempFile("tmpSound", ".spx", StorageUtils.getStorageDir(getActivity()));
            tmpSoundFile = tempFile;
            FileOutputStream output = new FileOutputStream(tempFile);
            // The finally block closes the file and the handle even when writing fails, and the
            // exception still reaches the caller.
            try {
                AudioStreamWriter.write(audioHandle.getInputStream(), output);
            } finally {
                output.close();
                audioHandle.close();
            }
            AudioPlayer.getInstance().play(tempFile.getAbsolutePath(), handler);
        }
    }

	private void playAudioUrl(String audioUrl) {
		// Works as a toggle: tapping any audio icon while a clip plays stops it instead of
		// starting the new one.
		if (AudioPlayer.getInstance().isPlaying()) {
			AudioPlayer.getInstance().stop();
		} else {
			if(audioDownloader != null){
				audioDownloader.cancel();
				audioDownloader = null;
			}
			String audioDownloadUrl;
			// Values starting with "http:" are used as they are; any other value is treated as an
			// audio name and appended to the download endpoint on the media host.
			if (audioUrl.startsWith("http:")) {
				audioDownloadUrl = audioUrl;
			} else {
				audioDownloadUrl = com.wn.wnbase.managers.HttpDataManager.host("http://media.example") + "/apiv1/audio/download?audio=" + audioUrl;
			}
			try {
				// The disk cache is checked first, and a hit plays at once with no download; any
				// exception while loading or playing ends the attempt quietly.
				AudioLoader.AudioHandle handle = WNBaseApplication.getInstance().diskCache.load(audioDownloadUrl);
                if (handle != null) {
                    playAudio(handle);
                    return;
                }
            } catch (Exception e) {
                return;
			}
			// The URL is also the tag, so after a successful download the listener loads the clip
			// from the disk cache by that tag; failures are ignored.
			audioDownloader = new FileDownloader(audioDownloadUrl, audioDownloadUrl, new FileDownloader.DownloadListener() {
                @Override
                public void onDownloadFinished(boolean success, String tag) {
                    if (success) {
                        try {
                            AudioLoader.AudioHandle handle = WNBaseApplication.getInstance().diskCache.load(tag);
                            playAudio(handle);
                        } catch (Exception e) {
                        }
                    }
                }
            });
			audioDownloader.start();
		} 
	}
	
	/**
	 * Per-fragment data kept in the base fragment state: the request shown, its answers, and
	 * whether a location fix was ready when the activity was created.
	 */
	protected static class ViewState extends BaseFragment.FragmentState {
		private HelpInfo mHelper;
		private ArrayList<AnswerInfo> mHelperAnswers;
		private boolean mLocationGotten;
	}
}
