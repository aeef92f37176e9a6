/*
 * Wraps a Dialog that shows a title and a list of item strings, centered on screen, and reports
 * values[position] for the tapped row. The Dialog is built on the first show call and reused after
 * that. dismiss does nothing until show has run once.
 */
package com.wn.wnbase.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.wn.customer.R;

public class MenuDialog {
    private Context context;
    private Dialog dialog;
    private ListView listView;
    private String[] items;
    /**
     * Parallel to items: a tap on row p reports values[p], so values needs at least as many
     * entries as items.
     */
    private int[] values;
    private String title;
    private OnMenuItemListener listener;

    public MenuDialog(Context context, String title, String[] items, int[] values, OnMenuItemListener listener) {
        this.context = context;
        this.title = title;
        this.values = values;
        this.items = items;
        this.listener = listener;
    }

    public void show() {
        // The dialog is built only once, so title and items are read only at the first show; later
        // show calls reuse the same dialog.
        if (dialog == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.menu_dialog, null);
            TextView titleView = (TextView)view.findViewById(R.id.menu_dialog_title);
            titleView.setText(title);
            listView = (ListView)view.findViewById(R.id.menu_dialog_list);
            // The adapter gets its own ArrayList filled from items, not a list backed by the
            // array.
            List<String> sourceList = new ArrayList<String>();
            sourceList.addAll(Arrays.asList(items));
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    R.layout.menu_dialog_item, sourceList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        // Nothing here dismisses the dialog after a selection; the listener can
                        // call dismiss if it should close.
                        listener.onItemSelected(values[position]);
                    }
                }
            });
            dialog = new Dialog(context, R.style.MenuDialog);
            dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            Window menuWindow = dialog.getWindow();
            menuWindow.setWindowAnimations(R.style.PopupWindowAnimation);
            // The window itself wraps its content in both directions and is centered by the next
            // line.
            menuWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            menuWindow.setGravity(Gravity.CENTER);
            // A touch outside the window cancels the dialog.
            dialog.setCanceledOnTouchOutside(true);
        }

        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public interface OnMenuItemListener {
        void onItemSelected(int value);
    }
}
