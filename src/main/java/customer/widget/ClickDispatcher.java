/*
 * Passes a click on the panel's empty area to every listener in the panel's clickListeners, in
 * registration order.
 */
package customer.widget;

import android.view.View;

/**
 * 空白区域单击广播
 */
final class ClickDispatcher implements View.OnClickListener {

    final SelectionPanel panel;

    ClickDispatcher(SelectionPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
        for (View.OnClickListener listener : panel.clickListeners) {
            listener.onClick(view);
        }
    }
}
