/*
 * Lists the account's notifications in a pull-to-refresh list, fetching them page by page through
 * CommonAccountManager and letting the user act on each one. loadNotifications asks for the page
 * that starts at the current list size. onComplete appends the returned items to the list held in
 * the persisted NotificationListState, and the adapter reads rows from that same list. Each row's
 * action button either opens an order detail, where a result with code 1000 triggers a full
 * reload, or opens a receipt-confirmation dialog. A successful confirmation marks the item at
 * pendingPosition as status "1". Pull-down clears the list and reloads it, pull-up appends the
 * next page, and both do nothing while a request shows the loading state.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.NewNotificationManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import com.wn.customer.R;
import customer.notify.Notification;
import customer.notify.NotificationResult;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.ocpsoft.prettytime.PrettyTime;

public class AccountNotificationsActivity extends BaseActivity implements
		HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

	private PullToRefreshListView	listView;
	private NotificationAdapter		adapter;

	private CommonAccountManager	requestManager;

	private StateView				stateView;

	/**
	 * Turns a Date into relative wording for each row's time label.
	 */
	private PrettyTime				timeFormatter	= new PrettyTime();

	// 当前选中的消息位置
	private int						pendingPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_list);
		initActionBar();
		setTitle(R.string.notification_title);

		listView = (PullToRefreshListView) findViewById(R.id.list_notifications);

		adapter = new NotificationAdapter(this);

		listView.setMode(PullToRefreshBase.Mode.BOTH);

		// With ALWAYS_SCROLL the ListView scrolls to its last item whenever the data changes, so
		// appended pages come into view.
		listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);

		requestManager = new CommonAccountManager(getLifecycleTracker());

		stateView = new StateView(this,
				(LinearLayout) findViewById(R.id.content_view));

		// A recreated activity that still has a persisted list reuses it and skips the network
		// request. Otherwise the first page is requested from offset 0.
		if ((savedInstanceState == null)
				|| (getListState().notificationList == null)) {
			loadNotifications();
		}

		// Clears the new-notification marker because the list is now being shown.
		NewNotificationManager.getInstance().clearNewNotification();
		// Static reference to the latest created instance. It is set on every create and
		// cleared in onDestroy.
		activeInstance = this;
	}

	public static Activity	activeInstance;

	/* 获得消息列表数据 */
	public NotificationListState getListState() {
		// The cast holds because createPersistence below is what builds this activity's
		// persistence object.
		return (NotificationListState) getPersistence();
	}

	/* 创建消息列表数据 */
	@Override
	protected ActivityPersistence createPersistence() {
		NotificationListState state = new NotificationListState();
		state.notificationList = new ArrayList<Notification>();
		return state;
	}

	/* 绑定消息视图数据 */
	public void bindNotificationView(NotificationViewHolder viewHolder,
			final int position, final Notification notification) {
		viewHolder.contentText.setText(notification.getNotifica_content());

		// The update date arrives as seconds in a string, so it is scaled to milliseconds. For
		// example, "1400000000" becomes 1400000000000. Long.valueOf throws NumberFormatException
		// on text that is not numeric.
		long millis = Long
				.valueOf(notification.getNotifica_update_date()) * 1000;
		viewHolder.timeText.setText(timeFormatter.format(DateUtil.millisToDate(millis)));

		final String type = notification.getNotifica_type();
		final String bizType = notification.getNotifica_business_type();
		// Status "1" marks a notification that has already been acted on, and onComplete sets it
		// after a confirmed receipt. Such rows show no button.
		if (notification.getNotifica_status().equals("1")) {
			viewHolder.actionButton.setVisibility(View.GONE);
		}
		else {
			viewHolder.actionButton.setVisibility(View.VISIBLE);
			// The button appears only in these cases: a "delivery" business type on seckill,
			// pre-product, spot-product or booking-service shows confirm-collect; "grab" shows
			// confirm-collect when completed and "详情" otherwise.
			if (type.equals("seckill")) {
				if ("delivery".equalsIgnoreCase(bizType)) {
					viewHolder.actionButton.setText(getString(R.string.notification_confirm_collect));
				}
				else {
					viewHolder.actionButton.setVisibility(View.GONE);
				}
			}
			else if (type.equals("grab")) {
				if ("completed".equalsIgnoreCase(bizType)) {
					viewHolder.actionButton.setText(getString(R.string.notification_confirm_collect));
				}
				else {
					viewHolder.actionButton.setText("详情");
				}
			}
			else if (type.equals("coupon")) {
				viewHolder.actionButton.setVisibility(View.GONE);
			}
			else if (type.equals("pre-product")) {
				if (bizType.equalsIgnoreCase("delivery")) {
					viewHolder.actionButton.setText(getString(R.string.notification_confirm_collect));
				}
				else {
					viewHolder.actionButton.setVisibility(View.GONE);
				}
			}
			else if (type.equals("spot-product")) {
				if (bizType.equalsIgnoreCase("delivery")) {
					viewHolder.actionButton.setText(getString(R.string.notification_confirm_collect));
				}
				else {
					viewHolder.actionButton.setVisibility(View.GONE);
				}
			}
			else if (type.equals("booking-service")) {
				if (bizType.equalsIgnoreCase("delivery")) {
					viewHolder.actionButton.setText(getString(R.string.notification_confirm_collect));
				}
				else {
					viewHolder.actionButton.setVisibility(View.GONE);
				}
			}
			else if (type.equals("cash")) {
				viewHolder.actionButton.setVisibility(View.GONE);
			}

		}

		viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type.equals("seckill") || type.equals("pre-product")
						|| type.equals("spot-product")
						|| type.equals("booking-service")) {
					if ("delivery".equalsIgnoreCase(bizType)) {
						// Reads the item from the list at click time rather than using the
						// captured one, so a status change made after binding is seen.
						Notification notification = getListState().notificationList
								.get(position);
						if (!notification.getNotifica_status().equals("1")) {
							String tradeNo = notification.getNotifica_trade_no();
							String notifica_id = notification.getNotifica_id();
							Intent intent = new Intent(
									AccountNotificationsActivity.this,
									AccountOrderDetailActivity.class);
							intent.putExtra("trade_no", tradeNo);
							intent.putExtra("from_notification_list", "yes");
							intent.putExtra("from_flag", "1");

							// The biz_flag values passed to the order detail are seckill "0",
							// pre-product "3", spot-product "4" and booking-service "5".
							// order_type is always "3".
							if (type.equals("seckill")) {
								intent.putExtra("biz_flag", "0");
							}
							else if (type.equals("pre-product")) {
								intent.putExtra("biz_flag", "3");
							}
							else if (type.equals("spot-product")) {
								intent.putExtra("biz_flag", "4");
							}
							else if (type.equals("booking-service")) {
								intent.putExtra("biz_flag", "5");
							}

							intent.putExtra("order_type", String.valueOf(3));
							intent.putExtra("notification_id", notifica_id);
							// Request code 1000 is the one onActivityResult checks before
							// reloading.
							startActivityForResult(intent, 1000);
						}
					}
				}
				else if (type.equals("grab")) {
					// 已完成的抢单弹出确认收款对话框，否则打开详情
					if ("completed".equalsIgnoreCase(bizType)) {
						Notification notification = getListState().notificationList
								.get(position);
						// Records which row is being confirmed, because the receive request
						// completes asynchronously and onComplete has only this index to find the
						// item. A second confirmation before the reply overwrites it.
						pendingPosition = position;
						requireLogin(notification);
					}
					else {
						// Grab notifications that are not completed open the helper detail, with
						// the business number parsed into a number as the helper id.
						String helper_id = notification
								.getNotifica_biz_no();
						Intent intent = new Intent(
								AccountNotificationsActivity.this,
								HelperDetailListActivity.class);
						intent.putExtra("helper_id", NumberUtils.parseNumber(helper_id));
						startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clearing first makes loadNotifications request from offset 0, so the whole list is
		// rebuilt with the updated statuses.
		if ((requestCode == 1000) && (resultCode == RESULT_OK)) {
			getListState().notificationList.clear();
			adapter.notifyDataSetChanged();
			loadNotifications();
		}
	}

	/* 弹出确认收款dialog */
	private void requireLogin(final Notification notification) {
		// Builds a two-button dialog from a shared layout. Cancel only dismisses it, and confirm
		// sends the receive request and then dismisses.
		final Dialog dialog = new Dialog(this);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();

		TextView heading = (TextView) dialog.findViewById(R.id.text_title);
		heading.setText("收款确认");
		TextView message = (TextView) dialog.findViewById(R.id.text);
		message.setText("确认后对应数量的微币将进入您的账户");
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
				requestReceiveMoney(notification);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/* 确认收款请求到服务端 */
	private void requestReceiveMoney(Notification notification) {
		// Sends the notification id, the trade number and two fixed "1" values. The callback is
		// held weakly, so a pending request does not keep the activity reachable.
		requestManager.receiveMyMoney(notification.getNotifica_id(),
				notification.getNotifica_trade_no(), "1", "1",
				new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	@Override
	public void onStart2(String action) {
		Log.d("AccountNotificationsActivity", "didStartRequest" + action);
		// The pull handlers read this loading state to avoid starting a second request while one
		// is in flight.
		stateView.setState(StateView.State.STATE_LOADING);
	}

	/* 请求完成后的结果处理 */
	@Override
	public void onComplete(String action, Boolean success, String message, Object extra) {
		Log.d("AccountNotificationsActivity", "didStartRequest " + action);
		// Every completion clears the loading state, whatever the action.
		stateView.setState(StateView.State.STATE_NULL);
		if (action.equalsIgnoreCase("query_notifications")) {
			listView.onRefreshComplete();
			if (!success) {
				if (message != null) {
					showAlert(message);
				}
				else {
					showAlert(getString(R.string.notification_get_failure));
				}
			}
			else {
				if (getListState().notificationList == null) {
					getListState().notificationList = new ArrayList<Notification>();
				}

				// Records whether the list was empty before appending. Only a first page, or a
				// reload after clearing, jumps to the top, while later pages keep the
				// transcript-mode scrolling.
				boolean firstTheListEmpty = (getListState().notificationList
						.size() == 0);

				if (((NotificationResult) extra).getNotifications() != null) {
					// The next request's offset becomes the new size. For example, 20 items plus
					// 10 returned gives an offset of 30 for the following pull-up.
					Collections.addAll(getListState().notificationList,
							((NotificationResult) extra).getNotifications());
					adapter.notifyDataSetChanged();

					if (firstTheListEmpty) {
						listView.scrollToPosition(0);
					}
				}

			}
		}
		else if (action.equalsIgnoreCase("receive_my_money")) {
			if (!success) {
				showAlert(message);
			}
			else {
				/* 收款成功，即隐藏按钮改变收入为准状态 */
				Notification notification = getListState().notificationList
						.get(pendingPosition);
				if (notification != null) {
					notification.setNotifica_status("1");
					adapter.notifyDataSetChanged();
				}

				showReceivedDialog();
			}
		}
	}

	/* 收款成功点击按钮后提示确认dialog */
	private void showReceivedDialog() {
		// Success dialog: "我的账户" opens the pay history for the current session's account and
		// finishes this activity, while cancel only dismisses.
		final Dialog dialog = new Dialog(this);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_coupon_confirm_layout);
		dialog.setTitle("");
		dialog.show();

		TextView heading = (TextView) dialog.findViewById(R.id.text_title);
		heading.setText("收款成功");
		TextView message = (TextView) dialog.findViewById(R.id.text);
		message.setText("赏金已经进入您的账户,您可以到我的账户查询.");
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
		rightButton.setText("我的账户");
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				String account_id = AppSession.getInstance().getAccountInfo()
						.getAccountId();
				Intent intent = new Intent(AccountNotificationsActivity.this,
						AccountPayHistoryAcitivty.class);
				intent.putExtra("account_id", account_id);
				startActivity(intent);
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public void onError(String commandName, int errorCode) {
		Log.d("AccountNotificationsActivity", "didFailRequest " + commandName
				+ " code = " + errorCode);
		// Clearing the loading state lets pull gestures start requests again after a failure.
		stateView.setState(StateView.State.STATE_NULL);

		showAlert(getString(R.string.server_error) + ", code:" + errorCode);
		listView.onRefreshComplete();
	}

	/* 下拉消息列表请求刷新到服务端 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// A pull-down while a request is loading only stops the refresh animation. Otherwise it
		// empties the list so the reload starts at offset 0.
		if ((stateView == null)
				|| (stateView.getState() != StateView.State.STATE_LOADING)) {
			getListState().notificationList.clear();
			adapter.notifyDataSetChanged();
			loadNotifications();
		} else {
			listView.onRefreshComplete();
		}
	}

	/* 上拉获得更多消息列表请求到服务端并刷新和更新adapter */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Pull-up keeps the current items, so loadNotifications asks for the next page at offset =
		// size.
		if ((stateView == null)
				|| (stateView.getState() != StateView.State.STATE_LOADING)) {
			loadNotifications();
		} else {
			listView.onRefreshComplete();
		}
	}

	/* 请求消息列表请求到服务端 */
	private void loadNotifications() {
		// With no list the offset is 0, and otherwise it is the number of items already loaded.
		if (getListState().notificationList == null) {
			requestManager
					.queryNotifications(
							0,
							new WeakReference<HttpDataManager.HttpCallback>(
									this));
		}
		else {
			requestManager
					.queryNotifications(
							getListState().notificationList
									.size(),
							new WeakReference<HttpDataManager.HttpCallback>(
									this));
		}
	}

	@Override
	protected void onStop() {
		// Cancels outstanding requests when the activity stops, before the superclass handles the
		// stop.
		if (requestManager != null)
			requestManager.cancelRequests();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cleared only when this instance is still the registered one, because a newer instance
		// may already have replaced it.
		if (activeInstance == this) {
			activeInstance = null;
		}
		super.onDestroy();
	}

	/* 处理消息数据绑定与适配 */
	class NotificationAdapter extends BaseAdapter {

		private LayoutInflater	inflater;

		public NotificationAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reports no rows when the persisted list is absent.
			return (getListState().notificationList == null) ? 0
					: getListState().notificationList.size();
		}

		@Override
		public Object getItem(int i) {
			return getListState().notificationList.get(i);
		}

		@Override
		public long getItemId(int i) {
			// A row's id is simply its position.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			Notification notification = getListState().notificationList
					.get(i);

			NotificationViewHolder viewHolder;

			// A new row view gets a holder stored in its tag, and a recycled row reuses the holder
			// from its tag.
			if (view == null) {
				view = inflater.inflate(R.layout.notification_item,
						null);
				viewHolder = new NotificationViewHolder(view);
				view.setTag(viewHolder);
			}
			else {
				viewHolder = (NotificationViewHolder) view.getTag();
			}

			// The position is passed on so the click handler can read the current item from the
			// list.
			bindNotificationView(viewHolder, i, notification);

			return view;
		}
	}

	/**
	 * Caches a row's three child views so binding does not search the view tree again.
	 */
	class NotificationViewHolder {
		public TextView	contentText;
		public Button	actionButton;
		public TextView	timeText;

		public NotificationViewHolder(View view) {
			contentText = (TextView) view.findViewById(R.id.notification_content);
			actionButton = (Button) view
					.findViewById(R.id.notification_action_button);
			timeText = (TextView) view.findViewById(R.id.notification_update_time);
		}

	}

	/**
	 * Holds the loaded notifications in the activity's persistence object, which onCreate checks
	 * to decide whether to reload.
	 */
	public static class NotificationListState extends ActivityPersistence {
		protected ArrayList<Notification>	notificationList;
	}
}
