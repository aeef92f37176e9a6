/*
 * Forwards a card row's delete request in VipCardListView to the static unbindCard, which records
 * the index and sends the unbind request for that card number.
 */
package customer.vipos;

final class CardSelectListenerImpl implements VipCardListView.CardSelectListener {
	final VipCardListView owner;
	
	CardSelectListenerImpl(VipCardListView parent) {
		owner = parent;
	}
	
	@Override
	public final void onCardSelected(int index, String cardNumber) {
		VipCardListView.unbindCard(owner, index, cardNumber);
	}
}
