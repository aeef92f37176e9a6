/*
 * Reports a click to the owning FormView's link listener with the title and href read from its
 * linkJson. Without a listener it does nothing.
 */
package customer.db;

import android.view.View;

final class LinkClickListener implements View.OnClickListener
{
	final FormView owner;
	
	LinkClickListener(final FormView view)
	{
		owner = view;
	}
	
	@Override
	public final void onClick(View v)
	{
		if (null != owner.linkListener)
		{
			owner.linkListener.onLink(owner.getJsonString(owner.linkJson, "title"), owner.getJsonString(owner.linkJson, "href"));
		}
	}
}
