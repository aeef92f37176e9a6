/*
 * Submit handler for NoCardPayView's confirm button, ignored while the view is busy. It ends rule
 * input, then checks the selected rule and then the optional service checkbox, showing the first
 * error found. If both pass, it shows loading and starts payment with the rule's message and the
 * stored tm value.
 */
package customer.vipos;

import android.view.View;

import customer.lang.Strings;
import customer.timeout.RulesView;

final class SubmitClickListener implements View.OnClickListener {
	final NoCardPayView owner;
	
	SubmitClickListener(NoCardPayView parent) {
		owner = parent;
	}
	
	@Override
	public final void onClick(View view) {
		if(!owner.isBusy()) {
			owner.rulesView.finishInput();
			RulesView.RuleItem item = owner.rulesView.getSelectedRule();
			if(!item.isValid())
				owner.showError(item.message);
			else if(owner.checkboxView != null && !owner.checkboxView.isChecked())
				owner.showError(owner.checkboxView.getErrorMessage());
			else {
				owner.dialog.showLoading(Strings.current.loadingText);
				// State 4 makes a later setZoom call show the payment dialog.
				owner.state = 4;
				owner.cardManager.startPay(item.message, (String)owner.fieldValues.get("tm"));
			}
		}
	}
}
