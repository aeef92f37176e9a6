/*
 * Click handler that calls reset on its owning FormView.
 */
package customer.db;

import android.view.View;

final class ResetClickListener implements View.OnClickListener
{
	final FormView owner;
	
	ResetClickListener(final FormView view)
	{
		owner = view;
	}
	
	@Override
	public final void onClick(View v)
	{
		owner.reset();
	}
}
