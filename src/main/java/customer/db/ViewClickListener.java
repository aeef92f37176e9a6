/*
 * Click handler that passes the clicked view on to its owning FormView's handleClick.
 */
package customer.db;

import android.view.View;

final class ViewClickListener implements View.OnClickListener
{
	final FormView owner;
	
	ViewClickListener(final FormView view)
	{
		owner = view;
	}
	
	@Override
	public final void onClick(View v)
	{
		owner.handleClick(v);
	}
	
}
