/*
 * Base class for focusable list popups. The constructor wraps the given content view and makes a
 * touch outside the popup dismiss it. It then calls the subclass hooks initViews, bindListeners
 * and loadData in that order.
 */
package customer.gallery;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * 给ListView作视图的PopWindow作一个基类
 */
public abstract class ListPopup<T> extends PopupWindow {

    /**
     * 本PopWindow所要显示数据
     */
    protected List<T> items;
    /**
     * 这个PopWindow的内容视图
     */
    protected View anchorView;

    protected Context context;

    /**
     * 创建一个PopWindow
     */
    public ListPopup(View contentView, int width, int height, boolean focusable, List<T> items) {
        // Passes an empty argument array, so applyArgs is never called for popups built this way.
        this(contentView, width, height, focusable, items, new Object[0]);
    }

    /**
     * 创建一个PopWindow
     */
    public ListPopup(View contentView, int width, int height, boolean focusable, List<T> items, Object... args) {
        super(contentView, width, height, focusable);
        anchorView = contentView;
        context = contentView.getContext();
        // A null list leaves items null.
        if (items != null) {
            this.items = items;
        }
        if (args != null && args.length > 0) {
            applyArgs(args);
        }
        this.setBackgroundDrawable(new BitmapDrawable()); // 设置一个透明的背景，不然无法实现点击弹框外，弹框消失

        this.setTouchable(true); // 设置PopupWindow可触摸的
        this.setOutsideTouchable(true);

        // Returning true for ACTION_OUTSIDE consumes the touch after dismissing. Other events
        // return false and are handled normally.
        this.setTouchInterceptor(new View.OnTouchListener() { // 设置非PopupWindow区域可触摸
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ok = false;
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    ok = true;
                }
                return ok;
            }
        });

        // Call in order
        initViews();
        bindListeners();
        loadData();
    }

    /**
     * 处理构造函数传入的额外参数
     */
    protected abstract void applyArgs(Object... args);

    /**
     * 初始化子视图<br />
     * 由基类构造函数调用
     */
    public abstract void initViews();

    /**
     * Searches the content view passed to the constructor.
     */
    public View findView(int id) {
        return anchorView.findViewById(id);
    }

    /**
     * 绑定事件<br />
     */
    public abstract void bindListeners();

    /**
     * 加载数据，在基类构造函数最后调用<br />
     */
    public abstract void loadData();

}
