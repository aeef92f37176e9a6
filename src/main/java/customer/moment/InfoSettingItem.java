/*
 * Shows a title/value text pair using item_user_info_setting. It follows the same
 * recycle-or-inflate steps as CellphoneSettingItem but checks for its own InfoSettingViewHolder
 * tag, so rows of the other layout that share view type 101 are never reused here.
 */
package customer.moment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wn.customer.R;

public class InfoSettingItem implements ListItem{
    public static class InfoSettingViewHolder {
        public TextView titleView;
        public TextView valueView;
    }

    public String title = "";
    public String value = "";

    @Override
    public int getViewType() {
        // Same value as CellphoneSettingItem, so a recycled view may come from either class; one
        // without an InfoSettingViewHolder tag is not reused.
        return 101;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        InfoSettingViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof InfoSettingViewHolder)) {
            holder = new InfoSettingViewHolder();
            convertView = inflater.inflate(R.layout.item_user_info_setting, parent, false);

            holder.titleView = (TextView)convertView.findViewById(R.id.user_setting_title);
            holder.valueView = (TextView)convertView.findViewById(R.id.user_setting_value);

            convertView.setTag(holder);
        } else {
            holder = (InfoSettingViewHolder) convertView.getTag();
        }

        // Text is set on every bind, whether the row was new or recycled, so the row always
        // reflects this item's current title and value.
        holder.titleView.setText(title);
        holder.valueView.setText(value);

        return convertView;
    }
}
