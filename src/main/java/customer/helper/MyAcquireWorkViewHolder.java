/*
 * Fills one list row for a help request and one answer on it, and routes its clicks to a listener,
 * a map screen, an image slideshow and an audio player. The constructor looks up the child views
 * once and creates a Handler. After that, bind runs for each row and resets text, visibility and
 * click listeners from a HelpInfo and an AnswerInfo, and stores the position that click callbacks
 * report. Audio clicks go to playAudio, which reads the shared disk cache or starts a
 * FileDownloader. playSound then copies the cached stream to a temp file and plays it through the
 * shared AudioPlayer, whose finish message comes back on the handler.
 */
package customer.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ImageSlideShowActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.AudioLoader.AudioHandle;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.FileDownloader;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.StorageUtils;

import customer.account.AppSession;
import customer.audio.AudioPlayer;
import com.wn.customer.R;
import customer.chat.ChatSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.io.AudioStreamWriter;
import customer.state.ImageUrlHelper;
import customer.help.AnswerInfo;
import customer.help.HelpInfo;
import customer.entity.AccountInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * A holder is rebound as rows are reused, so bind sets both branches of each visibility choice and
 * replaces each click listener instead of relying on state left from an earlier row.
 */
public class MyAcquireWorkViewHolder {
	private HelpInfo help;
	private ImageView avatarImage;
	private TextView userNameText;
	private TextView publishTimeText;
	private RelativeLayout userInfoPanel;
	private TextView contentText;
	private TextView addressText;
	private LinearLayout addressContainer;
	private RelativeLayout distancePanel;
	private TextView categoryText;
	private TextView replyCountText;
	private TextView statusText;
	private TextView distanceText;
	private TextView coinPrizeText;
	private ImageView workImagesIcon;
	private ImageView workAudioIcon;
	private ImageView chatIcon;
	private TextView  chatBadgeText;
    private View divider1;
    private View divider5;
	private ImageView adoptIcon;
	private TextView  badgeMsgText;
	private TextView assignedToMeText;
	private ImageView categoryImage;

	/**
	 * Turns absolute dates into relative phrases for the publish-time label; one instance is kept
	 * per holder.
	 */
	private PrettyTime prettyTime = new PrettyTime();
	/**
	 * The audio download in progress, if any; playAudio cancels and drops it before starting
	 * another, so one holder runs at most one download at a time.
	 */
	private FileDownloader downloader;
	private Activity activity;
	private Handler handler;
	DisplayImageOptions avatarOptions;
	DisplayImageOptions defaultOptions;
	private HelperActionListener listener;
	View itemView;
	/**
	 * Row index from the latest bind; click listeners read it through getPosition when clicked,
	 * not when created.
	 */
	private int position;
	
