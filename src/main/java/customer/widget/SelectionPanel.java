/*
 * Builds a panel with a white selection area pinned to the bottom and an empty area filling the
 * space above it. The selection area holds a 1 dp light gray border and a ListView backed by the
 * given HeaderFooterAdapter. Clicks on the empty area and on list items go through ClickDispatcher
 * and ItemClickDispatcher to every listener registered with addClickListener or
 * addItemClickListener. The dispatchers read the lists at click time, so listeners added after
 * construction still receive events.
 */
package customer.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import customer.ck.Dimens;
import customer.util.DensityUtils;

import java.util.ArrayList;

/**
 * 选择条生成面板
 */
public final class SelectionPanel extends LinearLayout {

    // 选择列表的页面基础内容
    private Context context;
    /**
     * Handed to the ListView; the panel keeps no other state about rows.
     */
    private HeaderFooterAdapter adapter;

    // 列表项单击监听器集
    ArrayList<AdapterView.OnItemClickListener> itemClickListeners = new ArrayList<AdapterView.OnItemClickListener>();

    // 单击事件监听器集
    ArrayList<OnClickListener> clickListeners = new ArrayList<OnClickListener>();

    // 列表项单击中继器（广播器）
    private AdapterView.OnItemClickListener itemClickRelay = new ItemClickDispatcher(this);

    // 单击事件中继器（广播器）
    private OnClickListener clickRelay = new ClickDispatcher(this);

    /*==========================================================================*
     * 方法: 构造方法
     * 参数: @param context
     * 参数: @param adapter
     *==========================================================================*/
    public SelectionPanel(Context context, HeaderFooterAdapter adapter) {
        super(context);
        this.context = context;
        this.adapter = adapter;

        // 1 form layout
        // 1-1 parent layout
        RelativeLayout layout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The selection area hugs the bottom of the relative layout, and its content sets its
        // height.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        // 1-2 selection part
        LinearLayout selectionLayout = new LinearLayout(this.context);
        selectionLayout.setOrientation(LinearLayout.VERTICAL);
        selectionLayout.setBackgroundColor(Color.WHITE);
        // The hash code becomes the view id so the empty area can be placed ABOVE it.
        selectionLayout.setId(selectionLayout.hashCode());
        layout.addView(selectionLayout, layoutParams);

        // 1-3 empty part
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        LinearLayout emptyLayout = new LinearLayout(this.context);

        // These are new params; the selection area keeps the ones it was added with. The empty
        // area stretches from the top down to the selection area, so a tap above the list goes to
        // clickRelay.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ABOVE, selectionLayout.getId());

        layout.addView(emptyLayout, layoutParams);
        emptyLayout.setOnClickListener(clickRelay);

        // 2 add partition
        int partition = DensityUtils.dp2px(this.context, 1.0F);

        // 3 setup between item components
        LinearLayout.LayoutParams betweenParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        betweenParams.topMargin = betweenParams.bottomMargin = Dimens.verticalMargin;
        LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, partition);

        // 4 add list border top
        LinearLayout listTopBorderLayout = new LinearLayout(this.context);
        listTopBorderLayout.setBackgroundColor(Color.LTGRAY);
        selectionLayout.addView(listTopBorderLayout, borderParams);

        // 5 add selection list
        // 5-1 layout params
        new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        // 5-2 selection list
        ListView listView = new ListView(this.context);
        // List dividers are turned off because the adapter draws its own divider inside each row.
        listView.setDivider(null);
        listView.setAdapter(this.adapter);
        // Positions passed on count the adapter's header row, and rows disabled by isEnabled
        // deliver no clicks.
        listView.setOnItemClickListener(itemClickRelay);

        // 5-3 add layout to body
        new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        selectionLayout.addView(listView);
        // Only the relative layout is added to this panel; the selection area and the empty area
        // live inside it.
        this.addView(layout);
    }

    /*==========================================================================*
     * 方法: 注册点击事件
     * 参数: @param l
     *==========================================================================*/
    public final void addClickListener(View.OnClickListener l) {
        // Duplicates are kept and called once per registration.
        clickListeners.add(l);
    }

    /*==========================================================================*
     * 方法: 添加列表条目单击事件
     * 参数: @param itemClickListener
     *==========================================================================*/
    public final void addItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        itemClickListeners.add(itemClickListener);
    }
}
