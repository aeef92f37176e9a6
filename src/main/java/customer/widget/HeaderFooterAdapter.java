/*
 * Turns a list of maps into ListView rows, framed by an optional header row and an optional footer
 * row. An adapter position becomes an items index by subtracting getHeaderCount(), and an index
 * equal to items.size() marks the footer; getItemHtml, isItemEditable, isItemAvailable and getView
 * all share this rule. getView builds each row from scratch as a header, item or footer layout,
 * and it draws item rows in one of two icon styles, driven by editMode, selectedIndex and each
 * map's available and editable flags. Clicks on the header's action text go through a
 * ClickBroadcaster to every listener added with addClickListener.
 */
package customer.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import customer.ck.Dimens;
import customer.cx.DrawableCache;
import customer.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>头部尾部列表页</p>
 */
public final class HeaderFooterAdapter extends BaseAdapter {

    /**
     * Used to build every view in getView and to reach DrawableCache.
     */
    private Context context;

    // 头部文字、尾部文字和头部操作文字
    private String headerText = null;
    private String footerText = null;
    /**
     * Despite its name, this text is drawn at the right of the header row; null or empty hides it.
     */
    private String footerActionText = null;

    // 选中状态的图标
    private Drawable icon;

    // 编辑状态的图标
    private Drawable editIcon;

    // 尾部行的指示图标
    private Drawable selectedIcon;

    // 当前是否处于编辑状态
    private boolean editMode = false;

    // 当前列表项
    private List<Map<String, Object>> items;

    // 当前选中项
    private int selectedIndex = 1;

    // 列表的展示样式
    private int displayStyle = 0;

    // 已注册的点击事件监听器
    ArrayList<View.OnClickListener> clickListeners = new ArrayList<View.OnClickListener>();

    // 单击事件受理器
    private View.OnClickListener clickBroadcaster = new ClickBroadcaster(this);

    /*==========================================================================*
     * 方法: 构造方法
     * 参数: @param context
     * 参数: @param items
     * 参数: @param headerText
     * 参数: @param footerText
     * 参数: @param footerActionText
     * 参数: @param selectedIndex
     * 参数: @param displayStyle
     *==========================================================================*/
    public HeaderFooterAdapter(Context context, List<Map<String, Object>> items, String headerText,
            String footerText, String footerActionText, int selectedIndex, int displayStyle) {
        this.context = context;
        // The list is stored by reference, so later changes to it appear on the next getCount and
        // getView; a null list makes getCount return 0.
        this.items = items;
        this.headerText = headerText;
        this.footerText = footerText;
        this.footerActionText = footerActionText;
        // An adapter position with the header row counted, so with a header present the first item
        // is position 1.
        this.selectedIndex = selectedIndex;
        this.displayStyle = displayStyle;
        // Icons are fetched once here by numeric key and shared by every row: in style 0, icon
        // marks the selected row and editIcon marks editable rows in edit mode, and selectedIcon
        // sits at the right of the footer row.
        icon = DrawableCache.getInstance(this.context).getDrawable(1015);
        editIcon = DrawableCache.getInstance(this.context).getDrawable(1016);
        selectedIcon = DrawableCache.getInstance(this.context).getDrawable(1002);
    }

    /*==========================================================================*
     * 方法: 查看是否存在有效的头部信息
     * 参数: @return boolean
     *==========================================================================*/
    private boolean hasHeader() {
        // Null and empty both mean no header row; getHeaderCount, getView and isEnabled all depend
        // on this answer.
        return !(headerText == null || TextUtils.isEmpty(headerText));
    }

    /*==========================================================================*
     * 方法: 查看指定项是否可用
     * 参数: @param position
     * 参数: @return boolean
     *==========================================================================*/
    private boolean isItemAvailable(int position) {
        boolean result = true;
        // The index equals items.size() only on the footer row, which has no map and so stays
        // available.
        int index = position - getHeaderCount();
        if (index != items.size()) {
            Object value = items.get(index).get("available");
            // A missing available key counts as available, and only Boolean.FALSE turns it off; a
            // value that is not a Boolean fails the cast with ClassCastException.
            result = (value == null || Boolean.FALSE != (Boolean) value) ? true : false;
        }
        return result;
    }

