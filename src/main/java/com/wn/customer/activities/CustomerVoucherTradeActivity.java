/*
 * Runs a coupon purchase and hands the result to a confirmation screen. On a fresh launch it
 * copies the coupon details from the launching Intent into the persisted VoucherTradeData and
 * sends the purchase through CouponsManager. The outcome comes back through the HttpCallback
 * methods. A success is stored and passed, together with price, limit, purchased count and images,
 * to CustomerVouOuderConfirmFrament, which replaces the whole content area. A failure shows a
 * one-button dialog or a toast, and both back and the home arrow go to CustomerMainTabActivity
 * instead of the previous screen.
 */
package com.wn.customer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.fragments.CustomerNearbyHotFragment;
import com.wn.customer.fragments.CustomerVouOuderConfirmFrament;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.CouponsManager;
import com.wn.wnbase.managers.HttpDataManager;

import customer.order2.TradeStatusResult;
import customer.state.StateView;

import java.lang.ref.WeakReference;

public class CustomerVoucherTradeActivity extends BaseActivity implements
		HttpDataManager.HttpCallback {

	/**
	 * State reached through getTradeData; every field except voucherTrade is filled from Intent
	 * extras in onCreate.
	 */
	public static class VoucherTradeData extends ActivityPersistence {
		/** 入口界面信息 */
		private String entityID, couponName, couponDesc;
		private String entityAcountID, couponID, purchaseAmount;
		private String totalPirce,  couponPrentPrice;
		private String couponLimit,  couponPersonalPurchasedAmount;
		private String[] couponImage;

		/**
		 * Purchase response, set in onComplete on success and read by showConfirmFragment, so it
		 * has to be set before that call.
		 */
		private TradeStatusResult voucherTrade;
	}

	public VoucherTradeData getTradeData() {
		return (VoucherTradeData) getPersistence();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		return new VoucherTradeData();
	}

	private CouponsManager voucherManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_payment);
		setTitle(getString(R.string.payment_trade));
		initActionBar();

		// Extras are read only on a fresh launch; on recreation this block is skipped and the
		// fields are left as VoucherTradeData holds them.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			// Seven extras are required. total_price, coupon_name, coupon_desc and
			// coupon_present_price are not checked and stay null when absent, yet the confirm
			// fragment receives them.
			if (intent == null || !intent.hasExtra("entity_id")
					|| !intent.hasExtra("purchase_amount")
					|| !intent.hasExtra("coupon_id")
					|| !intent.hasExtra("entity_account_id")
					|| !intent.hasExtra("coupon_limit")
					|| !intent.hasExtra("coupon_personal_purchased_amount")
					|| !intent.hasExtra("coupon_images")) {
				finish();
				return;
			}

			getTradeData().entityID = intent
					.getStringExtra("entity_id");
			getTradeData().purchaseAmount = intent
					.getStringExtra("purchase_amount");
			getTradeData().couponID = intent
					.getStringExtra("coupon_id");
			getTradeData().entityAcountID = intent
					.getStringExtra("entity_account_id");
			getTradeData().totalPirce = intent
					.getStringExtra("total_price");
			getTradeData().couponName = intent.getStringExtra("coupon_name");
			getTradeData().couponDesc = intent.getStringExtra("coupon_desc");
			getTradeData().couponPrentPrice = intent
					.getStringExtra("coupon_present_price");
			getTradeData().couponLimit = intent.getStringExtra("coupon_limit");
			getTradeData().couponPersonalPurchasedAmount = intent
					.getStringExtra("coupon_personal_purchased_amount");
			// getStringArrayExtra only returns a value when the images were sent as a String
			// array; an extra of any other type yields null here.
			getTradeData().couponImage = intent.getStringArrayExtra("coupon_images");

		}

		voucherManager = new CouponsManager(getLifecycleTracker());
		stateView = new StateView(this, (FrameLayout) findViewById(R.id.root_view));
		// The purchase is sent only when there is no saved state, so a rotation or restore does
		// not buy the coupon again. The WeakReference keeps the manager from holding the activity
		// alive.
		if (savedInstanceState == null) {
			voucherManager.purchaseCoupon(getTradeData().couponID,
					getTradeData().entityID, getTradeData().entityAcountID,
					getTradeData().purchaseAmount, new WeakReference<HttpDataManager.HttpCallback>(this));
		}
	}

	private void showConfirmFragment() {
		// Passes ten values by position, so any change to the parameter order of newInstance must
		// be matched here.
		Fragment fragment = CustomerVouOuderConfirmFrament.newInstance(
				getTradeData().voucherTrade, this,
				getTradeData().purchaseAmount, getTradeData().totalPirce,
				getTradeData().couponName, getTradeData().couponDesc,
				getTradeData().couponPrentPrice, getTradeData().couponLimit,
				getTradeData().couponPersonalPurchasedAmount, getTradeData().couponImage);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(android.R.id.content, fragment);
		fragmentTransaction.commit();
	}

	protected StateView stateView;

	@Override
	public void onStart2(String tag) {
		Log.d("CustomerVoucherTradeActivity", "didStartRequest " + tag);
		stateView.setState(StateView.State.STATE_LOADING);
	}

	@Override
	public void onComplete(String tag, Boolean status, String content,
			Object result) {
		Log.d("CustomerVoucherTradeActivity", "didStartRequest " + tag);
		stateView.setState(StateView.State.STATE_NULL);
		// Only the purchase_voucher tag is handled. A failure with a server message opens the
		// dialog and keeps the screen until it is confirmed; a failure without a message toasts
		// and closes at once.
		if (tag.equalsIgnoreCase("purchase_voucher")) {
			if (!status) {
				if (content != null) {
					showFailureDialog(content);
				} else {
					showToast(getString(R.string.query_order_payment_failure));
					finish();
				}
			} else {
				getTradeData().voucherTrade = (TradeStatusResult) result;
				showConfirmFragment();
				invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onError(String tag, int code) {
		Log.d("CustomerVoucherTradeActivity", "didFailRequest " + tag
				+ " code = " + code);
		stateView.setState(StateView.State.STATE_NULL);
		// For example, code 500 shows the server-error text followed by ", code:500"; the screen
		// stays open.
		showToast(getString(R.string.server_error) + ", code:" + code);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs on every stop. Since the purchase is sent only from onCreate, a request cancelled
		// here is not sent again when the activity restarts.
		voucherManager.cancelRequests();
	}

	@Override
	// 监听返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for every key swallows all keys, so only back has an effect; it flags the
		// hot list to refresh before the main tabs reopen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CustomerNearbyHotFragment.refreshOnResume = true;
			startActivity(new Intent(this, CustomerMainTabActivity.class));
			finish();
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			CustomerNearbyHotFragment.refreshOnResume = true;
			startActivity(new Intent(this, CustomerMainTabActivity.class));
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void showFailureDialog(String msg) {

		// requestWindowFeature must come before setContentView, because Android rejects it once
		// content is set. The cancel button is hidden, so only confirm remains, and it also closes
		// the activity.
		final Dialog dialog = new Dialog(this);
		TextView yes_btn, no_btn;
		Window window = dialog.getWindow();

		// 去掉标题
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.register_coupon_confirm_layout);

		dialog.setTitle("");
		dialog.show();

		// set values for custom dialog components - text and buttons
		((TextView) dialog.findViewById(R.id.text_title)).setText("提交订单失败");
		((TextView) dialog.findViewById(R.id.text)).setText(msg);
		no_btn = (TextView) dialog.findViewById(R.id.button1);
		no_btn.setText("取消");
		no_btn.setVisibility(View.GONE);
		no_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		no_btn.setVisibility(View.GONE);

		yes_btn = (TextView) dialog.findViewById(R.id.button2);
		yes_btn.setText("确定");
		yes_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		dialog.show();
	}

}
