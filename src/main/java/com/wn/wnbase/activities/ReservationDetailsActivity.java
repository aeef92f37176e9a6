/*
 * Loads one reservation by the id in the launching intent, together with the device's current
 * location, and shows it in a detail fragment. The loaded ProductInfo and id are kept in a
 * persistence object, so a recreated activity with data already present skips the query. Requests
 * are cancelled in onStop, and onRestart queries again while nothing has loaded.
 * showSubOrderFragment replaces the detail view with an order fragment on the back stack, so back
 * returns to the details.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.wn.wnbase.application.AppLog;
import com.wn.wnbase.fragments.ReservationDetialFragment;
import com.wn.wnbase.fragments.ReservationSubOrdFragment;
import com.wn.wnbase.managers.ReservationManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;

import customer.model.ProductInfo;
import com.wn.customer.R;
import customer.response2.ProductReservationResponse;
import customer.state.StateView;

import java.lang.ref.WeakReference;

public class ReservationDetailsActivity extends BaseActivity implements HttpCallback {

	/** Controller */
	private ReservationManager reservationManager;
	
	/** View */
	protected StateView stateLayout;
	
	/**
	 * getViewState casts getPersistence() to this class, so createPersistence must keep returning
	 * a ReservationViewState.
	 */
	private static class ReservationViewState extends ActivityPersistence {
		private int id;// 服务ID
		private ProductInfo wnReservation;

	}

	public ReservationViewState getViewState() {
		return (ReservationViewState) getPersistence();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		return new ReservationViewState();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reservation_details);	
		setTitle("服务详情");
		initActionBar();
		reservationManager = new ReservationManager(getLifecycleTracker());
		stateLayout = new StateView(this,
				(FrameLayout) findViewById(R.id.root_view));
		// Queries on first creation, or when no reservation has been loaded yet.
		if (savedInstanceState == null || getViewState().wnReservation == null) {
			// A missing "reservation_id" extra queries id 0.
			getViewState().id = getIntent().getIntExtra(
					"reservation_id", 0);
			double lat = LocationTracker.getInstance().getLatitude();
			double lon = LocationTracker.getInstance().getLongitude();	
			// The manager takes longitude before latitude, so the coordinates are passed in
			// reverse of how they are read.
			reservationManager.queryReservationById(getViewState().id, lon,
					lat, new WeakReference<HttpCallback>(this));
		}
	}

	@Override
	public void onStart2(String tag) {
		AppLog.debug("ReservationDetailsActivity", "didStartRequest " + tag);
		stateLayout.setState(StateView.State.STATE_LOADING);
	}
	
	/*
	 * 显示服务详情界面
	 */
	public void showReservationDetail() {
		ReservationDetialFragment fragment = ReservationDetialFragment.newInstance(
				getViewState().wnReservation, this);
		// The detail fragment is added, not replaced, and gets no back stack entry, so back from
		// the details leaves the activity.
		getSupportFragmentManager().beginTransaction()
		.add(android.R.id.content, fragment)
		.commit();
	}
	
	/*
	 * 显示预约订单界面
	 */
	public void showSubOrderFragment(ProductInfo wnObject, boolean stateLoss) {
		setTitle(getString(R.string.seckillcommodiy_order));
		ReservationSubOrdFragment f = ReservationSubOrdFragment.newInstance(wnObject);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.page_start_in,
				R.anim.page_start_out, R.anim.page_finish_in,
				R.anim.page_finish_out);
		ft.replace(android.R.id.content, f);
		ft.addToBackStack(null);
		// Passing true lets a caller commit after the activity state has been saved, at the cost
		// of this transaction not being restored.
		if (stateLoss) {
			ft.commitAllowingStateLoss();
		} else {
			ft.commit();
		}

	}

	@Override
	public void onComplete(String tag, Boolean succ, String msg, Object response) {
		AppLog.debug("ReservationDetailsActivity", "didStartRequest " + tag);
		stateLayout.setState(StateView.State.STATE_NULL);
		// Responses with any other tag only clear the loading state.
		if (tag.equalsIgnoreCase("Reservation_query_id")) {
			if (!succ) {
				// load failed;
				if (msg != null) {
					// The server's message is preferred, and the fixed text is used only when msg
					// is null.
					showToast(msg);
				} else {
					showToast("加载预约服务失败");
				}
			} else {
				ProductReservationResponse resp = (ProductReservationResponse) response;
				// Storing the result in the view state is what stops onRestart and a
				// state-restoring onCreate from querying again.
				getViewState().wnReservation = resp.reservation;
				showReservationDetail();
				invalidateOptionsMenu();
			}
		}	
	}
	
	@Override
	public void onError(String tag, int error) {
		AppLog.debug("ReservationDetailsActivity", "didFailRequest " + tag + " code = " + error);
		stateLayout.setState(StateView.State.STATE_NULL);
		showToast(getString(R.string.server_error) + ", code:" + error);	
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pending requests are cancelled on stop. onRestart reissues the query if no reservation
		// has been loaded.
		reservationManager.cancelAll();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// This matches the onCreate check, so a query cancelled by onStop is reissued with a fresh
		// location.
		if (getViewState().wnReservation == null) {
			reservationManager.queryReservationById(getViewState().id,
					LocationTracker.getInstance().getLongitude(),
					LocationTracker.getInstance().getLatitude(),
					new WeakReference<HttpCallback>(this));
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	switch (keyCode)
    	{
    		// The back key goes through onBackPressed, which pops the sub-order fragment first
    		// when it is on the back stack.
    		case KeyEvent.KEYCODE_BACK:
    			super.onBackPressed();
    			return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// No item is handled here; every selection, including home, falls through to the base
		// class.
		switch (item.getItemId()) {
		default:;
		}
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
