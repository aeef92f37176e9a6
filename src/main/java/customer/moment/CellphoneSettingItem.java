/*
 * Shows a title/value text pair in the item_user_cellphone_setting layout for a list adapter.
 * getView reuses a recycled row only when its tag is a CellphoneSettingViewHolder; otherwise it
 * inflates a fresh row and tags it. It then writes title and value on every call.
 */
package customer.moment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wn.customer.R;

public class CellphoneSettingItem implements ListItem {

    public static class CellphoneSettingViewHolder {
        public TextView titleView;
        public TextView valueView;
    }

    /**
     * Both start as empty strings, so an unset item clears any text left in a recycled row rather
     * than showing the previous row's values.
     */
    public String title = "";
    public String value = "";

    @Override
    public int getViewType() {
        // InfoSettingItem shares 101, so a recycled view may come from either class; one without a
        // CellphoneSettingViewHolder tag is not reused.
        return 101;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        CellphoneSettingViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof CellphoneSettingViewHolder)) {
            holder = new CellphoneSettingViewHolder();
            convertView = inflater.inflate(R.layout.item_user_cellphone_setting, parent, false);

            holder.titleView = (TextView)convertView.findViewById(R.id.user_setting_title);
            holder.valueView = (TextView)convertView.findViewById(R.id.user_setting_value);

            convertView.setTag(holder);
        } else {
            holder = (CellphoneSettingViewHolder) convertView.getTag();
        }

        holder.titleView.setText(title);
        holder.valueView.setText(value);

        return convertView;
    }
}
