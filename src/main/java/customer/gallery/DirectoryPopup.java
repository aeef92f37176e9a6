/*
 * Shows image folders in a popup list and reports the folder the user taps. The base constructor
 * calls initViews, which binds an adapter to the shared items list, and then bindListeners. A tap
 * marks only the tapped folder as selected, refreshes the rows so the check mark moves, and hands
 * that folder to the listener shortly after.
 */
package customer.gallery;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wn.wnbase.adapters.GenericListAdapter;

import customer.helper.ViewHolder;
import customer.model.ImageFolder;
import com.wn.customer.R;

import java.util.List;

/**
 * 选择图片目录的弹框
 */
public class DirectoryPopup extends ListPopup<ImageFolder> {

    private ListView listView;
    private GenericListAdapter<ImageFolder> adapter;
    private OnDirSelectedListener listener;
    /**
     * Appended to each row's image count. It is set after the base constructor has already built
     * the adapter, but rows read it only later, when they are bound.
     */
    private String countSuffix;

    public DirectoryPopup(int width, int height, List<ImageFolder> items, View viewAnchor, String countSuffix) {
        super(viewAnchor, width, height, true, items);
        this.countSuffix = countSuffix;
    }

    @Override
    protected void applyArgs(Object... args) { }

    @Override
    public void initViews() {
        this.listView = (ListView) findView(R.id.id_list_dir);
        this.adapter = new GenericListAdapter<ImageFolder>(context, items, R.layout.image_list_dir_item) {
            @Override
            public void bindView(ViewHolder holder, ImageFolder dir) {
                // Slashes are dropped from the name, so "/Camera" shows as Camera.
                holder.setText(R.id.id_dir_item_name, dir.getName().replace("/", ""));
                holder.loadImage(R.id.id_dir_item_image, dir.getImagePath());
                holder.setText(R.id.id_dir_item_count, dir.getCount() + DirectoryPopup.this.countSuffix);
                holder.setVisible(R.id.id_dir_item_check, dir.isSelected());
            }
        };
        this.listView.setAdapter(this.adapter);
    }

    /**
     * 选中不同的目录后执行
     */
    public interface OnDirSelectedListener {
        void requireLogin(ImageFolder dir);
    }

    public void setOnDirSelectedListener(OnDirSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindListeners() {
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Without a listener a tap changes nothing, not even the selection.
                if (listener != null) {
                    for (ImageFolder dir : items) {
                    	dir.setSelected(false);
                    }
                    items.get(position).setSelected(true);
                    adapter.notifyDataSetChanged();
                    // The callback waits 50 ms on the list's message queue, so it runs after this
                    // click handler and the change notification have returned.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.requireLogin(items.get(position));
                        }
                    }, 50);
                }
            }
        });
    }

    @Override
    public void loadData() { }

}
