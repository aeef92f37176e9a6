/*
 * Shows an image-and-text message card with a title, content, an optional summary and an image or
 * placeholder. bindMessage refills the subviews of the inflated card and registers two click
 * listeners again for the current message. Tapping the card opens ImageTextMessageActivity with
 * the texts, the link, a copy of the card's fields and the image path. Tapping the summary opens
 * WebActivity on the message link, but only when it is a valid URL.
 */
package customer.helper;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.ImageTextMessageActivity;
import com.wn.wnbase.activities.WebActivity;

import customer.chat.ChatMessage;
import customer.message.MessageBase;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

public class ImageTextMessageHolder extends ChatMessageHolder {

	private View itemView;

	TextView titleView;
	TextView contentView;
	ImageView imageView;
	TextView summaryView;

	public ImageTextMessageHolder(ChattingActivity activity,
			LayoutInflater inflater, View messageRoot) {
		super(activity, inflater, messageRoot);

		this.itemView = inflater.inflate(R.layout.chat_image_text_message_item,
				this.messageContainer, true);
		this.itemView.setClickable(true);

		this.titleView = (TextView) this.itemView
				.findViewById(R.id.message_title);
		this.contentView = (TextView) this.itemView
				.findViewById(R.id.message_content);
		this.imageView = (ImageView) this.itemView
				.findViewById(R.id.message_image);
		this.summaryView = (TextView) this.itemView
				.findViewById(R.id.message_summary);
	}

	@Override
	public void bindMessage(final ChatMessage message) {
		super.bindMessage(message);
		this.contentView.setText(message.getMessageContent());
		this.titleView.setText(message.getMessageTitle());

		// An empty or null summary hides the view, which also makes its link tap unreachable.
		if (TextUtils.isEmpty(message.getMessageSummary())) {
			this.summaryView.setVisibility(View.GONE);
		} else {
			this.summaryView.setVisibility(View.VISIBLE);
			this.summaryView.setText(message.getMessageSummary());
		}

		String imagePath = message.getDefaultImagePath();
		// A null path shows the placeholder; otherwise the full URL is loaded with the base
		// class's rounded, cached options.
		if (imagePath != null) {
			
			String imageFullUrl = ImageUrlHelper.toFullUrl(imagePath);

			ImageLoader.getInstance().displayImage(imageFullUrl,
					this.imageView, this.displayOptions);
		} else {

			Drawable placeHolderDrawable = this.activity.getResources()
					.getDrawable(R.drawable.ic_image_placeholder);
			this.imageView.setImageDrawable(placeHolderDrawable);

		}

		this.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(activity,
						ImageTextMessageActivity.class);
				intent.putExtra("title", message.getMessageTitle());
				intent.putExtra("content", message.getMessageContent());
				intent.putExtra("summary", message.getMessageSummary());
				intent.putExtra("link", message.getMessageLink());
				// Only the id, content, create date, status, type, update time and entity id of
				// the card are copied into the extra.
				MessageBase tempMsg = new MessageBase();
				MessageBase card = message.getCard();
				tempMsg.message_id = card.getMessage_id();
				tempMsg.message_content=card.getMessage_content();
				tempMsg.message_create_date = card.getMessage_create_date();
				tempMsg.message_status=card.getMessage_status();
				tempMsg.message_type=card.getMessage_type();
				tempMsg.message_update_time=card.getMessage_update_time();
				tempMsg.entity_id=card.getEntity_id();
				intent.putExtra("message", tempMsg);
				if (message.getDefaultImagePath() != null) {
					intent.putExtra("image_name", message.getDefaultImagePath());
				}
				activity.startActivity(intent);
			}

		});

		this.summaryView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A link that URLUtil.isValidUrl rejects makes the tap do nothing.
				if (URLUtil.isValidUrl(message.getMessageLink())) {
					Intent intent = new Intent(activity, WebActivity.class);
					intent.putExtra(
							"wn.website_url",
							message.getMessageLink());
					intent.putExtra(
							"wn.actionbar_title",
							activity.getString(R.string.message));
					activity.startActivity(intent);
				}
			}

		});
	}
}
