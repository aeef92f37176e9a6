/*
 * Submit handler for a BasePayView's action button. When a callback is set, it sends the view's
 * type, mode and result to that callback.
 */
package customer.db;

import android.view.View;

final class PayClickListener implements View.OnClickListener
{
	final BasePayView owner;
	
	PayClickListener(final BasePayView view)
	{
		owner = view;
	}
	
	@Override
	public final void onClick(View v)
	{
		if (null != owner.callback)
		{
			// The second argument is true exactly when getResult returns null; getResult is called
			// again for the last argument.
			boolean noResult = null == owner.getResult();
			owner.callback.onSubmit(
							owner.getType(),
							noResult,
							owner.getMode(),
							owner.getResult());
		}
	}
}
