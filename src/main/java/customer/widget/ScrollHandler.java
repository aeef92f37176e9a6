/*
 * Polls the scroll view's vertical offset. While the offset keeps changing it stores the new value
 * and checks again 5 ms later, and it stops once the offset settles. The listener gets the offset
 * on every check, including the last unchanged one.
 */
package customer.widget;

import android.os.Handler;
import android.os.Message;

final class ScrollHandler extends Handler {
    
    final ObservableScrollView scrollPanel;
    
    ScrollHandler(ObservableScrollView scrollPanel) {
        this.scrollPanel = scrollPanel;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        int scrollY = scrollPanel.getScrollY();
        if (scrollPanel.scrollY != scrollY) {
            scrollPanel.scrollY = scrollY;
            scrollPanel.scrollHandler.sendMessageDelayed(scrollPanel.scrollHandler.obtainMessage(),
                    5);
        }
        
        if (scrollPanel.scrollListener != null) {
            scrollPanel.scrollListener.onScrollChanged(scrollY);
        }
    }
}
