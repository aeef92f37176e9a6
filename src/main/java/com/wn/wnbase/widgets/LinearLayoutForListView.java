/*
 * Vertical LinearLayout that turns every item of a BaseAdapter into a direct child, with no
 * recycling or scrolling. setAdapter builds the children, wrapping all but the last with a thin
 * divider, then wires clicks; setOnItemClickListener rewires the same children. Clicks reach an
 * AdapterView.OnItemClickListener with a null parent, the child's position and the adapter's item
 * id. The adapter's data is not observed, so refreshViews must be called after it changes.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.wn.customer.R;

/**
 * this is a replacement of list view
 */
public class LinearLayoutForListView extends LinearLayout {

    private BaseAdapter adapter;

    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Comes from the dividerColor XML attribute and defaults to gray; the one-argument constructor
     * leaves it 0, which is transparent.
     */
    private int dividerColor;

    public LinearLayoutForListView(Context context) {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);
    }

    public LinearLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.VERTICAL);

        // Style handling
        TypedArray array = context.obtainStyledAttributes(attrs,
            R.styleable.LinearLayoutForListView);
        dividerColor = array.getColor(
            R.styleable.LinearLayoutForListView_dividerColor,
            context.getResources().getColor(R.color.Gray));
        array.recycle();
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        refreshViews();
    }

    public BaseAdapter getAdpater() {
        return adapter;
    }

    /**
     * Rebuilds all children from scratch and requires a non-null adapter. Each getView call gets a
     * null convertView and parent, so no view is reused.
     */
    public void refreshViews() {
        this.removeAllViews();

        int count = adapter.getCount();
        for (int i = 0; i < count; ++i) {
            View item;
            item = adapter.getView(i, null, null);
            // The last item gets no divider. For example, with 3 items, positions 0 and 1 are
            // wrapped and position 2 is added as is.
            if (i != count - 1) {
                item = addDivider(item);
            }
            this.addView(item, i);
        }
        attachClickListeners();

        Log.v("countTAG", "" + count);
    }

    public View addDivider(View item) {
        // Create divider to add to view
        View divider = new View(item.getContext());

        // 0.5dp converted to pixels and rounded; at density 2.0 that is 0.5 * 2 = 1px.
        int deviderHeight = Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 0.5f, item.getResources()
                .getDisplayMetrics()));
        divider.setLayoutParams(new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, deviderHeight));
        divider.setBackgroundColor(dividerColor);

        LinearLayout layout = new LinearLayout(item.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(item);
        layout.addView(divider);

        return layout;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
        attachClickListeners();
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }

    /**
     * Child index equals adapter position because refreshViews adds one child per item in order.
     * Without a listener, children are made non-clickable. Does nothing before an adapter is set.
     */
    private void attachClickListeners() {
        if (adapter != null) {
            for (int i = 0; i < this.getChildCount(); ++i) {
                View item = this.getChildAt(i);
                if (this.itemClickListener != null) {
                    // For a wrapped item, the view handed to the listener is the wrapper layout,
                    // not the adapter's own view.
                    item.setOnClickListener(new ItemClickWrapper(item, i, adapter.getItemId(i)));
                } else {
                    item.setClickable(false);
                }
            }
        }
    }

    class ItemClickWrapper implements OnClickListener {

        View itemView;
        int position;
        long itemId;

        public ItemClickWrapper(View itemView, int position, long itemId) {
            super();
            this.itemView = itemView;
            this.position = position;
            this.itemId = itemId;
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(null, this.itemView, position, itemId);
        }

    }

}
