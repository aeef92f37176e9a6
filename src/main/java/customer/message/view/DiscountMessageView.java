/*
 * Shows one discount message as a list row: the constructor inflates discount_message_item into
 * this layout and caches its child views, and bind fills them from a PublicMessage. bind stores
 * the message in the base class first, then writes a relative creation time, scrollable content,
 * title, an optional validity range, the image or a placeholder and the first discount value. It
 * finishes with the colour template, which needs the messagePanel and messageImageMask views found
 * in the constructor.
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

public class DiscountMessageView extends MessageView {
	/**
	 * One formatter per view. It renders a Date relative to the current time, so the shown text
	 * reflects the moment bind ran and is not refreshed afterwards.
	 */
	private PrettyTime prettyTime = new PrettyTime();
	private TextView createDateText;
	private TextView titleText;
	private TextView contentText;
	private ImageView imageView;
	private TextView validityText;
	private TextView amountLabel;

	public DiscountMessageView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		messageType = "cash";
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.discount_message_item,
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
				// Every event, including the first ACTION_DOWN, asks the parent to stop
				// intercepting, and only ACTION_UP lifts the request. Returning false leaves the
				// event to the TextView itself, so its scrolling movement method still receives
				// it.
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
		// The timestamp is in seconds, and the field is a long, so the product is
		// computed in long. For example, 1,700,000,000 s becomes 1,700,000,000,000 ms, far past
		// the int range.
		Date date = DateUtil.millisToDate(publicMessage.message_create_date*1000);
		String timeFrom = prettyTime.format(date);
		createDateText.setText(timeFrom);

		// Without a scrolling movement method the content would not scroll, and the touch handling
		// in the constructor would have nothing to protect.
		contentText.setMovementMethod(new ScrollingMovementMethod());
		contentText.setText(publicMessage.getMessageContent());
		titleText.setText(publicMessage.getMessageTitle());

		// With the flag off the text is cleared, so a reused view does not keep the range of an
		// earlier message. Otherwise each end is formatted only when positive and a zero or
		// negative end becomes empty: start 0 with a positive end gives "-" followed by the end
		// date, and both 0 give just "-".
		if(!publicMessage.getExpireDateFlag()) {
			validityText.setText("");
		} else {
			long startDate = publicMessage.getMessageStartDateTimeStamp();
			long endDate = publicMessage.getMessageEndDateTimeStamp();
			String validityRange = ((startDate > 0) ? DateUtil.formatMillis(startDate * 1000, "yyyy年MM月dd日") : "") + "-"
					+ ((endDate > 0) ? DateUtil.formatMillis(endDate * 1000, "yyyy年MM月dd日") : "");
			validityText.setText(validityRange);
		}

		String imagePath = publicMessage.getDefaultImagePath();
		// A null path falls back to the bundled placeholder, which replaces any image left from an
		// earlier bind.
		if(imagePath != null) {
			imageLoader.displayImage(ImageUrlHelper.toFullUrl(imagePath), imageView, displayOptions, null);
		}else {
			Drawable drawable = getResources().getDrawable(R.drawable.ic_image_placeholder);
			imageView.setImageDrawable(drawable);
		}

		AppSession.getInstance().getAccountInfo();
		amountLabel.setText(publicMessage.getFirstDiscountValue());
		// Called last. A null template type throws inside setupTemplate.
		setupTemplate(publicMessage.getTemplateType());
	}
}
