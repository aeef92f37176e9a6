/*
 * Shows a discount message built entirely from intent extras: title, content, an image, an
 * optional validity range, a discount label and a QR code. It fills fields inherited from
 * MessageActivity (summaryTokens, tagLayout, labelImage) and calls the inherited getDiscount and
 * applyLabelColor after filling them. The QR code encodes a JSON "registerMessage" request built
 * from the session's account and the serialized message extra, and is hidden when no message is
 * passed.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.widgets.QRCodeEncodeView;

import customer.account.AppSession;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.entity.AccountInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.message.MessageBase;
import customer.message.SummaryParser;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

public class DiscountMessageActivity extends MessageActivity {

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private MessageBase message2;
	private QRCodeEncodeView qrCodeView;
	private TextView discountLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configureActionBar(true);
		setContentView(R.layout.activity_discount_message_detail);
		setTitle(getString(R.string.discount_message));

		Intent intent = getIntent();
		// Without a launching intent there is nothing to show, so the screen closes before any
		// view is set up.
		if (intent == null) {
			finish();
			return;
		}

		this.qrCodeView = (QRCodeEncodeView) findViewById(R.id.qr_code_encoder);

		imageLoader = ImageLoader.getInstance();
		// Images get rounded corners sized by tiny_corner_radius and show the placeholder while
		// loading and on failure.
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.ic_image_placeholder)
				.showImageOnFail(R.drawable.ic_image_placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

		discountLabel = (TextView) findViewById(R.id.discount_label);

		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		// The raw summary string is parsed once and stored in the inherited summaryTokens field.
		this.summaryTokens = SummaryParser.parse(intent.getStringExtra("summary"));
		boolean enableExpireDate = intent.getBooleanExtra("expire_date", false);
		long startDate = 0;
		long endDate = 0;

		String template_type = intent.getStringExtra("template_type");
		if (intent.hasExtra("message")) {
			this.message2 = (MessageBase) intent.getSerializableExtra("message");
		}

		// The date extras are read only when expire_date is true.
		if (enableExpireDate) {
			startDate = intent.getLongExtra("start_date", 0);
			endDate = intent.getLongExtra("end_date", 0);
		}

		String imageUri = null;
		String imageName = null;

		if (intent.hasExtra("image_uri")) {
			imageUri = intent.getStringExtra("image_uri");
		}

		if (intent.hasExtra("image_name")) {
			imageName = intent.getStringExtra("image_name");
		}

		setTitle(getString(R.string.discount_message));

		TextView titleLabel = (TextView) findViewById(R.id.message_title);
		titleLabel.setText(title);
		TextView contentLabel = (TextView) findViewById(R.id.message_content);
		contentLabel.setText(content);

		ImageView imageView = (ImageView) findViewById(R.id.message_image);
		if (imageUri != null) {
			try {
				if (imageUri.startsWith("/")) {
					imageLoader.displayImage("file://" + imageUri, imageView,
							displayOptions, null);

				} else {
					imageLoader.displayImage(imageUri, imageView, displayOptions, null);

				}

			} catch (Exception e) {
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_image_placeholder));
			}
		} else if (imageName != null) {
			// A bare image_name is turned into a full URL by ImageUrlHelper before loading.
			String fullImageUrl = ImageUrlHelper.toFullUrl(imageName);

			imageLoader.displayImage(fullImageUrl, imageView, displayOptions, null);

		} else {
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_image_placeholder));
		}

		TextView validityRangeLabel = (TextView) findViewById(R.id.message_validity_range);

		// Without the expire flag the range is blank. Otherwise each side is formatted only when
		// above 0, so a start date with end 0 gives the start date followed by a bare "-".
		if (!enableExpireDate) {
			validityRangeLabel.setText("");
		} else {
			long start_date = intent.getLongExtra("start_date", 0);
			long end_date = intent.getLongExtra("end_date", 0);

			String startDateString = start_date > 0 ? DateUtil.formatMillis(
					start_date, "yyyy年MM月dd日") : "";
			String endDateString = end_date > 0 ? DateUtil.formatMillis(
					end_date, "yyyy年MM月dd日") : "";
			String displyString = startDateString + "-" + endDateString;
			validityRangeLabel.setText(displyString);
		}

		// A scrolling movement method lets long content scroll inside the TextView.
		contentLabel.setMovementMethod(new ScrollingMovementMethod());

		contentLabel.setText(content);

		// generate QR code
		AccountInfo info = AppSession.getInstance().getAccountInfo();
		((TextView) findViewById(R.id.discount_label)).setText(this
				.getDiscount());
		// The QR payload is hand-built JSON; for example, account 12 and a message with id 34,
		// type "t" and entity 5 give accountID 12, orgMessageID 34, messageType "t" and entityID
		// 5, with messageFrom fixed to "public".
		if (this.message2 != null) {
			StringBuilder builder = new StringBuilder();
			builder.append("{\"function\":\"registerMessage\",");
			builder.append("\"name\":" + "\"" + info.getUserName() + "\"" + ",");
			builder.append("\"accountID\":" + info.getAccountId() + ",");
			builder.append("\"messageFrom\":" + "\"" + "public" + "\""
					+ ",");
			builder.append("\"orgMessageID\":" + this.message2.message_id
					+ ",");
			builder.append("\"messageType\":" + "\""
					+ this.message2.message_type + "\"" + ",");
			builder.append("\"entityID\":" + this.message2.entity_id);
			builder.append("}");

			this.qrCodeView.encodeText(this, builder.toString());
		} else {
			this.qrCodeView.setVisibility(View.GONE);
		}

		// tagLayout and labelImage must be assigned before applyLabelColor runs with the
		// template_type extra.
		this.tagLayout = (LinearLayout) findViewById(R.id.message_panel);

		this.labelImage = (ImageView) findViewById(R.id.message_image_mask);

		this.applyLabelColor(template_type);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

}
