/*
 * Click handler for a card row's delete icon. It passes the row's index and card number to the
 * row's select listener, and does nothing when no listener is set.
 */
package customer.vipos;

import android.view.View;

final class CardUnbindClickListener implements View.OnClickListener {
	final VipCardListView.VipCardItem item;
	final VipCardListView owner;
	
	CardUnbindClickListener(VipCardListView.VipCardItem item, VipCardListView parent) {
		this.item = item;
		owner = parent;
	}
	
	@Override
	public final void onClick(View view) {
		if(item.selectListener != null)
			item.selectListener.onCardSelected(item.index, item.cardNumber);
	}
}
