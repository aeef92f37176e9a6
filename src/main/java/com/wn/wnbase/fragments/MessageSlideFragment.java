/*
 * Shows one PublicMessage as a slide with an image, a title and a text. The message arrives in the
 * arguments under "publicMessage"; newInstance puts it there.
 */
package com.wn.wnbase.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.message2.PublicMessage;
import customer.state.ImageUrlHelper;

public class MessageSlideFragment extends BaseFragment {


	private ImageView imageView;
	private TextView titleView;
	private TextView contentView;
	private PublicMessage publicMessage;
	
	/**
	 * Stores the message as a Serializable argument, so onCreateView reads it back under the same
	 * key.
	 */
	public static MessageSlideFragment newInstance(PublicMessage lpublicMessage) {
		MessageSlideFragment f = new MessageSlideFragment();

		Bundle args = new Bundle();
		args.putSerializable("publicMessage", lpublicMessage);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		if(args != null){
			publicMessage = (PublicMessage) args.getSerializable("publicMessage");
		}
		View view = inflater.inflate(R.layout.item_slider_message_view, container, false);
		imageView  = (ImageView)view.findViewById(R.id.message_image);
		titleView = (TextView)view.findViewById(R.id.message_title);
		contentView = (TextView)view.findViewById(R.id.message_content);
		
		String content = publicMessage.getMessageContent();
		// An empty or null content falls back to the message summary, and a text that is still
		// null is shown as empty.
		if (content == null || content.equalsIgnoreCase("")) {
            content = publicMessage.getMessageSummary();
        }
		
		if (content != null) {
			contentView.setText(content);
		} else {
			contentView.setText("");
		}
		String title = publicMessage.getMessageTitle();
		if (title != null) {
			titleView.setText(title);
		} else {
			titleView.setText("");
		}
		
		// A path is turned into a full URL by ImageUrlHelper and loaded through the shared
		// ImageLoader; without a path the placeholder drawable is shown.
		String imagePath = publicMessage.getDefaultImagePath();
		if (imagePath != null) {
			String url = ImageUrlHelper.toFullUrl(imagePath);
			ImageLoader.getInstance().displayImage(url, imageView);
			
		} else {
			Drawable placeholder = getResources().getDrawable(R.drawable.ic_image_placeholder);
			imageView.setImageDrawable(placeholder);
		}

        return view;
    }
}
