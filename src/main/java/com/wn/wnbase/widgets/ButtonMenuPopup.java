/*
 * Shows a full-width popup that lists one button per title; tapping a button passes the matching
 * entry of the action array to the listener. The constructor inflates the panel, fills its list
 * through the inner adapter and adds a touch handler that dismisses the popup. The adapter reads
 * the outer class's actionIds, colors and listener by row position, so those arrays are indexed in
 * parallel with buttonTitles.
 */
package com.wn.wnbase.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.wn.customer.R;

public class ButtonMenuPopup extends PopupWindow {
    private OnButtonClickListener listener;
    private View contentView;
    private ListView listView;
    /**
     * Parallel to the titles: a tap on row p reports actionIds[p], so this array needs at least as
     * many entries as buttonTitles.
     */
    private int[] actionIds;
    /**
     * Color resource ids by row position; a 0 entry keeps the layout's own text color. It is also
     * indexed by position, so it needs one entry per title.
     */
    private int[] colors;

    public interface OnButtonClickListener {
        void onAction(int actionId);
    }

    public ButtonMenuPopup(Context context, String[] buttonTitles, int[] actions, int[] textColors, OnButtonClickListener listener) {
        super(context);
        this.listener = listener;
        this.actionIds = actions;
        colors = textColors;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popup_button_menu, null);
        contentView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.popup_animation));
        listView = (ListView) contentView.findViewById(R.id.buttons_list_view);
        // Rows come from ButtonMenuAdapter.getView, which inflates popup_button_menu_item. The
        // resource id passed here goes only to the ArrayAdapter superclass.
        listView.setAdapter(new ButtonMenuAdapter(context, R.layout.menu_dialog_item, buttonTitles, listView));
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dismiss when the touch is released above the menu panel
                int height = contentView.findViewById(R.id.pop_layout).getTop();
                // Example: if pop_layout's top is at 600 px in the content view, releasing at y =
                // 250 dismisses the popup. Releasing at y = 700, on the panel, keeps it open. DOWN
                // and MOVE events never dismiss.
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP && y < height) {
                    dismiss();
                }
                // Every touch on the content view is consumed, whether or not it dismisses the
                // popup.
                return true;
            }
        });
        // Alpha 0 makes the window background fully transparent, so only the inflated layout is
        // visible.
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /**
     * A non-static inner class, so each row can reach the outer listener, actionIds and colors.
     */
    public class ButtonMenuAdapter extends ArrayAdapter<String> {
        private ListView listView;

        public ButtonMenuAdapter(Context context, int textViewResourceId, String[] titles, ListView listView) {
            super(context, textViewResourceId, titles);
            this.listView = listView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            String title = getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                // Needs the context to be an Activity; any other Context makes this cast throw
                // ClassCastException.
                convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.popup_button_menu_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.button = (Button) convertView.findViewById(R.id.popup_menu_button);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.button.setText(title);

            // Only a nonzero entry is treated as a color resource and resolved through getColor.
            if (colors[position] != 0) {
                viewHolder.button.setTextColor(getContext().getResources().getColor(colors[position]));
            }

            // A new click listener is set on every bind, so a recycled row reports the action for
            // its current position, not the position it was first built for.
            viewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAction(actionIds[position]);
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            Button button;
        }
    }
}
