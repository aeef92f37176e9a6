/*
 * Holds one inflated ticket row: a code string formatted through the ticket_cdk resource and a
 * tips line that can be hidden. It keeps the index given at construction, so callers can tell rows
 * apart.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.customer.R;

public class TicketCdkView extends LinearLayout {

    private int index;
    private TextView cdkText;
    private TextView tipsText;

    public TicketCdkView(Context context, int index) {
        super(context);
        this.index = index;
        this.setClickable(true);
        // Inflated with no parent and then added as this layout's only child.
        View cdk_view = LayoutInflater.from(this.getContext()).inflate(R.layout.item_ticket_cdk, null);
        cdkText = (TextView) cdk_view.findViewById(R.id.ticket_cdk);
        tipsText = (TextView) cdk_view.findViewById(R.id.ticket_item_tips);
        this.addView(cdk_view);
    }

    public void setCDK(String cdk) {
        cdkText.setText(getResources().getString(R.string.ticket_cdk, cdk));
    }

    public int getIndex() {
        return index;
    }

    public void hideTips() {
        // GONE also removes the tips line's space from the layout.
        tipsText.setVisibility(GONE);
    }

}
