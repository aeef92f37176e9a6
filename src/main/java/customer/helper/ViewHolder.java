/*
 * Wraps one inflated adapter row and stores itself as the root view's tag, so a recycled row
 * returns the same holder instead of being inflated again. Child views are found by id on first
 * request and kept in a SparseArray. The setter methods return the holder so calls can be chained.
 */
package customer.helper;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import customer.gallery.ImageLoader;

/**
 * ViewHolder for adapter,presents a holder to encapsulate a view in adapter.
 */
public class ViewHolder {
    /**
     * Cache of child views keyed by resource id, filled lazily by findView.
     */
    private final SparseArray<View> views;
    private View convertView;
    private int position;

    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        this.views = new SparseArray<>();
        // Inflates against the parent to get layout parameters without attaching the view, which
        // leaves the adapter to add it.
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        convertView.setTag(this);
    }

    /**
     * A null convertView inflates a new row. Otherwise the holder stored in its tag is reused with
     * only its position updated, so the view must have been created by this class.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder(context, parent, layoutId, position);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.position = position;
        }
        return holder;
    }

    public View getRootView() {
        return convertView;
    }

    /**
     * Unchecked cast: the caller's target type must match the view with that id. An id that is not
     * found caches null and is searched again on the next call.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = convertView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView textView = findView(viewId);
        textView.setText(text);
        return this;
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ImageView imageView = findView(viewId);
        imageView.setImageResource(resId);
        return this;
    }

    public ViewHolder loadImage(int viewId, String url) {
        ImageLoader.getInstance(3, ImageLoader.TaskOrder.LIFO).loadImage(url, (ImageView) findView(viewId));
        return this;
    }

    /**
     * Casts to ImageView, so the id must name one. Hidden views use INVISIBLE and keep their
     * space.
     */
    public ViewHolder setVisible(int viewId, boolean visible) {
        ImageView imageView = findView(viewId);
        imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }
}
