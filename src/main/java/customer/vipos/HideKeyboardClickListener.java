/*
 * Listener given to NoCardPayView's service CheckboxView. It ends rule input, hides the soft
 * keyboard for the view's window, then shows the checkbox's label and message as info.
 */
package customer.vipos;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class HideKeyboardClickListener implements View.OnClickListener {
	final NoCardPayView owner;

	HideKeyboardClickListener(NoCardPayView parent) {
		owner = parent;
	}

	@Override
	public final void onClick(View view) {
		owner.rulesView.finishInput();
		((InputMethodManager) owner.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(owner.getWindowToken(), 0);
		owner.showInfo(owner.checkboxView.getLabel(), owner.checkboxView.getMessage());
	}
}
