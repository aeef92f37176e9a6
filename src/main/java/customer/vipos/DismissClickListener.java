/*
 * Closes the payment dialog that NoCardPayView.setZoom shows in state 4, and takes no other
 * action.
 */
package customer.vipos;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	final NoCardPayView owner;
	
	DismissClickListener(NoCardPayView parent) {
		owner = parent;
	}
	
	@Override
	public final void onClick(View view) {
		owner.dialog.dismiss();
	}
}
