/*
 * Sends any click on the attached view to the panel's onBackClick, whichever view was clicked.
 */
package customer.widget;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    final PanelView panel;
    
    BackClickListener(PanelView panel) {
        this.panel = panel;
    }
    
    @Override
    public final void onClick(View v) {
        panel.onBackClick();
    }
}
