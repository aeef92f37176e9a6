/*
 * Runs a flash-sale purchase and hands the result to a confirmation screen. On a fresh launch it
 * copies the item details from the launching Intent into the persisted TradeData and sends the
 * purchase through SecKillManager. The outcome comes back through the HttpCallback methods. A
 * success is stored in TradeData and passed, with name, description, amount and total price, to
 * CustomerOrderConfirmPayFragment, which replaces the whole content area. A failure shows a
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
import com.wn.customer.fragments.CustomerOrderConfirmPayFragment;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.SecKillManager;

import customer.order2.TradeStatusResult;
import customer.state.StateView;

import java.lang.ref.WeakReference;

public class CustomerTradeActivity extends BaseActivity implements
		HttpDataManager.HttpCallback {

	/**
	 * Per-screen state reached through getTradeData; every field except orderAbstract is filled
	 * from Intent extras in onCreate.
	 */
	public static class TradeData extends ActivityPersistence {
		/** 入口界面信息 */
		private String entityID,  commName, commDesc;
		private String entityAccountID, commID, comm_Amount;
		private String commTotalPrice;

		/** 收货地址 */
		private String deliveryAddressID;
		/**
		 * Purchase response, set in onComplete on success; showConfirmFragment reads it, so it has
		 * to be set before that call.
		 */
		private TradeStatusResult orderAbstract;
	}

	public TradeData getTradeData() {
		// Casts the object made by createPersistence below, so the cast holds only while that
		// override returns a TradeData.
		return (TradeData) getPersistence();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		return new TradeData();
	}

	private SecKillManager tradeManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_trade);
		setTitle(getString(R.string.trade_payment));
		initActionBar();

		// Extras are read only on a fresh launch; on recreation this block is skipped and the
		// fields are left as TradeData holds them.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			// If any of these six is missing, the screen closes before a request is sent;
			// delivery_address_id and comm_desc are optional and stay null when absent.
			if (intent == null || !intent.hasExtra("entity_id")
					|| !intent.hasExtra("comm_amount")
					|| !intent.hasExtra("comm_id")
					|| !intent.hasExtra("entity_account_id")
					|| !intent.hasExtra("comm_total_price")
					|| !intent.hasExtra("comm_name")) {
				finish();
				return;
			}

			getTradeData().entityID = intent.getStringExtra("entity_id");
			getTradeData().comm_Amount = intent.getStringExtra("comm_amount");

			getTradeData().commID = intent.getStringExtra("comm_id");
			getTradeData().entityAccountID = intent
					.getStringExtra("entity_account_id");

			getTradeData().commTotalPrice = intent
					.getStringExtra("comm_total_price");
			getTradeData().commName = intent.getStringExtra("comm_name");
			getTradeData().deliveryAddressID = intent
					.getStringExtra("delivery_address_id");
			getTradeData().commDesc = intent.getStringExtra("comm_desc");
		}

		tradeManager = new SecKillManager(getLifecycleTracker());
		stateView = new StateView(this, (FrameLayout) findViewById(R.id.root_view));
		// The purchase is sent only when there is no saved state, so a rotation or restore does
		// not submit the order again. The WeakReference keeps the manager from holding the
		// activity alive.
		if (savedInstanceState == null) {
			tradeManager.purchaseSeckill(getTradeData().commID,
					getTradeData().entityID, getTradeData().entityAccountID,
					getTradeData().comm_Amount,
					getTradeData().deliveryAddressID, new WeakReference<HttpDataManager.HttpCallback>(this));
		}

	}

	private void showConfirmFragment() {
		Fragment fragment = CustomerOrderConfirmPayFragment.newInstance(
				getTradeData().orderAbstract, this, getTradeData().commName,
				getTradeData().commDesc, getTradeData().comm_Amount,
				getTradeData().commTotalPrice);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(android.R.id.content, fragment);
		fragmentTransaction.commit();
	}

	protected StateView stateView;

	@Override
	public void onStart2(String tag) {
		Log.d("CustomerTradeActivity", "didStartRequest " + tag);
		stateView.setState(StateView.State.STATE_LOADING);
	}

	@Override
	public void onComplete(String tag, Boolean status, String content,
			Object result) {
		Log.d("CustomerTradeActivity", "didStartRequest " + tag);
		stateView.setState(StateView.State.STATE_NULL);
		// Only the purchase tag is handled. A failure with a server message opens the dialog and
		// keeps the screen until it is confirmed; a failure without a message toasts and closes at
		// once.
		if (tag.equalsIgnoreCase("seckill_purchase")) {
			if (!status) {
				if (content != null) {
					showFailureDialog(content);
				} else {
					showToast(getString(R.string.query_order_payment_failure));
					finish();
				}
			} else {
				getTradeData().orderAbstract = (TradeStatusResult) result;
				showConfirmFragment();
				invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onError(String tag, int code) {
		Log.d("CustomerTradeActivity", "didFailRequest " + tag + " code = "
				+ code);
		stateView.setState(StateView.State.STATE_NULL);
		// For example, code 404 shows the server-error text followed by ", code:404"; the screen
		// stays open.
		showToast(getString(R.string.server_error) + ", code:" + code);
	}

	@Override
	public void onStop() {
		super.onStop();
		tradeManager.cancelRequests();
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
