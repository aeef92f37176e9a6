/*
 * Shows an image-and-text message: the constructor inflates image_text_message_item into this
 * layout and keeps its title, content, summary, date and image views, and bind fills them from a
 * PublicMessage after storing it in the base class. It has no validity range, amount or colour
 * template, so it never calls setupTemplate and leaves messagePanel and messageImageMask unset.
 */
package customer.message.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.util.DateUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.message2.PublicMessage;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class ImageTextMessageView extends MessageView {
	/**
	 * Formats the creation Date relative to the current time when bind runs, and the text is not
	 * updated afterwards.
	 */
	private PrettyTime prettyTime = new PrettyTime();
	TextView createDateText;
	TextView titleText;
	TextView contentText;
	TextView summaryText;
	ImageView imageView;

	public ImageTextMessageView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		messageType = "pic_text";
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.image_text_message_item,
				this, true);
		createDateText = (TextView) rootView.findViewById(R.id.msg_create_date);
		titleText = (TextView) rootView.findViewById(R.id.message_title);
		contentText = (TextView) rootView.findViewById(R.id.message_content);
		summaryText = (TextView) rootView.findViewById(R.id.message_summary);
		imageView = (ImageView) rootView.findViewById(R.id.message_image);
	}

	@Override
	public void bind(PublicMessage publicMessage, ImageLoader imageLoader, DisplayImageOptions displayOptions) {
		super.bind(publicMessage, imageLoader, displayOptions);
		// The value is converted from seconds to milliseconds. The field is a long, so the
		// multiply is done in long and cannot wrap at the int limit.
		Date date = DateUtil.millisToDate(publicMessage.message_create_date*1000);
		String timeFrom = prettyTime.format(date);
		createDateText.setText(timeFrom);
		contentText.setText(publicMessage.getMessageContent());
		summaryText.setText(publicMessage.getMessageSummary());
		titleText.setText(publicMessage.getMessageTitle());

		// A non-null path goes to the ImageLoader singleton with its default options, and the
		// imageLoader and displayOptions passed to bind are not used here. A null path shows the
		// placeholder instead, replacing any image left from an earlier bind.
		String imagePath = publicMessage.getDefaultImagePath();
		if(imagePath != null) {
			String url = ImageUrlHelper.toFullUrl(imagePath);
			ImageLoader.getInstance().displayImage(url, imageView);
		}else {
			Drawable drawable = getResources().getDrawable(R.drawable.ic_image_placeholder);
			imageView.setImageDrawable(drawable);
		}

	}

}
