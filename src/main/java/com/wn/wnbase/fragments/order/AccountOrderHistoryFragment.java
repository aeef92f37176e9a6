/*
 * Shows one tab of a paged order list, where the order_type and page_position arguments decide
 * which orders are queried, how each row is labelled and which action buttons it offers. Orders
 * pile up in the OrderPageState list: loadOrders asks OrderQueryManager for the next page, using
 * the current list size as the offset, and onComplete appends each page and refreshes the adapter.
 * Row buttons open a confirmation dialog whose OK action either starts the pay screen or sends a
 * deliver, collect or receive request, and every reply returns to onComplete keyed by its source
 * string. Results from the pay and detail screens (request code 1000) reload the list and ask the
 * host activity, through OrderTabListener, to switch tabs. For type 1 orders, a Timer posts
 * refreshRunnable each second to update the visible payment countdowns.
 */
package com.wn.wnbase.fragments.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.AccountCashHistoryActivity;
import com.wn.wnbase.activities.AccountPayHistoryAcitivty;
import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.CommentsActivity;
import com.wn.wnbase.activities.CommonOrderPayActivity;
import com.wn.wnbase.activities.SeckillCommentListActivity;
import com.wn.wnbase.activities.order.AccountTradeDetailActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.OrderQueryManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.PhoneUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;

import customer.account.AppSession;
import customer.config.AppConfig;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.entity.AccountInfo;
import com.wn.customer.R;
import customer.response.OrderListResponse;
import customer.response.PayResponse;
import customer.order.TradeOrder;
import customer.order.TradeProduct;
import customer.trade.view.OrderProductView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Account order history fragment
 */
