/*
 * Click handler that dismisses its owning FormView's dialog and does nothing when that dialog is
 * null.
 */
package customer.db;

import android.view.View;

final class DismissClickListener implements View.OnClickListener
{
	final FormView owner;
	
	DismissClickListener(final FormView view)
	{
		owner = view;
	}
	
	@Override
	public final void onClick(View v)
	{
		if (null != owner.dialog)
		{
			owner.dialog.dismiss();
		}
	}
}
