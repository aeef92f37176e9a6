/*
 * Shows the details of a cash message taken from intent extras: title, scrolling content, an
 * image, an optional validity range, the amount and a QR code. The image comes from image_uri,
 * with absolute paths loaded as files, else from image_name turned into a full URL, else the
 * placeholder is used. The summary is parsed into the inherited summaryTokens before the inherited
 * getPrice and applyLabelColor run, and tagLayout and labelImage are assigned just before
 * applyLabelColor.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.widgets.QRCodeEncodeView;

import customer.account.AppSession;
import customer.entity.AccountInfo;
import customer.message.MessageBase;
import customer.message.SummaryParser;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

public class MoneyMessageActivity extends MessageActivity {
    private TextView amountLabel;
    private QRCodeEncodeView qrCodeView;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    private MessageBase messageInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHomeButtonEnabled(true);
        configureActionBar(true);

        setContentView(R.layout.activity_money_message_detail);
        Intent intent = getIntent();
        // Without an intent there is nothing to show, so the activity closes before any view is
        // filled.
        if (intent == null) {
            finish();
            return;
        }
        qrCodeView = (QRCodeEncodeView) findViewById(R.id.qr_code_encoder);

        imageLoader = ImageLoader.getInstance();
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_image_placeholder)
                .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        amountLabel = (TextView) findViewById(R.id.amount_label);
        String titleText = intent.getStringExtra("title");
        String details = intent.getStringExtra("content");
        String messageSummary = intent.getStringExtra("summary");
        summaryTokens = SummaryParser.parse(messageSummary);
        // The "expire_date" flag decides whether start_date and end_date are read at all; without
        // it both stay 0.
        boolean isRanged = intent.getBooleanExtra("expire_date", false);
        String messageTemplateType = intent.getStringExtra("template_type");
        long startDate = 0;
        long endDate = 0;
        if (intent.hasExtra("message")) {
            messageInfo = (MessageBase)intent.getSerializableExtra("message");
        }
        if (isRanged) {
            startDate = intent.getLongExtra("start_date", 0);
            endDate = intent.getLongExtra("end_date", 0);
        }

        String imageURI = null;
        if (intent.hasExtra("image_uri")) {
            imageURI = intent.getStringExtra("image_uri");
        }
        String imageName = null;
        if (intent.hasExtra("image_name")) {
            imageName = intent.getStringExtra("image_name");
        }

        setTitle(getString(R.string.money_message));

        TextView titleLabel = (TextView)findViewById(R.id.message_title);
        titleLabel.setText(titleText);

        TextView contentTextView = (TextView) findViewById(R.id.message_content);
        contentTextView.setText(details);
        ImageView messageImageView = (ImageView) findViewById(R.id.message_image);
        if (imageURI != null) {
            try {
                if (imageURI.startsWith("/")) {
                    imageLoader.displayImage("file://" + imageURI, messageImageView, imageOptions, null);
                } else {
                    imageLoader.displayImage(imageURI, messageImageView, imageOptions, null);
                }
            } catch (Exception e) {
                messageImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
            }
        } else if (imageName != null) {
            String url = ImageUrlHelper.toFullUrl(imageName);
            imageLoader.displayImage(url, messageImageView, imageOptions, null);
        } else {
            messageImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
        }

        TextView validityRangeLabel = (TextView) findViewById(R.id.message_validity_range);
        if (!isRanged) {
            validityRangeLabel.setText("");
        } else {
            // Each end of the range is left blank when its extra is 0 or missing, so a range with
            // only a start reads "start-".
            String startDateLabelText = intent.getLongExtra("start_date", 0) > 0 ? DateUtil.formatMillis(startDate, "yyyy年MM月dd日") : "";
            String endDateLabelText = intent.getLongExtra("end_date", 0) > 0 ? DateUtil.formatMillis(endDate, "yyyy年MM月dd日") : "";
            validityRangeLabel.setText(startDateLabelText + "-" + endDateLabelText);
        }

        contentTextView.setMovementMethod(new ScrollingMovementMethod());
        contentTextView.setText(details);

        AppSession session = AppSession.getInstance();
        AccountInfo accountInfo = session.getAccountInfo();
        if (messageInfo != null) {
            // The JSON is built by string concatenation: the account, message and entity ids go in
            // unquoted and the message type in quotes. Without a "message" extra the QR code is
            // hidden.
            String qrCodeText = "{\"function\":\"registerMessage\",\"accountID\":" + accountInfo.getAccountId() + ",\"messageFrom\":\"public\",\"orgMessageID\":"
                    + messageInfo.message_id + ",\"messageType\":\"" + messageInfo.message_type + "\",\"entityID\":" + messageInfo.entity_id + "}";

            qrCodeView.encodeText(this, qrCodeText);
        } else {
            qrCodeView.setVisibility(View.GONE);

        }
        amountLabel.setText(getPrice());
        // These inherited fields must be set before applyLabelColor, which styles the panel for
        // the template type.
        tagLayout = (LinearLayout)findViewById(R.id.message_panel);
        labelImage = (ImageView)findViewById(R.id.message_image_mask);
        applyLabelColor(messageTemplateType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
