/*
 * Loads one seckill commodity, chosen by the seckill_commodity_id extra, through SecKillManager
 * and shows it in an info fragment. From there, showOrderFragment can switch to the order
 * fragment. The id and the loaded SeckillCommodity live in SeckillData so they survive recreation.
 * The query runs again on create or restart whenever the commodity is still null, and onStop
 * cancels pending requests. A StateView overlay shows loading from the start of a request until it
 * completes or fails.
 */
package com.wn.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.wn.customer.R;
import com.wn.customer.fragments.CustomerCommodityOrderFragment;
import com.wn.customer.fragments.CustomerNearbyHotFragment;
import com.wn.customer.fragments.CustomerSeckillCommdityInfoFragment;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.SecKillManager;

import customer.catalog.SeckillCommodity;
import customer.catalog.SeckillResult;
import customer.state.StateView;

import java.lang.ref.WeakReference;

public class CustomerSeckillCommodityActivity extends BaseActivity implements HttpDataManager.HttpCallback {
	
	protected StateView stateLayout;
	private SecKillManager commodityRequest;

	/**
	 * Holds the id and the loaded commodity for this screen; the commodity stays null until a
	 * query succeeds.
	 */
	private static class SeckillData extends ActivityPersistence {
		private int seckillCommodityID;
		private SeckillCommodity seckillCommodityInfo;
	}

	public SeckillData getSeckillData() {
		return (SeckillData) getPersistence();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		return new SeckillData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_customer_seckill_commodity);
		initActionBar();

		if(savedInstanceState == null){
			Intent intent = getIntent();
			// Only a null intent closes the screen. A missing id extra falls back to 0 and is
			// still queried.
			if (intent == null) {
				finish();
				return;
			}
			getSeckillData().seckillCommodityID = intent.getIntExtra("seckill_commodity_id", 0);
		}
		
		commodityRequest = new SecKillManager(getLifecycleTracker());
		
		stateLayout = new StateView(this, (FrameLayout) findViewById(R.id.root_view));
		
		// Also queries after recreation when the earlier load never finished, because the
		// commodity is still null.
		if(savedInstanceState == null || getSeckillData().seckillCommodityInfo == null)
			commodityRequest.querySeckill(getSeckillData().seckillCommodityID, new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	@Override
	public void onStart2(String requestName) {
		Log.d("CustomerSeckillCommodityActivity", "didStartRequest " + requestName);
		stateLayout.setState(StateView.State.STATE_LOADING);
	}

	private void showInfoFragment() {
		// add places the info fragment in the content root without removing anything already
		// there.
		CustomerSeckillCommdityInfoFragment seckillCommodity = CustomerSeckillCommdityInfoFragment.newInstance(getSeckillData().seckillCommodityInfo, this);
		getSupportFragmentManager()
				.beginTransaction()
				.add(android.R.id.content, seckillCommodity)
				.commit();
	}
	
	/**
	 * Called from outside this class. Passing true commits even after the activity state is saved,
	 * at the risk of the transaction being lost on restore. The transaction goes on the back
	 * stack, so back returns to the info fragment.
	 */
	public void showOrderFragment(SeckillCommodity seckillCommodityInfo, boolean commitAllowingStateLoss) {
		setTitle(getString(R.string.seckillcommodiy_order));
		CustomerCommodityOrderFragment order = CustomerCommodityOrderFragment.newInstance(seckillCommodityInfo);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out, R.anim.page_finish_in, R.anim.page_finish_out);
		fragmentTransaction.replace(android.R.id.content, order);
		fragmentTransaction.addToBackStack(null);
		if (commitAllowingStateLoss)
			fragmentTransaction.commitAllowingStateLoss();
		else
			fragmentTransaction.commit();
	}

	@Override
	public void onComplete(String requestName, Boolean success, String errorMessage, Object result) {
		Log.d("CustomerSeckillCommodityActivity", "didStartRequest " + requestName);
		stateLayout.setState(StateView.State.STATE_NULL);
		if (requestName.equalsIgnoreCase("seckill_query_with_id")) {
			if (!success) {
				if (errorMessage != null)
					showToast(errorMessage);
				else
					showToast(getString(R.string.load_seckill_commodity_failure));
			}
			else {
				// The cast relies on seckill_query_with_id always delivering a SeckillResult.
				getSeckillData().seckillCommodityInfo = ((SeckillResult) result).getSeckillInfo();
				// The special title is used only when the item is a special seckill ("1") and the
				// account has none ("0"); any other combination gets the default title. A null
				// field here throws NullPointerException.
				if (getSeckillData().seckillCommodityInfo.seckill_comm_is_special_seckill.equals("1") &&
					 getSeckillData().seckillCommodityInfo.account_has_special_seckill.equals("0"))
					setTitle("新用户专享");
				else
					setTitle(getString(R.string.seckillcommodiy));
				showInfoFragment();
				invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onError(String requestName, int statusCode) {
		Log.d("CustomerSeckillCommodityActivity", "didFailRequest " + requestName	+ " code = " + statusCode);
		stateLayout.setState(StateView.State.STATE_NULL);
		showToast(getString(R.string.server_error) + ", code:" + statusCode);
	}

	@Override
	public void onStop() {
		super.onStop();
		commodityRequest.cancelRequests();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Retries the load when the activity returns to the foreground and the commodity is still
		// missing, for example after onStop cancelled the query or the query failed.
		if (getSeckillData().seckillCommodityInfo == null)
			commodityRequest.querySeckill(getSeckillData().seckillCommodityID, new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
			// Flags the nearby-hot list to refresh, then runs the normal back behaviour: pop the
			// order fragment if it is on the back stack, otherwise finish.
			case KeyEvent.KEYCODE_BACK:
				CustomerNearbyHotFragment.refreshOnResume = true;
				super.onBackPressed();
				break;
	
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home only sets the refresh flag; the base class still handles the navigation.
		switch (item.getItemId()) {
			case android.R.id.home:
				CustomerNearbyHotFragment.refreshOnResume = true;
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
