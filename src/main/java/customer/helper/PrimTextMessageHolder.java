/*
 * Shows a plain text chat message, turning emoji expressions in the text into a SpannableString
 * through EmojiManager before setting it.
 */
package customer.helper;

import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;

import com.wn.customer.R;
import customer.chat.ChatMessage;
import customer.state.EmojiManager;

public class PrimTextMessageHolder extends ChatMessageHolder
{
	TextView primTextView;
	public PrimTextMessageHolder(ChattingActivity activity, LayoutInflater inflater, View convertView) {
		super(activity, inflater, convertView);
		// inflate returns messageContainer here because attachToRoot is true, so the container
		// must be a RelativeLayout for the cast.
		RelativeLayout messageContent = (RelativeLayout) inflater.inflate(R.layout.chat_prim_text_message_content, messageContainer, true);
		primTextView = (TextView) messageContent.findViewById(R.id.prim_text);
	}
	
	@Override
	public void bindMessage(ChatMessage message) {
		super.bindMessage(message);
		String text = message.getMessageContent();
		// A null text clears the view, so a recycled row shows nothing from its previous message.
		if(text != null){
            SpannableString contentSpan = EmojiManager.getInstance().parseExpressions(activity, text);
			primTextView.setText(contentSpan);
		}else {
            primTextView.setText("");
		}
	}
}
