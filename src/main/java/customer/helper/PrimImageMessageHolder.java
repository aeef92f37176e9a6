/*
 * Shows a chat message that is a single image and, on tap, opens a slideshow of the conversation's
 * images. bindMessage loads the image through the inherited imageLoader or shows a placeholder.
 * The click listener queries the messages of the same type for the current account and remote
 * party and turns them into full URLs in the same order. It also passes the index of the current
 * message so the slideshow opens on it.
 */
package customer.helper;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.ImageSlideShowActivity;

import customer.database.ChatMessageAdapter;
import com.wn.customer.R;
import customer.account.AppSession;
import customer.chat.ChatMessage;
import customer.state.ImageUrlHelper;

import java.util.ArrayList;

public class PrimImageMessageHolder extends ChatMessageHolder
{
	ImageView primImageView;
	public PrimImageMessageHolder(ChattingActivity activity, LayoutInflater inflater, View convertView) 
	{
		super(activity, inflater, convertView);
		// Because attachToRoot is true, inflate returns messageContainer, so the container must be
		// a RelativeLayout for this cast to succeed; findViewById then finds the image inside it.
		RelativeLayout messageContent = (RelativeLayout) inflater.inflate(R.layout.chat_prim_image_message_content, messageContainer, true);
		primImageView = (ImageView) messageContent.findViewById(R.id.prim_image);
	}
	
	@Override
	public void bindMessage(ChatMessage message) 
	{
		super.bindMessage(message);
		// A null or empty path shows the placeholder and clears the click listener.
		String path = message.getPrimImageMessageImageName();
		if (!TextUtils.isEmpty(path))
		{
	        if(path != null){
	        	String imageUrl = ImageUrlHelper.toFullUrl(path);
	        	Log.d("ChatPrimImageMessageHolder", "Load image " + imageUrl);
	        	
	    		imageLoader.displayImage(imageUrl,
	    						primImageView, 
	    						displayOptions, 
	    						null);
	        }else{
	        	Drawable placeHolderDrawable = activity.getResources().getDrawable(R.drawable.ic_image_placeholder);
	        	primImageView.setImageDrawable(placeHolderDrawable);
	        }
			
			primImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, ImageSlideShowActivity.class);
					
					// The query runs on each tap rather than at bind time.
					ArrayList<ChatMessage> messages = bindAvatarAndTime();
					intent.putExtra("images", toImageUrls(messages));
					intent.putExtra("currentPosition", findPosition(messages));
					intent.putExtra("title","");
					activity.startActivity(intent);
				}
			});
		}
		else
		{
			Drawable placeHolderDrawable = activity.getResources().getDrawable(R.drawable.ic_image_placeholder);
			primImageView.setImageDrawable(placeHolderDrawable);
			// Clearing the listener stops a recycled row from opening a slideshow for its earlier
			// message.
			primImageView.setOnClickListener(null);
		}
	}

	// Loads the messages of this conversation that have the current message's type
	private ArrayList<ChatMessage> bindAvatarAndTime() {
		// The account id is held as a string, and a non-numeric value throws NumberFormatException
		// here.
		int accountId = Integer.parseInt(AppSession.getInstance().getAccountInfo().getAccountId());
		
		return ChatMessageAdapter.getInstance().getTextMessages(accountId, message.mMessageRemoteAccountId, message.mMessageRemoteEntityId, message.getMessageType());
	}


    private ArrayList<String> toImageUrls(ArrayList<ChatMessage> messages) {
        ArrayList<String> urls = new ArrayList<String>();

        for (int i = 0; i < messages.size(); i++ ) {
            urls.add(i, ImageUrlHelper.toFullUrl(messages.get(i).getPrimImageMessageImageName()));
        }

        return urls;
    }

    /**
     * Returns the index of the message whose id matches the current one, or 0 when it is absent so
     * the slideshow starts at the first image. For ids 5, 9 and 12 with current id 9 it returns 1.
     */
    private int findPosition(ArrayList<ChatMessage> messages) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).mMessageId == this.message.mMessageId) {
				return i;
			}
		}
		
		return 0;
	}
}
