/*
 * Passes a click on the header action text to every listener in the adapter's clickListeners list,
 * in registration order.
 */
package customer.widget;

import android.view.View;

/**
 * 列表头部操作文字的单击广播处理器
 */
final class ClickBroadcaster implements View.OnClickListener {

    final HeaderFooterAdapter adapter;

    ClickBroadcaster(HeaderFooterAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        for (View.OnClickListener listener : adapter.clickListeners) {
            listener.onClick(v);
        }
    }
}
