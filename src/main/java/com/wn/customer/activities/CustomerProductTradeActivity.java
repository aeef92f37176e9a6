/*
 * Runs the product purchase step. On a fresh start it copies product, store and delivery details
 * from the launching intent into a persistence object, then asks ProductsManager to purchase the
 * product, with this activity held weakly as the callback. The callbacks drive a StateView
 * overlay: it shows loading while the request runs and is cleared when the request ends. A
 * successful purchase stores the returned TradeStatusResult and shows a confirmation fragment
 * built from the saved fields. A failure shows an error dialog or a toast, and both of those paths
 * close the screen.
 */
package com.wn.customer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.fragments.CustomerNearbyHotFragment;
import com.wn.customer.fragments.CustomerProductConfirmFragment;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.HttpDataManager;

import customer.catalog.ProductsManager;
import customer.state.StateView;
import customer.order2.TradeStatusResult;

import java.lang.ref.WeakReference;

public class CustomerProductTradeActivity extends BaseActivity implements HttpDataManager.HttpCallback {
	protected StateView stateLayout;
	/**
	 * Created on every onCreate, including after recreation, and told to cancel its pending
	 * requests in onStop.
	 */
	private ProductsManager tradeRequest;


	/**
	 * Holds the purchase inputs and the result so they outlive the activity instance;
	 * getPersistence returns the object that createPersistence builds. The fields are written only
	 * on a fresh start.
	 */
	public static class ProductTradeData extends ActivityPersistence {
		/**
		 * Stays null until a purchase_product request succeeds; showConfirmFragment hands it to
		 * the fragment.
		 */
		private TradeStatusResult productTrade;
		private String entityID;
		private String productID;
		private String entityAcountID;	//店铺的account_id
		private String totalPirce;
		private String productName;
		private String productDesc;
		private String productPrentPrice;
		private String productPersonalPurchasedAmount;
		private String[] productImage;
		private String deliveryAddrId;
		private String deliveryCharge;
		private String productIsShop;
		private String productDeliveryChargeThreshold;		
	}

