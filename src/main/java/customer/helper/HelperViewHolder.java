/*
 * Binds one help-request record (HelpInfo) into a list row and connects the row's controls to
 * callbacks, activities and audio playback. The constructor looks up every child view once. bind
 * then fills those views from a HelpInfo, and chooses what is visible from the poster's identity,
 * the session's notification flags, the item's status and its attachments. Taps on the avatar,
 * name, grab button and chat icon go back through ActionListener with the position stored by the
 * latest bind. Address and image taps start the map and slideshow activities directly. Audio taps
 * fetch a clip from the disk cache or download it, copy it into a temporary file and hand it to
 * the shared AudioPlayer, whose finish message the holder's handler turns into a stop.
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

import com.wn.wnbase.activities.HelperMapActivity;
import com.wn.wnbase.activities.ImageSlideShowActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HelperManager;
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
import customer.chat.ChatSession;
import customer.entity.AccountInfo;
import customer.help.HelpInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.io.AudioStreamWriter;
import customer.state.ImageUrlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Holds references for one inflated row so it can be rebound to different items without searching
 * the view tree again; position, helper and audioTask change as the row is reused.
 */
public class HelperViewHolder {

    View itemView;
    private Activity activity;

    private HelpInfo helper;
    /**
     * Adapter position from the latest bind. Click handlers read it through getPosition when
     * tapped, so callbacks report the row's current slot.
     */
    private int position;
    private ImageView avatarImage;
    private TextView badgeMsg;
    private TextView userName;
    private TextView publishTime;
    private RelativeLayout userInfoPanel;
    private TextView contentView;
    private TextView addressView;
    private LinearLayout addressContainer;
    private View divider1;
    private View divider5;
    private TextView categoryView;
    private TextView replyCountView;
    private TextView statusView;
    private TextView distanceView;
    private RelativeLayout distancePanel;
    private ImageView adoptIcon;
    private TextView coinPrizeView;
    private ImageView workImages;
    private ImageView workAudio;
    private ImageView chatIcon;
    private TextView chatBadge;
    private TextView acquireButton;

    private PrettyTime prettyTime = new PrettyTime();
    private ImageView categoryIcon;
    DisplayImageOptions avatarOptions;
    DisplayImageOptions imageOptions;
    private ActionListener listener;
    /**
     * Download in progress for this row, if any. playAudio cancels it before starting another, so
     * each holder runs at most one download at a time.
     */
    private FileDownloader audioTask;
    private Handler handler;
    private boolean enableBadge;
    private boolean hasFooter;

