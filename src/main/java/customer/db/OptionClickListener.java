/*
 * Click handler for one row of an OptionListView. It logs the option, then passes the option value
 * fixed at construction to the list's listener, if one is set.
 */
package customer.db;

import android.view.View;

import customer.util.UpLog;

final class OptionClickListener implements View.OnClickListener
{
	final OptionListView owner;
	final int option;
	
	OptionClickListener(final OptionListView ownerView, int theOption)
	{
		owner = ownerView;
		option = theOption;
	}
	
	@Override
	public final void onClick(View v)
	{
		UpLog.error("uppay", " touched " + option);
		if (null != owner.listener)
		{
			owner.listener.onSelect(option);
		}
	}
}
