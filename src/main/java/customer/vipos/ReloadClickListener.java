/*
 * Button handler for VipCardListView's load-error dialog: it dismisses the dialog and calls the
 * view's reload.
 */
package customer.vipos;

import android.view.View;

final class ReloadClickListener implements View.OnClickListener {
	final VipCardListView owner;
	
	ReloadClickListener(VipCardListView parent) {
		owner = parent;
	}
	
	@Override
	public final void onClick(View view) {
		owner.dialog.dismiss();
		owner.reload();
	}
}
