/*
 * Base view holder for one chat row. It finds the avatar, time, container and error views shared
 * by all rows, and subclasses inflate their own content into messageContainer. bindMessage moves
 * the holder's observer registration from the previous message to the new one, then refreshes the
 * error mark, avatar and relative time on the UI thread. When the bound ChatMessage notifies its
 * observers, update runs updateErrorLabel again on the UI thread; subclasses override that method
 * to show extra state.
 */
package customer.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.util.ViewUtils;

import customer.chat.ChatMessage;
import customer.chat.ChatMessage.MessageState;
import com.wn.customer.R;

import java.util.Observable;
import java.util.Observer;

import org.ocpsoft.prettytime.PrettyTime;

@SuppressWarnings("deprecation")
public class ChatMessageHolder implements Observer {

	protected ChatMessage message;

	private PrettyTime timeFormatter = new PrettyTime();

	protected ChattingActivity activity;

	protected ImageView avatarView;
	protected ImageView ladderLabel;
	protected TextView timeLabel;
	protected ImageLoader  imageLoader;
	/**
	 * Default options for content images: the emptydate drawable while loading or for an empty
	 * URI, memory and disk caching, and corners rounded by 8.
	 */
	protected DisplayImageOptions  displayOptions;
	protected RelativeLayout messageContainer;
	protected LinearLayout messagePanel;
	protected ImageView errorLabel; // Visible when the message failed

	private String leftAvatarUrl;
	private String rightAvatarUrl;

	public ChatMessageHolder() {

	}

	public ChatMessageHolder(ChattingActivity activity,
			LayoutInflater inflater, View itemView) {

		this.activity = activity;

		this.avatarView = (ImageView) itemView
				.findViewById(R.id.iv_icon);
		
		this.imageLoader = ImageLoader.getInstance();
		this.displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.emptydate)
		.showImageForEmptyUri(R.drawable.emptydate)
		.cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(8))
		.build();

		this.timeLabel = (TextView) itemView.findViewById(R.id.message_time);

		this.messageContainer = (RelativeLayout) itemView
				.findViewById(R.id.chat_message_container);
		this.errorLabel = (ImageView) itemView
				.findViewById(R.id.error_label);

	}


	/**
	 * Argument order is right then left; messages with direction 1 use the right URL, and all
	 * others use the left.
	 */
	public void setAvatarUrls( String rightAvatarUrl, String leftAvatarUrl) {

	
		this.rightAvatarUrl = rightAvatarUrl;
		this.leftAvatarUrl = leftAvatarUrl;
	}

	public void bindMessage(ChatMessage message) {

		// Listen status change of the message
		if (this.message != null) {
			// Removing the old registration keeps a recycled holder from redrawing for a message
			// it no longer shows.
			this.message.deleteObserver(this);
		}
		message.addObserver(this);

		this.message = message;

		// Views are touched only on the UI thread; when bindMessage already runs on that thread,
		// runOnUiThread runs the block at once.
		this.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				updateErrorLabel();

				bindAvatarAndTime();

			}
		});

	}

	private void bindAvatarAndTime() {
		DisplayImageOptions  options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_hd_avatar).showImageForEmptyUri(R.drawable.default_hd_avatar)
		.cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(8))
		.build();
		// A null create date leaves the time label's previous text in place.
		if (this.message.mMessageCreateDate != null) {
			this.timeLabel
					.setText(this.timeFormatter
							.format(this.message.mMessageCreateDate));
		}

		 if (message.mMessageDirection == 1) {

			 ImageLoader.getInstance().displayImage(rightAvatarUrl, this.avatarView, options) ;
		 } else {
			 ImageLoader.getInstance().displayImage(leftAvatarUrl, this.avatarView, options) ;
		}
	}

	protected void updateErrorLabel() {
		if (this.errorLabel != null) {
			// Only FAILED shows the error mark; LOADING, READY and any other state hide it.
			if (message.mMessageState == MessageState.LOADING) {
				this.errorLabel.setVisibility(View.GONE);
			} else if (message.mMessageState == MessageState.READY) {
				this.errorLabel.setVisibility(View.GONE);

			} else if (message.mMessageState == MessageState.FAILED) {
				this.errorLabel.setVisibility(View.VISIBLE);

			} else {
				this.errorLabel.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void update(Observable observable, Object data) {
		this.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateErrorLabel();

			}
		});
	}

	@SuppressWarnings("deprecation")
	protected void applyLabelColor(String color) {
		if (ladderLabel != null && activity != null)
			if (color.equalsIgnoreCase("red")) {
				ViewUtils.setBackgroundDrawable(messagePanel, activity.getResources().getDrawable(R.drawable.red_round_corner_rect_with_shadow));
				ladderLabel.setImageDrawable(activity.getResources()
						.getDrawable(R.drawable.redladderlabel));
				
			} else if (color.equalsIgnoreCase("yellow")) {
				ViewUtils.setBackgroundDrawable(messagePanel, activity.getResources().getDrawable(R.drawable.yellow_round_corder_rect_with_shadow));
				ladderLabel.setImageDrawable(activity.getResources()
						.getDrawable(R.drawable.yellowladderlabel));
				
			} else {
				ViewUtils.setBackgroundDrawable(messagePanel, activity.getResources().getDrawable(R.drawable.orange_round_corner_rect_with_shadow));
				ladderLabel.setImageDrawable(activity.getResources()
						.getDrawable(R.drawable.orangeladderlabel));
				
			}
	}
}
