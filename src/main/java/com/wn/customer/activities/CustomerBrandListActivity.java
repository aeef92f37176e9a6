/*
 * Lists brand merchants for the customer's city in a pull-to-refresh list. Each row shows one
 * image, and tapping a row opens either the brand's detail screen or a branch search. Pages of 20
 * come from FindOutManager.searchBrand and are appended to the shared entities list, which both
 * the adapter and the click handler read. A pull-down empties that list before requesting again,
 * and a pull-up requests the next page. Each reply to the entity_searchbrand request ends the
 * refresh animation. Rows reuse their views through a holder that tags its image with the URL, so
 * a late image load for an earlier brand is dropped.
 */
package com.wn.customer.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.wn.customer.R;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.FindOutManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.account.CommonAddress;
import customer.catalog.BrandEntity;
import customer.catalog.BrandSearchResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerBrandListActivity extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

    private PullToRefreshListView brandListView;
    private BrandAdapter adapter;
    private FindOutManager entityListManager;
    /**
     * Backs the adapter and the item-click lookup. It only grows by appended pages and is emptied
     * only by a pull-down, so its size is also the starting point of the next request.
     */
    private List<BrandEntity> entities = new ArrayList<>();
    /**
     * Built once in onCreate and shared by every row's image load. Images are cached in memory and
     * on disk, and a placeholder is used while loading and for an empty URI.
     */
    private DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setTitle("品牌商户");
        setContentView(R.layout.activity_brand_list);

        // Requests are tied to this activity's lifecycle tracker.
        entityListManager = new FindOutManager(getLifecycleTracker());

        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.emptydate).showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();

        brandListView = (PullToRefreshListView) findViewById(R.id.brandList);
        // BOTH enables pulling down and pulling up, which arrive as onPullDownToRefresh and
        // onPullUpToRefresh below.
        brandListView.setMode(PullToRefreshBase.Mode.BOTH);
        brandListView.setOnRefreshListener(this);
        adapter = new BrandAdapter();
        brandListView.setAdapter(adapter);

        brandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
                // the list view's first position is taken by the pull-to-refresh header
                BrandEntity entity = entities.get(p - 1);

                // The brand type picks the destination. Type 1 opens
                // CustomerBrandEntityDetailActivity and type 2 opens CustomerSearchBranchActivity;
                // both receive the entity id and name.
                if (entity.getEntity_brand_type() == 1) {
                    Intent intent = new Intent(CustomerBrandListActivity.this, CustomerBrandEntityDetailActivity.class);
                    intent.putExtra("entity_id",entity.getEntity_id());
                    intent.putExtra("entity_name",entity.getEntity_name());
                    startActivity(intent);
                } else if (entity.getEntity_brand_type() == 2) {
                    Intent intent = new Intent(CustomerBrandListActivity.this, CustomerSearchBranchActivity.class);
                    intent.putExtra("entity_id",entity.getEntity_id());
                    intent.putExtra("entity_name",entity.getEntity_name());
                    startActivity(intent);
                } else if (entity.getEntity_brand_type() == 3) {
                }

            }
        });

        // The list is still empty here, so the first request starts from 0.
        loadBrands();

    }

    /**
     * Prefers the city of the address chosen in the session and falls back to the tracked
     * location's city. It passes the count already held with a page size of 20: 0 after a
     * pull-down, 40 after two full pages. The reply goes through a weak reference, so it does not
     * keep this activity alive.
     */
    private void loadBrands() {
        CommonAddress commonAddress = AppSession.getInstance().currentAddressInfo;
        String city = commonAddress != null ? commonAddress.getCityName() : LocationTracker.getInstance().getCity();
        entityListManager.searchBrand(entities.size(), 20, city, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing first makes the next request start from 0 and keeps the old rows from being
        // appended to again. The adapter is told at once, so it stops showing rows that are gone.
        entities.clear();
        adapter.notifyDataSetChanged();
        loadBrands();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Asks for the next page after the rows already shown.
        loadBrands();
    }

    @Override
    public void onStart2(String requestId) {

    }

    @Override
    public void onComplete(String requestId, Boolean success, String error, Object object) {
        // Replies to other requests are ignored.
        if (requestId.equalsIgnoreCase("entity_searchbrand")) {
            // The refresh ends whether or not the request succeeded.
            brandListView.onRefreshComplete();

            if (success) {
                BrandSearchResult result = (BrandSearchResult) object;
                // A null or empty page leaves the list as it is, so pulling up at the end of the
                // data changes nothing.
                if (result.getEntities() != null && result.getEntities().length > 0) {
                    Collections.addAll(entities, result.getEntities());
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onError(String requestId, int error) {
        if (requestId.equalsIgnoreCase("entity_searchbrand")) {
            // Stops the refresh indicator when the request fails.
            brandListView.onRefreshComplete();
        }
    }

    /**
     * Reads the activity's entities list directly, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    private class BrandAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entities.size();
        }

        public BrandEntity getEntity(int pos) {
            return entities.get(pos);
        }

        @Override
        public Object getItem(int i) {
            return getEntity(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id.
            return i;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // A new row is inflated only when there is no view to recycle. Its holder is kept in
            // the view's tag and reused on later binds.
            if (convertView == null) {
                convertView = LayoutInflater.from(CustomerBrandListActivity.this).inflate(R.layout.item_brand_list, null);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            // The image is reloaded on every bind, including when a recycled row is given a
            // different brand.
            holder.loadImage(getEntity(pos));

            return convertView;
        }
    }
    private class ItemViewHolder {

        ImageView image;

        public ItemViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.item_image);
        }

        private void loadImage(BrandEntity entity) {

            final String url = entity.getEntity_big_image();
            // Marks which URL this row now expects. The listener callbacks compare against this
            // tag and ignore loads for a URL the row no longer shows.
            image.setTag(url);
            if (!TextUtils.isEmpty(url)){
                // ImageLoader.loadImage does not touch the view, so the placeholder is set here by
                // hand until the bitmap arrives.
                image.setImageResource(R.drawable.emptydate);
                ImageLoader.getInstance().loadImage(url, displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Falls back to the placeholder only if the row still shows this brand.
                        if (url.equals(image.getTag())) {
                            image.setImageResource(R.drawable.emptydate);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // the row may have been reused for another brand since this load began
                        if (!url.equals(image.getTag())) {
                            return;
                        }
                        // scale the image view's height to keep the bitmap's aspect ratio
                        int oriWidth = loadedImage.getWidth();
                        int oriHeight = loadedImage.getHeight();
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
                        // Multiplying before dividing keeps integer precision. A 400x200 bitmap in
                        // a 1080-wide view gives 200*1080/400 = 540. A view not yet laid out has
                        // width 0, so its height is then left as it is.
                        int width = image.getWidth();
                        if (width > 0) {
                            params.height = (oriHeight * width / oriWidth);
                            image.setLayoutParams(params);
                        }
                        image.setImageDrawable(new BitmapDrawable(getResources(), loadedImage));
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
            else {
                // A null or empty URL shows the placeholder and starts no load.
                image.setImageResource(R.drawable.emptydate);
            }
        }

    }
}
