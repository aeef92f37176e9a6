/*
 * Handles clicks on a UserNamePayView's left label by passing the label and href from its leftJson
 * to the view's link listener, if one is set.
 */
package customer.db;

import android.view.View;

final class LabelLinkClickListener implements View.OnClickListener
{
	final UserNamePayView owner;
	
	LabelLinkClickListener(final UserNamePayView view)
	{
		owner = view;
	}
	
	@Override
	public final void onClick(View v)
	{
		if (null != owner.linkListener)
		{
			// Either value can be null when leftJson is null or lacks that key.
			owner.linkListener.onLink(owner.getJsonString(owner.leftJson, "label"), owner.getJsonString(owner.leftJson, "href"));
		}
	}
}