public class AccountOrderHistoryFragment extends BaseFragment implements
		HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

	/**
	 * Set in onAttach by casting the host activity, and null when the activity does not implement
	 * OrderTabListener.
	 */
	private OrderTabListener tabListener;
	private PullToRefreshListView pullListView;
	private OrderAdapter orderAdapter;
	private OrderQueryManager orderManager;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	/**
	 * Drives the once-a-second countdown refresh. A cancelled java.util.Timer cannot be scheduled
	 * again, so onPause replaces it with a fresh instance after cancelling it.
	 */
	private Timer refreshTimer = new Timer();
	/**
	 * Timer ticks run on the Timer's own background thread, so they post refreshRunnable through
	 * this Handler. The list views are then touched on the looper of the thread that created the
	 * fragment.
	 */
	private Handler handler = new Handler();
	/**
	 * Walks only the rows currently attached to the ListView and reads each row's OrderViewHolder
	 * from the view tag set in getView. It recomputes the countdown text and stores whether the
	 * order has timed out. Rows scrolled off screen are not touched until they are attached again.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			ListView listView = pullListView.getRefreshableView();
			int visibleCount = listView.getChildCount();
			for (int index = 0; index < visibleCount; index++) {
				View itemView = listView.getChildAt(index);
				if (itemView == null) {
					continue;
				}
				OrderAdapter.OrderViewHolder orderVH = (OrderAdapter.OrderViewHolder) itemView
						.getTag();
				// 更新
				if (orderVH == null || orderVH.order == null) {
					continue;
				}
				String countdown = formatCountdown(orderVH.order
						.getTrade_payment_deadline());
				// expired is derived from the rendered text. Both timeout messages in
				// formatCountdown must keep this substring, because the confirm_payment click
				// reads the flag to block payment.
				orderVH.expired = countdown.contains("支付已超时");
				orderVH.leftPayTime.setText(countdown);
			}
		}
	};

	/**
	 * Fragment state
	 */
	private static class OrderPageState extends BaseFragment.FragmentState {
		/**
		 * Chooses the query sent to OrderQueryManager, the button set in updateButtons (cases 1 to
		 * 5), whether the countdown runs (1 only), and how amounts are shown.
		 */
		private int order_type;
		/**
		 * Index into the customer_order_type or merchant_order_type string arrays that supply the
		 * row's state label. Value 2 has special handling in merchant mode.
		 */
		private int page_position;
		/**
		 * Every page loaded so far, in arrival order. Its size is the offset for the next query,
		 * so clearing it makes the next load start from the first page.
		 */
		private List<TradeOrder> orders;
	}

	/**
	 * Retrieves fragment-specific state
	 */
	private OrderPageState getOrderState() {
		// The cast holds because createState is overridden to always return an OrderPageState.
		return (OrderPageState) getState();
	}

	/**
	 * New fragment state
	 */
	@Override
	protected BaseFragment.FragmentState createState() {
		OrderPageState state = new OrderPageState();
		// Created empty so that loadOrders and the adapter can call size() before any result
		// arrives.
		state.orders = new ArrayList<TradeOrder>();
		return state;
	}

	/**
	 * Implemented by the host activity. The positions requested from this fragment are 1 to 4.
	 */
	public interface OrderTabListener {
		public void switchTab(int pos);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs a non-null arguments bundle. A missing key reads as 0.
		getOrderState().order_type = getArguments().getInt("key_order_type");
		getOrderState().page_position = getArguments().getInt(
				"key_page_position");
		orderManager = new OrderQueryManager(getManagerContext());
		imageLoader = ImageLoader.getInstance();
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(
						R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true).cacheOnDisk(true).build();
		// The first page is requested here, before onCreateView builds the list and adapter.
		loadOrders();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface raises ClassCastException, which is
			// caught and leaves the listener null.
			tabListener = (OrderTabListener) activity;
		} catch (Exception e) {
			tabListener = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate
		View rootView = inflater.inflate(
				R.layout.fragment_account_order_history, container, false);
		// Views
		pullListView = (PullToRefreshListView) rootView
				.findViewById(R.id.order_history_list_view);
		// BOTH enables pull-down, which clears the list and reloads from offset 0, and pull-up,
		// which appends the next page.
		pullListView.setMode(PullToRefreshBase.Mode.BOTH);
		ListView listView = pullListView.getRefreshableView();
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		pullListView.setOnRefreshListener(this);
		orderAdapter = new OrderAdapter();
		pullListView.setAdapter(orderAdapter);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only type 1 rows show waitPayLayout, so other tabs never start the countdown.
		if (1 == getOrderState().order_type) {
			// The first tick comes one second after resume, then one every second until onPause
			// cancels the timer.
			refreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(refreshRunnable);
				}
			}, 1000, 1000);
		}
	}

	/**
	 * deadline is in epoch seconds and is scaled to milliseconds to compare with the current time.
	 * Components that are zero are left out, so 3,600,000 ms left gives only the hour part. With
	 * exactly 0 ms left, or less than a second, only the prefix is produced.
	 */
	private String formatCountdown(long deadline) {
		long deadline_ms = deadline * 1000;
		long currTime = new Date().getTime();
		long diff = deadline_ms - currTime;

		String time;
		if (diff < 0) {
			// 已经超时
			time = WNBaseApplication.getInstance().isTestMode() ? "支付已超时,请重新下单"
					: "支付已超时,订单无效";
		} else {
			// Example: diff 3,725,000 ms gives hour 1, minutes 3725000/60000=62, and 62%60=2,
			// seconds 3725%60=5. The result reads 1 hour, 2 minutes, 5 seconds.
			long hour = diff / (1000 * 60 * 60);
			long minutes = diff / (1000 * 60) % 60;
			long seconds = diff / 1000 % 60;

			StringBuilder sb = new StringBuilder();
			sb.append("支付剩余时间: ");
			if (hour > 0) {
				sb.append(hour).append("小时");
			}
			if (minutes > 0) {
				sb.append(minutes).append("分钟");
			}
			if (seconds > 0) {
				sb.append(seconds).append("秒");
			}

			time = sb.toString();
		}
		return time;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the running schedule, prepares a new Timer for the next onResume, and removes
		// any tick already posted, so no update runs while paused.
		refreshTimer.cancel();
		refreshTimer = new Timer();
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer thread for good. No Timer is recreated here.
		refreshTimer.cancel();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1000 is used for both the detail screen and the pay screen. Any OK result from
		// either one reloads the list before the tab is chosen.
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
			reloadOrders();

			if (data == null) {
				return;
			}

			// key_operate picks the tab to switch to. 0 or unknown values only reload.
			int operation = data.getIntExtra("key_operate", 0);

			switch (operation) {
			case 1:

				// The checks run in this order: pendingNoteType (set when the pay screen was
				// launched) coupon, then booking-service, then the returned trade_note_type, then
				// public-welfare from each source. Otherwise the delivery flag decides. A pending
				// value is cleared only when its own branch matches.
				if (!TextUtils.isEmpty(pendingNoteType)
						&& pendingNoteType.contains("coupon")) {
					// 卡券
					pendingNoteType = null;
					tabListener.switchTab(1);
				} else if (!TextUtils.isEmpty(pendingNoteType)
						&& pendingNoteType.equals("booking-service")) {
					// 预约
					pendingNoteType = null;
					tabListener.switchTab(2);
				} else if (data.hasExtra("trade_note_type")
						&& data.getStringExtra("trade_note_type").contains(
								"coupon")) {
					// 卡券
					tabListener.switchTab(1);
				} else if (data.hasExtra("trade_note_type")
						&& data.getStringExtra("trade_note_type").equals(
								"booking-service")) {
					// 预约
					tabListener.switchTab(2);
				} else if (!TextUtils.isEmpty(pendingNoteType)
						&& pendingNoteType.equals("public-welfare")) {
					//公益
					pendingNoteType = null;
					tabListener.switchTab(3);
				} else if (data.hasExtra("trade_note_type")
						&& data.getStringExtra("trade_note_type").equals(
								"public-welfare")) {
					//公益
					tabListener.switchTab(3);
				} else {
					// 普通订单
					int is_delied = data.getIntExtra("key_delivery", 0);
					// 0:门店自提
					if (is_delied == 0) {
						tabListener.switchTab(2);
					} else {
						// 1:送货
						tabListener.switchTab(1);
					}
				}

				break;

			case 2:
				tabListener.switchTab(2);
				break;
			
			case 3:
				tabListener.switchTab(3);
				break;

			case 4:
				tabListener.switchTab(4);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Note type of the order last sent to the pay screen. Written in the payment dialog and read
	 * when the pay result returns.
	 */
	private String pendingNoteType;

	private void loadOrders() {
		// Recreated if missing so that loads started before onCreate finishes still have a
		// manager.
		if (orderManager == null) {
			orderManager = new OrderQueryManager(getManagerContext());
		}
		// The offset is the number of orders already held. Only a WeakReference to this fragment
		// is handed to the manager as the callback.
		orderManager.queryOrderList(getOrderState().order_type, getOrderState().orders
				.size(), new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	public void reloadOrders() {
		// Clears and notifies first so the list empties at once. The query that follows then uses
		// offset 0.
		getOrderState().orders.clear();
		orderAdapter.notifyDataSetChanged();
		loadOrders();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Same steps as reloadOrders: empty the list, then request the first page.
		getOrderState().orders.clear();
		orderAdapter.notifyDataSetChanged();
		loadOrders();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Appends the next page, starting after the orders already loaded.
		loadOrders();
	}

	@Override
	public void onStart2(String from) {
		// DO NOTHING
	}

	/**
	 * Replies are routed by their source string. The checks are separate ifs, not else-ifs, so
	 * each reply is matched against every case.
	 */
	@Override
	public void onComplete(String from, Boolean result, String message,
			Object data) {
		// 获取
		if (from.equalsIgnoreCase("order_customer_query")
				|| from
						.equalsIgnoreCase("order_merchant_query")) {
			if (result) {
				OrderListResponse orderListResp = (OrderListResponse) data;
				// A null or empty page leaves the list unchanged, but the refresh indicator below
				// is still closed.
				if (orderListResp.trade_order != null
						&& orderListResp.trade_order.length > 0) {
					int oldCount = getOrderState().orders.size();
					Collections.addAll(getOrderState().orders,
							orderListResp.trade_order);
					orderAdapter.notifyDataSetChanged();
					// Scrolls to the first newly added row. With 10 orders held before the page
					// arrived, this is position 10.
					pullListView.scrollToPosition(oldCount);
				}
				if (pullListView != null) {
					pullListView.onRefreshComplete();
				}
			} else {
				showToast(TextUtils.isEmpty(message) ? "获取数据失败" : message);
				if (pullListView != null) {
					pullListView.onRefreshComplete();
				}
			}
		}
		//确认收货
		if (from.equalsIgnoreCase("order_customer_receive")) {
			if (result) {
				reloadOrders();
				// A confirmed receipt reloads this tab and then asks the host for tab 3.
				tabListener.switchTab(3);
			} else {
				showToast(TextUtils.isEmpty(message) ? "收货失败" : message);
			}
		}
		//评价
		if (from.equalsIgnoreCase("order_customer_comment")) {
			if (result) {
				showToast("评价成功");
			} else {
				showToast(TextUtils.isEmpty(message) ? "评价失败" : message);
			}
		}
		//发货
		if (from.equalsIgnoreCase("order_merchant_delivery")) {
			if (result) {
				showToast("发货成功");
				reloadOrders();
				tabListener.switchTab(2);
			} else {
				showToast(TextUtils.isEmpty(message) ? "发货失败" : message);
			}
		}
		//收款
		if (from.equalsIgnoreCase("order_merchant_collect")) {
			if (result) {
				PayResponse payResponse = (PayResponse)data;
				// The payment flag is handed to the success dialog, which uses it to choose
				// between the cash history and the pay history screens.
				showReceivedDialog(payResponse.trade_pay_flag);
			} else {
				showToast(TextUtils.isEmpty(message) ? "收款失败" : message);
			}
		}
	}

	@Override
	public void onError(String from, int statusCode) {
		// Every failed request shows its source string. Only failed list queries also close the
		// refresh indicator.
		showToast(getString(R.string.server_error) + ", " + from);

		// 获取
		if (from.equalsIgnoreCase("order_customer_query")
				|| from
						.equalsIgnoreCase("order_merchant_query")) {
			pullListView.onRefreshComplete();
		}
	}

	private String formatPrice(double price) {
		// Rounds half up to two places with BigDecimal, then formats with at least one integer
		// digit and exactly two decimals. For example, 0.5 gives "0.50" and 7 gives "7.00".
		return new DecimalFormat("#0.00").format(new BigDecimal(price)
				.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
	}

	/**
	 * Item adapter
	 */
	private class OrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapter holds no copy; it reads the fragment state list directly, so every
			// change to that list needs notifyDataSetChanged.
			return getOrderState().orders.size();
		}

		@Override
		public Object getItem(int position) {
			return getOrder(position);
		}

		public TradeOrder getOrder(int position) {
			return getOrderState().orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so ids change when the list is cleared and reloaded.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			OrderViewHolder holder;
			// Recycled rows reuse the holder kept in the view tag. refreshRunnable also reads that
			// tag to reach each row's countdown view.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_order_history, null);
				holder = new OrderViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (OrderViewHolder) convertView.getTag();
			}

			holder.bind(position);
			return convertView;
		}

		/**
		 * ViewHolder
		 */
		private class OrderViewHolder implements View.OnClickListener {

			/**
			 * Written only by refreshRunnable and read by the confirm_payment click. Until the
			 * first tick it stays false.
			 */
			private boolean expired = false;

			private final LinearLayout waitPayLayout;
			private final TextView leftPayTime;
			private final TextView tradeDate;
			private final TextView entityName;
			private final TextView orderState;
			private final LinearLayout productLayout;
			private final TextView totalAmount;
			private final TextView payCash;
			private final TextView payWeibi;
			private final LinearLayout operateLayout;
			private final ImageView phoneButton;
			private final ImageView messageButton;
			private final RelativeLayout otherOperate;
			private final TextView confirmDelivery;
			private final TextView confirmReceipt;
			/**
			 * The layout's original receipt label, saved so updateButtons can restore it on a
			 * recycled row that last showed the booking-service text.
			 */
			private final CharSequence receiptLabel;
			private final TextView confirmPayment;
			private final TextView confirmCollection;
			private final LinearLayout viewDetail;

			private TradeOrder order;

			/**
			 * Looks up the views once per inflated row and registers this holder as the click
			 * listener for every action view. onClick tells them apart by view id.
			 */
			public OrderViewHolder(View rootView) {
				// 待支付
				waitPayLayout = (LinearLayout) rootView
						.findViewById(R.id.layout_waitPay);

				// 剩余支付时间
				leftPayTime = (TextView) rootView
						.findViewById(R.id.left_pay_time);

				// 交易日期
				tradeDate = (TextView) rootView
						.findViewById(R.id.order_trade_date);

				// 商家名
				entityName = (TextView) rootView
						.findViewById(R.id.entity_name);

				// 订单状态
				orderState = (TextView) rootView
						.findViewById(R.id.order_state);

				// 产品列表
				productLayout = (LinearLayout) rootView
						.findViewById(R.id.layout_product);

				// 共计商品
				totalAmount = (TextView) rootView
						.findViewById(R.id.order_total_amount);

				// 实付金额
				payCash = (TextView) rootView
						.findViewById(R.id.order_pay_cash);
				payWeibi = (TextView) rootView
						.findViewById(R.id.order_pay_weibi);

				// 操作按钮
				operateLayout = (LinearLayout) rootView
						.findViewById(R.id.layout_operate);

				// 电话
				phoneButton = (ImageView) rootView
						.findViewById(R.id.operate_phone);
				phoneButton.setOnClickListener(this);

				// 消息
				messageButton = (ImageView) rootView
						.findViewById(R.id.operate_message);
				messageButton.setOnClickListener(this);

				// 其余按钮
				otherOperate = (RelativeLayout) rootView
						.findViewById(R.id.operate_other);

				// 确认发货
				confirmDelivery = (TextView) rootView
						.findViewById(R.id.confirm_delivery);
				confirmDelivery.setOnClickListener(this);

				// 确认收货
				confirmReceipt = (TextView) rootView
						.findViewById(R.id.confirm_receipt);
				confirmReceipt.setOnClickListener(this);
				receiptLabel = confirmReceipt.getText();

				// 确认付款
				confirmPayment = (TextView) rootView
						.findViewById(R.id.confirm_payment);
				confirmPayment.setOnClickListener(this);

				// 确认收款
				confirmCollection = (TextView) rootView
						.findViewById(R.id.confirm_collection);
				confirmCollection.setOnClickListener(this);

				// 查看详情
				viewDetail = (LinearLayout) rootView
						.findViewById(R.id.view_detail);
				viewDetail.setOnClickListener(this);
			}

			public void bind(int position) {
				// The order is kept on the holder so clicks, dialogs and refreshRunnable act on
				// the order this row currently shows.
				order = getOrder(position);

				if (getOrderState().order_type == 1) {
					// 显示剩余支付时间
					waitPayLayout.setVisibility(View.VISIBLE);
				} else {
					waitPayLayout.setVisibility(View.GONE);
				}

				final String dateFormatPattern = "yyyy-MM-dd HH:mm:ss";
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);

				// 交易日期
				String formatDate = sdf.format(new Date(
						order.getTrade_date() * 1000L));
				tradeDate.setText("下单时间: " + formatDate);

				entityName.setText(order.getTrade_to_user_name());

				// 订单状态
				String[] customerStateArray;
				String[] ownerStateArray;
				String orderStateText;
				// Test mode takes the customer label for page_position. Otherwise the merchant
				// label is used, except on page 2, where the first product's delivery flag (1 for
				// delivery, anything else for pickup) picks the text. That branch needs at least
				// one product.
				if (WNBaseApplication.getInstance().isTestMode()) {
					customerStateArray = getResources().getStringArray(
							R.array.customer_order_type);
					orderStateText = customerStateArray[getOrderState().page_position];
				} else {
					ownerStateArray = getResources().getStringArray(
							R.array.merchant_order_type);
					if (getOrderState().page_position == 2) {
						if (order.getTrade_products()[0]
								.getTrade_product_is_delivery() == 1) {
							orderStateText = "送货上门";
						} else {
							orderStateText = "到店自提";
						}
					} else {
						orderStateText = ownerStateArray[getOrderState().page_position];
					}
				}
				orderState.setText(orderStateText);

				// Cleared first because a recycled row still holds product views from the order it
				// showed before.
				productLayout.removeAllViews();
				TradeProduct[] tradeProducts = order.getTrade_products();
				for (TradeProduct orderGoods : tradeProducts) {
					OrderProductView productView = new OrderProductView(
							getActivity());
					productView.bind(getOrderState().order_type, orderGoods,
							imageLoader, displayOptions);
					productView
							.setProductEvaluationListener(new OrderProductView.ProductEvaluationListener() {
								@Override
								public void onImmediateEvaluation(
										TradeProduct product) {
									showCommentDialog(product);
								}

								@Override
								public void onViewEvaluation(TradeProduct product) {
									// Seckill products open their own comment list with the
									// product id parsed as an Integer, so that id must be numeric
									// text. Other types open CommentsActivity with comment_type 3,
									// 0 or 1 by product type, and no comment_type for any other
									// type.
									if ("seckill".equals(product
											.getTrade_product_type())) {
										Intent intent = new Intent(
												getActivity(),
												SeckillCommentListActivity.class);
										intent.putExtra("entity_id",
												AppSession.getInstance()
														.getEntity()
														.getEntity_id());
										intent.putExtra("seckill_comm_id",
												Integer.valueOf(product
														.getTrade_product_id()));
										startActivity(intent);
									} else {
										Intent intent = new Intent(
												getActivity(),
												CommentsActivity.class);
										intent.putExtra(
												"entity_id",
												AppSession.getInstance()
														.getEntity()
														.getEntity_id());
										intent.putExtra("product_id",
												product.getTrade_product_id());

										// 评论类型
										if ("spot-product".equals(product
												.getTrade_product_type())) {
											intent.putExtra("comment_type", 3);
										} else if ("pre-product"
												.equals(product
														.getTrade_product_type())) {
											intent.putExtra("comment_type", 0);
										} else if ("booking-service"
												.equals(product
														.getTrade_product_type())) {
											intent.putExtra("comment_type", 1);
										}
										startActivity(intent);
									}
								}
							});

					productView.refresh();
					productLayout.addView(productView);
				}

				// The item count comes from the order's trade amount, not from the length of the
				// product array.
				totalAmount.setText("共" + order.getTrade_amount() + "件商品");

				// 实付金额
				if (getOrderState().order_type == 1) {
					payCash.setVisibility(View.VISIBLE);
					payWeibi.setVisibility(View.VISIBLE);
					payCash.setText(Html.fromHtml("实付:<font color=\"#f6693c\">\uffe5"
							+ formatPrice(order.getTrade_total_cash())
							+ "</font>"));
					payWeibi.setText("" + order.getTrade_total_gold());
				} else {
					if (order.getTrade_pay_flag().equals("1")) {
						payCash.setVisibility(View.VISIBLE);
						payWeibi.setVisibility(View.GONE);
						payCash.setText(Html.fromHtml("实付:<font color=\"#f6693c\">\uffe5"
								+ formatPrice(order.getTrade_total_cash())
								+ "</font>"));
					} else {
						payCash.setVisibility(View.GONE);
						payWeibi.setVisibility(View.VISIBLE);
						payWeibi.setText(Html
								.fromHtml("实付:<font color=\"#f6693c\">"
										+ order.getTrade_total_gold()
										+ "</font>"));
					}
				}

				// Buttons depend on the order just bound, for example its note type, so they are
				// refreshed after each bind.
				updateButtons();
			}

			/**
			 * 更新按钮状态
			 */
			private void updateButtons() {
				// Every optional control is hidden first because rows are recycled, and the switch
				// then turns on only what this order type needs.
				operateLayout.setVisibility(View.VISIBLE);
				phoneButton.setVisibility(View.GONE);
				messageButton.setVisibility(View.GONE);
				otherOperate.setVisibility(View.GONE);
				confirmDelivery.setVisibility(View.GONE);
				confirmReceipt.setVisibility(View.GONE);
				confirmPayment.setVisibility(View.GONE);
				confirmCollection.setVisibility(View.GONE);

				switch (getOrderState().order_type) {
				case 1:
					// 待支付 电话，信息，确认付款
					phoneButton.setVisibility(View.VISIBLE);
					messageButton.setVisibility(View.VISIBLE);
					if (WNBaseApplication.getInstance().isTestMode()) {
						otherOperate.setVisibility(View.VISIBLE);
						confirmPayment.setVisibility(View.VISIBLE);
					}
					break;

				case 2:
					// 待发货 电话，信息，确认发货
					phoneButton.setVisibility(View.VISIBLE);
					messageButton.setVisibility(View.VISIBLE);
					if (!WNBaseApplication.getInstance().isTestMode()) {
						// 卡券交易的不需要特殊操作
						if (!order.getTrade_note_type().contains("coupon")) {
							otherOperate.setVisibility(View.VISIBLE);
							confirmDelivery.setVisibility(View.VISIBLE);
						}
					}
					break;

				case 3:
					// 待收款 确认收款
					if (WNBaseApplication.getInstance().isTestMode()) {
						// In test mode the whole operation bar is hidden for type 3, so there is
						// no collect button at all.
						operateLayout.setVisibility(View.GONE);
					} else {
						otherOperate.setVisibility(View.VISIBLE);
						confirmCollection.setVisibility(View.VISIBLE);
					}
					break;

				case 4:
					// 隐藏操作按钮
					operateLayout.setVisibility(View.GONE);
					break;

				case 5:
					// 待收货 电话，信息，确认收货
					phoneButton.setVisibility(View.VISIBLE);
					messageButton.setVisibility(View.VISIBLE);

					if (WNBaseApplication.getInstance().isTestMode()) {
						otherOperate.setVisibility(View.VISIBLE);
						confirmReceipt.setVisibility(View.VISIBLE);
						// Booking-service orders relabel the receipt button, and other orders get
						// the saved layout label back.
						if (order.getTrade_note_type().equals("booking-service")) {
							confirmReceipt.setText("确认服务");
						} else {
							confirmReceipt.setText(receiptLabel);
						}
					}
					break;

				default:
					break;
				}
			}

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.operate_phone) {
					String phone;
					if (WNBaseApplication.getInstance().isTestMode()) {
						// 客户按钮事件
						phone = order.getTrade_to_cell_phone();
					} else {
						// 商家按钮事件
						phone = order.getTrade_to_cell_phone();
					}
					PhoneUtil.dial(getActivity(), phone);
				} else if (v.getId() == R.id.operate_message) {
					// The remote account and entity ids are parsed from text, and the local
					// account id is parsed the same way. Non-numeric values throw
					// NumberFormatException.
					int remoteAccountId = Integer.valueOf(order
							.getTrade_to_account_id());
					int remoteEntityId = Integer.valueOf(order
							.getTrade_to_entity_id());
					AccountInfo accountInfo = AppSession.getInstance()
							.getAccountInfo();
					// Auto-connect is enabled for this local and remote pair before the chat
					// screen opens.
					XMPPChatManager.getInstance().enableAutoConnect(
							Integer.parseInt(accountInfo.getAccountId()),
							remoteAccountId, remoteEntityId);
					Intent intent2 = new Intent(getActivity(),
							ChattingActivity.class);
					intent2.putExtra("local_account_id", Integer
							.parseInt(accountInfo.getAccountId()));
					intent2.putExtra("remote_account_id", remoteAccountId);
					intent2.putExtra("entity_id", remoteEntityId);
					intent2.putExtra("remote_name", order.getTrade_to_user_name());
					startActivity(intent2);
				} else if (v.getId() == R.id.confirm_payment) {
					// 确认付款（客户）
					if (expired) {
						showToast("支付已超时,请重新下单");
					} else {
						showConfirmDialog(1, "确认付款给商家?", order);
					}

				} else if (v.getId() == R.id.confirm_receipt) {
					// 确认收货（客户）
					boolean isBookingService = order.getTrade_note_type()
							.equals("booking-service");
					showConfirmDialog(5, isBookingService ? "确认商家已完成本次服务?"
							: "确认收货?", order);
				} else if (v.getId() == R.id.confirm_delivery) {
					// 确认发货（商家）
					showConfirmDialog(2, "确认给买家发货?", order);
				} else if (v.getId() == R.id.confirm_collection) {
					// 确认收款（商家）
					showConfirmDialog(3, "确认收款?", order);
				} else if (v.getId() == R.id.view_detail) {
					Intent intent = new Intent(getActivity(),
							AccountTradeDetailActivity.class);
					intent.putExtra("order_type", getOrderState().order_type);
					intent.putExtra("trade_no", order.getTrade_no());
					// Started with request code 1000 so that the detail screen's result goes
					// through the tab switching in onActivityResult.
					startActivityForResult(intent, 1000);
				}
			}
		}
	}

	/**
	 * show confirm dialog
	 */
	private void showConfirmDialog(final int type, String title,
			final TradeOrder order) {

		// type uses the same codes as the updateButtons cases: 1 pay, 2 deliver, 3 collect, 5
		// receive. Other values only close the dialog.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		dialog
				.setContentView(R.layout.register_coupon_confirm_layout);

		TextView tv = (TextView) dialog
				.findViewById(R.id.text_title);
		tv.setText(title);

		TextView cancelBtn = (TextView) dialog
				.findViewById(R.id.button1);
		cancelBtn.setText("取消");
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView okBtn = (TextView) dialog
				.findViewById(R.id.button2);
		okBtn.setText("确定");
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the action runs, so it closes whether the action
				// succeeds or fails.
				dialog.dismiss();

				switch (type) {
				case 1:
					// 确认付款
					Intent intent = new Intent(getActivity(),
							CommonOrderPayActivity.class);
					// The delivery flag comes from the first product only, so the order must
					// contain at least one product.
					intent.putExtra("key_is_delivery", order
							.getTrade_products()[0]
							.getTrade_product_is_delivery());
					// The pay screen takes an array of trade numbers, so this order is sent as a
					// single-item array.
					intent.putExtra("key_trade_no", new String[] { order
							.getTrade_no() });
					intent.putExtra("key_deadline", order
							.getTrade_payment_deadline());
					intent.putExtra("key_total_cash", ""
							+ order.getTrade_total_cash());
					intent.putExtra("key_total_gold", ""
							+ order.getTrade_total_gold());
					startActivityForResult(intent, 1000);

					// Remembered so that, when the pay screen returns with operation 1,
					// onActivityResult can route coupon, booking and public-welfare orders to
					// their tabs.
					pendingNoteType = order.getTrade_note_type();
					break;

				case 2:
					// 确认发货
					orderManager.deliverOrder(order.getTrade_biz_no(),
							new WeakReference<HttpDataManager.HttpCallback>(
									AccountOrderHistoryFragment.this));
					break;

				case 3:
					// 确认收款
					orderManager.collectOrder(order.getTrade_biz_no(), AppConfig
							.toCategoryCode(order.getTrade_note_type()), "0",
							new WeakReference<HttpDataManager.HttpCallback>(
									AccountOrderHistoryFragment.this));
					break;

				case 5:
					// 确认收货
					orderManager.receiveOrder(order.getTrade_biz_no(),
							new WeakReference<HttpDataManager.HttpCallback>(
									AccountOrderHistoryFragment.this));
					break;
				default:
					break;
				}
			}
		});

		dialog.show();
	}

	/**
	 * 评论
	 */
	private void showCommentDialog(final TradeProduct product) {
		// Builds the rating and text dialog for one product. Submit sends the rating, text and
		// product id and type through createComment, and onComplete reports the outcome.
		final Dialog dialog = new Dialog(getActivity(),
				R.style.createCommentDialog);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_ticket_comment, null);
		final RatingBar ratingBar = (RatingBar) view
				.findViewById(R.id.comment_starts);
		final EditText contentEdit = (EditText) view
				.findViewById(R.id.comment_content);
		TextView backButton = (TextView) view
				.findViewById(R.id.btn_cancel);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView submitButton = (TextView) view
				.findViewById(R.id.btn_sure);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text is rejected and the dialog stays open. Otherwise the soft keyboard is
				// toggled with HIDE_NOT_ALWAYS before the request is sent and the dialog closes.
				if (TextUtils.isEmpty(contentEdit.getText().toString())) {
					showToast("评价内容不能为空");
				} else {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					orderManager.createComment(product.getTrade_product_id(), product
							.getTrade_product_type(), ratingBar.getRating(),
							contentEdit.getText().toString(),
							new WeakReference<HttpDataManager.HttpCallback>(
									AccountOrderHistoryFragment.this));
					dialog.dismiss();
				}
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * show received dialog
	 */
	private void showReceivedDialog(final String payFlag) {

		// Shown after a successful collect. Both buttons reload the list and close the dialog;
		// cancel then asks the host for tab 4.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		dialog
				.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();

		TextView title = (TextView) dialog
				.findViewById(R.id.text_title);
		title.setText("收款成功");

		TextView cancelBtn = (TextView) dialog
				.findViewById(R.id.text);
		cancelBtn.setText("您已成功完成收款,如需查询余额请到我的账户.");

		TextView cancel = (TextView) dialog
				.findViewById(R.id.button1);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadOrders();
				dialog.dismiss();
				tabListener.switchTab(4);
			}
		});

		TextView manage = (TextView) dialog
				.findViewById(R.id.button2);
		manage.setText("我的账户");
		manage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadOrders();
				dialog.dismiss();
				// A pay flag of "1" opens the cash history. Any other value, including null or
				// empty, opens the pay history for the current account id.
				if(!TextUtils.isEmpty(payFlag)&&payFlag.equals("1")){
					startActivity(new Intent(getActivity(),AccountCashHistoryActivity.class));
				}else{
					String accountId = AppSession.getInstance()
					.getAccountInfo().getAccountId();
					Intent intent = new Intent(getActivity(),
							AccountPayHistoryAcitivty.class);
					intent.putExtra("account_id", accountId);
					startActivity(intent);
				}

				
			}
		});

		dialog.show();
	}
}
