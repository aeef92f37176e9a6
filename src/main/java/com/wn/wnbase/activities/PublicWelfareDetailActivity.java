/*
 * Shows one public-welfare project and runs its donation flow as a chain of HTTP callbacks told
 * apart by request tag. onCreate requests the detail for the product_id extra; a successful reply
 * is stored in DetailState and shown in a detail fragment, and a failure closes the screen.
 * submitOrder sends a purchase confirmation, whose success starts the welfare purchase, whose
 * success opens the payment activity. The payment result shows a one-button dialog that closes the
 * screen, and DetailState holds the product, detail and totals these steps share.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.fragments.PublicWelfareDetailConfirmFragment;
import com.wn.wnbase.fragments.PublicWelfareDetailFragment;
import com.wn.wnbase.managers.CartManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.PublicWelfareManager;

import customer.cart.EntityProduct;
import customer.catalog.ProductDetail;
import customer.catalog.WelfareResponse;
import customer.checkout.CheckoutResult;
import customer.order2.TradeStatusResult;
import com.wn.customer.R;
import customer.state.StateView;
import customer.tagged.EmptyTagOne;

import java.lang.ref.WeakReference;

public class PublicWelfareDetailActivity extends BaseActivity implements
		HttpDataManager.HttpCallback {

	private StateView stateView;

	private PublicWelfareManager cartManager;

	EntityProduct orderRequest;

	/**
	 * Created by createPersistence and stored by BaseActivity; getDetailState casts it back, so
	 * createPersistence must keep returning this type.
	 */
	private static class DetailState extends
			BaseActivity.ActivityPersistence {
		private String product_id;
		private ProductDetail publicWelfare;
		private double total_cash;
		private String total_gold;
	}

	private DetailState getDetailState() {
		return (DetailState) getPersistence();
	}

	@Override
	protected BaseActivity.ActivityPersistence createPersistence() {
		return new DetailState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_welfare_detail);
		initActionBar();
		setTitle("项目详情");
		getDetailState().product_id = getIntent().getStringExtra("product_id");
		stateView = new StateView(this,
				(FrameLayout) findViewById(R.id.root_view));
		cartManager = new PublicWelfareManager(getLifecycleTracker());
		cartManager.queryPublicWelfareDetail(getDetailState().product_id,
				new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	private void loadDetailFragment() {
		PublicWelfareDetailFragment fragment = new PublicWelfareDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("WNPublicWelfare", getDetailState().publicWelfare);
		fragment.setArguments(bundle);
		FragmentManager fm = getSupportFragmentManager();
		// Replaces the content container without adding to the back stack, so back from here
		// leaves the activity.
		fm.beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	/** 显示捐赠确认页面 */
	public void logoutAndRestart(boolean toOrder) {
		PublicWelfareDetailConfirmFragment fragment = new PublicWelfareDetailConfirmFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("WNPublicWelfare", getDetailState().publicWelfare);
		fragment.setArguments(bundle);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = fm.beginTransaction();
		mFragmentTransaction.setCustomAnimations(
				R.anim.page_start_in,
				R.anim.page_start_out,
				R.anim.page_finish_in,
				R.anim.page_finish_out);
		mFragmentTransaction.replace(android.R.id.content, fragment);
		// The confirm fragment is put on the back stack, so back returns to the detail fragment.
		mFragmentTransaction.addToBackStack(null);

		// commitAllowingStateLoss does not throw when the activity state is already saved; the
		// plain commit does.
		if (toOrder)
			mFragmentTransaction.commitAllowingStateLoss();
		else
			mFragmentTransaction.commit();
	}

	/**
	 * Needs the detail loaded, since its product entity supplies the account and entity ids; the
	 * amount is sent as a string, e.g. 3 becomes "3", with delivery "0" and product type
	 * "public-welfare".
	 */
	public void submitOrder(int amount) {
		orderRequest = new EntityProduct();
		orderRequest.setEntity_account_id(getDetailState().publicWelfare
				.getProduct_entity().getEntity_account_id());
		orderRequest.setEntity_id(getDetailState().publicWelfare
				.getProduct_entity().getEntity_id());
		orderRequest.setIsSupportDelivery("0");
		orderRequest.setProduct_id(getDetailState().publicWelfare
				.getProduct_id());
		orderRequest.setProductType("public-welfare");
		orderRequest.setTotalProductAmount(amount + "");

		if (stateView != null) {
			stateView.setState(StateView.State.STATE_LOADING);
		}
		// This local CartManager shadows the cartManager field, which is a PublicWelfareManager;
		// its reply comes back with the tag cart_confirm.
		CartManager cartManager = new CartManager(getLifecycleTracker());
		cartManager.confirmSeckillPurchase(orderRequest,
				new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	/*------------------------Http Callback-------------------*/
	@Override
	public void onStart2(String tag) {
		// Any request start shows loading; a successful cart_confirm does not clear it, so the
		// spinner stays on through the purchase step.
		stateView.setState(StateView.State.STATE_LOADING);
	}

	@Override
	public void onComplete(String requestTag, Boolean success,
			String errorDescription, Object result) {
		if (requestTag.equals("queryPublicWelfareDetail")) {
			stateView.setState(StateView.State.STATE_NULL);
			if (!success) {
				showToast(TextUtils.isEmpty(errorDescription) ? "获取详情失败"
						: errorDescription);
				finish();
			} else {
				WelfareResponse response = (WelfareResponse) result;
				// With no public_welfare in the reply no fragment is loaded and the screen stays
				// as it is.
				if (response.public_welfare != null) {
					getDetailState().publicWelfare = response.public_welfare;
					loadDetailFragment();
				}
			}
		} else if (requestTag.equalsIgnoreCase("cart_confirm")) {
			if (!success) {
				stateView.setState(StateView.State.STATE_NULL);
				showToast(TextUtils.isEmpty(errorDescription) ? "获取数据失败"
						: errorDescription);
			} else {
				CheckoutResult response = (CheckoutResult) result;
				// Totals are stored only when the reply lists products; otherwise they keep their
				// earlier values, which still go to the payment screen.
				if (response.cart_products != null && response.cart_products.length > 0) {
					getDetailState().total_cash = response.total_cash;
					getDetailState().total_gold = response.total_gold;
				}
				// Reuses the orderRequest built in submitOrder; the reply arrives with the tag
				// PublicWelfarePurchase.
				cartManager.purchasePublicWelfare(orderRequest.getProduct_id(),
						orderRequest.getEntity_id(),
						orderRequest.getEntity_account_id(),
						orderRequest.getTotalProductAmount(),
						new WeakReference<HttpDataManager.HttpCallback>(this));
			}
		} else if (requestTag.equalsIgnoreCase("PublicWelfarePurchase")) {
			stateView.setState(StateView.State.STATE_NULL);
			if (!success) {
				showToast(TextUtils.isEmpty(errorDescription) ? "获取数据失败"
						: errorDescription);
			} else {
				TradeStatusResult response = (TradeStatusResult) result;
				Intent intent = new Intent(this,
						CommonOrderPayActivity.class);
				intent.putExtra("key_is_delivery", 0);
				intent.putExtra("key_pay_tag", 1);
				// The trade number goes as a one-element array and the totals as strings; request
				// code 1001 is matched in onActivityResult.
				intent.putExtra("key_trade_no",
						new String[] { response.getTrade_no() });
				intent.putExtra("key_deadline",
						Long.valueOf(response.getPayment_deadline()));
				intent.putExtra("key_total_cash",
						"" + getDetailState().total_cash);
				intent.putExtra("key_total_gold",
						"" + getDetailState().total_gold);
				intent.putExtra("key_business_from", 1);
				startActivityForResult(intent, 1001);
			}
		}
	}

	@Override
	public void onError(String requestTag, int errCode) {
		stateView.setState(StateView.State.STATE_NULL);
		showToast(getString(R.string.server_error) + ", " + requestTag
				+ "  code:" + errCode);
		// Only a detail-query error closes the screen; errors in later steps leave the user on the
		// current fragment.
		if (requestTag.equals("queryPublicWelfareDetail"))
			finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			// Any other result code, cancel included, shows the failure dialog.
			if (resultCode == RESULT_OK) {
				showCouponDialog(true, "捐赠成功",
						"您已成功捐款，感谢您对公益事业的支持！", data);
			} else {
				showCouponDialog(false, "捐赠失败",
						"捐赠失败或取消!", data);
			}
		}
	}

	private void showCouponDialog(final boolean flag, String title,
			String text, final Intent data) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();
		((TextView) dialog.findViewById(R.id.text_title)).setText(title);
		((TextView) dialog.findViewById(R.id.text)).setText(text);
		TextView tvSure = ((TextView) dialog.findViewById(R.id.button1));
		tvSure.setText("确定");
		// The same action runs for success and failure: it posts EmptyTagOne on the event bus,
		// sets BaseFragment.H and closes the activity.
		tvSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				WNBaseApplication.getBus().post(new EmptyTagOne());
				BaseFragment.H = true;
				finish();
			}
		});
		((TextView) dialog.findViewById(R.id.button2))
				.setVisibility(View.GONE);
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumedEvent = false;
		// Back goes straight to onBackPressed, which pops the confirm fragment first when it is on
		// the back stack, and the key is reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.onBackPressed();
			isConsumedEvent = true;
		} else {
			isConsumedEvent = super.onKeyDown(keyCode, event);
		}
		return isConsumedEvent;
	}
}
