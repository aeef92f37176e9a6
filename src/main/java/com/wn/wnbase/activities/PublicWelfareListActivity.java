/*
 * Shows a pull-to-refresh list of welfare products for the current city and opens a detail screen
 * when an item is tapped. The loaded items live in a WelfareState persistence object, and the
 * adapter and the network callback both read and change that one list. onCreate builds the views
 * and sends the first request. A pull from the top clears the list and asks again, and onComplete
 * appends the returned items, refreshes the adapter and stops the refresh animation. Requests go
 * through PublicWelfareManager, which answers through the HttpCallback methods held in a weak
 * reference.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.PublicWelfareManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.catalog.ProductDetail;
import customer.catalog.WelfareListResponse;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PublicWelfareListActivity extends BaseActivity implements
        HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {
    private PublicWelfareManager welfareRequester;
    private ImageLoader imageLoader;
    private PullToRefreshListView listView;
    private WelfareAdapter adapter;
    private DisplayImageOptions imageOptions;

    @Override
    protected ActivityPersistence createPersistence() {
        // The list is created empty here, so later code can call size(), clear() and addAll on it
        // without null checks.
        WelfareState state = new WelfareState();
        state.publicWelfareList = new ArrayList<ProductDetail>();
        return state;
    }

    private WelfareState getWelfareState() {
        // The cast holds because createPersistence returns a WelfareState.
        return (WelfareState) getPersistence();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_welfare_list);

        initActionBar();

        setTitle("示例公益");

        welfareRequester = new PublicWelfareManager(getLifecycleTracker());
        imageLoader = ImageLoader.getInstance();
        // Every row thumbnail gets rounded corners, the emptydate drawable while loading or for an
        // empty URI, and memory and disk caching.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // Only PULL_FROM_START is enabled, so a refresh comes from pulling down at the top of the
        // list.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(this);

        adapter = new WelfareAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PublicWelfareListActivity.this, PublicWelfareDetailActivity.class);
                // position 0 is taken by the list's header
                intent.putExtra("product_id", getWelfareState().publicWelfareList.get(position - 1).getProduct_id());
                startActivity(intent);
            }
        });


        // Initial load, with the list's current size as the first argument.
        requestList();
    }

    private void requestList() {
        // The city comes from the session's chosen address when one is set, and from the location
        // tracker otherwise.
        String cityName = AppSession.getInstance().currentAddressInfo == null ?
                LocationTracker.getInstance().getCity() :
                AppSession.getInstance().currentAddressInfo.getCityName();

        // The first argument is the number of items already held, so it is 0 on a first load with
        // an empty list and after a pull-down clear. The WeakReference keeps the pending request
        // from holding this activity strongly reachable.
        welfareRequester.queryPublicWelfareList(getWelfareState().publicWelfareList.size(), cityName, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // The list is cleared and the adapter told at once, so the view shows no rows whose
        // entries are gone. The new request then starts from a count of 0.
        getWelfareState().publicWelfareList.clear();
        adapter.notifyDataSetChanged();
        requestList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onStart2(String action) {

    }

    @Override
    public void onComplete(String action, Boolean success, String response, Object results) {
        // Only this action is handled. listView.onRefreshComplete() runs before the success check, so it runs on
        // failure as well.
        if (action.equals("queryPublicWelfareList")) {
            listView.onRefreshComplete();
            if (!success) {
                showToast(TextUtils.isEmpty(response) ? "获取列表失败" : response);
            } else {
                WelfareListResponse welfareListResponse = (WelfareListResponse) results;
                // A null or empty array leaves the list and the scroll position unchanged. The
                // refresh indicator was already stopped above.
                if (welfareListResponse.public_welfares != null && welfareListResponse.public_welfares.length > 0) {
                    // This is the count before appending, passed to listView.scrollToPosition. For example, 10
                    // loaded items plus 10 new ones passes 10.
                    int lastCount = getWelfareState().publicWelfareList.size();
                    Collections.addAll(getWelfareState().publicWelfareList, welfareListResponse.public_welfares);
                    adapter.notifyDataSetChanged();
                    listView.scrollToPosition(lastCount);
                }
            }
        }
    }

    @Override
    public void onError(String errorMessage, int code) {
        showToast(getString(R.string.server_error) + ", " + errorMessage + "  code:" + code);
        // Same listView.onRefreshComplete() call as in onComplete, so error paths reach it too.
        listView.onRefreshComplete();
    }

    /**
     * Every method reads the activity's shared list, so the adapter must be notified after each
     * change to it, as onComplete and onPullDownToRefresh do.
     */
    private class WelfareAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getWelfareState().publicWelfareList.size();
        }

        public ProductDetail getItemAt(int position) {
            return getWelfareState().publicWelfareList.get(position);
        }

        @Override
        public Object getItem(int position) {
            return this.getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change when the list is cleared and reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are inflated once and then reused. The ViewHolder in the tag saves
            // repeated findViewById calls on reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(PublicWelfareListActivity.this)
                        .inflate(R.layout.item_public_welfare, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.bind(getItemAt(position));

            return convertView;
        }

        /**
         * Holds one row's child views, found once when the row is inflated.
         */
        private class ViewHolder {
            private final ImageView imageView;
            private final TextView titleView, descView;
            private final TextView countView;

            public ViewHolder(View convertView) {
                imageView = (ImageView) convertView.findViewById(R.id.image);
                titleView = (TextView) convertView.findViewById(R.id.title);
                descView = (TextView) convertView.findViewById(R.id.desc);
                countView = (TextView) convertView.findViewById(R.id.count);
            }

            private void bind(ProductDetail item) {
                // Only the first image is shown. The placeholder branch matters because a reused
                // row would otherwise keep the previous item's picture.
                if (item.getProduct_images() != null && item.getProduct_images().length > 0) {
                    imageLoader.displayImage(item.getProduct_images()[0], imageView, imageOptions);
                } else {
                    imageView.setImageResource(R.drawable.emptydate);
                }
                titleView.setText(item.getProduct_name());
                descView.setText(item.getProduct_desc());
                // Html.fromHtml renders the purchased amount in orange inside the fixed text. For
                // example, an amount of 12 shows the 12 highlighted.
                countView.setText(Html.fromHtml("共 <font color=\"#ff5300\">" + item.getProduct_purchased_amount() + " </font>份爱心"));
            }
        }


    }


    /**
     * Keeps the loaded items in the activity's persistence object rather than in a plain field.
     * The list itself is created in createPersistence.
     */
    private static class WelfareState extends ActivityPersistence {
        private List<ProductDetail> publicWelfareList;
    }
}
