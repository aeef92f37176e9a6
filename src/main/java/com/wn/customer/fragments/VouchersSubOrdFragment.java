/*
 * Lets the user pick how many of one voucher to buy, then hands the order on to a confirmation
 * screen. The Coupon given to newInstance is read once in onCreate into the fragment state.
 * Alongside it, onCreate stores a snapshot of the coupon's purchased amount and a starting
 * quantity of one. The add and subtract buttons move that quantity within the stock left, which is
 * the coupon amount minus the snapshot, and then call refreshView to redraw labels, the total,
 * button backgrounds and the submit state. Submitting checks the per-user limit, writes the
 * quantity and total into the coupon, wraps it as an EntityProduct and starts
 * ShoppingCartConfirmActivity. The HTTP callbacks handle a "purchase_voucher" result by opening
 * the trade payment screen or by reporting the failure.
 */
package com.wn.customer.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.wnbase.activities.CommonTradeActivity;
import com.wn.wnbase.activities.ShoppingCartConfirmActivity;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.CouponsManager;
import com.wn.wnbase.managers.HttpDataManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.cart.EntityProduct;
import customer.catalog.Coupon;
import customer.order2.TradeStatusResult;
import customer.state.ImageUrlHelper;
import customer.state.StateView;
import customer.task.TaskState;

import java.text.DecimalFormat;

/**
 * 代金券订单提交页面
 */
