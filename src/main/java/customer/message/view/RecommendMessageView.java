/*
 * Shows a recommendation message as a list row: the constructor inflates recommend_message_item
 * into this layout, caches its views and keeps the scrolling content from being taken over by the
 * parent. bind stores the message in the base class, then fills a relative creation time, content,
 * title, an optional validity range and the image or a placeholder. It ends by applying the colour
 * template to the panel and mask. It has no amount label.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.message2.PublicMessage;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class RecommendMessageView extends MessageView {
	/**
	 * Produces text relative to the current time, computed once per bind.
	 */
	private PrettyTime prettyTime = new PrettyTime();
	private TextView createDateText;
	private TextView titleText;
	private TextView contentText;
	private ImageView imageView;
	private TextView validityText;

	public RecommendMessageView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		messageType = "cash";
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.recommend_message_item,
				this, true);
		createDateText = (TextView) rootView.findViewById(R.id.msg_create_date);
		titleText = (TextView) rootView.findViewById(R.id.message_title);
		contentText = (TextView) rootView.findViewById(R.id.message_content);
		imageView = (ImageView) rootView.findViewById(R.id.message_image);
		validityText = (TextView) rootView.findViewById(R.id.message_validity_range);
		messagePanel = (LinearLayout) rootView.findViewById(R.id.message_panel);
		messageImageMask = (ImageView) rootView.findViewById(R.id.message_image_mask);
		// Keep the parent from intercepting scroll gestures on the content until the finger lifts
		contentText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Each event keeps the parent from intercepting, and ACTION_UP releases it.
				// Returning false hands the event on to the TextView so its scrolling still works.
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
		// The create date is in seconds and held in a long, so the millisecond value
		// is computed in long and does not overflow int.
		Date date = DateUtil.millisToDate(publicMessage.message_create_date*1000);
		String timeFrom = prettyTime.format(date);
		createDateText.setText(timeFrom);

		contentText.setMovementMethod(new ScrollingMovementMethod());
		contentText.setText(publicMessage.getMessageContent());
		titleText.setText(publicMessage.getMessageTitle());

		// A cleared flag empties the text, which keeps a reused row from showing an older range.
		// Otherwise only positive timestamps are formatted: start 0 with a positive end gives "-"
		// and the end date, and both 0 give "-".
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
		// A null path shows the placeholder drawable instead, overwriting any image from a
		// previous bind.
		if(imagePath != null) {
			imageLoader.displayImage(ImageUrlHelper.toFullUrl(imagePath), imageView, displayOptions, null);
		}else {
			Drawable drawable = getResources().getDrawable(R.drawable.ic_image_placeholder);
			imageView.setImageDrawable(drawable);
		}
		// The template is applied after all fields are filled. A null template type throws.
		setupTemplate(publicMessage.getTemplateType());
	}

}
