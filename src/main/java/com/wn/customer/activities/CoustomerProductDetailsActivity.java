/*
 * Shows one product's details: on a fresh start it reads the product id from the launching intent
 * into the persisted state and asks ProductsManager for the product. A successful
 * "products_query_with_id" reply stores the ProductInfo in that state and puts the details
 * fragment on screen. The StateView shows loading while a request runs and is cleared on
 * completion or error. Requests are cancelled in onStop and sent again in onRestart while no
 * product is stored. showOrderFragment swaps in an order fragment on the back stack, and leaving
 * through back or home sets CustomerNearbyHotFragment.refreshOnResume.
 */
package com.wn.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.wn.customer.R;
import com.wn.customer.fragments.CustomerNearbyHotFragment;
import com.wn.customer.fragments.CustomerProductsDetialFragment;
import com.wn.customer.fragments.ProductSubOrdFragment;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.AppLog;
import com.wn.wnbase.managers.HttpDataManager;

import customer.catalog.ProductDetailsResponse;
import customer.catalog.ProductInfo;
import customer.catalog.ProductsManager;
import customer.state.StateView;

import java.lang.ref.WeakReference;

public class CoustomerProductDetailsActivity  extends BaseActivity implements HttpDataManager.HttpCallback {

    private ProductsManager productDetailsManager;
    protected StateView pageStateView;
    private static final String TAG = "CoustomerProductDetailsActivity";

    /**
     * Holds the requested id and the loaded product in the base class's persistence object;
     * onCreate expects productDetailID to be there already when savedInstanceState is non-null,
     * since it only reads the intent on a fresh start.
     */
    private static class ProductDetailsState extends BaseActivity.ActivityPersistence {
        private int                                                       productDetailID;
        private ProductInfo                                         wnProductEntityInfo;

    }

    /**
     * The cast holds only because createPersistence below returns a ProductDetailsState.
     */
    public CoustomerProductDetailsActivity.ProductDetailsState getDetailsState() {
        return (CoustomerProductDetailsActivity.ProductDetailsState) getPersistence();
    }

    @Override
    protected BaseActivity.ActivityPersistence createPersistence() {
        return new CoustomerProductDetailsActivity.ProductDetailsState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        setTitle(getString(R.string.productdtials));
        initActionBar();

        // A missing "product_id" extra yields 0, and the query below is still sent with id 0.
        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            if (intent == null) {
                finish();
                return;
            }

            getDetailsState().productDetailID = intent.getIntExtra("product_id", 0);
        }

        productDetailsManager = new ProductsManager(this.getLifecycleTracker());
        pageStateView = new StateView(this, (FrameLayout)findViewById(R.id.root_view));

        // On recreation the query is skipped only if a product was already stored; otherwise it is
        // sent with the persisted id.
        if (savedInstanceState == null || getDetailsState().wnProductEntityInfo == null) {
            productDetailsManager.queryProductById(getDetailsState().productDetailID,
                    new WeakReference<HttpDataManager.HttpCallback>(this)
            );
        }
    }

    @Override
    public void onStart2(String requestName) {
        AppLog.log(TAG, "didStartRequest " + requestName);
        pageStateView.setState(StateView.State.STATE_LOADING);
    }

    /**
     * The fragment is added over android.R.id.content rather than replacing it, and it is not put
     * on the back stack.
     */
    public void showProductDetailsFragment() {
        CustomerProductsDetialFragment customerProductsDetialFragment = CustomerProductsDetialFragment.newInstance(getDetailsState().wnProductEntityInfo, this);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, customerProductsDetialFragment)
                .commit();
    }

    /**
     * isshow picks commitAllowingStateLoss, which does not throw if the activity state was already
     * saved, whereas commit throws IllegalStateException in that case. The back-stack entry lets
     * back return to the details fragment, but the title set here is not reset.
     */
    public void showOrderFragment(ProductInfo wnProductEntityInfo, boolean isshow) {
        setTitle(getString(R.string.seckillcommodiy_order));
        Fragment orderDetailLoginFragment = ProductSubOrdFragment.newInstance(wnProductEntityInfo);
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(
                R.anim.page_start_in, R.anim.page_start_out,
                R.anim.page_finish_in, R.anim.page_finish_out
        );
        ft.replace(android.R.id.content, orderDetailLoginFragment);
        ft.addToBackStack(null);
        if (isshow) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }

    @Override
    public void onComplete(String tag, Boolean isSuccess, String message, Object data) {
        AppLog.log(TAG, "didStartRequest " + tag);
        pageStateView.setState(StateView.State.STATE_NULL);

        // Replies with any other tag only clear the loading state.
        if (tag.equalsIgnoreCase("products_query_with_id"))
        {
            if (!isSuccess) {
                if (message != null) {
                    showToast(message);
                } else {
                    showToast("加载预订商品失败");
                }
            } else {
                // data is cast to ProductDetailsResponse, so a successful reply under this tag
                // must carry that type. invalidateOptionsMenu rebuilds the menu now that a product
                // exists.
                getDetailsState().wnProductEntityInfo = ((ProductDetailsResponse) data).getProductDetailsInfo();
                showProductDetailsFragment();
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onError(String tag, int errorCode) {
        AppLog.log(TAG, "didFailRequest " + tag + " code = " + errorCode);
        pageStateView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + errorCode);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Anything still pending is dropped here; onRestart sends the query again if it never
        // completed.
        productDetailsManager.cancelRequests();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Requests cancelled in onStop are issued again if no product was loaded yet.
        if (getDetailsState().wnProductEntityInfo == null) {
            productDetailsManager.queryProductById(getDetailsState().productDetailID,
                    new WeakReference<HttpDataManager.HttpCallback>(this)
            );
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = true;
        // Back is always reported as handled. onBackPressed pops the order fragment if one is on
        // the back stack, and otherwise finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CustomerNearbyHotFragment.refreshOnResume = true;
            super.onBackPressed();
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The flag is set for home as well as back; the base class still handles the item.
                CustomerNearbyHotFragment.refreshOnResume = true;
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