	public MyAcquireWorkViewHolder(Activity activity, View itemView, DisplayImageOptions avatarOptions,
							 DisplayImageOptions defaultOptions, HelperActionListener listener){
		this.activity = activity;
		this.itemView = itemView;
		avatarImage = (ImageView)itemView.findViewById(R.id.avatar_image);

		badgeMsgText = (TextView)itemView.findViewById(R.id.badge_helper_msg);

		userNameText  = (TextView)itemView.findViewById(R.id.user_name);
		publishTimeText  = (TextView)itemView.findViewById(R.id.helper_publish_time);
		userInfoPanel = (RelativeLayout)itemView.findViewById(R.id.user_info_panel);
		contentText  = (TextView)itemView.findViewById(R.id.helper_content);
		addressText  = (TextView)itemView.findViewById(R.id.helper_address);
		addressContainer = (LinearLayout)itemView.findViewById(R.id.helper_address_container);
		divider1 = itemView.findViewById(R.id.divider1);
		divider5 = itemView.findViewById(R.id.divider5);
		distancePanel = (RelativeLayout)itemView.findViewById(R.id.distance_panel);
		categoryText = (TextView)itemView.findViewById(R.id.helper_category);
		replyCountText  = (TextView)itemView.findViewById(R.id.total_reply_count);
        statusText  = (TextView)itemView.findViewById(R.id.helper_status);
		distanceText = (TextView)itemView.findViewById(R.id.distance_caption);
		coinPrizeText = (TextView)itemView.findViewById(R.id.coin_prize_amount);
		workImagesIcon = (ImageView)itemView.findViewById(R.id.work_images);
		workAudioIcon = (ImageView)itemView.findViewById(R.id.work_audio);
		chatIcon = (ImageView)itemView.findViewById(R.id.icon_chat);
		chatBadgeText  = (TextView)itemView.findViewById(R.id.chat_badge);
		
		adoptIcon =  (ImageView)itemView.findViewById(R.id.adopt_icon);
		assignedToMeText = (TextView)itemView.findViewById(R.id.assigned_to_me);
		categoryImage = (ImageView)itemView.findViewById(R.id.helper_category_image);
		
		this.avatarOptions = avatarOptions;
		this.defaultOptions = defaultOptions;
		this.listener = listener;
		
		// The no-argument Handler binds to the Looper of the thread that builds the holder, so
		// construction belongs on the UI thread; PLAYBACK_FINISHED passed to AudioPlayer.play
		// arrives here and stops the player, and other codes are ignored.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case AudioPlayer.PLAYBACK_FINISHED:
					AudioPlayer.getInstance().stop();
					break;
				default:
					break;
				}
			}
		};
	}
	
	public int getPosition(){
		return position;
	}
	

	/**
	 * Maps each stored image path to a full URL through ImageUrlHelper in the same order; an empty
	 * array gives an empty list, and bind only calls this once it has checked the array is
	 * non-null and non-empty.
	 */
	private ArrayList<String> toStringList(String[] imageArray){
		ArrayList<String> sl = new ArrayList<String>();
		
		for(int i=0;i< imageArray.length;i++){
			sl.add(i, ImageUrlHelper.toFullUrl(imageArray[i]));
		}
		
		return sl;
	}
	

	/**
	 * answer must be non-null because answerIsAccept is read unconditionally; enableBadge false
	 * hides the unread-message badge whatever the counts are.
	 */
	public void bind(HelperManager helperManager,final HelpInfo help, AnswerInfo answer , int position, boolean enableBadge){
		this.position = position;
		this.help = help;
		
		//set help content
		categoryText.setText(helperManager.getHelperCategoryName(help.helpCategoryCode));
		replyCountText.setText(help.helpAnswerCount + activity.getString(R.string.help_answers));
		
		//set help state
		if(help.helpStatus >= 2 && help.helpStatus <= 4){
			adoptIcon.setVisibility(View.VISIBLE);
		}else{
			adoptIcon.setVisibility(View.INVISIBLE);
		}
		
		// Any positive answerIsAccept shows the assigned label, with one fixed text when the
		// answer's account and entity belong to the signed-in user and another when they do not.
		if(answer.answerIsAccept > 0){
			assignedToMeText.setVisibility(View.VISIBLE);
			if(UserAccountManager.isAccountOwner(answer.answerAccountID,answer.entityID)){
				assignedToMeText.setText("已指派给我");
			}else{
				assignedToMeText.setText("已指派用户");
			}
		}else{
			assignedToMeText.setVisibility(View.INVISIBLE);
		}
		
		
		

		// A help without a positive accountID hides the whole user panel, so the avatar, name,
		// badge and profile clicks are only set in this branch.
		if(help.accountID > 0){
			userInfoPanel.setVisibility(View.VISIBLE);
			String avatarUrl = ImageUrlHelper.avatarUrl(help.accountID);
			ImageLoader.getInstance().displayImage(avatarUrl,avatarImage,avatarOptions);
			
			// The owner sees a localized "me" string; otherwise a positive entityID shows the
			// entity name, else the user name.
			if(UserAccountManager.isAccountOwner(help.accountID,help.entityID)){
				userNameText.setText(activity.getString(R.string.me));
			}else{
				if(help.entityID > 0){
					userNameText.setText(help.entityName);
				}else{
					userNameText.setText(help.userName);
				}
			}
			
			// The badge shows the helper message count only when the helper-update flag is 1 and
			// the do-not-disturb flag is 0, or the do-not-disturb flag is 2 and DateUtil does not
			// report "night"; every other combination hides it with GONE.
			if(enableBadge){
				if(help.getHelperMsgCount()>0) {
					if (AppSession.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 0) {
						if (AppSession.getInstance().getAccountInfo().getNewMsgHelperUpdateFlag() == 1) {
							badgeMsgText.setVisibility(View.VISIBLE);
							badgeMsgText.setText("" + help.getHelperMsgCount());

						} else {
							badgeMsgText.setVisibility(View.GONE);
						}
					} else if (AppSession.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 2) {
						if (AppSession.getInstance().getAccountInfo().getNewMsgHelperUpdateFlag() == 1) {
							if(!"night".equalsIgnoreCase(DateUtil.getDayNightMode())) {
								badgeMsgText.setVisibility(View.VISIBLE);
								badgeMsgText.setText("" + help.getHelperMsgCount());
							}else{
									badgeMsgText.setVisibility(View.GONE);
							}
						} else {
							badgeMsgText.setVisibility(View.GONE);
						}
					}else{
						badgeMsgText.setVisibility(View.GONE);
					}
				}else{
					badgeMsgText.setVisibility(View.GONE);
				}
			}else {
				badgeMsgText.setVisibility(View.GONE);
			}

			// Both the avatar and the name report a "profile" action with the captured help and
			// the current position; a null listener makes the click do nothing.
			avatarImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onItemAction("profile", help, getPosition());
					}
				}
			});

			userNameText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onItemAction("profile", help, getPosition());
					}
				}
			});
		}else{
			userInfoPanel.setVisibility(View.GONE);
		}
		
		// helpLastUpdateTime is held in seconds and multiplied by 1000L in long arithmetic, so
		// 1,700 seconds becomes 1,700,000 milliseconds without int overflow.
		publishTimeText.setText(prettyTime.format(DateUtil.millisToDate(help.helpLastUpdateTime * 1000L)));
		contentText.setText(help.helpContent.contentText);
		// The owner, or anyone when displayed is positive, sees a fixed prefix followed by city
		// and address joined with no separator; everyone else gets a fixed hidden-location
		// message.
		if(UserAccountManager.isAccountOwner(help.accountID,help.entityID) || help.helpContent.helpAddress.displayed > 0){
			addressText.setText("派活位置:" + help.helpContent.helpAddress.city
					+ help.helpContent.helpAddress.address);
		}else{
			addressText.setText("派活用户选择隐藏派活位置");
		}

		coinPrizeText.setText("悬赏" + help.helpCoinPrize + "个");
		
		// Opens the map screen focused on the help's coordinates and country rather than on the
		// current location, and passes the holder's currently bound help object.
		addressContainer.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {	
							Intent intent = new Intent(activity,com.wn.wnbase.activities.HelperMapActivity.class);
							
							intent.putExtra("picking_location", false);
							intent.putExtra("mark", false);
							intent.putExtra("focus_on_current_location", false);
							intent.putExtra("header", false);
							
							intent.putExtra("lat",help.helpContent.helpAddress.lat);
							intent.putExtra("lng",help.helpContent.helpAddress.lng);
							intent.putExtra("country",help.helpContent.helpAddress.country);
							intent.putExtra("helper",MyAcquireWorkViewHolder.this.help);
							activity.startActivity(intent);
					}
		});

		// The address row and its divider are shown only when displayed is positive, even for the
		// owner, so the owner branch of the address text above only matters when this is positive.
		if(help.helpContent.helpAddress.displayed > 0){
			addressContainer.setVisibility(View.VISIBLE);
			divider1.setVisibility(View.VISIBLE);
		}else{
			addressContainer.setVisibility(View.GONE);
			divider1.setVisibility(View.GONE);
		}

		 // The owner never sees the distance panel; for others the panel shows, and an empty
		 // distance string makes only its caption INVISIBLE so the panel keeps its layout.
		 if(UserAccountManager.isAccountOwner(help.accountID, help.entityID)){
             distancePanel.setVisibility(View.GONE);
             divider5.setVisibility(View.GONE);
		 }else{
             distancePanel.setVisibility(View.VISIBLE);
             divider5.setVisibility(View.VISIBLE);
			 if (TextUtils.isEmpty(help.helpDistance)) {
				 distanceText.setVisibility(View.INVISIBLE);
			 } else {
				 distanceText.setVisibility(View.VISIBLE);
				 distanceText.setText( help.helpDistance);
			 }
		 }
		
		// The status wording comes from HelpInfo given the activity, so localization stays inside
		// HelpInfo.
		String helpStatus = help.getHelpStatusDesc(activity,help);
		statusText.setText(helpStatus);
		
		setCategoryIcon(help);
		
		//show work images
		if(help.helpContent.images!=null && help.helpContent.images.length > 0){
			workImagesIcon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					showImages(activity,0,toStringList(help.helpContent.images));
				}			
			});						
			workImagesIcon.setVisibility(View.VISIBLE);
		}else {
			workImagesIcon.setVisibility(View.INVISIBLE);
		}

		//show audio

		if(help.helpContent.contentAudios!=null && help.helpContent.contentAudios.length > 0){
		    final String file = help.helpContent.contentAudios[0].file;
			workAudioIcon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					playAudio(file);
				}			
				
			});						
			workAudioIcon.setVisibility(View.VISIBLE);
		}else {
			workAudioIcon.setVisibility(View.INVISIBLE);
		}
		
		// Chat is hidden for the owner; for others the badge stays visible only when a chat
		// session exists between the signed-in account and this help's account and entity and has
		// new messages.
		if(UserAccountManager.isAccountOwner(help.accountID, help.entityID)){
				chatIcon.setVisibility(View.INVISIBLE);
				chatBadgeText.setVisibility(View.INVISIBLE);
		}else{
				chatIcon.setVisibility(View.VISIBLE);
				chatBadgeText.setVisibility(View.VISIBLE);
				AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
		
				// The signed-in account id is converted with NumberUtils before lookup; a null
				// session or a zero count hides the badge.
				ChatSession session = XMPPChatManager.getInstance().getSession(NumberUtils.toAccountId(accountInfo.getAccountId()), help.accountID, help.entityID);
				if(session != null && session.mSessionNewMsgCount > 0){
					chatBadgeText.setText(""+session.mSessionNewMsgCount);
				}else{
					chatBadgeText.setVisibility(View.INVISIBLE);
				}

				chatIcon.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						if(listener != null){
							listener.onItemAction("chat", help, getPosition());
						}
					}			
				});
		}
	}
	/**
	 * The numeric code is compared as text, so 3 becomes "3" and selects the drawable named
	 * t_ichousekeeping; any code outside 1 to 9 leaves the image unchanged.
	 */
	public void setCategoryIcon(final HelpInfo help){
        String categoryCode = ""+help.helpCategoryCode;
        if (categoryCode.equals("1"))
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_iccodeand));
        else if (categoryCode.equals("2"))
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icdo_sth_for_sb));
        else if (categoryCode.equals("3"))
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_ichousekeeping));
        else if (categoryCode.equals("4"))
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icprivatetutor));
        else if (categoryCode.equals("5"))
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_imaintenance));
        else if (categoryCode.equals("6"))
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_ichandling));
        else if (categoryCode.equals("7"))
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icthe_rescue));
        else if (categoryCode.equals("8"))
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icinquiries));
        else if (categoryCode.equals("9"))
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icother));
	}
	
	/**
	 * Starts the slideshow activity with the full URL list, the start index and a localized title
	 * as extras.
	 */
	private void showImages(Context context, int position,ArrayList<String> images){
		Intent intent = new Intent(context, ImageSlideShowActivity.class);  
		intent.putExtra("images",    images);  
		intent.putExtra("currentPosition", position);
		intent.putExtra("title", context.getResources().getString(R.string.help_images));
		context.startActivity(intent);
	}

	/**
	 * A null handle does nothing; otherwise the stream is copied to a new ".spx" temp file in the
	 * app cache directory and the player is given that file's absolute path together with the
	 * handler for its finish message.
	 */
	private void playSound(AudioHandle audio) throws Exception{
		if(audio !=null){
			File soundFile = File.createTempFile("tmpSound", ".spx", StorageUtils.getCacheDir(activity));
		    FileOutputStream out = new FileOutputStream(soundFile);
			try {
				AudioStreamWriter.copy(audio.getInputStream(), out);
			} finally {
				// Both the file stream and the cache handle are closed even if the copy throws;
				// the exception still propagates, so play is not reached after a failed copy.
				out.close();
				audio.close();
			}
			AudioPlayer.getInstance().play(soundFile.getAbsolutePath(),handler);
		}
	}
	
	/**
	 * Clicking acts as a toggle: if anything is playing it only stops, otherwise it cancels any
	 * pending download and starts playback of this url.
	 */
	private void playAudio(final String url){
		if(AudioPlayer.getInstance().isPlaying()){
			AudioPlayer.getInstance().stop();
		}else{
			if(downloader != null){
				downloader.cancel();
				downloader = null;
			}
			
			final String sanitizedUrl;
			// A value starting with "http:" is used as is; any other value is appended as the
			// audio query parameter to the download path on the host returned by HttpDataManager.
			if(!url.startsWith("http:")){
				sanitizedUrl = com.wn.wnbase.managers.HttpDataManager.host("http://image.example") + "/app/apiv1/audio/download?audio="+ url;
			}else{
				sanitizedUrl = url;
			}
			
			// play from the cache when available, otherwise download first
			try {
					// A cache hit plays at once and returns; any exception from the cache or from
					// playSound ends the click silently without downloading.
					AudioHandle act =  	   WNBaseApplication.getInstance().diskCache.get(sanitizedUrl);
					if(act != null){
						playSound(act);
						return;
					}
			} catch (Exception e) {
				return;
			}
			
			// The cache key and the download target are both the sanitized URL, so after a
			// successful download the same key is read back from the disk cache and played;
			// failures are dropped.
			downloader = new FileDownloader(sanitizedUrl, sanitizedUrl, new FileDownloader.DownloadListener() {
				
				@Override
				public void onDownloadFinished(boolean success, String url) {
					if(success){	
						try {
								AudioHandle act =  	    WNBaseApplication.getInstance().diskCache.get(url);
								playSound(act);
						} catch (Exception e) {
							
						}

					}
				}
			});
			downloader.start();
		}
	}
	
	
	public static interface HelperActionListener{
		public void onItemAction(String action, HelpInfo help, int position);
	}
	
}
