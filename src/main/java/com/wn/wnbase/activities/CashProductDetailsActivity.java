/*
 * Loads one spot product by the long "product_id" extra and shows it in a details fragment.
 * showOrderFragment swaps in the order fragment. The id and the loaded product live in a
 * CashProductState persistence object, so a re-created activity that already holds the product
 * skips the query. The query sends the session's current address coordinates when one is set,
 * otherwise the location tracker's. onStart2 shows the loading state. onComplete for tag
 * "CashCommodity_query" stores the product and adds the details fragment, and onError shows a
 * toast. onStop cancels pending loads.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.wn.wnbase.fragments.CashCommodityDetialFragment;
import com.wn.wnbase.fragments.CashSubOrdFragment;
import com.wn.wnbase.managers.CashCommodityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;

import java.lang.ref.WeakReference;

import customer.account.AppSession;
import customer.ef.ProductDetailResult;
import com.wn.customer.R;
import customer.catalog.ProductInfo;
import customer.state.StateView;

/**
 * Shows a spot product (a shop's product in stock) by the long "product_id" extra, and switches
 * to its order page when the user buys it. The same pattern as the pre-order product details.
 */
public class CashProductDetailsActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private CashCommodityManager productLoader;
    private StateView pageStateView;

    /**
     * Kept by the base activity's persistence, so productId and a loaded product survive
     * re-creation; product stays null until a query succeeds.
     */
    private static class CashProductState extends ActivityPersistence {
        private long productId;
        private ProductInfo product;
    }

    private CashProductState getProductState() {
        return (CashProductState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new CashProductState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        setTitle(getString(R.string.productdtials));
        initActionBar();

        // Only the first creation reads the extra; a restored activity keeps the id from its
        // persisted state.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getProductState().productId = intent.getLongExtra("product_id", 0);
        }
        productLoader = new CashCommodityManager(getLifecycleTracker());
        pageStateView = new StateView(this, (FrameLayout) findViewById(R.id.root_view));

        // The query runs on first creation, and on restore only if the earlier load never stored a
        // product. No fragment is added here on restore because the fragment manager brings back
        // the fragments it already held.
        if (savedInstanceState == null || getProductState().product == null) {
            double lat;
            double lng;
            // A current address set in the session takes precedence over the device's last known
            // position.
            if (AppSession.getInstance().currentAddressInfo != null) {
                lat = AppSession.getInstance().currentAddressInfo.getLat();
                lng = AppSession.getInstance().currentAddressInfo.getLng();
            } else {
                lat = LocationTracker.getInstance().getLatitude();
                lng = LocationTracker.getInstance().getLongitude();
            }
            // The manager takes longitude before latitude, so the order of these arguments
            // matters.
            productLoader.queryCashCommodity(getProductState().productId, lng, lat,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    private void showDetailsFragment() {
        // add without a back stack entry puts the details directly under content, so Back from the
        // details leaves the activity.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CashCommodityDetialFragment.newInstance(getProductState().product, this))
                .commit();
    }

    /** Opens the order page of the product; Back returns to the details. */
    public void showOrderFragment(ProductInfo product, boolean allowStateLoss) {
        setTitle(getString(R.string.seckillcommodiy_order));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out,
                R.anim.page_finish_in, R.anim.page_finish_out);
        // replace together with addToBackStack makes Back pop the order page and bring the details
        // back, using the page_finish animations.
        ft.replace(android.R.id.content, CashSubOrdFragment.newInstance(product));
        ft.addToBackStack(null);
        // allowStateLoss lets a caller commit after the activity has saved its state; the swap is
        // then lost if the activity is re-created.
        if (allowStateLoss) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }

    @Override
    public void onStart2(String tag) {
        pageStateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String tag, Boolean success, String message, Object result) {
        // The loading state is cleared for every tag, but only "CashCommodity_query" results are
        // handled below.
        pageStateView.setState(StateView.State.STATE_NULL);
        if ("CashCommodity_query".equalsIgnoreCase(tag)) {
            // A result without a product counts as a failure, so the details fragment is never
            // built over null.
            if (success && result != null && ((ProductDetailResult) result).product != null) {
                getProductState().product = ((ProductDetailResult) result).product;
                showDetailsFragment();
                // Asks for the options menu to be rebuilt now that the product is loaded.
                invalidateOptionsMenu();
            } else {
                showToast(message != null ? message : getString(R.string.server_error));
            }
        }
    }

    @Override
    public void onError(String tag, int errorCode) {
        pageStateView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + errorCode);
    }

    @Override
    public void onStop() {
        super.onStop();
        productLoader.cancelAll();
    }
}
