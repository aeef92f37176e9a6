/*
 * Handed to NoCardPayView's header widget in initHeader. On click it calls showIntentError, which
 * sets page state PAGE_EXIT.
 */
package customer.vipos;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {
	final NoCardPayView owner;
	
	RetryClickListener(NoCardPayView parent) {
		owner = parent;
	}
	
	@Override
	public final void onClick(View view) {
		NoCardPayView.showIntentError(owner);
	}
}
