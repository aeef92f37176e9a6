/*
 * Shows one recommended message built only from Intent extras: title, content, an image, an
 * optional validity range and a label. No request is sent here. The shared ImageLoader loads the
 * image from a local file path, from a full URL, or from a name that ImageUrlHelper turns into a
 * URL. The layout's panel and mask views go into inherited fields before applyLabelColor runs with
 * the template_type extra.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.util.DateUtil;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.message.MessageBase;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

public class RecommendMessageActivity extends MessageActivity {

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private MessageBase message3;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        configureActionBar(true);

        setContentView(R.layout.activity_recommend_message_detail);

        Intent intent = getIntent();

        // Without an Intent the activity finishes. The layout is already set but nothing is filled
        // in.
        if (null == intent) {
            finish();
        } else {
            imageLoader = ImageLoader.getInstance();
            imageOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                    .showImageOnLoading(R.drawable.ic_image_placeholder)
                    .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");
            // Works as a flag: when it is false, start_date and end_date are ignored and the
            // validity line is blank.
            boolean hasExpireDate = intent.getBooleanExtra("expire_date", false);
            String label = intent.getStringExtra("template_type");

            long start = 0;
            long end = 0;
            String imageUri = null;
            String imageName = null;

            if (intent.hasExtra("message")) {
                message3 = (MessageBase) intent.getSerializableExtra("message");
            }

            if (hasExpireDate) {
                start = intent.getLongExtra("start_date", 0);
                end = intent.getLongExtra("end_date", 0);
            }

            if (intent.hasExtra("image_uri")) {
                imageUri = intent.getStringExtra("image_uri");
            }

            if (intent.hasExtra("image_name")) {
                imageName = intent.getStringExtra("image_name");
            }

            setTitle(getString(R.string.recommend_message));
            TextView titleTextView = (TextView) findViewById(R.id.message_title);
            titleTextView.setText(title);

            TextView contentTextView = (TextView) findViewById(R.id.message_content);
            contentTextView.setText(content);

            ImageView imageView = (ImageView) findViewById(R.id.message_image);
            // image_uri takes priority over image_name, and with neither the placeholder is shown.
            if (imageUri != null) {
                try {
                    if (imageUri.startsWith("/")) {
                        imageLoader.displayImage("file://" + imageUri, imageView, imageOptions, null);
                    } else {
                        imageLoader.displayImage(imageUri, imageView, imageOptions, null);
                    }
                } catch (Exception e) {
                    // An exception thrown while starting the load falls back to the placeholder
                    // drawable.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
                }

            } else if (imageName != null) {
                // A bare image name is turned into a full URL before loading.
                String fullUrl = ImageUrlHelper.toFullUrl(imageName);
                imageLoader.displayImage(fullUrl, imageView, imageOptions, null);


            } else {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
            }

            TextView validityTextView = (TextView) findViewById(R.id.message_validity_range);
            if (!hasExpireDate) {
                validityTextView.setText("");
            } else {
                start = intent.getLongExtra("start_date", 0);
                end = intent.getLongExtra("end_date", 0);
                String startDateString = "";
                String endDateString = "";

                // A zero or missing timestamp leaves that side empty. A missing end, for example,
                // shows the start date followed by a lone dash.
                if (start > 0) {
                    // The extras are passed to DateUtil as milliseconds with no scaling.
                    startDateString = DateUtil.formatMillis(start, "yyyy年MM月dd日");
                }

                if (end > 0) {
                    endDateString = DateUtil.formatMillis(end, "yyyy年MM月dd日");
                }
                validityTextView.setText(startDateString + "-" + endDateString);
            }


            // ScrollingMovementMethod lets the content TextView scroll its own text when the text
            // is longer than the view.
            contentTextView.setMovementMethod(new ScrollingMovementMethod());
            contentTextView.setText(content);


            // tagLayout and labelImage are inherited fields. They are assigned here, just before
            // applyLabelColor runs with the template_type extra.
            tagLayout = (LinearLayout) findViewById(R.id.message_panel);
            labelImage = (ImageView) findViewById(R.id.message_image_mask);

            applyLabelColor(label);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
