/*
 * Shows a merchant's pre-order products in a pull-to-refresh list. Pages are loaded through
 * BookManager, and the merchant can copy, stop, edit or delete a product. In test mode the same
 * list instead shows customer-style rows with a countdown refreshed every second. The product list
 * lives in ReserveData, which both the adapter and the countdown read, and its size is the paging
 * offset of each query. Server replies arrive in onComplete or onError keyed by action name
 * ("query_book", "stop_book", "delete_book"); a RESULT_OK from the create screen clears the list
 * and reloads it from the start.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.BookManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.catalog.ProductInfo;
import com.wn.customer.R;
import customer.response3.ProductIdResponse;
import customer.response3.ProductListResponse;
import customer.task.TaskState;
import customer.state.ImageUrlHelper;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MerchantBookListActivity extends BaseActivity implements
		HttpDataManager.HttpCallback,
		PullToRefreshBase.OnRefreshListener2 {

	/**
	 * Shared by every instance; onDestroy removes countdownTask from it, which ends the task's
	 * one-second self-rescheduling.
	 */
	private static Handler uiHandler = new Handler();
	/**
	 * State kept in the object returned by getPersistence; createPersistence supplies its initial
	 * values.
	 */
	protected static class ReserveData extends ActivityPersistence{
		private List<ProductInfo> mReserveGoodses ;
		/**
		 * Read from the "entity_id" intent extra, 0 when absent, and sent with every product
		 * query.
		 */
		private int entity_id ;

	}
	private PullToRefreshListView	refreshList;
	private ReserveAdapter			adapter;
	private BookManager 			bookManager;
	private ImageLoader			imageLoader;
	private DisplayImageOptions 			imageOptions;
	private int						offset = 0;
	private boolean pendingLoad;
	/**
	 * Pattern with dots, used only for the end date in merchant rows.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
	/**
	 * The cast holds because createPersistence returns a ReserveData.
	 */
	public ReserveData getReserveData() {
		return (ReserveData) getPersistence();
	}

	@Override
	protected ActivityPersistence createPersistence() {
		ReserveData data = new ReserveData();
		// Starting empty makes the first query's offset 0 and the adapter's count 0.
		data.mReserveGoodses = new ArrayList<>();
		return data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_book_list);
		setTitle("预订商品");
		bookManager = new BookManager(new TaskState());
		imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate)
				.showImageForEmptyUri(R.drawable.emptydate)
				.cacheInMemory(true).cacheOnDisk(true).build();
		//entity的id，外部传入
		getReserveData().entity_id = getIntent().getIntExtra("entity_id",0);

		// Both pull directions are enabled; each lands in one of the two callbacks onPullDownToRefresh and onPullUpToRefresh below.
		refreshList = (PullToRefreshListView) findViewById(R.id.reserve_list);
		refreshList.setMode(PullToRefreshBase.Mode.BOTH);
		// ALWAYS_SCROLL lets the list move on data changes; onComplete then scrolls explicitly to
		// the row it cares about.
		refreshList.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		refreshList.setOnRefreshListener(this);
		adapter = new ReserveAdapter();
		refreshList.setAdapter(adapter);
		refreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only test mode opens the customer product detail screen, by explicit component
                // name; position is reduced by one because list row 0 is a header, as the
                // countdown also assumes.
                if (WNBaseApplication.getInstance().isTestMode()) {
                    Intent i = new Intent();
                    ComponentName cn = new ComponentName("com.wn.customer", "com.wn.customer.activities.CoustomerProductDetailsActivity");
                    i.setComponent(cn);
                    // The product id string is parsed to int; a non-numeric id makes
                    // Integer.parseInt throw NumberFormatException.
                    i.putExtra("product_id", Integer.parseInt(getReserveData().mReserveGoodses.get(position - 1).getProduct_id()));
                    startActivity(i);
                }
			}
		});

        // The per-second countdown starts only in test mode.
        if (WNBaseApplication.getInstance().isTestMode()) {
            startCountdown();
        }
		// Requests the first page; the list is still empty, so the offset is 0.
		requestReserveList();

	}

	// ----------- From Activity Callback
	// Lifecycle------------//

	@Override
	public void onStart() {
		super.onStart();
		Log.d("MerchantReserveListActivity", "Activity on start");
		if (getReserveData().mReserveGoodses == null) {
			offset = 0;
			pendingLoad = true;
			requestReserveList();
		}
	}

	// ----------- Process Data ------------//
	private void requestReserveList() {
		// Passing the current list size as the offset fetches only the rows after those already
		// shown, e.g. with 20 loaded the next page starts at 20; the reply comes back as action
		// "query_book".
		bookManager.queryProducts(getReserveData().entity_id,getReserveData().mReserveGoodses.size(),
				new WeakReference<HttpCallback>(this));
	}

	// ----------- From HttpCallback ------------//
	@Override
	public void onStart2(String action) {

	}

	@Override
	public void onError(String action, int errorCode) {
		// Only "query_book" stops the refresh spinner here; stop and delete failures are just
		// logged.
		Log.e("MerchantReserveListActivity", getString(R.string.server_error) + ", " + action + "  code:" + errorCode);
		if (action.equalsIgnoreCase("query_book")) {
			refreshList.onRefreshComplete();
		}
	}

	@Override
	public void onComplete(String action, Boolean success, String message,
						   Object result) {

		// Every "query_book" reply ends the refresh animation, whether it succeeded or not.
		if (action.equalsIgnoreCase("query_book")) {
			refreshList.onRefreshComplete();
			if (!success) {
				// A server message is preferred; the fixed text is used only when it is null or
				// empty.
				String msg = TextUtils.isEmpty(message) ? "获取预订列表失败" : message;
				showToast(msg);
			} else {
				ProductListResponse dResult = (ProductListResponse) result;
				if (dResult.product != null && dResult.product.length > 0) {
					// oldcount is the index of the first new row, e.g. 10 rows plus 5 returned
					// gives 15 rows and a scroll to position 10; an empty reply leaves the list
					// unchanged.
					int oldcount = getReserveData().mReserveGoodses.size();
					Collections.addAll(getReserveData().mReserveGoodses, dResult.product);
					adapter.notifyDataSetChanged();
					refreshList.scrollToPosition(oldcount);
				}
			}
		}
		if (action.equalsIgnoreCase("stop_book")) {
			if (!success) {
				String msg = TextUtils.isEmpty(message) ? "停止预订失败" : message;
				showToast(msg);
			} else {
				// A successful stop is applied in place instead of refetching: each product with
				// the returned id gets status "2", the value getView treats as stopped.
				ProductIdResponse dResult = (ProductIdResponse) result;
				int oldcount = getReserveData().mReserveGoodses.size();
				for(int i = 0; i < oldcount; i ++){
					ProductInfo product = getReserveData().mReserveGoodses.get(i);
					if(product.getProduct_id().equals(dResult.product_id)){
						// With status "2", getView labels the stop button "修改" and shows the
						// delete button.
						product.setProduct_status("2");
						adapter.notifyDataSetChanged();
						refreshList.scrollToPosition(i);
					}
				}
			}
		}
		if (action.equalsIgnoreCase("delete_book")) {
			if (!success) {
				String msg = TextUtils.isEmpty(message) ? "删除预订失败" : message;
				showToast(msg);
			} else {
				// The iterator's remove lets matching products be dropped during the traversal
				// without a ConcurrentModificationException.
				ProductIdResponse dResult = (ProductIdResponse) result;
				int i = 0;
				for(Iterator<ProductInfo> iterator = getReserveData().mReserveGoodses.iterator(); iterator.hasNext();){
					ProductInfo product = iterator.next();
					if(product.getProduct_id().equals(dResult.product_id)){
						iterator.remove();
						adapter.notifyDataSetChanged();
						// Scrolls to the row before the removed one, or to row 0 when the first
						// row went.
						refreshList.scrollToPosition(i>0?i-1:0);
					}
					i++;
				}
			}
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Clearing resets the offset to 0, so this reloads from the first page. Calling onPullUpToRefresh instead
		// only appends the next page.
		getReserveData().mReserveGoodses.clear();
		adapter.notifyDataSetChanged();
		requestReserveList();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Appends the next page, with the current list size as the offset.
		requestReserveList();
	}
	// 自定义item部分的adapter
	private class ReserveAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getProduct(position);
		}

		@Override
		public int getCount() {
			return getReserveData().mReserveGoodses.size();
		}

		/**
		 * Reads straight from the shared list, so positions must be below getCount.
		 */
		public ProductInfo getProduct(int position) {
			return getReserveData().mReserveGoodses.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id; no stable ids are offered.
			return position;
		}

		/**
		 * The inflated layout and the holder's fields are both chosen by isTestMode, so a recycled
		 * view's tag always holds a holder built for the same mode.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ProductInfo product = getProduct(position);
			ReserveViewHolder holder;
			if (convertView == null) {
                if (WNBaseApplication.getInstance().isTestMode()) {
                    convertView = LayoutInflater.from(MerchantBookListActivity.this).inflate(R.layout.customer_book_product_item, null);
                } else {
                    convertView = LayoutInflater.from(MerchantBookListActivity.this).inflate(R.layout.item_lv_book_list, null);
                }
				holder = new ReserveViewHolder(convertView);
				convertView.setTag(holder);
			} else
				holder = (ReserveViewHolder) convertView.getTag();

            if (WNBaseApplication.getInstance().isTestMode()) {
                holder.itemTitle.setText(product.getProduct_name());
                // Receive start and end times are shown as a "start-end" pair, concatenated as
                // they are stored.
                holder.deliverTime.setText("配送时间：" + product.getProduct_receive_start_time() + "-" + product.getProduct_receive_end_time());
                holder.buyPrice.setText("￥" + product.getProduct_price());
                // A shipping flag of 1 shows the delivery tag and charge; any other value hides
                // the tag and shows free delivery. Both branches set visibility because rows are
                // recycled.
                if (com.wn.wnbase.util.NumberUtils.toInt(product.getProduct_is_shipping()) == 1) {
                    holder.deliveryTag.setVisibility(View.VISIBLE);
                    holder.deliveryTag.setImageResource(R.drawable.find_yuding_songhuo);
                    holder.deliverCharges.setText("配送费：￥" + product.getProduct_delivery_charge());
                } else {
                    holder.deliveryTag.setVisibility(View.GONE);
                    holder.deliverCharges.setText("配送费：免配送费");
                }

                if (product.getProduct_images() != null
                        && product.getProduct_images().length > 0) {
                    // Test rows turn the first image path into a full URL via ImageUrlHelper;
                    // merchant rows pass the path unchanged.
                    imageLoader.displayImage(
                            ImageUrlHelper.toFullUrl(product.getProduct_images()[0]),
                            holder.itemImage, imageOptions);
                } else {
                    holder.itemImage.setImageResource(R.drawable.emptydate);
                }
            } else {
                if (product.getProduct_images() == null
                        || product.getProduct_images().length == 0)
                    holder.reserveImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.emptydate));
                else
                    imageLoader.displayImage(product.getProduct_images()[0],
                            holder.reserveImage, imageOptions);
                holder.reserveName.setText(product.getProduct_name());
                holder.reserveDesc.setText(product.getProduct_desc());
                holder.reservePrice.setText(getString(
                        R.string.placeholder_price, product.getProduct_price()));
                // The end time is in seconds, so it is multiplied by 1000L to get milliseconds for
                // Date.
                String endTime = dateFormat.format(new Date(
                        com.wn.wnbase.util.NumberUtils.toLong(product.getProduct_end_time()) * 1000L));
                holder.endTime.setText(endTime + "结束预订");
                // Listeners are reassigned on every bind, so a recycled row acts on the product it
                // currently shows, captured as final.
                holder.copyButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MerchantBookListActivity.this, MerchantBookCreateActivity.class);
                        intent.putExtra("product", product);
                        startActivityForResult(intent, REQUEST_CREATE_ACTIVITY);
                    }
                });
                // Status 2 labels the button "修改" (edit); every other status shows "停售" (stop
                // selling).
                holder.stopButton.setText(com.wn.wnbase.util.NumberUtils.toInt(product.getProduct_status()) == 2 ? "修改" : "停售");
                holder.stopButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Status 1 asks for confirmation before stopping; status 2 opens the
                        // create screen with "update" set; other statuses ignore the click.
                        if (com.wn.wnbase.util.NumberUtils.toInt(product.getProduct_status()) == 1) {//正在在售
                            //弹出"确认停售"的dialog
                            showConfirmDialog(product, false);
                        } else if (com.wn.wnbase.util.NumberUtils.toInt(product.getProduct_status()) == 2) {// 停售转待售，进入修改页面
                            Intent intent = new Intent(MerchantBookListActivity.this, MerchantBookCreateActivity.class);
                            intent.putExtra("product", product);
                            intent.putExtra("update",true);
                            startActivityForResult(intent, REQUEST_CREATE_ACTIVITY);
                        }
                    }
                });
                //商户不能删除正在进行中或在售的预订活动
                if (com.wn.wnbase.util.NumberUtils.toInt(product.getProduct_status()) == 2) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }

                holder.deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //弹出"确认删除"dialog
                        showConfirmDialog(product, true);
                    }
                });
            }

			return convertView;
		}

		/**
		 * Builds a new dialog on each call; isDelete picks the texts and whether the confirm
		 * button calls deleteBook or stopBook, whose replies come back to onComplete as
		 * "delete_book" or "stop_book".
		 */
		private void showConfirmDialog(final ProductInfo product, final boolean isDelete) {
			final Dialog dialog = new Dialog(MerchantBookListActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.register_coupon_confirm_layout);
			TextView text_title = (TextView) dialog.findViewById(R.id.text_title);
			text_title.setText(isDelete ? "删除预订确认" : "停止预订确认");
			TextView text = (TextView) dialog.findViewById(R.id.text);
			text.setText(isDelete ? "确认要删除该预订商品?" : "确认要停售该预订商品?");
			TextView button1 = (TextView) dialog.findViewById(R.id.button1);
			button1.setText(getString(R.string.cancel));
			button1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			TextView button2 = (TextView) dialog.findViewById(R.id.button2);
			button2.setText(getString(R.string.confirm));
			button2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 确认停售/删除预订商品
					if (isDelete) {
						bookManager.deleteBook(
								product.getProduct_id(),
								new WeakReference<HttpCallback>(
										MerchantBookListActivity.this));
					} else {
						bookManager.stopBook(
								product.getProduct_id(),
								new WeakReference<HttpCallback>(
										MerchantBookListActivity.this));
					}

					// The dialog closes as soon as the request is sent, without waiting for the
					// reply.
					dialog.dismiss();
				}
			});
			dialog.show();
		}

        /**
         * Only the fields of the current mode are looked up; the other mode's fields stay null.
         */
        public class ReserveViewHolder {

            public TextView itemTitle;
			public TextView buyPrice;
            public ImageView deliveryTag;
            public TextView deliverTime;
            public TextView deliverCharges;
            public ImageView itemImage;

            public LinearLayout buttonLayout;
            public ImageView reserveImage;
            public TextView reserveName;
            public TextView reserveDesc;
            public TextView reservePrice;
            public TextView endTime;
            public Button copyButton;
            public Button stopButton;
            public Button deleteButton;

            public ReserveViewHolder(View view) {
                if (WNBaseApplication.getInstance().isTestMode()) {
                    this.itemImage = (ImageView)view.findViewById(R.id.item_image);
                    this.itemTitle = (TextView)view.findViewById(R.id.item_title);
                    this.buyPrice = (TextView)view.findViewById(R.id.product_buy_price);
                    this.deliveryTag = (ImageView)view.findViewById(R.id.delivery_tag);
                    // The delivery tag starts hidden; getView shows it again for products with a
                    // shipping flag of 1.
                    deliveryTag.setVisibility(View.GONE);
                    this.deliverTime = (TextView)view.findViewById(R.id.deliver_time);
                    this.deliverCharges = (TextView)view.findViewById(R.id.deliver_charges);
                } else {
                    this.buttonLayout = (LinearLayout) view.findViewById(R.id.all_button);
                    this.reserveImage = (ImageView) view.findViewById(R.id.reserve_image);
                    this.reserveName = (TextView) view.findViewById(R.id.reserve_name);
                    this.reserveDesc = (TextView) view.findViewById(R.id.reserve_desc);
                    this.reservePrice = (TextView) view.findViewById(R.id.reserve_price);
                    this.endTime = (TextView) view.findViewById(R.id.end_time);
                    this.copyButton = (Button) view.findViewById(R.id.copy_book);
                    this.stopButton = (Button) view.findViewById(R.id.stop_book);
                    this.deleteButton = (Button) view.findViewById(R.id.delete_book);
                }
			}
		}
	}

	/**
	 * The add item is inflated only outside test mode; returning true always lets the menu
	 * display.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 测试模式中不能发起预订
        if (!WNBaseApplication.getInstance().isTestMode()) {
            getMenuInflater().inflate(R.menu.menu_add, menu);
        }
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		// 发起预定按钮
		if (id == R.id.action_add) {
			Intent intent = new Intent(this,MerchantBookCreateActivity.class);
			startActivityForResult(intent, REQUEST_CREATE_ACTIVITY);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	private static final int REQUEST_CREATE_ACTIVITY			= 1000;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result from creating, copying or editing clears the list and reloads it from
		// offset 0, so it reflects the server again.
		if (resultCode == RESULT_OK
				&& (requestCode == REQUEST_CREATE_ACTIVITY)) {
			getReserveData().mReserveGoodses.clear();
			adapter.notifyDataSetChanged();
			requestReserveList();
		}
	}

	/**
	 * Turns an "H:mm" string into epoch milliseconds for that time today, with seconds set to 0,
	 * or tomorrow when isNextDay is set; e.g. "08:30" gives today at 08:30:00. Empty input returns
	 * 0, and a string without a colon throws.
	 */
	private long timeToMillis(String time, boolean isNextDay) {
		long millis = 0;
		int year, month, day, hour, minute;
		if (!TextUtils.isEmpty(time)) {
			Calendar cal = Calendar.getInstance();
			String[] t = time.split(":");
			hour = Integer.parseInt(t[0]);
			minute = Integer.parseInt(t[1]);
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DATE);
			if (isNextDay) {
				// Calendar is lenient by default, so a day past the month's end rolls into the
				// next month.
				day += 1;//明天
			}
			cal.set(year, month, day, hour, minute, 0);
			millis = cal.getTimeInMillis();
		}
		return millis;
	}

	//计时格式改变
	private String formatDuration(long duration) {
		// Example: 3,725,000 ms gives 1 h, 2 min, 5 s, formatted "01:02:05"; hours do not wrap at
		// 24, so 90,000,000 ms gives "25:00:00".
		long hor = duration / (1000 * 60 * 60); // 时
		long min = (duration / (1000 * 60)) % 60; // 分
		long sec = (duration / 1000) % 60; // 秒
		String durationString = ((hor < 10) ? "0" + hor : hor) + ":"
				+ ((min < 10) ? "0" + min : min) + ":"
				+ ((sec < 10) ? "0" + sec : sec);
		return durationString;
	}


	/**
	 * On each run, computes a countdown text for every product, writes it to that product's row if
	 * it is on screen, then reposts itself one second later until onDestroy removes it.
	 */
	private Runnable countdownTask = new Runnable() {

		@Override
		public void run() {
			for (int i = 0; i < getReserveData().mReserveGoodses.size(); i++) {
				ListView listView = refreshList.getRefreshableView();
				//列表第一项是headerview，所以加一
				View ui = listView.getChildAt(i + 1 - listView.getFirstVisiblePosition());//item对应view
				String s = "";

				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				// Start and end times are seconds since the epoch and are scaled to milliseconds;
				// the book start and end strings are a daily "HH:mm" booking window.
				long morStartMillis = com.wn.wnbase.util.NumberUtils.toLong(getReserveData().mReserveGoodses.get(i).getProduct_start_time()) * 1000;
				long endMillis = com.wn.wnbase.util.NumberUtils.toLong(getReserveData().mReserveGoodses.get(i).getProduct_end_time()) * 1000;
				String strStart = getReserveData().mReserveGoodses.get(i).getProduct_book_start_time();
				String strEnd = getReserveData().mReserveGoodses.get(i).getProduct_book_end_time();
				long bstart, bend, now;
				boolean isNextDay;

				now = new Date().getTime();
				bstart = timeToMillis(strStart, false);
				bend = timeToMillis(strEnd, false);
				// Dates are compared as "yyyy-MM-dd" strings, so equality means the same calendar
				// day; isNextDay is true when today is the product's end date.
				isNextDay = df.format(new Date()).compareTo(df.format(new Date(endMillis))) == 0 ? true : false;
				// Comparing "HH:mm" strings as text follows clock order only for zero-padded
				// values; "22:00" > "02:00" marks a window that crosses midnight.
				if (df.format(new Date()).compareTo(df.format(new Date(morStartMillis))) == 0) { // 如果是第一天
					if (now < bstart) {
						s = "距离预订开始 " + formatDuration(bstart - now);
					} else if (strStart.compareTo(strEnd) > 0) { // 预订时段跨天
						// On the end date the countdown target is capped at 23:59 today; on other
						// days it is tomorrow at strEnd. E.g. window 22:00–02:00 at 23:00 counts
						// about "03:00:00".
						long preordertimeend = timeToMillis(isNextDay ? "23:59" : strEnd, isNextDay ? false : true);
						s = "距离预订结束 " + formatDuration(preordertimeend - now);
					} else if (bstart < now && now < bend) {
						s = "距离预订结束 " + formatDuration(bend - now);
					} else {
						// On the end date, once today's window has passed, s stays empty and the
						// row's text is cleared.
						if (!isNextDay) {
							long startime = timeToMillis(strStart, true);
							s = "距离预订开始 " + formatDuration(startime - now);
						}
					}
				} else {// 非第一天
					// After the first day, an overnight window runs from the previous evening
					// until bend this morning; between bend and bstart the countdown targets the
					// next start.
					if (strStart.compareTo(strEnd) > 0) { // 预订时段跨天
						if (now < bend) {
							s = "距离预订结束 " + formatDuration(bend - now);
						} else if (bend < now && now < bstart) {
							s = "距离预订开始 " + formatDuration(bstart - now);
						} else {
							long preordertimeend = timeToMillis(isNextDay ? "23:59" : strEnd, isNextDay ? false : true);
							s = "距离预订结束 " + formatDuration(preordertimeend - now);
						}
					} else {
						if (now < bstart) {
							s = "距离预订开始 " + formatDuration(bstart - now);
						} else if (bstart < now && now < bend) {
							s = "距离预订结束 " + formatDuration(bend - now);
						} else {
							// Once today's window has passed, the end date shows the activity as
							// over; any other day counts down to tomorrow's start.
							if (isNextDay) {
								s = "预订活动已结束";
							} else {
								long preordertimeend = timeToMillis(strStart, true);
								s = "距离预订开始 " + formatDuration(preordertimeend - now);
							}
						}
					}
				}
				// Rows that are scrolled off screen give null and are skipped, as are layouts
				// without product_end_time.
				if (ui != null) {
					TextView item_countdown = (TextView) ui.findViewById(R.id.product_end_time);
					if (item_countdown != null)
						item_countdown.setText(s);
				}

			}
			// Reposting makes the task repeat every second.
			uiHandler.postDelayed(countdownTask, 1 * 1000);
		}
	};

	private void startCountdown() {
		uiHandler.post(countdownTask);
	}

	@Override
	public void onDestroy() {
		if (uiHandler != null) {
			// Removing the pending task stops the loop, which would otherwise keep running on the
			// shared handler after the activity is gone.
			uiHandler.removeCallbacks(countdownTask);
		}
		super.onDestroy();
	}
}
