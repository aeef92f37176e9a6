/*
 * Shows one coupon's details, then lets the user move on to ordering it. The coupon id comes from
 * the coupons_id extra and is stored, together with the fetched coupon, in the activity's
 * persistence object. A query through CouponsManager shows a loading state; on success it stores
 * the coupon and adds the detail fragment. Requests are cancelled in onStop, and onRestart queries
 * again if the coupon is still missing. Leaving through Back or the home button sets
 * CustomerNearbyHotFragment.refreshOnResume.
 */
package com.wn.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.wn.customer.R;
import com.wn.customer.fragments.CustomerCouponDetialFragment;
import com.wn.customer.fragments.CustomerNearbyHotFragment;
import com.wn.customer.fragments.VouchersSubOrdFragment;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.CouponsManager;
import com.wn.wnbase.managers.HttpDataManager;

import customer.catalog.Coupon;
import customer.catalog.CouponDetailsResponse;
import customer.state.StateView;

import java.lang.ref.WeakReference;

public class CustomerCouponsDetailsActivity  extends BaseActivity implements HttpDataManager.HttpCallback {

    /**
     * Both fields live in the object returned by getPersistence, which onCreate and onRestart read
     * to decide whether a query is still needed.
     */
    private static class CouponsDetailState extends ActivityPersistence {
        private int couponsDetailID;
        private Coupon couponInfo;
    }


    private CouponsManager requestManager;
    protected StateView stateView;

    public CouponsDetailState getDetailState() {
        // The cast holds because createPersistence supplies a CouponsDetailState.
        return (CouponsDetailState)getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new CouponsDetailState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_details);
        setTitle(getString(R.string.coupondetials));
        initActionBar();//导航栏

        // The intent is read only on first creation. After a recreation the id is taken from the
        // stored state.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent == null) {
                finish();
                return;
            }

            // A missing extra gives 0, and that id is queried as is.
            getDetailState().couponsDetailID = intent.getIntExtra("coupons_id", 0);


        }

        requestManager = new CouponsManager(getLifecycleTracker());

        stateView = new StateView(this, (FrameLayout) findViewById(R.id.root_view));

        // Queries on first creation, or after a recreation in which the coupon never arrived.
        if (savedInstanceState == null || getDetailState().couponInfo == null) {
            requestManager.queryCouponById(getDetailState().couponsDetailID, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }


    @Override
    public void onStart2(String requestId) {
        Log.d("CustomerCouponsDetailsActivity", "didStartRequest " + requestId);
        this.stateView.setState(StateView.State.STATE_LOADING);
    }


    private void showCouponDetail() {
        // The activity itself is passed to the fragment along with the coupon.
        CustomerCouponDetialFragment fragment = CustomerCouponDetialFragment.newInstance(getDetailState().couponInfo, false, this);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    /**
     * Replaces the detail content with the order fragment and puts the change on the back stack,
     * so Back returns to the details. When animation is true, the commit uses
     * commitAllowingStateLoss, which does not throw if the state has already been saved.
     */
    public void showVouchersOrder(Coupon couponInfo, boolean animation) {
        setTitle(getString(R.string.seckillcommodiy_order));

        VouchersSubOrdFragment fragment = VouchersSubOrdFragment.newInstance(couponInfo);
        android.support.v4.app.FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.page_start_in,R.anim.page_start_out,R.anim.page_finish_in,R.anim.page_finish_out);
        transaction.replace(android.R.id.content, fragment);
        transaction.addToBackStack(null);
        if (animation){
            transaction.commitAllowingStateLoss();
        }else {
            transaction.commit();
        }
    }

    @Override
    public void onComplete(String requestId, Boolean success, String error, Object object) {
        Log.d("CustomerCouponsDetailsActivity", "didStartRequest " + requestId);
        // The loading state is cleared for every request id before the id is checked.
        this.stateView.setState(StateView.State.STATE_NULL);

        if (requestId.equalsIgnoreCase("coupons_query_with_id")) {
            if (!success) {
                // Shows the server's message when there is one, otherwise a generic failure text.
                if (error != null) {
                    showToast(error);
                } else {
                    showToast(getString(R.string.load_coupons_detail_failure));
                }
            } else {
                getDetailState().couponInfo = ((CouponDetailsResponse) object).getCouponDetailsInfo();
                showCouponDetail();
                // Lets the menu be rebuilt now that the coupon is known.
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onError(String requestId, int error) {
        Log.d("CustomerCouponsDetailsActivity", "didFailRequest " + requestId + " code = " + error);
        stateView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + error);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled requests are issued again by onRestart if the coupon never arrived.
        requestManager.cancelRequests();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Queries again when the screen returns before the coupon had arrived.
        if (getDetailState().couponInfo == null) {
            requestManager.queryCouponById(getDetailState().couponsDetailID, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets the static flag before leaving, and returns true so the Back key counts as
            // handled.
            CustomerNearbyHotFragment.refreshOnResume=true;
            super.onBackPressed();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case android.R.id.home: {
                // Sets the same flag for the up button, then falls through to the default
                // handling.
                CustomerNearbyHotFragment.refreshOnResume=true;
            }
            break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
