/*
 * Shows the detail of one trade and lets the user act on it. onCreate reads the TradeRecord and
 * biz flag from the launching intent into the persisted OrderDetailState, builds the views and
 * starts the detail query. The buttons shown depend on the record's order type and on isMerchant.
 * Every network result comes back through onStart2, onComplete or onError, and onComplete tells
 * the results apart by task id. A loaded detail fills the views through showDetail, while the
 * goods, money and comment tasks update the buttons, set static refresh flags on the customer
 * record list, and then finish or show a dialog. Button actions go through confirmation dialogs
 * that call the managers with this activity as a weakly held callback.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.ReservationManager;
import com.wn.wnbase.managers.XMPPChatManager;

import customer.account.AppSession;
import customer.catalog.Entity2;
import com.wn.customer.R;
import customer.entity.AccountInfo;
import customer.order2.TradeDetail;
import customer.order2.TradeDetailResult;
import customer.order2.TradePayResult;
import customer.order2.TradeRecord;
import customer.state.StateView;
import customer.state.StateView.State;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AccountOrderDetail2Activity extends BaseActivity implements
		HttpCallback {

	/**
	 * Keeps the order data in the activity's persistence object instead of plain fields;
	 * orderDetial stays null until the account_order_detail task succeeds, which is why click
	 * handlers check it before use.
	 */
	protected static class OrderDetailState extends ActivityPersistence {
		private TradeRecord orderRecord;
		private TradeDetail orderDetial;
		private String biz_flag;
	}

	public OrderDetailState getDetailState() {
		// The cast holds because createPersistence supplies an OrderDetailState.
		return (OrderDetailState) getPersistence();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		return new OrderDetailState();
	}

	private StateView stateView;

	private ImageView chatButton;
	private TextView confirmButton;
	private TextView completeButton;
	private TextView commentButton;

	private TextView titleView;
	private TextView descView;
	private TextView priceView;

	private TextView merchantNameView;
	private TextView merchantTellView;
	private TextView merchantAddressView;
	private LinearLayout merchantLayout;

	private TextView serviceNameView;
	private TextView serviceTellView;
	private TextView serviceAddressView;
	private LinearLayout serviceLayout;

	private TextView orderTimeView;
	private TextView serviceTypeView;
	private TextView serviceTimeView;
	private TextView bizNoView;

	/**
	 * Splits the screen into two role branches: it picks the button labels, chat target, comment
	 * action, price visibility and which contact block is shown.
	 */
	private boolean isMerchant;

	/**
	 * orderManager runs the detail query, receiveMyGoods and payHelpOrder, and commentManager runs
	 * only createComment; each gets its own TaskState.
	 */
	private CommonAccountManager orderManager;
	private ReservationManager commentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_account_order_detail2);
		setTitle("订单详情");

		// The intent must carry a TradeRecord under "order", because initViews and the query
		// dereference it right away with no null check.
		getDetailState().orderRecord = (TradeRecord) getIntent()
				.getSerializableExtra("order");
		getDetailState().biz_flag = getIntent().getStringExtra("biz_flag");
		// The role flag is read from the shared data store's test-mode value.
		isMerchant = WNBaseApplication.getShareDataStore().getTestMode();

		// initViews has to run after the record is stored, since its order-type switch reads it,
		// and before the query, since the callbacks use stateView.
		initViews();

		orderManager = new CommonAccountManager(new TaskState());
		commentManager = new ReservationManager(new TaskState());

		// The result arrives in onComplete under the task id "account_order_detail"; the
		// WeakReference lets the callback go once the activity can be collected.
		orderManager.queryOrderDetail(getDetailState().orderRecord
				.getTrade_no(), getDetailState().biz_flag,
				new WeakReference<HttpCallback>(this));

	}

	private void initViews() {
		stateView = new StateView(this,
				(RelativeLayout) findViewById(R.id.container));
		// Starts with no overlay; onStart2 switches to loading when a request begins.
		stateView.setState(State.STATE_NULL);

		chatButton = (ImageView) findViewById(R.id.detail_chat);
		chatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMerchant) {
					// The remote account and entity ids are stored as strings and parsed here, so
					// a non-numeric value throws NumberFormatException.
					int fromAccountId = Integer
							.valueOf(getDetailState().orderRecord
									.getTrade_to_account());
					int entityId = Integer.valueOf(getDetailState().orderRecord
							.getTrade_to_entity_id());
					AccountInfo myAccountInfo = AppSession.getInstance()
							.getAccountInfo();
					// Auto-connect is enabled for the same local and remote ids that are passed to
					// ChattingActivity in its extras.
					XMPPChatManager.getInstance().enableAutoConnect(
							Integer.parseInt(myAccountInfo.getAccountId()),
							fromAccountId, entityId);

					Intent intent = new Intent(AccountOrderDetail2Activity.this,
							ChattingActivity.class);
					intent.putExtra("local_account_id",
							Integer.parseInt(myAccountInfo.getAccountId()));
					intent.putExtra("remote_account_id", fromAccountId);
					intent.putExtra("entity_id", entityId);
					intent.putExtra("remote_name",
							getDetailState().orderRecord.getTrade_entity_name());
					startActivity(intent);

				} else {
					// In the other role the local account comes from the session entity and the
					// entity id is fixed at 0, both for the connection and the chat extras.
					Entity2 entity = AppSession.getInstance().getEntity();
					int toAccountId = Integer
							.valueOf(getDetailState().orderRecord
									.getTrade_to_account());
					XMPPChatManager.getInstance().enableAutoConnect(
							entity.getEntity_account_id(), toAccountId, 0);

					Intent intent = new Intent(AccountOrderDetail2Activity.this,
							ChattingActivity.class);
					intent.putExtra("local_account_id",
							entity.getEntity_account_id());
					intent.putExtra("remote_account_id", toAccountId);
					intent.putExtra("entity_id", 0);
					intent.putExtra("remote_name",
							getDetailState().orderRecord
									.getTrade_to_user_name());
					startActivity(intent);
				}
			}
		});

		confirmButton = (TextView) findViewById(R.id.detail_confirm);
		confirmButton.setText(isMerchant ? "确认付款" : "确认收款");
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// One role leaves for CommonTradeActivity and closes this screen; the other only
				// asks to confirm action 102, and only once the detail has loaded, because
				// payHelpOrder needs its biz number.
				if (isMerchant) {

					Intent intent = new Intent(
							AccountOrderDetail2Activity.this,
							CommonTradeActivity.class);
					intent.putExtra("trade_no", getDetailState().orderRecord
							.getTrade_no());

					intent.putExtra("object", getDetailState().orderRecord);

					intent.putExtra("invoke_source", 1004);

					// The deadline string is parsed so the extra is a long, not a string.
					intent.putExtra("trade_end", Long
							.valueOf(getDetailState().orderRecord
									.getPayment_deadline()));
					startActivity(intent);
					finish();
				} else if (getDetailState().orderDetial != null) {
					showConfirmDialog(102);
				}

			}
		});

		completeButton = (TextView) findViewById(R.id.detail_complete);
		completeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The biz number comes from the loaded detail, so taps before the detail arrives
				// are ignored.
				if (getDetailState().orderDetial == null) {
					return;
				}
				showConfirmDialog(103,
						getDetailState().orderDetial.getTrade_biz_no());
			}
		});

		commentButton = (TextView) findViewById(R.id.detail_comment);
		commentButton.setText(isMerchant ? "立即评价" : "查看评价");
		commentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isMerchant) {
					showCommentDialog(getDetailState().orderRecord);
				} else {
					Intent intent = new Intent(
							AccountOrderDetail2Activity.this,
							CommentsActivity.class);
					// Shows the comments of the session's entity for this trade's commodity id;
					// comment_type is fixed at 1.
					intent.putExtra("entity_id", AppSession.getInstance()
							.getEntity().getEntity_id());
					intent.putExtra("product_id", getDetailState().orderRecord
							.getTrade_comm_id());
					intent.putExtra("comment_type", 1);
					startActivity(intent);
				}
			}
		});

		titleView = (TextView) findViewById(R.id.detail_title);
		descView = (TextView) findViewById(R.id.detail_desc);
		priceView = (TextView) findViewById(R.id.detail_price);
        // The price row is hidden for one role; showDetail still fills in its text.
        priceView.setVisibility(isMerchant ? View.GONE : View.VISIBLE);

		merchantNameView = (TextView) findViewById(R.id.merchant_name);
		merchantTellView = (TextView) findViewById(R.id.merchant_tell);
		merchantAddressView = (TextView) findViewById(R.id.merchant_address);
		merchantLayout = (LinearLayout) findViewById(R.id.detail_merchant);

		serviceNameView = (TextView) findViewById(R.id.service_name);
		serviceTellView = (TextView) findViewById(R.id.service_tell);
		serviceAddressView = (TextView) findViewById(R.id.service_address);
		serviceLayout = (LinearLayout) findViewById(R.id.detail_service);

		orderTimeView = (TextView) findViewById(R.id.order_time);
		serviceTypeView = (TextView) findViewById(R.id.service_type);
		serviceTimeView = (TextView) findViewById(R.id.service_time);
		bizNoView = (TextView) findViewById(R.id.detail_bizNo);

		// 按订单状态显示可用的操作按钮
		switch (getDetailState().orderRecord.getOrder_Type()) {
		// Order type 1 shows chat for both roles and confirm only when isMerchant is set. Types 2
		// to 4 each show one button per role; for example, type 3 shows comment when isMerchant is
		// set and confirm (action 102) otherwise.
		case 1:
			chatButton.setVisibility(View.VISIBLE);
			if (isMerchant) {
				confirmButton.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			if (isMerchant) {
				completeButton.setVisibility(View.VISIBLE);
			} else {
				chatButton.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			if (isMerchant) {
				commentButton.setVisibility(View.VISIBLE);
			} else {
				confirmButton.setVisibility(View.VISIBLE);
			}
			break;
		case 4:
			if (!isMerchant) {
				commentButton.setVisibility(View.VISIBLE);
			}
			break;
		// Any other order type leaves every button with the visibility the layout gives it.
		default:
			break;
		}
	}

	/**
	 * Needs a non-null orderDetial; the only caller, onComplete, checks that first.
	 */
	private void showDetail() {

		titleView.setText(getDetailState().orderDetial.getTrade_comm_name());
		descView.setText(getDetailState().orderDetial.getTrade_comm_desc());

		priceView.setText("价格: "
				+ getDetailState().orderDetial.getTrade_price() + "元");

		if (isMerchant) {
			merchantLayout.setVisibility(View.VISIBLE);
			serviceLayout.setVisibility(View.GONE);

			merchantNameView.setText(getDetailState().orderDetial
					.getTrade_entity_name());
			merchantTellView.setText(getDetailState().orderDetial
					.getTrade_entity_cellphone());
			merchantAddressView.setText("商家地址: "
					+ getDetailState().orderDetial.getTrade_entity_address());
		} else {
			merchantLayout.setVisibility(View.GONE);

			// The customer block needs both the home-service flag equal to 1 and a delivery
			// address; otherwise serviceLayout keeps whatever visibility the layout gives it.
			if (getDetailState().orderDetial.getTrade_is_home_service() == 1
					&& getDetailState().orderDetial.getTrade_delivery_addr() != null) {
				serviceLayout.setVisibility(View.VISIBLE);

				serviceNameView.setText("客户姓名: "
						+ getDetailState().orderDetial
								.getTrade_delivery_addr()
								.getDelivery_consignee());
				serviceTellView.setText(getDetailState().orderDetial
						.getTrade_delivery_addr().getDelivery_contact());
				serviceAddressView.setText("客户地址: "
						+ getDetailState().orderDetial
								.getTrade_delivery_addr().getDelivery_full_addr());
			}
		}

		// The purchase date is a string of seconds, so it is scaled to milliseconds; "1400000000"
		// becomes 1400000000000 ms before formatting.
		long orderTime = Long.valueOf(getDetailState().orderDetial
				.getTrade_purchase_date());
		orderTimeView.setText(new SimpleDateFormat("yyyy.MM.dd HH:mm")
				.format(new Date(orderTime * 1000)));
		// The service-type label is chosen from the delivery address's has_shipping, not from
		// trade_is_home_service; a null address gives the second label.
		serviceTypeView
				.setText(getDetailState().orderDetial.getTrade_delivery_addr() != null
						&& getDetailState().orderDetial.getTrade_delivery_addr()
						.getHas_shipping() == 1 ? "上门服务" : "到店服务");
		StringBuilder sb = new StringBuilder();
		Calendar calendar = Calendar.getInstance();
		// 服务日期：0 今天，1 明天，2 后天
		switch (getDetailState().orderDetial.getTrade_service_time_flag()) {
		case 0:
			sb.append(new SimpleDateFormat("yyyy.MM.dd ").format(new Date(
					calendar.getTimeInMillis())));
			break;
		case 1:
			// Calendar is lenient by default, so day + 1 on the last day of a month rolls into the
			// next month; the time-of-day fields stay as they are.
			calendar.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE) + 1);
			sb.append(new SimpleDateFormat("yyyy.MM.dd ").format(new Date(
					calendar.getTimeInMillis())));
			break;
		case 2:
			calendar.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE) + 2);
			sb.append(new SimpleDateFormat("yyyy.MM.dd ").format(new Date(
					calendar.getTimeInMillis())));
			break;
		// An unknown flag adds no date, so only the time range is shown.
		default:
			break;
		}
		// The start and end times are joined as given, for example "09:00" and "10:00" give the
		// date prefix followed by "09:00-10:00".
		sb.append(getDetailState().orderDetial.getTrade_service_start_time())
				.append("-");
		sb.append(getDetailState().orderDetial.getTrade_service_end_time());
		serviceTimeView.setText(sb.toString());
		bizNoView.setText(getDetailState().orderDetial.getTrade_biz_no());
	}

	@Override
	public void onStart2(String taskId) {
		// Runs for every task start, so any request shows the loading overlay.
		stateView.setState(State.STATE_LOADING);
	}

	@Override
	public void onComplete(String taskId, Boolean success, String msg,
			Object result) {
		// Clears the overlay for every task; the four task ids are then checked in separate ifs,
		// and each matches at most one.
		stateView.setState(State.STATE_NULL);
		if (taskId.equals("account_order_detail")) {
			if (!success) {
				showToast(TextUtils.isEmpty(msg) ? "获取订单详情失败" : msg);
			} else {
				// Assumes the manager delivers a TradeDetailResult for this id; if it holds no
				// detail, the views stay empty and no message is shown.
				getDetailState().orderDetial = ((TradeDetailResult) result)
						.getTradeDetial();
				if (getDetailState().orderDetial != null) {
					showDetail();
				}
			}
		}

		if (taskId.equals("receive_my_goods")) {
			if (success) {
				completeButton.setVisibility(View.GONE);
				commentButton.setVisibility(View.VISIBLE);
				// Marks the customer record list to reload and switch using state 2 when it
				// resumes, then closes this screen.
				AccountOrderCustomerRecordActivity.shouldRefresh = true;
				AccountOrderCustomerRecordActivity.pendingTab = 2;
				finish();
			} else {
				showToast(TextUtils.isEmpty(msg) ? "服务完成失败" : msg);
			}
		}

		if (taskId.equals("receive_my_money")) {
			if (success) {
				confirmButton.setVisibility(View.GONE);
				commentButton.setVisibility(View.VISIBLE);
				// Unlike receive_my_goods this stays open and shows the received dialog, using
				// trade_pay_flag to choose where its account button leads.
				AccountOrderCustomerRecordActivity.shouldRefresh = true;
				AccountOrderCustomerRecordActivity.pendingTab = 3;
				showReceivedDialog((((TradePayResult) result).trade_pay_flag));
			} else {
				showToast(TextUtils.isEmpty(msg) ? "收款失败" : msg);
			}
		}

		if (taskId.equals("create_comment")) {
			if (!success) {
				showToast(TextUtils.isEmpty(msg) ? "评价失败" : msg);
			} else {
				// A successful comment closes the screen with no refresh flag set.
				finish();
			}
		}

	}

	@Override
	public void onError(String taskId, int statusCode) {
		// Handles errors the same way for every task: it clears the overlay and shows the server
		// error text with the HTTP status code.
		stateView.setState(State.STATE_NULL);
		showToast(getString(R.string.server_error)
				+ ", code:" + statusCode);
	}

	/**
	 * Only action 103 reads params, taking the biz number at index 0; action 102 reads its
	 * arguments from the state. The title text depends on the role, not on the action.
	 */
	private void showConfirmDialog(final int action, final String... params) {

		final Dialog dialog = new Dialog(AccountOrderDetail2Activity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);

		dialog.setTitle("");
		TextView tv = (TextView) dialog
				.findViewById(R.id.text_title);
		tv.setText(isMerchant ? "确认该项服务已完成？" : "是否执行该动作");

		TextView confirmCancelBtn = (TextView) dialog
				.findViewById(R.id.button1);
		confirmCancelBtn.setText("取消");
		confirmCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView confirmOkBtn = (TextView) dialog
				.findViewById(R.id.button2);
		confirmOkBtn.setText("确定");
		confirmOkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog closes before the request is sent; the outcome is reported only
				// through onComplete or onError.
				dialog.dismiss();

				switch (action) {
				case 103:
					orderManager.receiveMyGoods(params[0],
							new WeakReference<HttpCallback>(
									AccountOrderDetail2Activity.this));
					break;
				case 102:
					// Sends the record's notification id and the detail's biz number, followed by
					// the fixed values 1 and 5 as strings.
					orderManager
							.payHelpOrder(
									getDetailState().orderRecord
											.getNotifica_id(),
									getDetailState().orderDetial
											.getTrade_biz_no(), String
											.valueOf(1),
									String.valueOf(5),
									new WeakReference<HttpCallback>(
											AccountOrderDetail2Activity.this));
					break;
				default:
					break;

				}

			}

		});

		dialog.show();
	}

	/**
	 * Used for one role only. It accepts a rating above zero and non-empty text, then sends the
	 * rating as a float string, so 4 stars becomes "4.0".
	 */
	private void showCommentDialog(final TradeRecord order) {

		final Dialog dialog = new Dialog(this,
				R.style.createCommentDialog);
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_ticket_comment, null);

		final RatingBar ratingBar = (RatingBar) view
				.findViewById(R.id.comment_starts);
		final EditText commentContent = (EditText) view
				.findViewById(R.id.comment_content);

		TextView cancelConfirm = (TextView) view
				.findViewById(R.id.btn_cancel);
		cancelConfirm.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView sureConfirm = (TextView) view
				.findViewById(R.id.btn_sure);
		sureConfirm.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (ratingBar.getRating() == 0) {
					showToast("请为代金券打分");
				} else if (TextUtils.isEmpty(commentContent.getText()
						.toString())) {
					showToast("说点什么吧");
				} else {

					// 自动隐藏软键盘
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.toggleSoftInput(0,
									InputMethodManager.HIDE_NOT_ALWAYS);

					dialog.dismiss();
					// The reply comes back as "create_comment", and on success onComplete closes
					// the screen.
					commentManager.createComment(order.getTrade_no(),
							"" + ratingBar.getRating(), commentContent
									.getText().toString(),
							new WeakReference<HttpCallback>(
									AccountOrderDetail2Activity.this));

				}
			}
		});

		dialog.setContentView(view);
		dialog.show();

	}

	/**
	 * Shown after a successful receive_my_money. Both buttons close this screen; the account
	 * button first opens cash history when payFlag is "1", or pay history for the session's
	 * account otherwise.
	 */
	private void showReceivedDialog(final String payFlag) {

		final Dialog dialog = new Dialog(AccountOrderDetail2Activity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);

		dialog.setTitle("");
		dialog.show();

		TextView tv = (TextView) dialog
				.findViewById(R.id.text_title);
		tv.setText("收款成功");

		TextView tv2 = (TextView) dialog.findViewById(R.id.text);
		tv2.setText("您已成功完成收款,如需查询余额请到我的账户.");

		TextView confirmCancelBtn = (TextView) dialog
				.findViewById(R.id.button1);
		confirmCancelBtn.setText("取消");
		confirmCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AccountOrderDetail2Activity.this.finish();
			}

		});

		TextView confirmOkBtn = (TextView) dialog
				.findViewById(R.id.button2);
		confirmOkBtn.setText("我的账户");
		confirmOkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

				// A null or empty flag falls through to the pay history branch.
				if (!TextUtils.isEmpty(payFlag) && payFlag.equals("1")) {

					Intent intent = new Intent(
							AccountOrderDetail2Activity.this,
							AccountCashHistoryActivity.class);
					startActivity(intent);

				} else {

					String accountId = AppSession.getInstance()
							.getAccountInfo().getAccountId();
					Intent intent = new Intent(
							AccountOrderDetail2Activity.this,
							AccountPayHistoryAcitivty.class);
					intent.putExtra("account_id", accountId);
					startActivity(intent);

				}

				AccountOrderDetail2Activity.this.finish();
			}

		});

		dialog.show();

	}
}
