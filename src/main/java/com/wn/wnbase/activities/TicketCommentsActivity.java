/*
 * Shows a coupon's comments in a pull-to-refresh list. There are two request kinds: the user's own
 * comments, sent only in test mode, and other users' comments, paged by how many have already
 * arrived. Each response is appended to its buffer, tempMe or tempOther, and mergeComments
 * rebuilds the displayed comments list that the adapter reads. Pulling down clears everything and
 * reloads from the start, while pulling up fetches the next page of other comments. The list state
 * and the loadingFresh flag decide what is merged and where the list scrolls.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommentsManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase.Mode;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.coupon.model.CouponComment;
import customer.coupon2.CouponCommentsResponse;
import com.wn.customer.R;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TicketCommentsActivity extends BaseActivity implements HttpCallback, OnRefreshListener2 {

	/**
	 * coupon_id and entity_id come from the intent, comments is what the adapter shows, and tempMe
	 * and tempOther accumulate every batch received since the last pull-down.
	 */
	protected static class TicketCommentsState extends ActivityPersistence {
		private String coupon_id;
		private String entity_id;
		private List<CouponComment> comments;
		private List<CouponComment> tempMe;
		private List<CouponComment> tempOther;
	}

	private PullToRefreshListView listView;
	private TextView emptyMessage;

	/**
	 * Synchronised on the activity.
	 */
	public synchronized TicketCommentsState getState() {
		return (TicketCommentsState) getPersistence();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		// All three lists start non-null, so the add, containsAll and clear calls never see null.
		TicketCommentsState state = new TicketCommentsState();
		state.comments = new ArrayList<CouponComment>();
		state.tempMe = new ArrayList<CouponComment>();
		state.tempOther = new ArrayList<CouponComment>();
		return state;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initActionBar();
		this.setContentView(R.layout.activity_ticket_comment);

		this.setTitle(R.string.ticket_comment_title);
		initViews();
		commentManager = new CommentsManager(new TaskState());

		// Requests are sent only on a fresh create. On recreation no load is started here.
		if (savedInstanceState == null) {
			getState().coupon_id = getIntent().getStringExtra("coupon_id");
			getState().entity_id = getIntent().getStringExtra("entity_id");

			// The user's own comments are requested only in test mode.
			if (((WNBaseApplication) this.getApplication()).isTestMode()) {
				loadMyComments();
			}
			loadOtherComments();
		}

	}

	private CommentsAdapter adapter;
	private CommentsManager commentManager;
	/**
	 * True for the first load and each pull-down, false after a pull-up. It decides whether own
	 * comments are merged and whether the list scrolls to the top or the end.
	 */
	private boolean loadingFresh = true;

	private void initViews() {
		listView = (PullToRefreshListView) findViewById(R.id.comments_list);
		emptyMessage = (TextView) findViewById(R.id.comments_msg);

		adapter = new CommentsAdapter();
		// Both pull directions are enabled: down reloads and up pages further.
		listView.setMode(Mode.BOTH);
		ListView refreshableView = listView.getRefreshableView();
		// Scrolling after a data change is left to mergeComments.
		refreshableView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		listView.setOnRefreshListener(this);
		listView.setAdapter(adapter);
	}

	private void loadMyComments() {
		commentManager.loadMyCouponComments(getState().coupon_id, new WeakReference<HttpCallback>(this));
	}

	private void loadOtherComments() {
		// The offset is the number of other comments received so far. For example, after two pages
		// of 10, the next request passes 20.
		commentManager.loadCouponComments(getState().coupon_id, getState().entity_id, getState().tempOther.size(),
				new WeakReference<HttpCallback>(this));
	}

	@Override
	public void onStart2(String tag) {

	}

	@Override
	public void onComplete(String tag, Boolean success, String errorString, Object response) {
		// Tags are compared ignoring case. A failure shows the server's text, or a fixed fallback
		// message when that text is empty.
		if (tag.equalsIgnoreCase("ticket_comment_me")) {
			if (!success) {
				showToast(!TextUtils.isEmpty(errorString) ? errorString : "获取用户评论失败");
				// This failure path returns before onRefreshComplete, while the other-comments
				// failure below ends the refresh first.
				return;
			}
			CouponCommentsResponse resp = (CouponCommentsResponse) response;
			// An empty or null batch still reaches mergeComments, which then switches to the empty
			// message if nothing is shown.
			if (resp.comments != null && resp.comments.length > 0) {
				Collections.addAll(getState().tempMe, resp.comments);
			}
			mergeComments();
		}
		if (tag.equalsIgnoreCase("ticket_comment_other")) {
			if (!success) {
				showToast(!TextUtils.isEmpty(errorString) ? errorString : "获取其他用户评论失败");
				listView.onRefreshComplete();
				return;
			}
			CouponCommentsResponse resp = (CouponCommentsResponse) response;
			if (resp.comments != null && resp.comments.length > 0) {
				Collections.addAll(getState().tempOther, resp.comments);
			}
			mergeComments();
		}
		// Reached by every successful response, so the refresh indicator ends after either request
		// type.
		listView.onRefreshComplete();
	}

	@Override
	public void onError(String tag, int code) {
		// Request errors end the refresh and show the code, and leave all comment lists as they
		// were.
		listView.onRefreshComplete();
		showToast(getString(R.string.server_error)+", code:"+code);
	}

	/**
	 * The user's own comments are prepended only on a fresh load, and other comments are appended.
	 * A batch is added whole, and only when comments lacks some of its entries by equals; the
	 * entries already shown move with it, so no comment shows twice.
	 */
	private void mergeComments() {
		if (loadingFresh) {
			if (!getState().comments.containsAll(getState().tempMe)) {
				getState().comments.addAll(0, getState().tempMe);
			}
		}
		// For example, with comments [A, B] and tempOther [B, C], B is removed and the batch
		// appended, giving [A, B, C].
		if (!getState().comments.containsAll(getState().tempOther)) {
			getState().comments.removeAll(getState().tempOther);
			getState().comments.addAll(getState().tempOther);
		}

		// An empty result hides the list and shows the empty message instead.
		if (getState().comments.size() == 0) {
			listView.setVisibility(View.GONE);
			emptyMessage.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			// A fresh load jumps to the first row, while a page-up load jumps to position size,
			// toward the end.
			listView.setSelection(loadingFresh ? 0 : getState().comments.size());
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		loadingFresh = true;
		// All lists are cleared before reloading, so the others offset restarts at 0 and the stale
		// rows disappear at once.
		getState().comments.clear();
		adapter.notifyDataSetChanged();
		getState().tempMe.clear();
		getState().tempOther.clear();
		if (((WNBaseApplication) this.getApplication()).isTestMode()) {
			loadMyComments();
		}
		loadOtherComments();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Only other users' comments are paged, and own comments are not merged on this path.
		loadingFresh = false;
		loadOtherComments();
	}

	private class CommentsAdapter extends BaseAdapter {
		/**
		 * One formatter per adapter shows month, day and time without a year.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

		@Override
		public Object getItem(int position) {
			return getComment(position);
		}

		@Override
		public int getCount() {
			return getState().comments == null ? 0 : getState().comments.size();
		}

		public CouponComment getComment(int position) {
			return getState().comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CommentViewHolder commentViewHolder;

			// A new row is inflated only when no recycled view is offered. Its holder is kept in
			// the view's tag.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(TicketCommentsActivity.this);
				convertView = inflater.inflate(R.layout.item_ticket_comments, null);

				commentViewHolder = new CommentViewHolder(convertView);
				convertView.setTag(commentViewHolder);

			} else
				// View is being recycled, retrieve the viewHolder object from tag
				commentViewHolder = (CommentViewHolder) convertView.getTag();

			// bind the data with the viewholder views
			CouponComment comments = getComment(position);
			commentViewHolder.customerName.setText(comments.getComment_user_name());
			commentViewHolder.contentView.setText(comments.getComment_content());
			// The creation date is in seconds. Multiplying by 1000L keeps the millisecond value in
			// long arithmetic, so 1,000 s becomes 1,000,000 ms.
			Date date = new Date(comments.getComment_create_date() * 1000L);
			commentViewHolder.dateView.setText(dateFormat.format(date));
			// The star value is rounded to one decimal place, half up, so 3.45 becomes 3.5 before
			// it is set on the rating bar.
			commentViewHolder.scoreBar.setRating(new BigDecimal(comments.getComment_star()).setScale(1,
					BigDecimal.ROUND_HALF_UP).floatValue());
			return convertView;
		}

		/**
		 * Caches the four row views so that findViewById runs once per inflated row.
		 */
		public class CommentViewHolder {
			public final TextView customerName;
			public final TextView contentView;
			public final TextView dateView;
			public final RatingBar scoreBar;

			public CommentViewHolder(View convertView) {
				customerName = (TextView) convertView.findViewById(R.id.item_customer);
				contentView = (TextView) convertView.findViewById(R.id.item_content);
				dateView = (TextView) convertView.findViewById(R.id.item_date);
				scoreBar = (RatingBar) convertView.findViewById(R.id.item_score);
			}
		}
	}

}
