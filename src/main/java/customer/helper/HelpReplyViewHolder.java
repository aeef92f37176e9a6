/*
 * Shows one reply to a help request inside a list row and sends the row's taps either to the
 * caller's ReplyActionListener as named actions or handles them here. Handled here are opening a
 * map, opening an image slideshow, showing a confirmation dialog and playing the reply's first
 * audio clip. The constructor looks up the child views once, and bind is called for each row; bind
 * sets the visibility of each optional control on every call, so a recycled view does not keep an
 * earlier answer's controls. Audio is read from the disk cache first and downloaded only on a
 * miss. The fileDownloader field lets a later tap cancel a pending download, and the handler stops
 * the shared AudioPlayer when it reports that playback finished.
 */
package customer.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.wnbase.activities.CustomLocationMapActivity;
import com.wn.wnbase.activities.ImageSlideShowActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.AudioLoader;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.FileDownloader;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.StorageUtils;

import customer.account.AppSession;
import customer.audio.AudioPlayer;
import customer.chat.ChatSession;
import customer.entity.AccountInfo;
import customer.help.AnswerInfo;
import customer.help.HelpInfo;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.io.AudioStreamWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class HelpReplyViewHolder {
    private Activity activity;
    private ImageView avatarView;
    private TextView userNameView;
    private TextView replyTimeView;
    private TextView replyContentView;
    private TextView replyAddressView;
    private LinearLayout replyAddressContainer;
    private TextView distanceView;
    private TextView assignButton;
    private TextView assignedToMeView;
    private ImageView workImagesView;
    private ImageView workAudioView;
    private ImageView chatIconView;
    private TextView chatBadgeView;
    private TextView finishButton;

    DisplayImageOptions avatarOptions;
    DisplayImageOptions replyImageOptions;
    private ReplyActionListener actionListener;
    /**
     * PrettyTime turns the reply's update time into relative text, such as a number of minutes
     * ago, instead of a fixed date.
     */
    private PrettyTime timeFormatter = new PrettyTime();
    private AnswerInfo answer;
    /**
     * Holds the download currently in progress, or null; playAudio cancels it before starting
     * another one.
     */
    private FileDownloader fileDownloader;
    /**
     * Passed to AudioPlayer.play so playback-finished messages come back here; it is bound to the
     * Looper of the thread that builds the holder.
     */
    private Handler handler;
    /**
     * Receives "assign", "profile", "chat" or "finish" together with the answer and the list
     * position captured when the row was bound.
     */
    public interface ReplyActionListener{
        void onAction(String actionName, AnswerInfo answer, int position);
    }

    /**
     * The view must contain every id looked up below, or bind fails when it touches the missing
     * view.
     */
    public HelpReplyViewHolder(Activity activity, View view,
                               DisplayImageOptions avatarOptions,
                               DisplayImageOptions replyImageOptions,
                               ReplyActionListener actionListener) {
        this.activity = activity;
        avatarView = (ImageView) view.findViewById(R.id.avatar_image);
        userNameView = (TextView) view.findViewById(R.id.user_name);
        replyTimeView = (TextView) view.findViewById(R.id.helper_reply_time);
        replyContentView = (TextView) view.findViewById(R.id.reply_content);
        replyAddressView = (TextView) view.findViewById(R.id.reply_address);
        replyAddressContainer = (LinearLayout) view.findViewById(R.id.replay_address_container);
        distanceView = (TextView) view.findViewById(R.id.distance_caption);

        assignButton = (TextView) view.findViewById(R.id.assign_button);
        assignedToMeView = (TextView) view.findViewById(R.id.assigned_to_me);
        workImagesView = (ImageView) view.findViewById(R.id.work_images);
        workAudioView = (ImageView) view.findViewById(R.id.work_audio);

        chatIconView = (ImageView) view.findViewById(R.id.icon_chat);
        chatBadgeView = (TextView) view.findViewById(R.id.chat_badge);

        finishButton = (TextView) view.findViewById(R.id.finish_button);

        this.avatarOptions = avatarOptions;
        this.replyImageOptions = replyImageOptions;

        this.actionListener = actionListener;
        // A Handler made without a Looper argument uses the current thread's Looper, so the holder
        // must be built on a thread that has one, such as the UI thread.
        this.handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    // Stopping here returns the player to not playing, so the next tap in
                    // playAudio starts a new clip instead of only stopping.
                    case AudioPlayer.PLAYBACK_FINISHED:
                        AudioPlayer.getInstance().stop();
                        break;

                    default:
                        break;

                }
            }
        };
    }

    /**
     * Expects answer.answerContent, its helpAddress and helpInfo.helpContent.helpAddress to be
     * non-null; the other fields are read without checks.
     */
    public void bind(final AnswerInfo answer, final HelpInfo helpInfo, boolean isBusy, final int position) {
        this.answer = answer;
        // The name is chosen in this order: the current user's own reply gets a fixed label; a
        // reply with entityID above 0 shows entityName with a suffix; any other reply shows
        // answerUserName. For example, another user's reply with entityID 5 takes the second
        // branch.
        if(UserAccountManager.isCurrentUser(answer.answerAccountID, answer.entityID)) {
            userNameView.setText("我");
        }else if(answer.entityID > 0) {
            userNameView.setText(answer.entityName + "(商)");
        }else {
            userNameView.setText(answer.answerUserName);
        }

        // answerLastUpdateTime is in seconds, and the long literal keeps the product in long
        // arithmetic; for example, 1700000000 s becomes 1700000000000 ms.
        Date answerTime = DateUtil.millisToDate(1000L * answer.answerLastUpdateTime);
        replyTimeView.setText(timeFormatter.format(answerTime));
        replyContentView.setText(answer.answerContent.contentText);

        // The hidden-location text is used only for another user's reply whose displayed flag is 0
        // or less; otherwise city and address are joined with no separator.
        if(!UserAccountManager.isCurrentUser(answer.answerAccountID,answer.entityID) &&  answer.answerContent.helpAddress.displayed<=0) {
            replyAddressView.setText("抢活用户选择隐藏其位置");
        }else {
            replyAddressView.setText("抢活位置:" + helpInfo.helpContent.helpAddress.city  + helpInfo.helpContent.helpAddress.address );
        }
        // TextUtils.isEmpty covers both null and "", and clearing the text keeps a recycled row
        // from showing an old distance.
        if (TextUtils.isEmpty(answer.answerDistance)) {
            distanceView.setText("");
        } else {
            distanceView.setText(answer.answerDistance);
        }

        // Opens the map activity at the answer's own lat, lng and country, with the picking, mark
        // and header flags set as shown.
        replyAddressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CustomLocationMapActivity.class);
                intent.putExtra("picking_location", false);
                intent.putExtra("mark", true);
                intent.putExtra("header", false);
                intent.putExtra("lat", answer.answerContent.helpAddress.lat);
                intent.putExtra("lng", answer.answerContent.helpAddress.lng);
                intent.putExtra("country", answer.answerContent.helpAddress.country);
                activity.startActivity(intent);
            }
        });

        // Starts from a known state: finish and assign are GONE and the assigned label is
        // INVISIBLE but still takes space. The branches below only turn these controls on.
        finishButton.setVisibility(View.GONE);
        assignButton.setVisibility(View.GONE);
        assignedToMeView.setVisibility(View.INVISIBLE);
        // For an accepted reply, the owner of the help request sees the finish button only while
        // helpStatus is 2. Every viewer sees the assigned label, worded by whether the reply is
        // the current user's.
        if (answer.answerIsAccept > 0) {
            if(UserAccountManager.isCurrentUser(helpInfo.accountID, helpInfo.entityID)) {
                if(helpInfo.helpStatus == 2) {
                    finishButton.setVisibility(View.VISIBLE);
                }
                assignButton.setVisibility(View.GONE);
            }
            assignedToMeView.setVisibility(View.VISIBLE);
            if(UserAccountManager.isCurrentUser(answer.answerAccountID, answer.entityID)) {
                assignedToMeView.setText("已指派给我");
            }else {
                assignedToMeView.setText("已指派给该用户");
            }
        } else if (UserAccountManager.isCurrentUser(helpInfo.accountID, helpInfo.entityID) && helpInfo.helpStatus == 1) {
                // Reached only for a reply that is not accepted, when the current user owns the
                // help request and helpStatus is 1.
                assignButton.setVisibility(View.VISIBLE);
                assignButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null)
                            actionListener.onAction("assign", answer, position);
                    }
                });
        }

        // The address row is hidden for the current user's own reply and shown for every other
        // reply.
        if(!UserAccountManager.isCurrentUser(answer.answerAccountID, answer.entityID)) {
            replyAddressContainer.setVisibility(View.VISIBLE);
        }else {
            replyAddressContainer.setVisibility(View.GONE);
        }

        // The avatar is looked up by the answer's account id, and tapping either the avatar or the
        // name reports "profile".
        String avatarUrl = ImageUrlHelper.getAvatarUrl(answer.answerAccountID);
        ImageLoader.getInstance().displayImage(avatarUrl, avatarView, avatarOptions);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null)
                    actionListener.onAction("profile", answer, position);
            }
        });
        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null)
                    actionListener.onAction("profile", answer, position);
            }
        });

        // A null or empty image array hides the icon as INVISIBLE; a tap opens the slideshow at
        // index 0 with every path turned into a full URL.
        if (answer.answerContent.images != null && answer.answerContent.images.length > 0) {
            workImagesView.setVisibility(View.VISIBLE);
            workImagesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImageSlideShow(activity, 0, buildImageUrls(answer.answerContent.images));
                }
            });
        } else {
            workImagesView.setVisibility(View.INVISIBLE);
        }

        // Only the first audio entry is offered, and its file value is captured now for the click
        // handler.
        if (answer.answerContent.contentAudios != null && answer.answerContent.contentAudios.length > 0) {
            final String file = answer.answerContent.contentAudios[0].file;
            workAudioView.setVisibility(View.VISIBLE);
            workAudioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudio(file);
                }
            });
        } else {
            workAudioView.setVisibility(View.INVISIBLE);
        }

        // Uses isAccountOwner rather than isCurrentUser. The badge shows the unread count of the
        // chat session keyed by the current account id, parsed to int, plus the answer's account
        // and entity; no session or a count of 0 hides it.
        if (!UserAccountManager.isAccountOwner(answer.answerAccountID, answer.entityID)) {
            chatIconView.setVisibility(View.VISIBLE);
            chatBadgeView.setVisibility(View.VISIBLE);
            AccountInfo ac = AppSession.getInstance().getAccountInfo();
            ChatSession cs = XMPPChatManager.getInstance().getSession(
                    NumberUtils.toInt(ac.getAccountId()), answer.answerAccountID, answer.entityID);
            if (cs != null && cs.mSessionNewMsgCount > 0)
                chatBadgeView.setText("" + cs.mSessionNewMsgCount);
            else
                chatBadgeView.setVisibility(View.INVISIBLE);

            chatIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null)
                        actionListener.onAction("chat", answer, position);
                }
            });
        } else {
            chatIconView.setVisibility(View.INVISIBLE);
            chatBadgeView.setVisibility(View.INVISIBLE);
        }

        // The listener is set every time, but the button is visible only under the accepted-reply
        // rule above; a tap asks for confirmation before "finish" is reported.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog(answer, position);
            }
        });
    }

    private void showConfirmDialog(final AnswerInfo answer, final int position) {
        final Dialog dialog = new Dialog(activity);

        dialog.getWindow();
        // Android requires window features to be requested before setContentView, so this order
        // must be kept.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);

        dialog.setTitle("");
        dialog.show();

        TextView dialog_title = (TextView) dialog.findViewById(R.id.text_title);
        dialog_title.setText("确认");

        TextView body = (TextView) dialog.findViewById(R.id.text);
        // The body asks the requester to confirm the work is done and that the reward will be
        // paid.
        body.setText("您是否确认活已完成并打算支付赏金？如果确认活已完成，请点击\"确认\"按钮，赏金将会被支付，否则请按\"取消\"按钮。");

        TextView button1 = (TextView) dialog.findViewById(R.id.button1);
        button1.setText(activity.getString(R.string.cancel));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView button2 = (TextView) dialog.findViewById(R.id.button2);
        button2.setText(activity.getString(R.string.confirm));
        // Confirm dismisses the dialog and then reports "finish"; cancel only dismisses it, so no
        // action is sent.
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (actionListener != null)
                    actionListener.onAction("finish", answer, position);
            }
        });
        dialog.show();
    }

    /**
     * Keeps the input order: add(i, ...) on a list of size i appends, so ["a.jpg", "b.jpg"]
     * becomes [full URL of a, full URL of b].
     */
    private ArrayList<String> buildImageUrls(String[] strings) {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < strings.length; i++) {
            String imageUrl = strings[i];
            result.add(i, ImageUrlHelper.toFullUrl(imageUrl));
        }
        return result;
    }


    /**
     * The slideshow activity reads the "images", "currentPosition" and "title" extras.
     */
    private void openImageSlideShow(Context context, int index, ArrayList<String> urls) {
        Intent intent = new Intent(context, ImageSlideShowActivity.class);
        intent.putExtra("images", urls);
        intent.putExtra("currentPosition", index);
        intent.putExtra("title", context.getResources().getString(R.string.help_images));
        context.startActivity(intent);
    }

    // Copies the cached audio into a temp file and plays it.
    private void playAudioStream(AudioLoader.AudioHandle handle) throws Exception {
        // A null handle does nothing. The finally block closes the output file and the handle even
        // if the copy throws, and playback starts only after a complete copy. Exceptions propagate
        // to playAudio.
        if (handle != null) {
            File f = File.createTempFile("tmpSound", ".spx", StorageUtils.getCacheDirectory(activity));
            FileOutputStream fos = new FileOutputStream(f);
            try {
                AudioStreamWriter.write(handle.getInputStream(), fos);
            } finally {
                fos.close();
                handle.close();
            }
            // The handler is passed so the finished message can stop the player.
            AudioPlayer.getInstance().play(f.getAbsolutePath(), handler);
        }
    }

    /**
     * Acts as a toggle: a tap while audio is playing only stops it; otherwise any pending download
     * is cancelled and this clip is loaded.
     */
    private void playAudio(final String file) {
        if(AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        }else {
            if(fileDownloader != null) {
                fileDownloader.cancel();
                fileDownloader = null;
            }
            String url = file;
            // A value not starting with "http:" is treated as an audio name and expanded into a
            // download URL on the configured host.
            if(!file.startsWith("http:")) {
                url = com.wn.wnbase.managers.HttpDataManager.host("http://audio.example") + "/apiv1/audio/download?audio=" + file;
            }
            try {
                // On a cache hit the clip plays at once and the method returns. An exception from
                // the lookup or playback ends the call without falling back to a download.
                final AudioLoader.AudioHandle handle = WNBaseApplication.getInstance().diskCache.get(url);
                if(handle != null ){
                    playAudioStream(handle);
                    return;
                }
            } catch (Exception e) {
                return;
            }

            // The URL serves as both source and cache key. On success the cache is read again by
            // key and played; a failed download or a thrown exception plays nothing.
            fileDownloader = new FileDownloader(url, url, new FileDownloader.DownloadListener() {

                @Override
                public void onDownloadFinished(boolean success, String key) {
                    if (success) {
                        try {
                            final AudioLoader.AudioHandle handle = WNBaseApplication.getInstance().diskCache.get(key);
                            playAudioStream(handle);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            fileDownloader.start();
        }
    }
}
