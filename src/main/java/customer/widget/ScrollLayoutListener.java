/*
 * After each global layout pass, schedules a scroll check 5 ms later on the view's handler, so
 * offset changes caused by layout are reported.
 */
package customer.widget;

import android.view.ViewTreeObserver;

final class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    
    final ObservableScrollView scrollPanel;
    
    ScrollLayoutListener(ObservableScrollView scrollPanel) {
        this.scrollPanel = scrollPanel;
    }
    
    @Override
    public final void onGlobalLayout() {
        scrollPanel.scrollHandler.sendMessageDelayed(scrollPanel.scrollHandler.obtainMessage(), 5);
    }
    
}
