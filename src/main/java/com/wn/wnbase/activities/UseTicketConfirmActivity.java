/*
 * Shows a coupon found by the "biz_no" intent extra and lets the user confirm its use. onCreate
 * sends a scan request when the extra is present. The "ticket_scan_confirm" reply stores the
 * coupon in TicketConfirmState, and bindTicket fills the views and wires the confirm button.
 * Confirming in the dialog sends a use request for the coupon's biz number. A successful
 * "ticket_use_confirm" reply opens a second dialog whose confirm button closes the activity.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TicketManager;

import customer.coupon.model.ConfirmCoupon;
import customer.coupon2.ConfirmCouponResponse;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UseTicketConfirmActivity extends BaseActivity implements
		HttpDataManager.HttpCallback {

	private ImageView ticketImage;
	private TextView ticketName;
	private TextView ticketDesc;
	private TextView costPriceView/* 原价 */;
	private TextView presentPriceView;/* 现价 */
	private TextView tradeGoldView/* 购买所需积分 */;
	private TextView payTypeView/* 支付方式 */;
	private TextView validityView/* 有效期 */;
	private TextView bizNoView/* 业务号码 */;
	private Button confirmButton/* 确认使用 */;
	private TicketManager ticketManager;
	private StateView stateLayout;
	/**
	 * Formats coupon start and end times as year, month and day separated by dots.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

	/**
	 * Holds the coupon and biz number; createPersistence returns this type, which is what lets
	 * getState cast the persistence object.
	 */
	protected static class TicketConfirmState extends ActivityPersistence {
		private ConfirmCoupon ticket;
		private String biz_no;
	}

	/**
	 * Returns null until a scan reply is stored. The confirm button gets its listener only in
	 * bindTicket, so a use request can only be sent after a coupon exists.
	 */
	private ConfirmCoupon getTicket() {
		return getState().ticket;
	}

	public TicketConfirmState getState() {
		return (TicketConfirmState) getPersistence();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		return new TicketConfirmState();
	}

	protected ImageLoader imageLoader;
	protected DisplayImageOptions imageOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_ticket_use_confirm);
		initViews();
		setTitle("返回");

		imageLoader = ImageLoader.getInstance();
		// Rounded corners are sized from a dimension resource, and the emptydate drawable fills
		// the view while loading or when the URI is empty.
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(getResources()
								.getDimensionPixelSize(
										R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true)
				.cacheOnDisk(true).build();

		ticketManager = new TicketManager(new TaskState());

		// Without the extra no request is sent, and the views stay unbound with the confirm button
		// inactive.
		if (getIntent().hasExtra("biz_no")) {
			getState().biz_no = getIntent().getStringExtra("biz_no");
			ticketManager.scanTicket(getState().biz_no,
					new WeakReference<HttpDataManager.HttpCallback>(this));
		}

	}

	private void initViews() {
		ticketImage = (ImageView) findViewById(R.id.ticket_image);
		ticketName = (TextView) findViewById(R.id.ticket_name);
		ticketDesc = (TextView) findViewById(R.id.ticket_desc);
		costPriceView = (TextView) findViewById(R.id.ticket_cost_price);/* 原价 */
		presentPriceView = (TextView) findViewById(R.id.ticket_present_price);/* 现价 */
		tradeGoldView = (TextView) findViewById(R.id.ticket_trade_gold);/* 购买所需积分 */
		payTypeView = (TextView) findViewById(R.id.ticket_pay_type);/* 支付方式 */
		validityView = (TextView) findViewById(R.id.ticket_period_validity);/* 有效期 */

		bizNoView = (TextView) findViewById(R.id.ticket_biz_no);/* 业务号码 */
		confirmButton = (Button) findViewById(R.id.ticket_confirm);/* 确认使用 */
		stateLayout = new StateView(this,
				(RelativeLayout) findViewById(R.id.container));
		stateLayout.setState(StateView.State.STATE_NULL);
	}

	private void bindTicket() {
		// Only the first coupon image is shown; a null or empty array falls back to the
		// placeholder drawable.
		if (getTicket().getCoupon_images() == null
				|| getTicket().getCoupon_images().length == 0) {
			ticketImage.setImageDrawable(getResources().getDrawable(
					R.drawable.emptydate));
		} else {
			String imageUrl = ImageUrlHelper.toFullUrl(getTicket()
					.getCoupon_images()[0]);
			imageLoader.displayImage(imageUrl, ticketImage, imageOptions);
		}

		ticketName.setText(getTicket().getCoupon_name());
		ticketDesc.setText(getTicket().getCoupon_desc());
		costPriceView
				.setText(getString(
						R.string.placeholder_pric_1,
						formatPrice(getTicket().getCoupon_cost_price())));
		presentPriceView.setText(getString(
				R.string.placeholder_price_2,
				formatPrice(getTicket().getCoupon_trade_price())));
		tradeGoldView.setText(getTicket().getCoupon_trade_gold());/* 购买所需积分 */
		payTypeView.setText(getPayTypeText(getTicket().getCoupon_pay_flag()));/*
																			 * 支付方式
																			 */

		long startTime = getTicket().getCoupon_start_time() * 1000L;
		// The coupon times are in seconds and are turned into milliseconds for Date; the 1000L
		// makes the product a long. Example: 1,700,000,000 s × 1000 exceeds the int maximum of
		// 2,147,483,647 but fits in a long.
		long endTime = getTicket().getCoupon_end_time() * 1000L;
		String periodValidity = getString(
				R.string.placeholder_validity_period2,
				dateFormat.format(new Date(startTime)),
				dateFormat.format(new Date(endTime)));

		validityView.setText(periodValidity);/* 有效期 */
		bizNoView.setText(getTicket().getCoupon_biz_no());/* 业务号码 */
		confirmButton.setOnClickListener(new View.OnClickListener() {/* 确认使用 */

			@Override
			public void onClick(View v) {
				showConfirmDialog("使用确认", "确认使用此卡券吗?", 0);
			}
		});
	}

	/**
	 * An actionType of 0 sends the use request and 1 closes the activity; any other value only
	 * dismisses the dialog.
	 */
	private void showConfirmDialog(String title, String msg,
			final int actionType) {
		final Dialog dialog = new Dialog(UseTicketConfirmActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");

		TextView confirmTitle = (TextView) dialog
				.findViewById(R.id.text_title);
		confirmTitle.setText(title);
		TextView confirmText = (TextView) dialog
				.findViewById(R.id.text);
		confirmText.setText(msg);

		TextView leftButton = (TextView) dialog
				.findViewById(R.id.button1);
		leftButton.setText(getString(R.string.cancel));
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView rightButton = (TextView) dialog
				.findViewById(R.id.button2);
		rightButton.setText(getString(R.string.confirm));
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before acting, so it is gone before the request starts
				// or the activity finishes.
				dialog.dismiss();
				if (actionType == 0) {
					ticketManager.confirmTicketUse(getTicket()
							.getCoupon_biz_no(),
							new WeakReference<HttpDataManager.HttpCallback>(
									UseTicketConfirmActivity.this));
				} else if (actionType == 1) {
					UseTicketConfirmActivity.this.finish();
				}
			}
		});

		dialog.show();
	}

	private String getPayTypeText(String payFlag) {
		// The pay flag selects a string resource by name at runtime. Example: flag "2" looks up
		// ticket_pay_type_2.
		String key = "ticket_pay_type_" + payFlag;
		int id = getResources().getIdentifier(key, "string", getPackageName());
		return getResources().getString(id);
	}

	@Override
	public void onStart2(String managerTag) {
		// Both the scan request and the use request show the loading state through this callback.
		stateLayout.setState(StateView.State.STATE_LOADING);
	}

	@Override
	public void onComplete(String managerTag, Boolean success, String message,
			Object data) {
		stateLayout.setState(StateView.State.STATE_NULL);

		if (managerTag.equalsIgnoreCase("ticket_scan_confirm")) {
			if (!success) {
				// The server's message is shown when it has one, with fixed failure text as the
				// fallback.
				showToast(TextUtils.isEmpty(message) ? "获取代金券失败" : message);
			} else if (data != null) {
				ConfirmCouponResponse result = (ConfirmCouponResponse) data;
				getState().ticket = result.confirm_coupon;
				bindTicket();
			}
		} else if (managerTag.equalsIgnoreCase("ticket_use_confirm")) {
			if (!success) {
				showToast(TextUtils.isEmpty(message) ? "代金券使用失败" : message);
			} else {
				// actionType 1 makes this dialog's confirm button close the screen once the coupon
				// is used.
				showConfirmDialog("提示", "兑换号为" + getTicket().getCoupon_biz_no()
						+ "使用成功!", 1);
			}
		}
	}

	@Override
	public void onError(String managerTag, int statusCode) {
		// Unlike onComplete, the error toast names the manager tag rather than a status code.
		stateLayout.setState(StateView.State.STATE_NULL);
		showToast(getString(R.string.server_error) + ", "
				+ managerTag);
	}

	/**
	 * Empty input gives "NULL"; otherwise the value gets two decimals, so "12.5" becomes "12.50"
	 * and "3" becomes "3.00". Text that is not a number makes parseDouble throw
	 * NumberFormatException.
	 */
	private String formatPrice(String rawPrice) {
		return TextUtils.isEmpty(rawPrice) ? "NULL" : new DecimalFormat(
				"#0.00").format(Double.parseDouble(rawPrice));
	}

}