    /*==========================================================================*
     * 方法: 查看是否存在有效的尾部信息
     * 参数: @return boolean
     *==========================================================================*/
    private boolean hasFooter() {
        // Null or empty footer text means getCount adds no footer row.
        return !(footerText == null || TextUtils.isEmpty(footerText));
    }

    /*==========================================================================*
     * 方法: 转换列表的编辑状态
     *==========================================================================*/
    public final void toggleEditMode() {
        // Only flips the flag and does not call notifyDataSetChanged, so rows show the new icons
        // only after the list redraws.
        editMode = !editMode;
    }

    /*==========================================================================*
     * 方法: 设定当前选中状态的索引
     * 参数: @param index
     *==========================================================================*/
    public final void setSelectedIndex(int index) {
        // Takes an adapter position with the header counted; like toggleEditMode, it leaves
        // notifying the list to the caller.
        this.selectedIndex = index;
    }

    /*==========================================================================*
     * 方法: 注册单击事件监听器，该监听器接受头部操作文字的点击事件
     * 参数: @param l
     *==========================================================================*/
    public final void addClickListener(View.OnClickListener l) {
        // ClickBroadcaster walks this list on each click, so a listener added twice is called
        // twice.
        clickListeners.add(l);
    }

    /*==========================================================================*
     * 方法: 重新设定头部文字
     * 参数: @param text
     *==========================================================================*/
    public final void setHeaderText(String text) {
        // Switching between empty and non-empty text adds or removes the header row and shifts
        // every item position by one, while selectedIndex keeps its old number.
        headerText = text;
    }

    /*==========================================================================*
     * 方法: 获取列表项的格式化文字(text1和text2)，尾部行返回null
     * 参数: @return
     *==========================================================================*/
    public final Spanned getItemHtml(int position) {
        Spanned value = null;
        // Example: with a header, position 3 gives index 2. Calling this with the header position
        // gives index -1, and items.get throws.
        int index = position - getHeaderCount();
        if (index == items.size()) {
            value = null;
        } else {
            Map<String, Object> item = items.get(index);
            String text1 = (String) item.get("text1");
            String text2 = (String) item.get("text2");
            // text1 and text2 are joined by one space and parsed with Html.fromHtml, so markup in
            // either is rendered rather than shown.
            value = Html.fromHtml(text1 + " " + text2);
        }
        return value;
    }

    /*==========================================================================*
     * 方法: 重新设定头部操作文字
     * 参数: @param text
     *==========================================================================*/
    public final void setFooterActionText(String text) {
        footerActionText = text;
    }

    /*==========================================================================*
     * 方法: 查看当前列表是否处于编辑状态
     * 参数: @return
     *==========================================================================*/
    public final boolean isEditMode() {
        return editMode;
    }

    /*==========================================================================*
     * 方法: 获取该列表中的头部数量
     * 参数: @return
     *==========================================================================*/
    public final int getHeaderCount() {
        // At most one header row exists, and it is always position 0.
        return hasHeader() ? 1 : 0;
    }

    /*==========================================================================*
     * 方法: 查看指定索引项的对应数据能否编辑
     * 参数: @param position
     * 参数: @return
     *==========================================================================*/
    public final boolean isItemEditable(int position) {
        boolean result = true;
        int index = position - getHeaderCount();
        // Same footer rule as isItemAvailable; getView checks this flag only in style 0 while in
        // edit mode.
        if (index != items.size()) {
            Object value = items.get(index).get("editable");
            // A missing editable key counts as editable; only Boolean.FALSE blocks it.
            result = (value == null || Boolean.FALSE != (Boolean) value) ? true : false;
        }
        return result;
    }

    /*==========================================================================*
     * 方法: 获取总的条目数
     * 参数: @return
     *==========================================================================*/
    @Override
    public final int getCount() {
        // Example: a header, three items and a footer give 1 + 3 + 1 = 5 rows, with position 0 as
        // the header, 1 to 3 as items and 4 as the footer. A null list gives 0 even when header or
        // footer text is set.
        int count = 0;
        if (items != null) {
            count += getHeaderCount();
            count += items.size();
            count += hasFooter() ? 1 : 0;
        }
        return count;
    }

