package customer.moment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Interface to represent all UIItems for List Adapters
 *
 */
public interface ListItem {

    /**
     * Rows returning the same value must accept each other's recycled views as convertView.
     */
    int getViewType();

    View getView(LayoutInflater inflater, View convertView, ViewGroup parent);

}