public class VouchersSubOrdFragment extends BaseFragment implements
		HttpDataManager.HttpCallback {

	private TextView purchaseGoods;// 购买商品
	private TextView voucherName;// 代金券名称
	private TextView voucherDesc;// 活动说明
	private TextView purchasePrice;// 购买价格 ￥99.00
	private ImageView pictureView;// 图片
	private TextView purchaseQuantity;// 购买数量：
	private Button addButton;// 加按钮
	private Button subButton;// 减按钮
	private Button voucherOrderAmount;// 订单中购买数量
	private TextView totalLabel;// 合计label
	private TextView totalPrice;// 合计价格
	private Button paySubmitButton;// 支付并提交按钮
	private CouponsManager presenter;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	/**
	 * The "0.00" pattern always gives two decimals, so a total of 29.7 is shown as "29.70".
	 */
	private DecimalFormat priceFormat = new DecimalFormat("0.00");

	private StateView stateLayout;

	/**
	 * onCreate fills these fields only on a first creation, when savedInstanceState is null; a
	 * recreated fragment depends on getFragmentState handing back the same values.
	 */
	private static class VoucherState extends FragmentState {
		// 订单中购买数量
		private int orderAmount;
		// 保存传入的代金券信息
		private Coupon couponDetailsInfo;
		// the coupon's purchased amount as passed in, before submit overwrites the field
		private String purchasedAmount;

	}

	public VoucherState getState() {
		// The cast depends on createState below supplying a VoucherState.
		return (VoucherState) getFragmentState();
	}

	@Override
	protected FragmentState createState() {
		return new VoucherState();
	}

	/*
	 * 返回一个设置参数的VouchersSubOrdFragment实例
	 */
	public static VouchersSubOrdFragment newInstance(Coupon couponDetailsInfo) {
		VouchersSubOrdFragment f = new VouchersSubOrdFragment();
		Bundle b = new Bundle();
		// The coupon goes in as a Serializable under "voucherOrder", the same key onCreate reads
		// back.
		b.putSerializable("voucherOrder", couponDetailsInfo);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageLoader = ImageLoader.getInstance();
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(getResources()
								.getDimensionPixelSize(
										R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.emptydate)
				.showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true).cacheOnDisk(true).build();

		if (savedInstanceState == null) {
			if (getArguments() != null) {
				getState().couponDetailsInfo = (Coupon) getArguments()
						.getSerializable("voucherOrder");
				// The purchased amount is copied here because the submit handler later overwrites
				// that field on the coupon with the order count, while the stock checks in the add
				// button and in refreshView still need the original value.
				getState().purchasedAmount = getState().couponDetailsInfo.getCoupon_purchased_amount();
			}
			// 默认购买1份
			getState().orderAmount = 1;
		}
		presenter = new CouponsManager(new TaskState());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.voucher_commodity_order, container,
				false);

		stateLayout = new StateView(getActivity(),
				(RelativeLayout) v.findViewById(R.id.content_view));
		stateLayout.setState(StateView.State.STATE_NULL);

		// 控件绑定
		bindViews(v);

		return v;
	}

	/*
	 * 点击加 减按钮更新背景颜色
	 */
	private void updateButtonBackgrounds(int count, int amount) {
		// count is the order quantity and amount the stock left. With amount 5: count 0 gives a
		// grey subtract and a blue add, count 5 gives a grey add and a blue subtract, and count 2
		// makes both blue. With amount 0 and count 0, both are grey.
		if (count <= 0) {
			Drawable d = getResources().getDrawable(R.drawable.find_sub_grey);
			subButton.setBackgroundDrawable(d);
			Drawable add = getResources().getDrawable(
					count < amount ? R.drawable.find_add_blue : R.drawable.find_add_grey);
			addButton.setBackgroundDrawable(add);
		} else if (count >= amount) {
			Drawable d = getResources().getDrawable(R.drawable.find_add_grey);
			addButton.setBackgroundDrawable(d);
			subButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.find_sub_blue));
		} else {
			Resources res = getResources();
			Drawable sub = res.getDrawable(R.drawable.find_sub_blue);
			subButton.setBackgroundDrawable(sub);
			Drawable add = res.getDrawable(R.drawable.find_add_blue);
			addButton.setBackgroundDrawable(add);
		}
	}

	/*
	 * 控件绑定
	 */
	private void bindViews(View v) {
		purchaseGoods = (TextView) v.findViewById(R.id.purchase_goods);
		voucherName = (TextView) v.findViewById(R.id.voucher_name);
		voucherDesc = (TextView) v.findViewById(R.id.voucher_desc);
		purchasePrice = (TextView) v.findViewById(R.id.purchase_price);
		pictureView = (ImageView) v.findViewById(R.id.picture);
		purchaseQuantity = (TextView) v.findViewById(R.id.purchase_quantity);
		voucherOrderAmount = (Button) v.findViewById(R.id.voucher_order_amount);
		addButton = (Button) v.findViewById(R.id.voucher_order_account_add);
		subButton = (Button) v.findViewById(R.id.voucher_order_account_sub);
		totalLabel = (TextView) v.findViewById(R.id.total);
		totalPrice = (TextView) v.findViewById(R.id.total_price);
		paySubmitButton = (Button) v.findViewById(R.id.voucher_order_pay_submit);

		loadCouponImage();

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Coupon inputInfo = getState().couponDetailsInfo;
				// With amount "10" and a snapshot of "7", the stock left is 3, so taps raise the
				// quantity from 1 to 3 and a fourth tap takes the else branch. A non-numeric
				// string makes Integer.valueOf throw NumberFormatException.
				int couponAmount = Integer.valueOf(inputInfo.getCoupon_amount());
				int couponPurchased = Integer.valueOf(getState().purchasedAmount);
				int couponRemainAmount = couponAmount - couponPurchased;

				if (getState().orderAmount < couponRemainAmount) {
					getState().orderAmount++;
					// 更新将购买数量、合计价格
					refreshView();
				} else {
					// At the cap the quantity stays as it is; only the amount field is set to the
					// stock left and a toast is shown.
					voucherOrderAmount.setText(couponRemainAmount + "");
					showToast(getString(R.string.order_coupon_zero));
				}
			}
		});

		subButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The quantity can reach zero but not go below it, and refreshView then disables
				// submit.
				getState().orderAmount--;
				if (getState().orderAmount < 0) {
					getState().orderAmount = 0;
				}
				refreshView();
			}
		});

		paySubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 限购数
				int couponLimit = Integer.parseInt(getState().couponDetailsInfo
						.getCoupon_limit().toString());
				// 用户已经购买了的数量
				int couponPurchased = Integer.parseInt(getState().couponDetailsInfo
						.getCoupon_personal_purchased_amount().toString());

				boolean purchaseMax = false;
				// For example, with a limit of 5 and 3 already bought, ordering 3 gives 6 > 5 and
				// is blocked, while ordering 2 passes.
				if (couponPurchased + getState().orderAmount > couponLimit) {
					purchaseMax = true;
				}

				if (purchaseMax) {
					showMessage("购买已达到上限", 0);
				} else {
					// Disabling blocks a repeat tap; refreshView in onResume enables the button
					// again when the user returns with a quantity above zero.
					paySubmitButton.setEnabled(false);
					// Overwrites the purchased-amount field with this order's count. The stock
					// checks use the purchased amount kept in state.
					getState().couponDetailsInfo.setCoupon_purchased_amount(String
							.valueOf(getState().orderAmount));
					// 合计价格
					String couponTotalPrice = calculateTotalPrice(getState().couponDetailsInfo);
					getState().couponDetailsInfo.setVoupon_total_price(couponTotalPrice);
					// 传入参数
					EntityProduct couponOrderInfo = new EntityProduct();
					couponOrderInfo.setEntity_id(getState().couponDetailsInfo
							.getWnCouponsEntityInfo().getEntity_id());
					couponOrderInfo
							.setEntity_account_id(getState().couponDetailsInfo
									.getWnCouponsEntityInfo().entity_account_id);
					couponOrderInfo.setIsSupportDelivery("0");
					// 代金券ID
					couponOrderInfo.setProduct_id(getState().couponDetailsInfo
							.getCoupon_id());
					// 代金券类型coupon
					couponOrderInfo.setProductType("coupon");
					// 代金券数量
					couponOrderInfo.setTotalProductAmount(String
							.valueOf(getState().orderAmount));

					// 需要将数据传递到下一界面，不以购物车结算的形式跳转。
					Bundle bundle = new Bundle();
					// 将商品单独放入，用于传递
					bundle.putSerializable("prodcut_order_alone",
							couponOrderInfo);
					// 用于区分是从哪个界面进行的结算
					bundle.putString("product_type", "coupon");
					Intent toShoppingCartConfirmView = new Intent(
							getActivity(), ShoppingCartConfirmActivity.class);
					toShoppingCartConfirmView.putExtras(bundle);
					// This fragment stays open, so pressing back on the confirm screen returns to
					// the order form.
					startActivity(toShoppingCartConfirmView);
				}
			}
		});
	}
	
	/*
	 * 加载代金券图片
	 */
	private void loadCouponImage(){
		// Only the first image is shown, expanded to a full URL by ImageUrlHelper. A null or empty
		// array sets the placeholder directly, and the display options fall back to the same
		// drawable on an empty URI or a failed load.
		if (getState().couponDetailsInfo.getCoupon_images() != null
				&& getState().couponDetailsInfo.getCoupon_images().length > 0) {
			imageLoader
					.displayImage(
							ImageUrlHelper.toFullUrl(getState().couponDetailsInfo
									.getCoupon_images()[0]), pictureView,
							displayOptions);
		} else {
			pictureView.setImageResource(R.drawable.emptydate);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The view is redrawn on every resume, including a return from the confirm screen.
		// refreshView does nothing while the state holds no coupon.
		refreshView();
	}

	/**
	 * 计算合计价格：限购数以内与超出限购数的部分均按优惠价格计算。
	 */
	private String calculateTotalPrice(Coupon couponDetailsInfo) {
		// 记录本次下单的代金券数量为a
		int couponAmount = getState().orderAmount;
		// 记录返回值
		String returnVal = "0";
		// 达到结算状态的条件是：有商品的优惠价格、数量不为0
		if (couponDetailsInfo.getCoupon_present_price() != null
				&& couponAmount != 0) {
			// 用户已经购买的数量 b
			int couponPurchased = Integer
					.parseInt(couponDetailsInfo.getCoupon_personal_purchased_amount());
			// 限购数 c
			int purchaseLimited = Integer.parseInt(couponDetailsInfo.getCoupon_limit());

			// 限购数以内的数量 (c - b) > 0 ? (c - b) :
			// 0
			int resultOrderAmount = (purchaseLimited - couponPurchased) > 0 ? (purchaseLimited - couponPurchased)
					: 0;

			// 根据已经购买数量判断购买的是否超限了 a>c-b
			if (couponAmount <= resultOrderAmount) {
				// A null price or a quantity of zero skips this block and returns the unformatted
				// "0".
				returnVal = priceFormat.format(Double
						.valueOf(couponDetailsInfo.getCoupon_present_price())
						* couponAmount);
			} else {
				// Trace: price "9.9", quantity 3, already bought 1 and limit 2 give an in-limit
				// part of 1. The sum is then 9.9 + 2 × 9.9 = 29.7, formatted as "29.70". Both
				// parts use the present price, so the total equals price times quantity.
				double partOne = Double.valueOf(couponDetailsInfo
						.getCoupon_present_price())
						* resultOrderAmount;
				double partTwo = (couponAmount - resultOrderAmount)
						* Double.valueOf(couponDetailsInfo
								.getCoupon_present_price());

				returnVal = priceFormat.format(partTwo + partOne);
			}
		}
		return returnVal;
	}

	private void refreshView() {

		Coupon couponDetailsInfo = getState().couponDetailsInfo;
		if (couponDetailsInfo != null) {
			voucherName.setText(couponDetailsInfo.getCoupon_name());
			voucherDesc.setText(couponDetailsInfo.getCoupon_desc());
			voucherOrderAmount.setText(getState().orderAmount + "");
			String strNum = String.format(
					"%.2f",
					Double.parseDouble(couponDetailsInfo
							.getCoupon_present_price()));
			// A unit price of "9.9" is shown as "￥9.90".
			purchasePrice.setText("￥" + strNum);
			totalPrice.setText("合计：" + calculateTotalPrice(couponDetailsInfo)
					+ "元");

			//更新加 减按钮背景色
			int amount = Integer.valueOf(getState().couponDetailsInfo
					.getCoupon_amount())
					- Integer.valueOf(getState().purchasedAmount);
			// The stock left comes from the same snapshot the add button checks, so the grey add
			// background and the add cap appear at the same count.
			updateButtonBackgrounds(getState().orderAmount, amount);
			if (getState().orderAmount > 0) {
				paySubmitButton.setEnabled(true);
			} else {
				paySubmitButton.setEnabled(false);
			}
		}
	}

	@Override
	public void onStart2(String tag) {
		// A loading state is shown for every request tag; onComplete and onError clear it back to
		// STATE_NULL.
		stateLayout.setState(StateView.State.STATE_LOADING);
	}

	@Override
	public void onComplete(String tag, Boolean success, String message,
			Object result) {
		stateLayout.setState(StateView.State.STATE_NULL);

		// Only "purchase_voucher" is handled; any other tag just clears the loading state.
		if (tag.equalsIgnoreCase("purchase_voucher")) {
			if (!success) {
				// 仅仅提交失败了，需要重写提交按钮是否可用状态
				paySubmitButton.setEnabled(true);

				if (message != null) {
					showSubmitError(message);
				} else {
					showToast("订单提交失败");
				}
			} else {
				// The trade number, the coupon and the deadline (parsed with Long.valueOf) go to
				// CommonTradeActivity. The host activity is then finished, so back does not reopen
				// the order form.
				TradeStatusResult data = (TradeStatusResult) result;
				Intent startTradePayActivity = new Intent(getActivity(),
						CommonTradeActivity.class);
				startTradePayActivity.putExtra("trade_no", data.getTrade_no());
				startTradePayActivity.putExtra("object",
						getState().couponDetailsInfo);
				startTradePayActivity.putExtra("invoke_source", 1002);
				startTradePayActivity.putExtra("trade_end",
						Long.valueOf(data.getPayment_deadline()));
				startActivity(startTradePayActivity);
				getActivity().finish();
			}
		}
	}

	@Override
	public void onError(String tag, int errorType) {
		stateLayout.setState(StateView.State.STATE_NULL);

		// The error type number is appended to the server-error text as a code.
		showToast(getString(R.string.server_error) + ", code:" + errorType);
	}

	/**
	 * 自定义对话框，提交失败提示框
	 */
	private void showSubmitError(String msg) {
		// 前期绘制
		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow();
		// The title feature has to be requested before setContentView, because Android rejects
		// window features requested after content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();

		// 主题
		TextView text = (TextView) dialog.findViewById(R.id.text_title);
		text.setText("提交订单失败");

		// 文字内容
		String label = msg;
		text = (TextView) dialog.findViewById(R.id.text);
		text.setText(label);

		// 左边按钮--取消
		TextView button1 = (TextView) dialog.findViewById(R.id.button1);
		button1.setText("取消");
		button1.setVisibility(View.GONE);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		button1.setVisibility(View.GONE);
		// 右边按钮--确定
		TextView button2 = (TextView) dialog.findViewById(R.id.button2);
		button2.setText("确定");
		// Confirm dismisses the dialog and finishes the host activity, and the cancel button is
		// hidden, so a failed submit always leaves the order screen.
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				getActivity().finish();
			}
		});

		dialog.show();
	}
}
