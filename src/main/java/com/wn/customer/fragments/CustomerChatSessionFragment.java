/*
 * When the inherited chat session fragment reports a change to session type "entity", opens
 * CustomerBusinessCardActivity with the function extra "create_new_chat_session"; other types do
 * nothing.
 */
package com.wn.customer.fragments;

import android.content.Intent;

import com.wn.customer.activities.CustomerBusinessCardActivity;
import com.wn.wnbase.fragments.ChatSessionFragment;

public class CustomerChatSessionFragment extends ChatSessionFragment {

	@Override
	protected void onSessionChanged(String sessionType) {
		if (sessionType.contentEquals("entity")) {
			Intent intent = new Intent(this.getActivity(), CustomerBusinessCardActivity.class);
			intent.putExtra("function", "create_new_chat_session");
			startActivity(intent);
		}
	}
	
}
