package customer.moment;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Interface to represent all UIItems for List Adapters
 *
 */
public interface SimpleListItem {
    /**
     * Same view-type rule as ListItem, but getView gets no parent.
     */
    int getViewType();

    View getView(LayoutInflater inflater, View convertView);

}
