/*
 * Maps a message's numeric type to the holder subclass that draws it: 1 PrimTextMessageHolder, 2
 * PrimImageMessageHolder, 3 ChatAudioMessageHolder, 5 ImageTextMessageHolder, 7
 * MoneyMessageHolder, 8 DiscountMessageHolder, 9 RecommendMessageHolder and 10
 * ChatLocationMessageHolder.
 */
package customer.helper;

import android.view.LayoutInflater;
import android.view.View;

import com.wn.wnbase.activities.ChattingActivity;

import customer.chat.ChatMessage;

public class MessageHolderFactory {

	/**
	 * len is used only for type 3, where 0 selects the left-side audio layout and any other value
	 * the right side. A type not listed returns null, so callers must handle a null holder.
	 */
	public static ChatMessageHolder createHolder( 
			ChattingActivity activity,LayoutInflater inflater,
			View itemView,ChatMessage msg, int len) {
		
		ChatMessageHolder ret = null;
		
		if (msg.getMessageType()==1) {
			
			ret = new PrimTextMessageHolder(activity, inflater, itemView);
			
		} else if (msg.getMessageType()==2) {
			
			ret = new PrimImageMessageHolder(activity, inflater, itemView);
			
		} else if (msg.getMessageType()==3) {
			
			ret = new ChatAudioMessageHolder(activity, inflater, itemView, len);
			
		} else if (msg.getMessageType() == 5) {

			ret = new ImageTextMessageHolder(activity, inflater, itemView);
			
		} else if (msg.getMessageType() == 8) {

			ret = new DiscountMessageHolder(activity, inflater, itemView);
			
		}
		else if (msg.getMessageType() == 7) {
			
			ret = new MoneyMessageHolder(activity, inflater, itemView);
			
		}
		else if (msg.getMessageType() == 9) {
			
			ret = new RecommendMessageHolder(activity, inflater, itemView);
			
		} 
		else if (msg.getMessageType()==10) {
			
			ret = new ChatLocationMessageHolder(activity,inflater, itemView);
			
		} 
		return ret;
	}
}
