/*
 * Shows a discount card with title, content, amount, an optional validity range and an image,
 * tinted by the message's template type through applyLabelColor. After the card layout is inflated
 * into the base container, subviews are looked up in the whole row. They include messagePanel and
 * ladderLabel, which the base class needs to apply the tint. A tap on the card opens
 * DiscountMessageActivity with the message's texts, a copy of its card fields and, when an expiry
 * applies, the start and end in milliseconds.
 */
package customer.helper;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.DiscountMessageActivity;
import com.wn.wnbase.util.DateUtil;

import customer.chat.ChatMessage;
import customer.message.MessageBase;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

public class DiscountMessageHolder extends ChatMessageHolder {

	private View itemView;

	private TextView titleView;
	private TextView contentView;
	private ImageView imageView;
	private TextView validityLabel;
	private TextView amountLabel;

	public DiscountMessageHolder(ChattingActivity activity,
			LayoutInflater inflater, View messageRoot) {
		super(activity, inflater, messageRoot);

		this.itemView = inflater.inflate(R.layout.chat_discount_message_item,
				this.messageContainer, true);
		this.itemView.setClickable(true);

		this.titleView = (TextView) messageRoot
				.findViewById(R.id.message_title);
		this.contentView = (TextView) messageRoot
				.findViewById(R.id.message_content);
		this.imageView = (ImageView) messageRoot
				.findViewById(R.id.message_image);
		this.validityLabel = (TextView) messageRoot
				.findViewById(R.id.message_validity_range);
		this.amountLabel = (TextView) messageRoot
				.findViewById(R.id.amount_label);
		this.messagePanel = (LinearLayout)messageRoot.findViewById(R.id.message_panel);
		this.ladderLabel = (ImageView)messageRoot.findViewById(R.id.message_image_mask);
	}

	@Override
	public void bindMessage(final ChatMessage message) {
		super.bindMessage(message);
		this.contentView.setText(message.getMessageContent());
		this.titleView.setText(message.getMessageTitle());

		// Without the expire-date flag the label is blanked, so a reused row does not keep an
		// older range.
		if (!message.getExpireDateFlag()) {
			this.validityLabel.setText("");
		} else {
			// Timestamps are in seconds and are multiplied by 1000 for DateUtil. A zero or
			// negative value becomes an empty string, so a start of 0 shows as "-" followed by the
			// end date, and both at 0 show only "-".
			long timeStamp = message.getMessageStartDateTimeStamp();
			long endTimeStamp = message.getMessageEndDateTimeStamp();
			String startDateString = timeStamp > 0 ? DateUtil.formatMillis(
					timeStamp * 1000, "yy-MM-dd") : "";
			String endDateString = endTimeStamp > 0 ? DateUtil.formatMillis(
					endTimeStamp * 1000, "yy-MM-dd") : "";
			String displayString = startDateString + "-" + endDateString;
			this.validityLabel.setText(displayString);
		}

		String imagePath = message.getDefaultImagePath();
		// A null path shows the placeholder; otherwise the path is expanded to a full URL and
		// loaded with the base class's options.
		if (imagePath != null) {
			
			String imageFullUrl = ImageUrlHelper.toFullUrl(imagePath);
			
			imageLoader.displayImage(imageFullUrl,
					this.imageView, this.displayOptions, null);
		} else {

			Drawable placeHolderDrawable = this.activity.getResources()
					.getDrawable(R.drawable.ic_image_placeholder);
			this.imageView.setImageDrawable(placeHolderDrawable);

		}
		
		this.amountLabel.setText(message.getFirstDiscountValue());

		// The listener is replaced on every bind, so it always reads the message bound last
		// through the final parameter.
		this.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(activity,
						DiscountMessageActivity.class);
				intent.putExtra("title", message.getMessageTitle());
				intent.putExtra("content", message.getMessageContent());
				
				// The extra carries a new MessageBase holding only the id, content, create date,
				// status, type, update time and entity id copied from the card.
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
				intent.putExtra("summary", message.getMessageSummary());
				intent.putExtra("expire_date",message.getExpireDateFlag());
				intent.putExtra("template_type", message.getTemplateType());
				
				if(message.getExpireDateFlag()){
					
					// Dates are sent in milliseconds, the same conversion the validity label uses.
					intent.putExtra("start_date",message.getMessageStartDateTimeStamp()*1000);
					intent.putExtra("end_date", message.getMessageEndDateTimeStamp()*1000);
				}
				
				activity.startActivity(intent);
			}

		});

		// Runs after the subviews are filled; the template type selects the red, yellow or orange
		// style.
		this.applyLabelColor(message.getTemplateType());
	}

}