    public HelperViewHolder(Activity context, boolean enableBadge, boolean hasFooter, View itemView, DisplayImageOptions avatarOptions, DisplayImageOptions imageOptions, ActionListener listener) {
        this.activity = context;
        this.itemView = itemView;
        this.enableBadge = enableBadge;
        this.hasFooter = hasFooter;
        avatarImage = (ImageView) itemView.findViewById(R.id.avatar_image);
        badgeMsg = (TextView) itemView.findViewById(R.id.badge_helper_msg);
        userName = (TextView) itemView.findViewById(R.id.user_name);
        publishTime = (TextView) itemView.findViewById(R.id.helper_publish_time);
        userInfoPanel = (RelativeLayout) itemView.findViewById(R.id.user_info_panel);
        contentView = (TextView) itemView.findViewById(R.id.helper_content);
        addressView = (TextView) itemView.findViewById(R.id.helper_address);
        addressContainer = (LinearLayout) itemView.findViewById(R.id.helper_address_container);
        divider1 = itemView.findViewById(R.id.divider1);
        divider5 = itemView.findViewById(R.id.divider5);
        distancePanel = (RelativeLayout) itemView.findViewById(R.id.distance_panel);
        categoryView = (TextView) itemView.findViewById(R.id.helper_category);

        replyCountView = (TextView) itemView.findViewById(R.id.total_reply_count);
        statusView = (TextView) itemView.findViewById(R.id.helper_status);
        distanceView = (TextView) itemView.findViewById(R.id.distance_caption);
        adoptIcon = (ImageView) itemView.findViewById(R.id.adopt_icon);
        coinPrizeView = (TextView) itemView.findViewById(R.id.coin_prize_amount);
        workImages = (ImageView) itemView.findViewById(R.id.work_images);
        workAudio = (ImageView) itemView.findViewById(R.id.work_audio);
        chatIcon = (ImageView) itemView.findViewById(R.id.icon_chat);
        chatBadge = (TextView) itemView.findViewById(R.id.chat_badge);
        acquireButton = (TextView) itemView.findViewById(R.id.acquire_work_button);
        categoryIcon = (ImageView) itemView.findViewById(R.id.helper_category_image);
        this.avatarOptions = avatarOptions;
        this.imageOptions = imageOptions;
        this.listener = listener;
        // Receives AudioPlayer's messages for clips started from this row. On PLAYBACK_FINISHED it
        // stops the shared player; it ignores every other message code.
        this.handler = new Handler() {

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

    public int getPosition() {
        return position;
    }

    /**
     * Turns the stored image paths into full URLs with ImageUrlHelper.toFullUrl and keeps their
     * order, so entry i of the result matches entry i of the array; an empty array yields an empty
     * list.
     */
    private ArrayList<String> toDecodedList(String[] earlyFullUrls) {
        ArrayList<String> fullUrlsAfter = new ArrayList<String>();
        for (int index = 0; index < earlyFullUrls.length; index++) {
            String fullUrl = earlyFullUrls[index];
            fullUrlsAfter.add(index, ImageUrlHelper.toFullUrl(fullUrl));
        }
        return fullUrlsAfter;
    }

    /**
     * Writes the item's values into the row and stores the item and position for later clicks. The
     * enableBadge argument, not the constructor's flag, decides the message badge. The publish
     * time is helpLastUpdateTime in seconds multiplied by 1000L, so the product is computed as a
     * long: 1,500,000,000 seconds becomes 1,500,000,000,000 milliseconds, which PrettyTime then
     * renders relative to now.
     */
    public void bind(final HelperManager helperManager, final HelpInfo help, int position, boolean enableBadge) {

        this.position = position;
        this.helper = help;

        // category
        categoryView.setText(helperManager.getHelperCategoryName(help.helpCategoryCode));

        // 已有几人抢
        String replyDesc = String.format("已有%d人抢", help.helpAnswerCount);
        // The count comes from helpAnswerCount through %d, so a count of 5 puts 5 in place of the
        // placeholder.
        replyCountView.setText(replyDesc);

        // author avatar
        if (help.accountID > 0) {
            // Author details are shown only for a positive accountID. With no account the whole
            // user panel is hidden and no profile click handlers are set.
            userInfoPanel.setVisibility(View.VISIBLE);
            final String avatarUrl = ImageUrlHelper.avatarUrl(help.accountID);
            ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, avatarOptions);
            // The current user is labelled with the "me" string. Otherwise a positive entityID
            // marks a post by a business entity, shown as its entity name with a marker, and
            // anything else shows the personal user name.
            if (UserAccountManager.isCurrentUser(help.accountID, help.entityID)) {
                userName.setText(activity.getString(R.string.me));
            } else {
                if (help.entityID > 0) {
                    userName.setText(help.entityName + "(商)");

                } else {
                    userName.setText(help.userName);
                }

            }
            // The message badge shows only when the argument allows badges, the item has unread
            // messages and the account settings permit them. Do-not-disturb flag 0 with
            // helper-update flag 1 always shows it. Flag 2 with update flag 1 shows it outside
            // night mode as reported by DateUtil. Every other combination hides it. Example: count
            // 3 with flags 2 and 1 in daytime gives a badge reading "3".
            if (enableBadge) {
                if (help.getHelperMsgCount() > 0) {
                    if (AppSession.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 0) {// 不屏蔽新消息
                        if (AppSession.getInstance().getAccountInfo().getNewMsgHelperUpdateFlag() == 1) {
                            badgeMsg.setVisibility(View.VISIBLE);
                            badgeMsg.setText(help.getHelperMsgCount() + "");
                        } else {
                            badgeMsg.setVisibility(View.GONE);
                        }
                    } else if (AppSession.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 2) {// 夜间不接收新消息服务
                        if (AppSession.getInstance().getAccountInfo().getNewMsgHelperUpdateFlag() == 1) {
                            if (!"night".equalsIgnoreCase(DateUtil.getDayNightMode())) {
                                badgeMsg.setVisibility(View.VISIBLE);
                                badgeMsg.setText(help.getHelperMsgCount() + "");
                            } else {
                                badgeMsg.setVisibility(View.GONE);
                            }
                        } else {
                            badgeMsg.setVisibility(View.GONE);
                        }
                    } else {
                        badgeMsg.setVisibility(View.GONE);
                    }

                } else {
                    badgeMsg.setVisibility(View.GONE);
                }

            } else {
                badgeMsg.setVisibility(View.GONE);
            }

            // Both the avatar and the name report "profile"; the position is read when tapped, not
            // when bound.
            avatarImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAction("profile", help, getPosition());
                }
            });
            userName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAction("profile", help, getPosition());
                }
            });

        } else {
            userInfoPanel.setVisibility(View.GONE);
        }
        // published moment
        publishTime.setText(prettyTime.format(DateUtil.millisToDate(help.helpLastUpdateTime * 1000L)));

        // work content
        contentView.setText(help.helpContent.contentText);

        // location
        if (UserAccountManager.isCurrentUser(help.accountID, help.entityID) || help.helpContent.helpAddress.displayed > 0) {
            // The city followed by the street address is shown to the poster, or to anyone when
            // the poster chose to display it. Everyone else sees a notice that the location is
            // hidden.
            addressView.setText("派活位置:" + help.helpContent.helpAddress.city + help.helpContent.helpAddress.address);
        } else {
            addressView.setText("派活用户选择隐藏派活位置");
        }

        // coin prize
        coinPrizeView.setText("悬赏" + help.helpCoinPrize + "个");

        // The map opens with picking, marking, current-location focus and header all turned off,
        // at the item's coordinates. The item passed along is read from the helper field at tap
        // time, and that field holds the latest bound item.
        addressContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, HelperMapActivity.class);
                intent.putExtra("picking_location", false);
                intent.putExtra("mark", false);
                intent.putExtra("focus_on_current_location", false);
                intent.putExtra("header", false);
                intent.putExtra("lat", help.helpContent.helpAddress.lat);
                intent.putExtra("lng", help.helpContent.helpAddress.lng);
                intent.putExtra("country", help.helpContent.helpAddress.country);
                intent.putExtra("helper", helper);
                activity.startActivity(intent);
            }
        });
        // The first divider follows only the display flag, not whether the viewer is the poster.
        if (help.helpContent.helpAddress.displayed > 0) {
            divider1.setVisibility(View.VISIBLE);
        } else {
            divider1.setVisibility(View.GONE);
        }
        // The distance panel and its divider are hidden when isAccountOwner reports true for the
        // poster. Otherwise an empty distance is set INVISIBLE, so it keeps its space in the
        // panel.
        if (UserAccountManager.isAccountOwner(help.accountID, help.entityID)) {
            distancePanel.setVisibility(View.GONE);
            divider5.setVisibility(View.GONE);
        } else {
            distancePanel.setVisibility(View.VISIBLE);
            divider5.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(help.helpDistance)) {
                distanceView.setVisibility(View.INVISIBLE);
            } else {
                distanceView.setVisibility(View.VISIBLE);
                distanceView.setText(help.helpDistance);
            }
        }

        // work
        statusView.setText(help.getHelpStatusDesc(activity, help));
        // The icon is chosen from the category code once the status text is set.
        setCategoryIcon(help);

        // The image button opens the slideshow at the first image with all of the item's images.
        // With no images it stays INVISIBLE and keeps its place in the row.
        if (help.helpContent.images != null && help.helpContent.images.length > 0) {
            workImages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImageSlideShow(activity, 0, toDecodedList(help.helpContent.images));
                }
            });
            workImages.setVisibility(View.VISIBLE);
        } else {
            workImages.setVisibility(View.INVISIBLE);
        }

        // Only the first audio attachment can be played from the row. Its file value is captured
        // now and passed to playAudio on tap.
        if (help.helpContent.contentAudios != null && help.helpContent.contentAudios.length > 0) {
            final String audioFile = help.helpContent.contentAudios[0].file;
            workAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudio(audioFile);
                }
            });
            workAudio.setVisibility(View.VISIBLE);
        } else {
            workAudio.setVisibility(View.INVISIBLE);
        }

        // 抢单按钮只有在助人状态小于2，接单人数不足3人，不是自己发布的，尚未抢单，才显示"抢单"
        if (help.helpStatus < 2 && help.workersCount < 3 && !UserAccountManager.isCurrentUser(help.accountID, help.entityID)
                && NumberUtils.parseInt(help.helpHasGrabbed) <= 0) {
            // The grab button reports "reply" to the listener. Example: status 1, two workers,
            // another user's post and a helpHasGrabbed of "0" show it; status 2 or three workers
            // hide it. NumberUtils.parseInt turns the stored grab flag into a number for the
            // comparison.
            acquireButton.setVisibility(View.VISIBLE);
            acquireButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAction("reply", help, getPosition());
                }
            });
        } else {
            acquireButton.setVisibility(View.INVISIBLE);
        }

        // adopted
        if (help.helpStatus >= 2 && help.helpStatus <= 4) {
            // Statuses 2 through 4 inclusive mark the request as adopted. Status 3 shows the icon;
            // status 1 or 5 hides it.
            adoptIcon.setVisibility(View.VISIBLE);
        } else {
            adoptIcon.setVisibility(View.INVISIBLE);
        }

        // 是否发布人
        if (UserAccountManager.isAccountOwner(helper.accountID, helper.entityID)) {
            // This check uses the helper field, which bind set to help above, so it sees the same
            // item. The poster gets no chat controls. Anyone else gets the chat icon, and the
            // badge is decided below.
            chatIcon.setVisibility(View.INVISIBLE);
            chatBadge.setVisibility(View.INVISIBLE);
        } else {
            chatIcon.setVisibility(View.VISIBLE);
            chatBadge.setVisibility(View.VISIBLE);

            // The chat session is looked up by the logged-in account's id, parsed from its string
            // form, together with the poster's account and entity ids. Its unread count is shown
            // when positive and the poster is not the current user.
            AccountInfo accountInfo = AppSession.getInstance().getAccountInfo();
            ChatSession chatSession = XMPPChatManager.getInstance().getSession(NumberUtils.parseInt(accountInfo.getAccountId()), help.accountID, help.entityID);
            if (chatSession != null && chatSession.mSessionNewMsgCount > 0 && !UserAccountManager.isCurrentUser(help.accountID, help.entityID)) {
                chatBadge.setText(chatSession.mSessionNewMsgCount + "");
                chatBadge.setVisibility(View.VISIBLE);
            } else {
                chatBadge.setVisibility(View.INVISIBLE);
            }

            // Tapping chat reports "chat" with the row's current position.
            chatIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAction("chat", help, getPosition());
                }
            });
        }

    }

    /**
     * Maps category codes 1 through 9 to their drawables by comparing the code's decimal string.
     * Any other code leaves the ImageView's current drawable in place.
     */
    @SuppressWarnings("deprecation")
    public void setCategoryIcon(HelpInfo help) {
        String category = help.helpCategoryCode + "";
        if (category.equals("1")) {
            categoryIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_iccodeand));
        } else if (category.equals("2")) {
            categoryIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icdo_sth_for_sb));
        } else if (category.equals("3")) {
            categoryIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_ichousekeeping));
        } else if (category.equals("4")) {
            categoryIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icprivatetutor));
        } else if (category.equals("5")) {
            categoryIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_imaintenance));
        } else if (category.equals("6")) {
            categoryIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_ichandling));
        } else if (category.equals("7")) {
            categoryIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icthe_rescue));
        } else if (category.equals("8")) {
            categoryIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icinquiries));
        } else if (category.equals("9")) {
            categoryIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icother));
        }
    }

    /**
     * Starts ImageSlideShowActivity with the URL list, the starting index and a title from
     * resources; bind always passes index 0.
     */
    private void openImageSlideShow(Context context, int pos, ArrayList<String> images) {
        Intent intent = new Intent(context, ImageSlideShowActivity.class);
        intent.putExtra("images", images);
        intent.putExtra("currentPosition", pos);
        intent.putExtra("title", context.getResources().getString(R.string.help_images));
        context.startActivity(intent);
    }

    /**
     * Copies a cached audio stream into a new temporary .spx file under the app cache directory,
     * then plays that file with this holder's handler receiving playback messages. Finally blocks
     * close the output stream and release the handle even when the copy throws, and the exception
     * still reaches the caller. A null handle does nothing.
     */
    private void playAudioStream(AudioLoader.AudioHandle stream) throws Exception {
        if (stream != null) {
            File tmpFile = File.createTempFile("tmpSound", ".spx", StorageUtils.getCacheDir(activity));
            try {
                FileOutputStream fos = new FileOutputStream(tmpFile);
                try {
                    AudioStreamWriter.write(stream.getStream(), fos);
                } finally {
                    fos.close();
                }
            } finally {
                stream.release();
            }
            AudioPlayer.getInstance().play(tmpFile.getAbsolutePath(), handler);
        }
    }

    /**
     * A tap while AudioPlayer is playing only stops it, whichever clip was playing. Otherwise it
     * cancels this row's pending download and plays the requested clip. A value starting with
     * "http:" is used as the URL as it is; any other value is appended as the audio parameter of
     * the download endpoint. A disk-cache hit plays at once. An exception during the lookup or
     * playback ends the call with nothing played.
     */
    private void playAudio(final String audioFile) {

        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        } else {

            if (audioTask != null) {
                audioTask.cancel();
                audioTask = null;
            }

            String url = audioFile;
            if (!url.startsWith("http:")) {
                url = com.wn.wnbase.managers.HttpDataManager.host("http://media.example") + "/app/apiv1/audio/download?audio=" + audioFile;
            }

            try {
                AudioLoader.AudioHandle stream = WNBaseApplication.getInstance().diskCache.get(url);
                if (stream != null) {
                    playAudioStream(stream);
                    return;
                }

            } catch (Exception e) {
                return;
            }
            // On a cache miss the file is downloaded with the URL as both source and key. It is
            // then read back from the disk cache by the source the downloader reports, and played.
            // A failed download or a playback exception is ignored.
            audioTask = new FileDownloader(url, url, new FileDownloader.DownloadListener() {

                @Override
                public void onDownloadFinished(boolean successful, String source) {
                    if (successful) {
                        try {
                            AudioLoader.AudioHandle stream = WNBaseApplication.getInstance().diskCache.get(source);
                            playAudioStream(stream);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            audioTask.start();
        }

    }

    /**
     * Callback for the row's taps; it receives the action name, the bound item and the position
     * from getPosition.
     */
    public interface ActionListener {
        /**
         * @param action
         *            "chat" or "profile" or "reply"
         */
        void onAction(String action, HelpInfo help, int position);
    }

}
