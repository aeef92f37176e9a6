/*
 * Full-screen viewer for a single image chosen from an array of image keys and an index passed in
 * the intent. The image loads through the shared ImageLoader with a placeholder and memory and
 * disk caching, and a tap on the image closes the screen with a fade.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;

public class MessageImageViewingActivity extends BaseActivity {

    /**
     * Intent extra names that callers use to pass the key array and the index to show.
     */
    public static String imageKeyExtra = "MessageImageViewingActivityImageKey";

    public static String imageIndexExtra = "MessageImageViewingActivityImageIndex";

    ImageView detailImageView;

    private DisplayImageOptions displayOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_message_image_viewing);
        // The same placeholder covers both loading and an empty key.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_img_placeholder)
                .showImageForEmptyUri(R.drawable.ic_img_placeholder).cacheInMemory(true).cacheOnDisk(true).build();
        getSupportActionBar().hide();

        detailImageView = (ImageView) findViewById(R.id.detail_image_view);

        // Loading image
        String[] imageKeys = getIntent().getStringArrayExtra(imageKeyExtra);
        // The index defaults to 0 when the caller does not pass one.
        int index = getIntent().getIntExtra(imageIndexExtra, 0);
        // Without keys the view stays empty, but tapping still closes the screen.
        if (imageKeys != null) {
            String key = imageKeys[index];
            ImageLoader.getInstance().displayImage(key, detailImageView, displayOptions);
        }

        detailImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish so the fade replaces the default exit animation.
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
    }

}
