/*
 * Shows the user's coupons of one query type in a pull-to-refresh list, loaded page by page from
 * TicketManager. The query type comes from the fragment arguments and, with the loaded list, lives
 * in a TicketsState obtained from the base fragment. The first page loads when the fragment first
 * becomes visible; pulling down clears the list and reloads from offset zero, and pulling up
 * requests the next page using the current list size as the offset. onComplete appends each page
 * and scrolls to its first row, and the adapter renders every coupon with its codes, opens detail
 * or QR screens, and for query type 1 offers a rating dialog that posts a comment.
 */
package com.wn.wnbase.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wn.wnbase.activities.MyTicketDetailActivity;
import com.wn.wnbase.activities.TicketQrActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TicketManager;
import com.wn.wnbase.widgets.TicketCdkView;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.coupon.model.CouponDetail;
import customer.coupon2.MyCouponsResponse;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 
 * @Description: 卡券记录
 */
public class AccountTicketsRecordFragment extends BaseFragment 
				implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {

	/**
	 * The cast holds because createFragmentState always supplies a TicketsState.
	 */
	public TicketsState getState() {
		return (TicketsState)getFragmentState();
	}
	
	@Override
	protected FragmentState createFragmentState() {
		return new TicketsState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		// Rounded corners use the tiny_corner_radius dimension, and the same placeholder shows
		// while loading and on failure.
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();
		// The query type is read only on a fresh creation, not when the fragment is recreated with
		// saved state.
		if(savedInstanceState == null && getArguments() != null) {
			getState().query_type = getArguments().getInt("query_type");
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The first page is requested only the first time the page becomes visible. The empty list
		// marks the load as started, so later visibility changes do not append further pages.
		if(isVisibleToUser && getState().tickets == null) {
			getState().tickets = new ArrayList<>();
			loadTickets();
		}
	}

	private void loadTickets() {
		// The offset is the number of coupons already held, e.g. with 20 loaded the request asks
		// for entries from 20 on; a null list gives 0.
		int skip = getState().tickets == null ? 0 : getState().tickets.size();
		ticketManager.queryMyTickets(getState().query_type, skip, new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_account_tickets_record, container,false);
		listView = (PullToRefreshListView) view.findViewById(R.id.ticket_listView);
		// BOTH enables pull-down and pull-up, which call onPullDownToRefresh and
		// onPullUpToRefresh.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		// With ALWAYS_SCROLL the list moves to the bottom whenever its data changes.
		listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setOnRefreshListener(this);

		ticketAdapter = new TicketAdapter();
		listView.setAdapter(ticketAdapter);
		return view;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Clearing first makes loadTickets compute an offset of 0, so a pull-down reloads from the
		// first page; a null list also loads from 0.
		if(getState().tickets != null) {
			getState().tickets.clear();
			ticketAdapter.notifyDataSetChanged();
		}
		loadTickets();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		loadTickets();
	}

	@Override
	public void onStart2(String s) {

	}

	@Override
	public void onComplete(String requestName, final Boolean success,
                           String hintText, Object resultObject) {
		// On failure the server's hint is shown if present, otherwise a default message, and the
		// refresh indicator is stopped so the list does not stay in its refreshing state.
		if(!success)
		{
			String temp="获取卡券列表失败";
			if(!TextUtils.isEmpty(hintText))
			{
				temp=hintText;
			}
			showMessage(temp);
			listView.onRefreshComplete();
			return;
		}

		// Responses to any other request only stop the refresh indicator.
		if(requestName.equalsIgnoreCase("my_ticket_query")) {
			MyCouponsResponse responseData = (MyCouponsResponse)resultObject;
			// An empty or missing page leaves the list unchanged.
			if(responseData.my_coupon != null && responseData.my_coupon.length > 0) {
				if(getState().tickets == null) {
					getState().tickets = new ArrayList<>();
				}

				// Index of the first new row: with 10 coupons held and 10 arriving, the list
				// scrolls to row 10.
				int x = getState().tickets.size();
				Collections.addAll(getState().tickets, responseData.my_coupon);

				ticketAdapter.notifyDataSetChanged();

				listView.scrollToItem(x);

			}
		} 
		listView.onRefreshComplete();
	}

	@Override
	public void onError(String hintText, int requestId) {
		showMessage(getString(R.string.server_error) + ", " + hintText);
		listView.onRefreshComplete();
	}


	/**
	 *
	 * @Description: 卡券列表适配器
	 */
	private class TicketAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return this.getTicket(position);
		}
		@Override
		public int getCount() {
			return getState().tickets == null ? 0 : getState().tickets.size();
		}
		public CouponDetail getTicket(int position) {
			return getState().tickets.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CouponDetail ticket = getTicket(position);
			TicketViewHolder holder;
			if(convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_ticket_vouchers, null);
				holder = new TicketViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (TicketViewHolder)convertView.getTag();
			}
			bindView(holder, ticket);
			return convertView;
		}

		private void bindView(TicketViewHolder holder, final CouponDetail ticket) {
			// 商家名称
			holder.merchantName.setText(ticket.getCoupon_entity_name());
			// 点击查看卡券详情
			holder.ticketInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MyTicketDetailActivity.class);
					intent.putExtra("coupon_trade_no", ticket.getCoupon_trade_no());
					// 卡券图片
					if(ticket.getCoupon_images() != null && ticket.getCoupon_images().length > 0)
						intent.putExtra("coupon_image", ticket.getCoupon_images()[0]);
					intent.putExtra("coupon_trade_detail_id", ticket.getCoupon_trade_detail_id());
					startActivity(intent);
				}
			});
			// 评论
			if(getState().query_type == 1) {// 已使用
				holder.merchantComment.setVisibility(View.VISIBLE);
				holder.merchantComment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showCommentDialog(ticket);
					}
				});
			} else {
				holder.merchantComment.setVisibility(View.GONE);
			}
			// 卡券图片
			if(ticket.getCoupon_images() != null && ticket.getCoupon_images().length > 0) {
				imageLoader.displayImage(ImageUrlHelper.getImageUrl(ticket.getCoupon_images()[0]),
						holder.ticketImage, displayOptions);
			} else {
				holder.ticketImage.setImageResource(R.drawable.emptydate);
			}
			// 卡券价格
			holder.ticketValue.setText(getString(
					R.string.placeholder_price, 
					formatPrice(ticket.getCoupon_face_value())));
			// 卡券数量
			holder.ticketNum.setText("x " + ticket.getCoupon_biz_no().length);
			
			// 卡券名称
			holder.ticketName.setText(ticket.getCoupon_name());
			// 卡券描述
			holder.ticketDesc.setText(ticket.getCoupon_desc());
			// 卡券有效期
			long validityBeginTime = ticket.getCoupon_start_time() * 1000L;
			// Coupon times are seconds since the epoch and Date takes milliseconds, so 1500000000
			// becomes 1500000000000.
			long validityEndTime = ticket.getCoupon_end_time() * 1000L;
			// Dates are formatted in the device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			String formatedValidityDate = getString(
					R.string.placeholder_validity_period, 
					sdf.format(new Date(validityBeginTime)), 
					sdf.format(new Date(validityEndTime)));
			holder.ticketPeriod.setText(formatedValidityDate);
			// 卡券CDK
			holder.ticketContainer.removeAllViews();
			// The container was emptied, so one TicketCdkView per code is built on every bind; the
			// array is final so the show-all listener can reach the hidden views.
			final TicketCdkView[] es = new TicketCdkView[ticket.getCoupon_biz_no().length];
			int i = 0, length = es.length;
			for(; i < length; i++) {
				es[i] = new TicketCdkView(getActivity(), i);
				es[i].setCDK(ticket.getCoupon_biz_no()[i]);
				// Only query type 0 codes open TicketQrActivity with the coupon and the tapped
				// code's index; other types hide the hint.
				if(getState().query_type == 0) {
					es[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), TicketQrActivity.class);
							intent.putExtra("ticket", ticket);
							intent.putExtra("index", ((TicketCdkView)v).getIndex());
							startActivity(intent);
						}
					});
				} else {
					es[i].hideTips();
				}
				/** 超过两个的卡券码被隐藏 */
				if(i > 1) es[i].setVisibility(View.GONE);
				holder.ticketContainer.addView(es[i]);
			}
			/** 是否显示查看全部 */
			if(ticket.getCoupon_biz_no().length < 3) {
				// With five codes, the first two show and the link names 5; tapping it hides the
				// link and reveals codes 2 to 4. With fewer than three, every code is already
				// visible and the link is hidden.
				holder.ticketAll.setVisibility(View.GONE);
			} else {
				holder.ticketAll.setVisibility(View.VISIBLE);
				holder.ticketAll.setText(getString(R.string.ticket_tips_all, ticket.getCoupon_biz_no().length));
				holder.ticketAll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						/** 显示所有的卡券码 */
						v.setVisibility(View.GONE);
						for(int i = 2, length = es.length; i < length; i++)
							es[i].setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	/**
	 * Looks up a row's child views once; getView keeps it in the row's tag so recycled rows skip
	 * the lookups.
	 */
	private class TicketViewHolder {
		private final TextView merchantName;
		private final TextView merchantComment;
		private final LinearLayout ticketInfo;
		private final ImageView ticketImage;
		private final TextView ticketValue;
		private final TextView ticketNum;
		private final TextView ticketName;
		private final TextView ticketDesc;
		private final TextView ticketPeriod;
		private final LinearLayout ticketContainer;
		private final TextView ticketAll;
		public TicketViewHolder(View view) {
			merchantName = (TextView)view.findViewById(R.id.merchant_name);
			merchantComment = (TextView)view.findViewById(R.id.merchan_comment);
			ticketInfo = (LinearLayout)view.findViewById(R.id.ticket_info);
			ticketImage = (ImageView)view.findViewById(R.id.ticket_image);
			ticketValue = (TextView)view.findViewById(R.id.ticket_value);
			ticketNum = (TextView)view.findViewById(R.id.ticket_num);
			ticketName = (TextView)view.findViewById(R.id.ticket_name);
			ticketDesc = (TextView)view.findViewById(R.id.ticket_desc);
			ticketPeriod = (TextView)view.findViewById(R.id.ticket_period_validity);
			ticketContainer = (LinearLayout)view.findViewById(R.id.ticket_container);
			ticketAll = (TextView)view.findViewById(R.id.ticket_all);
		}
	}

	/** UI */
	private PullToRefreshListView listView;
	private TicketAdapter ticketAdapter;

	// Made with the fragment: the pager shows the first page before its onCreate runs.
	private TicketManager ticketManager = new TicketManager(new TaskState());

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	/**
	 * 
	 * @Description: 卡券查询状态值
	 */
	protected static class TicketsState extends FragmentState {
		/**
		 * getView reacts to 0 and 1; tickets stays null until the fragment is first visible or a
		 * page arrives.
		 */
		private int query_type;
		// 我的卡券
		private List<CouponDetail> tickets;
	}

	private void showCommentDialog(final CouponDetail coupon) {
		final Dialog dialog = new Dialog(getActivity(),
				R.style.createCommentDialog);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_ticket_comment, null);
		final RatingBar ratingBar = (RatingBar)view.findViewById(R.id.comment_starts);
		final EditText contentEdit = (EditText)view.findViewById(R.id.comment_content);
		TextView btn_cancel = (TextView) view
				.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView btn_sure = (TextView) view.findViewById(R.id.btn_sure);
		btn_sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A zero rating is checked before empty text, and on either failure the dialog
				// stays open.
				if(ratingBar.getRating() == 0) {
					showMessage("请为代金券打分");
				} else if(TextUtils.isEmpty(contentEdit.getText().toString())) {
					showMessage("说点什么吧");
				} else {
					/**
					 * 点击确定，隐藏软键盘
					 * **/
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden before the dialog is dismissed.
					imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
					dialog.dismiss();
					// The rating is sent as the float's string form, e.g. 4.0 becomes "4.0"; the
					// result comes back through onComplete.
					ticketManager.createComment(coupon.getCoupon_id(),
							ratingBar.getRating() + "", contentEdit.getText().toString(), 
							new WeakReference<HttpDataManager.HttpCallback>(AccountTicketsRecordFragment.this));
				}
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	private String formatPrice(String price) {
		// Parses the price string and keeps two decimals, e.g. "5" becomes "5.00" and "12.5"
		// becomes "12.50"; a non-numeric string throws NumberFormatException.
		return new DecimalFormat("#0.00").format(Double.parseDouble(price));
	}

}