    /*==========================================================================*
     * 方法: 获取数据项目
     * 参数: @param position
     * 参数: @return
     *==========================================================================*/
    @Override
    public final Object getItem(int position) {
        Object result = null;
        // Header, footer and out-of-range positions return null; only item rows return their map.
        if (position >= getHeaderCount()) {
            if (items != null && position - getHeaderCount() < items.size()) {
                result = items.get(position - getHeaderCount());
            }
        }
        return result;
    }

    /*==========================================================================*
     * 方法: 获取编号
     * 参数: @param position
     * 参数: @return
     *==========================================================================*/
    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they shift for every row when the header appears or disappears.
        return position;
    }

    /*==========================================================================*
     * 方法: 获取具体的显示视图
     * 参数: @param position
     * 参数: @param convertView
     * 参数: @param parent
     * 参数: @return
     *==========================================================================*/
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // 1构建父级布局阈
        LinearLayout parentLayout = new LinearLayout(context);
        // Each call ignores convertView and builds a new tree: a vertical container holding a
        // padded content row and, except on the footer row, a divider beneath it.
        parentLayout.setOrientation(LinearLayout.VERTICAL);

        // 2内容行布局
        RelativeLayout divider = new RelativeLayout(context);
        divider.setPadding(Dimens.itemPadding, Dimens.itemPadding, Dimens.itemPadding,
                Dimens.itemPadding);
        parentLayout.addView(divider);

        // 3生成颜色分割块
        LinearLayout horizonDivider = new LinearLayout(context);
        horizonDivider.setBackgroundColor(-3419943);
        // Full width and one pixel high; in style 1 these params later get a left margin.
        LinearLayout.LayoutParams diviverParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 1);

        // 4判定当前的数据类型
        boolean isFooter = (position - getHeaderCount() == items.size());
        // Position 0 becomes the header row whenever a header exists; otherwise the row is an item
        // unless a footer exists and the position is one past the last item.
        if (hasHeader() && position == 0) {
            // 5如果存在有效的头部信息，渲染头部行
            TextView header = new TextView(context);
            header.setText(headerText);
            header.setTextSize(Dimens.textSize);
            header.setTextColor(-13421773);
            RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Header text sits at the left, centred vertically and inset by itemMargin.
            headerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            headerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            headerParams.leftMargin = Dimens.itemMargin;
            divider.addView(header, headerParams);

            // 6添加可单击的提示行
            boolean clickable = (footerActionText != null && !TextUtils.isEmpty(footerActionText));
            if (clickable) {
                TextView promptMessage = new TextView(context);
                promptMessage.setText(footerActionText);
                promptMessage.setTextSize(Dimens.textSize);
                promptMessage.setTextColor(-13421773);
                // Clicks reach every listener added by addClickListener, with this TextView passed
                // as v.
                promptMessage.setOnClickListener(clickBroadcaster);
                RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                viewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                viewParams.rightMargin = Dimens.itemMargin;
                divider.addView(promptMessage, viewParams);
            }
            // Added after the content row so the divider draws beneath the header.
            parentLayout.addView(horizonDivider, diviverParams);
        } else {
            if (!(hasFooter() && isFooter)) {
                // 7渲染普通列表项布局
                // 7-1创建并添加自定义提示图标
                ImageView selectIcon = new ImageView(context);
                // INVISIBLE rather than GONE keeps the icon's fixed square slot, so text lines up
                // the same whether or not the icon shows.
                selectIcon.setVisibility(View.INVISIBLE);
                // The hash code becomes the view id so the RIGHT_OF and LEFT_OF rules below can
                // refer to the icon.
                selectIcon.setId(selectIcon.hashCode());

                // 7-2创建并添加文字阈
                TextView textView = new TextView(context);
                // A single line with an end ellipsis keeps long item text from making the row
                // taller.
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setText(getItemHtml(position));
                textView.setTextSize(Dimens.textSize);
                textView.setTextColor(-10066330);

                // 7-3构造用于展示的默认图标
                int iconSize = DensityUtils.dp2px(context, 20.0F);

                // Style 0 puts the icon at the left and the text to its right. Any displayStyle
                // other than 0 or 1 adds neither icon nor text, which leaves an empty padded row
                // with its divider.
                if (displayStyle == 0) {
                    Drawable drawable = editMode ? editIcon : icon;
                    // Outside edit mode, the icon shows only where the position equals
                    // selectedIndex. In edit mode, editIcon shows on every editable row and the
                    // selection is not marked. A null drawable keeps the icon hidden. Example: no
                    // header, selectedIndex 1, not editing: only position 1 shows icon.
                    if ((!editMode && selectedIndex == position) && (drawable != null)) {
                        selectIcon.setVisibility(View.VISIBLE);
                        selectIcon.setBackgroundDrawable(drawable);
                    } else if (isItemEditable(position) && (editMode) && (drawable != null)) {
                        selectIcon.setVisibility(View.VISIBLE);
                        selectIcon.setBackgroundDrawable(drawable);
                    }
                    RelativeLayout.LayoutParams selectIconParams = new RelativeLayout.LayoutParams(
                            iconSize, iconSize);
                    selectIconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    selectIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    divider.addView(selectIcon, selectIconParams);
                    RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    textViewParams.addRule(RelativeLayout.RIGHT_OF, selectIcon.hashCode());
                    textViewParams.leftMargin = Dimens.itemPadding;
                    divider.addView(textView, textViewParams);
                } else if (displayStyle == 1) {
                    // Style 1 puts the icon at the right, and its cache key depends on whether
                    // this position is selected; it is loaded at iconSize by iconSize pixels.
                    int imageIndex = (selectedIndex == position) ? 1008 : 1007;
                    iconSize = DensityUtils.dp2px(context, 20.0F);
                    Drawable drawable = DrawableCache.getInstance(context).loadDrawable(imageIndex,
                            iconSize, iconSize);
                    // Unavailable items keep the icon invisible, although its drawable is still
                    // set below.
                    if (isItemAvailable(position)) {
                        selectIcon.setVisibility(View.VISIBLE);
                    }
                    selectIcon.setBackgroundDrawable(drawable);
                    drawable = editMode ? editIcon : icon;
                    RelativeLayout.LayoutParams selectIconParams = new RelativeLayout.LayoutParams(
                            iconSize, iconSize);
                    selectIconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    selectIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    divider.addView(selectIcon, selectIconParams);
                    RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    textViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    // Text runs from the left edge and stops before the icon, so the ellipsis cuts
                    // it before it overlaps.
                    textViewParams.addRule(RelativeLayout.LEFT_OF, selectIcon.hashCode());
                    textViewParams.rightMargin = Dimens.itemPadding;
                    divider.addView(textView, textViewParams);
                    // The divider is indented only in style 1; diviverParams is created fresh on
                    // each call, so other rows keep a full-width divider.
                    diviverParams.leftMargin = Dimens.itemPadding;
                }

                // 8底部分隔条
                if (!(hasFooter() && isFooter)) {
                    parentLayout.addView(horizonDivider, diviverParams);
                }
            } else {
                // 9表尾行的处理过程
                // 9-1创建表尾文本布局
                TextView footer = new TextView(context);
                // The footer row has footer text at the left, selectedIcon at the right and no
                // divider below.
                footer.setText(footerText);
                footer.setTextSize(Dimens.textSize);
                footer.setTextColor(-10066330);
                RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                footerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                footerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                divider.addView(footer, footerParams);

                // 9-2创建指示图标
                ImageView selectIcon = new ImageView(context);
                selectIcon.setBackgroundDrawable(selectedIcon);
                int iconSize = DensityUtils.dp2px(context, 20.0F);
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize,
                        iconSize);
                iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                divider.addView(selectIcon, iconParams);
            }
        }
        return parentLayout;
    }

    /*==========================================================================*
     * 方法: 是否对外置为可选择的（头部无法选中）
     * 参数: @param position
     * 参数: @return
     *==========================================================================*/
    @Override
    public final boolean isEnabled(int position) {
        // The header row is always disabled, so ListView sends it no item clicks. Item rows are
        // enabled unless they are marked unavailable. The footer is enabled, because
        // isItemAvailable treats it as available. With no header, position 0 is an ordinary item.
        return (hasHeader() && position == 0 ? true : !isItemAvailable(position)) ? false
                : super.isEnabled(position);
    }
}
