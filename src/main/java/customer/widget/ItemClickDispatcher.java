/*
 * Passes a list item click to every listener in the panel's itemClickListeners, in registration
 * order, with parent, view, position and id unchanged.
 */
package customer.widget;

import android.view.View;
import android.widget.AdapterView;

/**
 * 列表项单击广播处理
 */
final class ItemClickDispatcher implements AdapterView.OnItemClickListener {

    final SelectionPanel panel;

    ItemClickDispatcher(SelectionPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        for (AdapterView.OnItemClickListener listener : panel.itemClickListeners) {
            listener.onItemClick(parent, view, position, id);
        }
    }
}
