// Stand-in for the UnionPay plugin's page title bar (the plugin cannot be had), built on the
// project's PanelView: a(String) sets the title, a(OnClickListener) the right-hand action and
// a(int) that action's visibility.
package com.unionpay.mobile.android.widgets;

import android.content.Context;
import android.view.View;

import customer.widget.PanelView;

public class y extends PanelView {
    public y(Context context, String title, View owner) {
        super(context, title);
    }

    public y(Context context, String label, String pageTitle, View owner) {
        super(context, pageTitle == null || pageTitle.length() == 0 ? label : pageTitle);
    }

    public void a(String title) {
        setTitle(title);
    }

    public void a(View.OnClickListener listener) {
        setForwardListener(listener);
    }

    public void a(int visibility) {
        setForwardVisibility(visibility);
    }
}
