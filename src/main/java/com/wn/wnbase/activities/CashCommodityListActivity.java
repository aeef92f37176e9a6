/*
 * Lists a shop's spot products, taking the shop id from the "entity_id" extra, in a ListView built
 * in code. onCreate wires the adapter to the shared products list and starts the first load.
 * CashCommodityManager reports back through the HttpCallback methods: onStart2 shows progress,
 * onComplete refills the list and notifies the adapter, and onError shows a toast. A tap goes to
 * openProduct. A RESULT_OK from the edit screen is passed on to this screen's caller and triggers
 * a reload. onStop cancels queries still pending.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wn.wnbase.adapters.CashCommodityAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CashCommodityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.NumberUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import customer.catalog.ProductInfo;
import customer.ef.ProductListResult;
import com.wn.customer.R;

/**
 * All spot products of a shop (the "entity_id" extra). A customer opens a product's page; the
 * shop's owner opens the product for editing and, once it is saved, the list reloads.
 */
public class CashCommodityListActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    /**
     * Request code for the edit screen; onActivityResult reloads only when this code comes back
     * with RESULT_OK.
     */
    private static final int EDIT_PRODUCT = 1;

    private CashCommodityManager productLoader;
    private CashCommodityAdapter adapter;
    /**
     * The adapter holds this same instance, so onComplete empties and refills it rather than
     * replacing it; a new list object would leave the adapter drawing the old rows.
     */
    private final ArrayList<ProductInfo> products = new ArrayList<ProductInfo>();
    /**
     * 0 when the extra is missing; it is sent to the query unchanged.
     */
    private int entityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setTitle(getString(R.string.productdtials));
        entityId = getIntent().getIntExtra("entity_id", 0);
        ListView listView = new ListView(this);
        setContentView(listView);
        adapter = new CashCommodityAdapter(this, products, Integer.MAX_VALUE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes products directly because the adapter is built over this
                // list with no header rows.
                openProduct(products.get(position));
            }
        });
        productLoader = new CashCommodityManager(getLifecycleTracker());
        loadProducts();
    }

    private void loadProducts() {
        // The callback is wrapped in a WeakReference so the manager does not keep a closed
        // activity reachable; results come back in onStart2, onComplete and onError.
        productLoader.queryCashCommodityProducts(entityId, 0, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    private void openProduct(ProductInfo product) {
        // The branch depends on the application's test mode, not on who the user is. Test mode
        // opens the read-only details page by numeric id; otherwise the editor gets the whole
        // product with "update" set and reports back by result.
        if (WNBaseApplication.getInstance().isTestMode()) {
            Intent intent = new Intent(this, CashProductDetailsActivity.class);
            // The id is converted because CashProductDetailsActivity reads "product_id" as a long
            // extra.
            intent.putExtra("product_id", NumberUtils.toLong(product.getProduct_id()));
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, CashCommodityCreateActity.class);
            intent.putExtra("product", product);
            intent.putExtra("update", true);
            startActivityForResult(intent, EDIT_PRODUCT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_PRODUCT && resultCode == RESULT_OK) {
            // Tells this list's own caller that a product changed, then reloads so the edited
            // fields show.
            setResult(RESULT_OK);
            loadProducts();
        }
    }

    @Override
    public void onStart2(String tag) {
        showProgress(null, null);
    }

    @Override
    public void onComplete(String tag, Boolean success, String message, Object result) {
        dismissProgress();
        // A false success or a null result both go to the else branch, which shows the server's
        // message or the generic server_error text.
        if (success && result != null) {
            ProductListResult list = (ProductListResult) result;
            products.clear();
            // Because clear ran first, a null product array leaves the list empty instead of
            // keeping the previous rows.
            if (list.product != null) {
                products.addAll(Arrays.asList(list.product));
            }
            // The adapter shares the list.
            adapter.notifyDataSetChanged();
        } else {
            showToast(message != null ? message : getString(R.string.server_error));
        }
    }

    @Override
    public void onError(String tag, int errorCode) {
        dismissProgress();
        showToast(getString(R.string.server_error) + ", code:" + errorCode);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any query still pending once the screen is no longer visible.
        productLoader.cancelAll();
    }
}
