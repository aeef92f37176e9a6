/*
 * Builds each row in code from a list of CityItem and the name of the selected city. getView
 * decides whether a row starts a letter group by asking getPositionForSection for the first row
 * with that row's letter and comparing positions. The letter header therefore appears once per
 * group only if the list is sorted by letter. updateList and setSelectedCity replace the state and
 * call notifyDataSetChanged so the list redraws. Rows are reused through a RowViews holder kept in
 * each view's tag.
 */
package com.wn.wnbase.widgets.sortlistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of city names sorted by letter. The first row of each letter shows the letter above the
 * name; the selected city is shown in bold with a check mark.
 */
public class CityListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The adapter keeps the caller's list itself, not a copy, so a caller that changes it must
     * call updateList or notifyDataSetChanged.
     */
    private List<CityItem> list;
    private String selectedCity;

    public CityListAdapter(Context context, List<CityItem> list, String selectedCity) {
        this.context = context;
        this.list = list;
        this.selectedCity = selectedCity;
    }

    public void updateList(List<CityItem> list, String selectedCity) {
        this.list = list;
        this.selectedCity = selectedCity;
        notifyDataSetChanged();
    }

    public void setSelectedCity(String selectedCity) {
        this.selectedCity = selectedCity;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The letter of the row at this position. */
    public int getSectionForPosition(int position) {
        // Returns the character code of the first letter, so "B" gives 66. An empty sort letter
        // throws StringIndexOutOfBoundsException, and a null one throws NullPointerException.
        return list.get(position).getSortLetters().charAt(0);
    }

    /** The first row whose letter is this section, or -1. */
    public int getPositionForSection(int section) {
        // A linear scan, and getView calls it for every row. Example with letters A, A, B:
        // position 2 has section 66 and the first match is 2, so its header shows. Position 1 has
        // section 65 and the first match is 0, so its header is hidden.
        for (int i = 0; i < getCount(); i++) {
            if (list.get(i).getSortLetters().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViews row;
        // A new row builds its views once and stores the holder in the tag. A recycled row reads
        // the holder back instead of building its views again.
        if (convertView == null) {
            row = new RowViews(context);
            convertView = row.layout;
            convertView.setTag(row);
        } else {
            row = (RowViews) convertView.getTag();
        }
        CityItem item = list.get(position);
        boolean firstOfSection = position == getPositionForSection(getSectionForPosition(position));
        row.letter.setVisibility(firstOfSection ? View.VISIBLE : View.GONE);
        // The text is set even when the header is hidden, so visibility alone decides whether the
        // letter shows.
        row.letter.setText(item.getSortLetters());
        row.name.setText(item.getName());
        // The match is an exact, case-sensitive name comparison, so every row with the selected
        // name is marked, and rows with a null name never are.
        boolean selected = item.getName() != null && item.getName().equals(selectedCity);
        row.name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        // A resource id of 0 removes the right drawable, so a recycled row that was selected loses
        // its check mark.
        row.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, selected ? android.R.drawable.checkbox_on_background : 0, 0);
        return convertView;
    }

    private static class RowViews {
        final LinearLayout layout;
        final TextView letter;
        final TextView name;

        RowViews(Context context) {
            // Converts 10dp to pixels; at density 2.0 this gives 20 px, and the letter header uses
            // half of it, 10 px, above and below.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            letter = new TextView(context);
            letter.setBackgroundColor(Color.rgb(0xE8, 0xE8, 0xE8));
            letter.setTextColor(Color.DKGRAY);
            letter.setPadding(padding, padding / 2, padding, padding / 2);
            name = new TextView(context);
            name.setTextColor(Color.BLACK);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setPadding(padding, padding, padding, padding);
            layout.addView(letter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
