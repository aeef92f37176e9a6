/*
 * Read-only detail screen for an image-text message. The title, content, summary, link and image
 * reference all come from Intent extras. The image source is chosen in priority order: "image_uri"
 * (a file path or URI), then "image_name" expanded to a full URL by ImageUrlHelper, then a
 * placeholder. Tapping the summary opens the link in WebActivity, but only when the link is a
 * valid URL.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

/**
 * Activity for editing and display image text messages
 */
public class ImageTextMessageActivity extends MessageActivity {
    
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar(true);
        setContentView(R.layout.activity_image_text_detail);
        final Intent intent = getIntent();
        // Closes immediately when there is no Intent, since every field on the screen comes from
        // its extras.
        if (intent == null) {
            finish();
            return;
        }
        this.imageLoader = ImageLoader.getInstance();
        // Images get rounded corners using the tiny_corner_radius dimension. The placeholder shows
        // while loading and on failure, and results are cached in memory and on disk, so reopening
        // the same message avoids downloading again.
        this.displayOptions = new DisplayImageOptions.Builder()
            .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
            .showImageOnLoading(R.drawable.ic_image_placeholder)
            .showImageOnFail(R.drawable.ic_image_placeholder)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
        String title = intent.getStringExtra("title");
        final String content = intent.getStringExtra("content");
        String summary = intent.getStringExtra("summary");
        final String link = intent.getStringExtra("link");
        String imageUri = null;
        if(intent.hasExtra("image_uri")) {
            imageUri = intent.getStringExtra("image_uri");
        }
        String imageName = null;
        if(intent.hasExtra("image_name")) {
            imageName = intent.getStringExtra("image_name");
        }

        setTitle(getString(R.string.image_text_message));
        
        TextView titleView = (TextView) findViewById(R.id.message_title);
        titleView.setText(title);
        
        TextView contentView = (TextView) findViewById(R.id.message_content);
        contentView.setText(content);

        ImageView messageImage = (ImageView) findViewById(R.id.message_image);

        // try to load local image first
        if(imageUri != null) {
            try {
                if(imageUri.startsWith("/")) {
                    imageLoader.displayImage("file://" + imageUri, messageImage, displayOptions, null);
                }
                else {
                    imageLoader.displayImage(imageUri,
                            messageImage, displayOptions, null);
                }



            }
            catch(Exception e) {
                // Only exceptions thrown while starting the load land here; a load that fails
                // later shows the placeholder through showImageOnFail.
                Log.d("ImageTextMessageActivity","messageUri load failed " + imageUri +" "+ e.getMessage());
                messageImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
            }
        }
        else if(imageName != null) {
            // The image name is expanded to a full URL, then loaded with the same options as a
            // URI.
            String imageUrl = ImageUrlHelper.toFullUrl(imageName);
            imageLoader.displayImage(imageUrl, messageImage, displayOptions, null);
        }
        else {
            messageImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
        }

        // Makes the content TextView scroll internally, so long text stays readable within the
        // fixed layout.
        contentView.setMovementMethod(new ScrollingMovementMethod());
        contentView.setText(content);

        TextView socialScroller = (TextView) findViewById(R.id.message_summary);
        socialScroller.setText(summary);

        socialScroller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValidUrl is false for a null or malformed link, so in that case the tap does
                // nothing.
                if (URLUtil.isValidUrl(link)) {
                    Intent intent = new Intent(ImageTextMessageActivity.this, WebActivity.class);
                    intent.putExtra("wn.website_url", link);
                    intent.putExtra("wn.actionbar_title", getString(R.string.message));
                    startActivity(intent);
                }
            }
        });
    }

}
