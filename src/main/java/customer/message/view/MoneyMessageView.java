/*
 * Shows one cash message as a list row. The constructor inflates money_message_item into this
 * layout, caches its child views and makes the content area scroll inside a scrolling parent. bind
 * stores the message in the base class, then fills a relative creation time, content, title, an
 * optional validity range, the image or a placeholder and the first price value. The colour
 * template is applied last, using the panel and mask views found in the constructor.
 */
package customer.message.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.util.DateUtil;

import customer.account.AppSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.message2.PublicMessage;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class MoneyMessageView extends MessageView {
	/**
	 * Formats dates relative to the current time, so the creation text is as fresh as the last
	 * bind call.
	 */
	private PrettyTime prettyTime = new PrettyTime();
	private TextView createDateText;
	private TextView titleText;
	private TextView contentText;
	private ImageView imageView;
	private TextView validityText;
	private TextView amountLabel;

	public MoneyMessageView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		messageType = "cash";
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.money_message_item,
				this, true);
		createDateText = (TextView) rootView.findViewById(R.id.msg_create_date);
		titleText = (TextView) rootView.findViewById(R.id.message_title);
		contentText = (TextView) rootView.findViewById(R.id.message_content);
		imageView = (ImageView) rootView.findViewById(R.id.message_image);
		validityText = (TextView) rootView.findViewById(R.id.message_validity_range);
		amountLabel = (TextView) rootView.findViewById(R.id.amount_label);
		messagePanel = (LinearLayout) rootView.findViewById(R.id.message_panel);
		messageImageMask = (ImageView)rootView.findViewById(R.id.message_image_mask);

		// Keep the parent from intercepting scroll gestures on the content until the finger lifts
		contentText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The parent is asked not to intercept on every event and is released only on
				// ACTION_UP. Returning false still lets the TextView handle the touch and scroll
				// its text.
				final int action = event.getAction();
				  view.getParent().requestDisallowInterceptTouchEvent(true);
				    switch (action & MotionEvent.ACTION_MASK) {
				    case MotionEvent.ACTION_UP:
				    	view.getParent().requestDisallowInterceptTouchEvent(false);
				    	break;
				    }
				return false;
			}
		});
	}

	@Override
	public void bind(PublicMessage publicMessage, ImageLoader imageLoader, DisplayImageOptions displayOptions) {
		super.bind(publicMessage, imageLoader, displayOptions);
		// Seconds become milliseconds. As the field is a long, 1,700,000,000 s gives
		// 1,700,000,000,000 ms in long instead of wrapping as an int.
		Date date = DateUtil.millisToDate(publicMessage.message_create_date * 1000);
		String timeFrom = prettyTime.format(date);
		createDateText.setText(timeFrom);

		// Scrolling is installed on each bind, together with the new text.
		contentText.setMovementMethod(new ScrollingMovementMethod());
		contentText.setText(publicMessage.getMessageContent());
		titleText.setText(publicMessage.getMessageTitle());

		// When the flag is off the range is blanked so recycled rows show no stale dates.
		// Otherwise a non-positive start or end turns into an empty side: start 0 and end positive
		// yields "-" and the end date, and both 0 leave only "-".
		if (!publicMessage.getExpireDateFlag()) {
			validityText.setText("");
		} else {
			long startDate = publicMessage.getMessageStartDateTimeStamp();
			long endDate = publicMessage.getMessageEndDateTimeStamp();
			String validityRange = ((startDate > 0) ? DateUtil.formatMillis(startDate * 1000, "yyyy年MM月dd日") : "") + "-"
					+ ((endDate > 0) ? DateUtil.formatMillis(endDate * 1000, "yyyy年MM月dd日") : "");
			validityText.setText(validityRange);
		}

		String imagePath = publicMessage.getDefaultImagePath();
		// A null path shows the bundled placeholder and replaces whatever image a previous bind
		// left.
		if (imagePath != null) {
			imageLoader.displayImage(ImageUrlHelper.toFullUrl(imagePath), imageView, displayOptions, null);
		} else {
			Drawable drawable = getResources().getDrawable(R.drawable.ic_image_placeholder);
			imageView.setImageDrawable(drawable);
		}

		AppSession.getInstance().getAccountInfo();
		// Uses the first price value, while the discount row puts the first discount value into
		// the same kind of label.
		amountLabel.setText(publicMessage.getFirstPriceValue());
		setupTemplate(publicMessage.getTemplateType());
	}

}
