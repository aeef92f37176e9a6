/*
 * Shows a location message as an image with an address label; tapping the image opens
 * CustomLocationMapActivity with the message's coordinates and country. The constructor inflates
 * the content into the base container and wires the click once. bindMessage only refreshes the
 * address, and the click reads whichever message is bound at tap time.
 */
package customer.helper;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CustomLocationMapActivity;

import customer.chat.ChatMessage;
import com.wn.customer.R;

public class ChatLocationMessageHolder extends ChatMessageHolder {

	private ImageView locationImage = null;
	private TextView addressLabel;

	public ChatLocationMessageHolder(ChattingActivity activity,
			LayoutInflater inflater, View messageRoot) {
		super(activity, inflater, messageRoot);
		RelativeLayout itemView = (RelativeLayout) inflater.inflate(
				R.layout.chat_location_message_content, this.messageContainer,
				true);
		this.locationImage = (ImageView) itemView
				.findViewById(R.id.location_image);
		this.addressLabel = (TextView) itemView
				.findViewById(R.id.address_label);

		this.locationImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openLocationMap();
			}

		});
	}

	@Override
	public void bindMessage(ChatMessage message) {
		super.bindMessage(message);

		String address = message.getAddress();
		// A null address clears the label's earlier text in a reused row.
		if (address != null) {
			this.addressLabel.setText(address);
		} else {
			this.addressLabel.setText("");
		}
	}

	private void openLocationMap() {

		// The click listener is set in the constructor, so a tap before any bindMessage finds no
		// message and is ignored.
		if (message == null) {
			return;
		}
		Intent intent = new Intent(activity, CustomLocationMapActivity.class);
		intent.putExtra("picking_location", false);
		intent.putExtra("mark", true);
		intent.putExtra("lat", message.getLat());
		intent.putExtra("lng", message.getLng());
		intent.putExtra("country", message.getCountry());
		this.activity.startActivity(intent);

	}
}
