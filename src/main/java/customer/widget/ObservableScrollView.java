/*
 * A scroll view that reports its vertical scroll offset to one registered listener on every touch
 * event and, when a finger lifts, posts a message to its own handler after 5 ms. A global layout
 * listener is attached to the view tree at construction. The reported offset is read before
 * ScrollView handles the event, because the listener runs first.
 */
package customer.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * <p>自定义带有滚动监听的滚动视图</p>
 */
public class ObservableScrollView extends ScrollView {

    /**
     * 滚动位置的监听方式
     */
    public interface ScrollListener {
        public void onScrollChanged(int top);
    }

    /**
     * 滚动视图内容的视觉树监听方式
     *
     * @see ScrollLayoutListener
     */
    private ViewTreeObserver layoutObserver = null;
    /**
     * 如果存在滚动监听器，那么触摸时的滚动位置保存在该变量中
     */
    int scrollY;
    /**
     * 对外注册的滚动监听器，触摸视图时接收当前滚动位置
     */
    ScrollListener scrollListener;

    /**
     * 该滚动视图的消息处理器
     *
     * @see ScrollHandler
     */
    Handler scrollHandler = new ScrollHandler(this);

    /**
     * 构造方法
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        // Every constructor ends here, so each instance registers the layout listener exactly
        // once.
        super(context, attrs, defStyle);
        layoutObserver = getViewTreeObserver();
        layoutObserver.addOnGlobalLayoutListener(new ScrollLayoutListener(this));
    }

    /**
     * 构造方法
     *
     * @param context
     * @param attrs
     */
    public ObservableScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 构造方法
     *
     * @param context
     */
    public ObservableScrollView(Context context) {
        this(context, null);
    }

    /*==========================================================================*
     * 方法: 注册滚动监听器
     * 参数: @param l
     *==========================================================================*/
    public final void setScrollListener(ScrollListener l) {
        // Only one listener is kept: a new call replaces the old one, and null stops the reports.
        scrollListener = l;
    }

    /*==========================================================================*
     * 方法: 触摸事件处理
     * 参数: @param event
     * 参数: @return 调用父类的处理过程
     *==========================================================================*/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollListener != null) {
            scrollY = getScrollY();
            scrollListener.onScrollChanged(scrollY);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // 抬起时的操作
                Message callback = scrollHandler.obtainMessage();
                // The message is obtained from scrollHandler, so it is delivered to that handler
                // about 5 ms after the lift. getAction is compared unmasked, so only a plain
                // ACTION_UP posts it.
                scrollHandler.sendMessageDelayed(callback, 5);
                break;
        }
        return super.onTouchEvent(event);
    }
}