	/**
	 * The cast holds because createPersistence below always returns a ProductTradeData.
	 */
	public ProductTradeData getTradeData() {
		return (ProductTradeData) getPersistence();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		return new ProductTradeData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_order_payment);
		setTitle(getString(R.string.payment_trade));		
		initActionBar();
		// Only a fresh start reads the intent. After recreation, onCreate reads whatever the
		// persistence object already holds.
		if(savedInstanceState == null){
			Intent intent = getIntent();
			// Eight extras are required, and missing any one closes the screen before a request is
			// sent. total_price, product_name, product_desc, product_price and delivery_address_id
			// are optional and simply read as null when absent.
			if (intent == null || !intent.hasExtra("entity_id") || !intent.hasExtra("product_id")|| !intent.hasExtra("entity_account_id")
							|| !intent.hasExtra("product_purchased_amount") || !intent.hasExtra("product_images")|| !intent.hasExtra("product_delivery_charge") 
							|| !intent.hasExtra("product_is_shipping")|| !intent.hasExtra("product_delivery_charge_threshold")) {
				finish();
				return;
			}
			getTradeData().entityID = intent.getStringExtra("entity_id");
			getTradeData().productID = intent.getStringExtra("product_id");
			getTradeData().entityAcountID =  intent.getStringExtra("entity_account_id");
			getTradeData().totalPirce = intent.getStringExtra("total_price");
			getTradeData().productName = intent.getStringExtra("product_name");
			getTradeData().productDesc = intent.getStringExtra("product_desc");
			getTradeData().productPrentPrice = intent.getStringExtra("product_price");
			getTradeData().productPersonalPurchasedAmount = intent.getStringExtra("product_purchased_amount");
			getTradeData().productImage = intent.getStringArrayExtra("product_images");		
			getTradeData().deliveryAddrId = intent.getStringExtra("delivery_address_id");
			getTradeData().deliveryCharge = intent.getStringExtra("product_delivery_charge");
			getTradeData().productIsShop = intent.getStringExtra("product_is_shipping");		
			getTradeData().productDeliveryChargeThreshold = intent.getStringExtra("product_delivery_charge_threshold");						
		}
		tradeRequest = new ProductsManager(getLifecycleTracker());
		stateLayout = new StateView(this, (FrameLayout) findViewById(R.id.root_view));
		// The purchase is sent only on a fresh start, so recreating the activity does not submit a
		// second order.
		if(savedInstanceState == null){
			tradeRequest.purchaseProduct(getTradeData().productID,getTradeData().entityID,getTradeData().entityAcountID, 
													getTradeData().productPersonalPurchasedAmount,getTradeData().deliveryAddrId,
													new WeakReference<HttpDataManager.HttpCallback>(this));			
		}
	}
	
	private void showConfirmFragment(){
		// Every argument except productTrade comes from the intent copy, and the order must match
		// newInstance's parameter list.
		CustomerProductConfirmFragment fragment = CustomerProductConfirmFragment.newInstance(getTradeData().productTrade,this,getTradeData().productPersonalPurchasedAmount,
											getTradeData().totalPirce,getTradeData().productName,getTradeData().productDesc,getTradeData().productPrentPrice,
											getTradeData().productPersonalPurchasedAmount,getTradeData().productImage,
											getTradeData().deliveryCharge, getTradeData().productIsShop, getTradeData().productDeliveryChargeThreshold,getTradeData().deliveryAddrId);							
		// replace swaps out whatever sits in the content root. Plain commit throws
		// IllegalStateException if it runs after the activity state has been saved.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, fragment)
				.commit();
	}

	@Override
	public void onStart2(String requestName) {
		Log.d("CustomerVoucherTradeActivity", "didStartRequest " + requestName);
		stateLayout.setState(StateView.State.STATE_LOADING);
	}

	@Override
	public void onComplete(String requestName, Boolean success,
			String errorMessage, Object result) {
		Log.d("CustomerVoucherTradeActivity", "didStartRequest " + requestName);
		// The overlay is cleared for every request name, before the name is checked.
		stateLayout.setState(StateView.State.STATE_NULL);
		if (requestName.equalsIgnoreCase("purchase_product")) {
			if (!success) {
				// A server message goes to a dialog, which finishes the activity when it is
				// confirmed. With no message, a generic toast is shown and the activity finishes
				// at once.
				if (errorMessage != null) {
					showErrorDialog(errorMessage);
				}
				else {
					showToast(getString(R.string.query_order_payment_failure));
					finish();
				}
			}
			else {
				// The cast relies on purchase_product always delivering a TradeStatusResult.
				getTradeData().productTrade = (TradeStatusResult) result;
				showConfirmFragment();
				// Rebuilds the options menu now that trade data exists.
				invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onError(String requestName, int statusCode) {
		Log.d("CustomerVoucherTradeActivity", "didFailRequest " + requestName
				+ " code = " + statusCode);
		stateLayout.setState(StateView.State.STATE_NULL);
		// A transport error only shows a toast with the status code; the activity stays open with
		// the overlay cleared.
		showToast(getString(R.string.server_error) + ", code:" + statusCode);
	}

	@Override
	public void onStop() {
		super.onStop();
		tradeRequest.cancelRequests();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Consumes the back key by returning true, so the default back handling never runs. It
		// flags the nearby-hot list to refresh, opens the main tabs and closes this screen.
		case KeyEvent.KEYCODE_BACK:
			CustomerNearbyHotFragment.refreshOnResume = true;
			Intent intent = new Intent(CustomerProductTradeActivity.this, CustomerMainTabActivity.class);
			startActivity(intent);
			finish();	
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			// The action bar's home button follows the same route as the back key.
			case android.R.id.home:
				CustomerNearbyHotFragment.refreshOnResume = true;
				Intent intent = new Intent(CustomerProductTradeActivity.this, CustomerMainTabActivity.class);
				startActivity(intent);
				finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
	
	
	/**
	 * Builds a titleless dialog from a layout, hides the cancel button and leaves only the confirm
	 * button, which dismisses the dialog and finishes the activity.
	 */
	private void showErrorDialog(String msg) {
		final Dialog dialog = new Dialog(CustomerProductTradeActivity.this);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		
		dialog.show();

		(( TextView ) dialog.findViewById(R.id.text_title )).setText("提交订单失败");
		( (TextView)dialog.findViewById(R.id.text)).setText(msg);

		TextView cancelButton = (TextView) dialog.findViewById(R.id.button1);
		cancelButton.setText("取消");
		cancelButton.setVisibility(View.GONE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		cancelButton.setVisibility(View.GONE);

		TextView confirmButton = (TextView) dialog.findViewById(R.id.button2);
		confirmButton.setText("确定");
		// Confirming ends the whole purchase screen, not just the dialog.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}
	
}
