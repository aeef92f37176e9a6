/*
 * Handles the button of the error dialog that NoCardPayView.handleError shows: it closes the
 * dialog, then restarts the device check.
 */
package customer.vipos;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	final NoCardPayView owner;
	
	CancelClickListener(NoCardPayView parent) {
		owner = parent;
	}
	
	@Override
	public final void onClick(View view) {
		owner.dialog.dismiss();
		owner.startDeviceCheck();
	}
}
