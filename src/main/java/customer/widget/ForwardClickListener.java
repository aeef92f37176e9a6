/*
 * Sends any click on the attached view to the panel's onForwardClick, whichever view was clicked.
 */
package customer.widget;

import android.view.View;

final class ForwardClickListener implements View.OnClickListener {
    final PanelView panel;
    
    ForwardClickListener(PanelView panel) {
        this.panel = panel;
    }
    
    @Override
    public final void onClick(View v) {
        panel.onForwardClick();
    }
}
