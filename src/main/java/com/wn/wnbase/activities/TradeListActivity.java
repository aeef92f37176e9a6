/*
 * Shows the signed-in entity's trades in a list that loads another page when pulled at its end.
 * onStart resets lastTradeId to 0 and sets refreshing, then loadTrades asks TradeManager for 10
 * trades starting from lastTradeId. onComplete appends the reply to the shared trades list,
 * clearing it first when refreshing. It then moves lastTradeId to the id of the last trade
 * received and notifies the adapter, so each later pull sends the advanced id. The test-mode flag
 * picks which query is sent, which row layout is inflated, and whether a row shows account or
 * entity details with a comment button.
 */
package com.wn.wnbase.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.order2.TradeItem;
import customer.order2.TradeListResult;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.ocpsoft.prettytime.PrettyTime;

public class TradeListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, HttpDataManager.HttpCallback,
		PullToRefreshBase.OnRefreshListener {

	/**
	 * Turns each trade date into a relative phrase for the date column of every row.
	 */
	private PrettyTime timeFormatter = new PrettyTime();
	private PullToRefreshListView refreshList;
	private StateView stateLayout;
	private TradeListAdapter tradeAdapter;
	/**
	 * The adapter is given this same list instance in initViews, so onComplete changes it in place
	 * and calls notifyDataSetChanged; assigning a new list here would leave the adapter showing
	 * the old one.
	 */
	private ArrayList<TradeItem> trades;
	/**
	 * Makes the next successful query replace the rows instead of appending to them; it is set
	 * only in onStart and cleared after the first successful page.
	 */
	private boolean refreshing;
	/**
	 * Id of the last trade appended, sent with every query. Example: a page ending with trade 57
	 * makes the next pull query with 57, and onStart puts it back to 0.
	 */
	private int lastTradeId;
	private TradeManager tradeManager;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_trade_list_form);
		initActionBar();

		// 设置标题
		setTitle(getString(R.string.trade_list));

		imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_hd_avatar)
				.showImageForEmptyUri(R.drawable.default_hd_avatar)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		// 初始化管理器变量
		tradeManager = new TradeManager(getLifecycleTracker());
		lastTradeId = 0;
		trades = new ArrayList<TradeItem>();

		// 初始化页面变量
		initViews();
	}

	private void initViews() {

		// 初始化列表变量
		refreshList = (PullToRefreshListView) findViewById(R.id.trade_list);
		tradeAdapter = new TradeListAdapter(trades);

		// 设置刷新列表
		refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		ListView listView = refreshList.getRefreshableView();
		// Always-scroll transcript mode moves the list to its bottom when the data changes,
		// bringing a newly appended page into view.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		refreshList.setOnRefreshListener(this);
		refreshList.setAdapter(tradeAdapter);
		refreshList.setOnItemClickListener(this);

		// 初始化视图对象
		RelativeLayout contentView = (RelativeLayout) findViewById(R.id.container_view);
		stateLayout = new StateView(this, contentView);

	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// The callback is activity-wide, so only the trade list's own id starts a load.
		int id = refreshView.getId();
		if (id == R.id.trade_list) {
			loadTrades();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Every return to the activity reloads from id 0, and refreshing lets that first page
		// replace the rows kept from before.
		lastTradeId = 0;
		refreshing = true;
		loadTrades();
	}

	@Override
	public void onStop() {
		super.onStop();
		stateLayout.setState(StateView.State.STATE_NULL);
	}

	// 加载交易列表
	private void loadTrades() {
		stateLayout.setState(StateView.State.STATE_LOADING);
		// Every request asks for the same page size, both for the first page and for later pulls.
		int pageSize = 10;
		// Outside test mode, trades are queried for the session's entity. With no entity, no
		// request is sent and the loading state and pull animation are cleared.
		if (!WNBaseApplication.getInstance().isTestMode()) {
			if (AppSession.getInstance().getEntity() == null) {

				stateLayout.setState(StateView.State.STATE_NULL);
				refreshList.onRefreshComplete();

			} else {

				int entityID = AppSession.getInstance().getEntity()
						.getEntity_id();
				// Passing the activity through a WeakReference means the pending request does not
				// keep it strongly reachable after it is closed.
				tradeManager.queryTradeByEntity(entityID, lastTradeId,
						pageSize,
						new WeakReference<HttpDataManager.HttpCallback>(this));
			}

		} else {
			// Test mode queries trades without an entity id, using only the paging values.
			tradeManager.queryTrade(lastTradeId, pageSize,
					new WeakReference<HttpDataManager.HttpCallback>(this));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int index = position - 1;
		TradeItem trade = trades.get(index);

	}

	// 交易列表适配器，内部类
	public class TradeListAdapter extends BaseAdapter {

		private ArrayList<TradeItem> items;

		public TradeListAdapter(ArrayList<TradeItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id, because trades carry no stable id through
			// this adapter.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TradeItem info = items.get(position);
			TradeListViewHolder listHolder;
			// A new row is inflated and gets a holder in its tag; a recycled row reuses that
			// holder, so findViewById runs once per row view.
			if (convertView == null) {
				View linearView;
				// Layout choice follows the same test-mode flag that the holder and bind use, so
				// each row is bound by the branch that matches its layout.
				if (!WNBaseApplication.getInstance().isTestMode()) {
					linearView = getLayoutInflater().inflate(
							R.layout.merchant_trade_list_item,
							null);
				} else {
					linearView = getLayoutInflater().inflate(
							R.layout.trade_list_item, null);
				}
				listHolder = new TradeListViewHolder(linearView);
				linearView.setTag(listHolder);
				convertView = linearView;
			} else {
				listHolder = (TradeListViewHolder) convertView.getTag();
			}
			listHolder.bind(info);
			return convertView;
		}
	}

	// 列表项目布局 - 内部类
	class TradeListViewHolder {

		ImageView avatarView;
		TextView nameView, dateView;
		TextView commodityView, countView, amountView;
		Button commentButton;

		TradeListViewHolder(View linearView) {

			avatarView = (ImageView) linearView
					.findViewById(R.id.avatar_image);
			nameView = (TextView) linearView
					.findViewById(R.id.trade_part_name);
			dateView = (TextView) linearView
					.findViewById(R.id.trade_date);

			commodityView = (TextView) linearView
					.findViewById(R.id.trade_commodity);
			countView = (TextView) linearView
					.findViewById(R.id.trade_count);
			amountView = (TextView) linearView
					.findViewById(R.id.trade_amount);
			// Outside test mode commentButton stays null; only bindEntity reads it, and that runs
			// only in test mode.
			if (WNBaseApplication.getInstance().isTestMode()) {
				commentButton = (Button) linearView
						.findViewById(R.id.comment_button);
			}
		}

		// 绑定交易信息项目
		public void bind(TradeItem trade) {
			// 检查是否测试模式
			boolean testMode = WNBaseApplication.getInstance().isTestMode();

			if (!testMode) {
				bindAccount(trade);
			} else {
				bindEntity(trade);
			}
		}

		private void bindAccount(TradeItem trade) {

			String imageName = trade.accountAvatarImageName;
			// An empty or missing name shows the default avatar directly, which also replaces
			// whatever image a recycled row was showing.
			if (imageName == null || TextUtils.isEmpty(imageName)) {
				Drawable myhdImage = getResources().getDrawable(
						R.drawable.default_hd_avatar);
				avatarView.setImageDrawable(myhdImage);
			} else {
				String imageUrl = ImageUrlHelper.toFullUrl(imageName);
				imageLoader.displayImage(imageUrl, avatarView, imageOptions,
						null);

			}

			if (trade.accountUserName == null
					|| "".equals(trade.accountUserName)) {
				nameView.setText("");
			} else {
				nameView.setText(trade.accountUserName);
			}
			// 设置交易时间, 返回 1 day from now两天前 模式
			String dateStr = timeFormatter.format(trade.tradeDate);
			dateView.setText(dateStr);

			// Missing text fields show "NA" so a recycled row never keeps the previous trade's
			// values.
			if (trade.tradeCommodity == null || "".equals(trade.tradeCommodity)) {
				commodityView.setText("NA");
			} else {
				commodityView.setText(trade.tradeCommodity);
			}
			if (trade.tradeCount == null || "".equals(trade.tradeCount)) {
				countView.setText(getString(R.string.trade_count)
						+ ": NA");
			} else {
				countView.setText(getString(R.string.trade_count)
						+ ": " + trade.tradeCount);
			}
			if (trade.tradeAmount == null || "".equals(trade.tradeAmount)) {
				amountView
						.setText(getString(R.string.trade_amount)
								+ "NA");
			} else {
				amountView
						.setText(getString(R.string.trade_amount)
								+ trade.tradeAmount);
			}
		}

		private void bindEntity(TradeItem trade) {
			// 加载图片
			String imageName = trade.entityImageName;
			if (imageName == null || TextUtils.isEmpty(imageName)) {
				Drawable myhdImage = getResources().getDrawable(
						R.drawable.ic_image_placeholder);
				avatarView.setImageDrawable(myhdImage);
			} else {
				String imageUrl = ImageUrlHelper.toFullUrl(imageName);
				imageLoader.displayImage(imageUrl, avatarView, imageOptions,
						null);

			}

			if (trade.entityName == null || "".equals(trade.entityName)) {
				nameView.setText(trade.entityName);
			} else {
				nameView.setText(trade.entityName);
			}
			// 设置交易时间, 返回 1 day from now两天前 模式
			String dateStr = timeFormatter.format(trade.tradeDate);
			dateView.setText(dateStr);

			if (trade.tradeCommodity == null || "".equals(trade.tradeCommodity)) {
				commodityView.setText("NA");
			} else {
				commodityView.setText(trade.tradeCommodity);
			}
			if (trade.tradeCount == null || "".equals(trade.tradeCount)) {
				countView.setText(getString(R.string.trade_count)
						+ ": NA");
			} else {
				countView.setText(getString(R.string.trade_count)
						+ ": " + trade.tradeCount);
			}
			if (trade.tradeAmount == null || "".equals(trade.tradeAmount)) {
				amountView
						.setText(getString(R.string.trade_amount)
								+ ": NA");
			} else {
				amountView
						.setText(getString(R.string.trade_amount)
								+ trade.tradeAmount);
			}

			// 评论所需的编号
			final int accountId = trade.accountID;
			// The ids are copied into finals at bind time so the click listener acts on the trade
			// bound now, even after the holder is rebound to another trade.
			final int entityId = trade.entityID;
			final int tradeId = trade.tradeID;

			// 已经评论则显示重新评论
			if (trade.lastCommentID != 0) {
				commentButton
						.setText(getString(R.string.trade_recomment));
			} else {
				commentButton
						.setText(getString(R.string.trade_comment));
			}

			commentButton.setVisibility(View.VISIBLE);
			// The listener is replaced on every bind, so a recycled button never opens the comment
			// for the row it showed before.
			commentButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the account id as fromId and the entity id as toId.
					showTradeComment(accountId, entityId, tradeId);
				}

			});

		}
	}

	// 评论入口，此处不做处理，子类可覆盖
	protected void showTradeComment(int fromId, int toId, int tradeId) {

	}

	/**
	 * Nothing is needed here because loadTrades already shows the loading state before sending.
	 */
	@Override
	public void onStart2(String managerTag) {
	}

	@Override
	public void onComplete(String managerTag, Boolean success, String message,
			Object data) {
		// The loading state and the pull animation are cleared before the tag is checked, so any
		// reply ends the spinner.
		stateLayout.setState(StateView.State.STATE_NULL);
		refreshList.onRefreshComplete();
		TradeManager manager = tradeManager;

		if (managerTag.equalsIgnoreCase("query_trade")) {
			if (!success) {
				showToastWithDuration(
						getString(R.string.load_trades_failure),
						Toast.LENGTH_LONG);
			} else {

				TradeListResult result = (TradeListResult) data;
				// A reply that arrived but whose code is not "success" shows the server's
				// error_message after the failure text.
				if (result.code.equalsIgnoreCase("success")) {
					if (refreshing) {
						trades.clear();
					}
					refreshing = false;
					// lastTradeId ends at the last element's id. Example: trades 31, 32 and 40
					// leave it at 40. An empty page leaves it unchanged, so the next pull repeats
					// the same query.
					for (int i = 0; i < result.tradeList.size(); i++) {
						TradeItem trade = result.tradeList.get(i);
						trades.add(trade);
						lastTradeId = trade.tradeID;
					}
					tradeAdapter.notifyDataSetChanged();
				} else {
					showToastWithDuration(
							getString(R.string.load_trades_failure)
									+ result.error_message, Toast.LENGTH_LONG);
				}
			}
		}
	}

	/**
	 * Transport errors end the loading state and the pull animation like onComplete does, then
	 * report the HTTP status code.
	 */
	@Override
	public void onError(String managerTag, int statusCode) {
		stateLayout.setState(StateView.State.STATE_NULL);
		refreshList.onRefreshComplete();
		showToast(getString(R.string.server_error) + ", code:"
				+ statusCode);
	}

}
