/*
 * Shows up to five seckill commodities in a grid with live countdowns. requestSeckill asks
 * FindOutManager for nearby items, skipping request times no newer than the last, and onComplete
 * binds the result into a SeckillGridAdapter. Binding also wires click events onto the app bus and
 * starts a Handler-driven task that runs once a second. That task works out whether each item is
 * before, during or after its purchase window from HH:mm times for today, and updates the timer in
 * each visible cell. Attaching to and detaching from the window start and stop the task.
 */
package com.wn.customer.widgets;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.customer.R;
import com.wn.customer.fragments.homepage.SeckillGridAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.FindOutManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.TimeUtil;
import com.wn.wnbase.widgets.ExpandableHeightGridView;

import customer.catalog.SeckillCommoditiesResult;
import customer.catalog.SeckillCommodity2;
import customer.namevalue.NameValue;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class WNSeckillView extends RelativeLayout implements HttpDataManager.HttpCallback {

	// 秒杀子项
	private SeckillCommodity2[] seckillItems;

	/**
	 * The adapter is replaced on every successful bind.
	 */
	private SeckillGridAdapter adapter;
	private ExpandableHeightGridView gridView;

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Holds the newest request time already sent. It starts at 0 and is reset to 0 on error.
	 */
	private long lastRequestTime;
	/**
	 * Must be set before the countdown can run. startCountdown and stopCountdown do nothing while
	 * it is null.
	 */
	private Handler handler;

	public WNSeckillView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout is inflated with this view as parent and attached at once, and the grid is
		// taken from it.
		gridView = (ExpandableHeightGridView) inflater.inflate(
				R.layout.layout_seckill_item_view, this, true).findViewById(
				R.id.seckill_grid_view);
		// Expanded mode is set so the grid can show all its rows rather than scrolling on its own.
		gridView.setExpanded(true);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void requestSeckill(FindOutManager dataSource, long requestTime,
			String event, double latitude, double longitude, String city_id) {
		// If the last time was 100, a call with 100 or less is skipped and a call with 101 is
		// sent. After an error the value is 0, so any positive time goes through.
		if (this.lastRequestTime < requestTime) {
			this.lastRequestTime = requestTime;
			// The parameter called city_id receives whatever the holder passed as extra data. The
			// parameter called event is not used at all.
			dataSource.findNearbySecondKillCommodityV2(0, latitude, longitude,
					city_id, false, new WeakReference<HttpDataManager.HttpCallback>(this));
		}
	}

	@Override
	public void onStart2(String event) {
		// do nothing now
	}

	@Override
	public void onComplete(String event, Boolean success, String log,
			Object response) {
		// Only a successful response for this event name is bound. Failures reported here leave
		// lastRequestTime unchanged.
		if (event.equalsIgnoreCase("find_nearby_second_kill_commodity_v2")
				&& success) {
			SeckillCommoditiesResult res = (SeckillCommoditiesResult) response;
			bindSeckillData(res);
		}
	}

	@Override
	public void onError(String event, int error_code) {
		// Clearing the time lets the next request with any positive time retry.
		this.lastRequestTime = 0;
	}

	private void bindSeckillData(SeckillCommoditiesResult res) {
		int maxITem = 5;

		// count is the smaller of 5 and the entity count: 8 entities give 5, and 3 give 3.
		int count = maxITem;
		if (maxITem > res.getEntities().length) {
			count = res.getEntities().length;
		}

		// 子项数量
		seckillItems = new SeckillCommodity2[count];
		for (int i = 0; i < count; i++) {
			seckillItems[i] = res.getEntities()[i];
		}

		// 实例化适配器
		adapter = new SeckillGridAdapter(context, seckillItems, false);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 opens the category view. The other positions are shifted down by one
				// to index seckillItems, so position 1 maps to item 0.
				if (position == 0) {
					NameValue nv = new NameValue("爆款秒杀",
							"entity_category/0");
					WNBaseApplication.getBus().post(nv);
				} else {
					position = position - 1;
					SeckillCommodity2 item = seckillItems[position];
					NameValue nv = new NameValue("爆款秒杀",
							"seckill/" + item.getSeckill_comm_id());
					WNBaseApplication.getBus().post(nv);
				}
			}
		});

		// The countdown restarts right after new data is bound, so the timers use the new items.
		startCountdown();
	}

	/**
	 * 开始倒计时
	 */
	public void startCountdown() {
		// Removing any queued task before posting keeps a single one-second chain running, even
		// when this is called repeatedly.
		stopCountdown();
		if (handler != null) {
			handler.post(refreshTask);
		}
	}

	/**
	 * 停止倒计时
	 */
	private void stopCountdown() {
		if (handler != null) {
			handler.removeCallbacks(refreshTask);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The countdown is only restarted on attach once data has been bound.
		if (seckillItems != null) {
			startCountdown();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stopping before the detach ends the repeating task, so it no longer runs for a view that
		// is off screen.
		stopCountdown();
		super.onDetachedFromWindow();
	}

	private Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			// The array is read into a local once, so a new bind in the middle of a pass does not
			// change the items being walked.
			SeckillCommodity2[] items = seckillItems;
			if (items != null && gridView != null) {
				for (int i = 0; i < items.length; i++) {
					SeckillCommodity2 item = items[i];
					long currentTimeMillis = DateUtil.toMillis(new Date());
					long startTimeMillis = parseTimeMillis(
							item.getSeckill_comm_purchase_start_time(), false);
					long endTimeMillis = parseTimeMillis(
							item.getSeckill_comm_purchase_end_time(), false);
					// The state is 0 before the start, 2 after the end and 1 otherwise. An empty
					// start time parses to 0 and an empty end time also gives 0, so that item
					// counts as ended (state 2).
					if (currentTimeMillis < startTimeMillis) {
						item.setProcessState(0);
					} else if (currentTimeMillis > endTimeMillis) {
						item.setProcessState(2);
					} else {
						item.setProcessState(1);
					}

					// The child index is shifted by one, in line with the click mapping, and by
					// the first visible position, so cells that are scrolled off come back null
					// and are skipped.
					View view = gridView.getChildAt(i + 1
							- gridView.getFirstVisiblePosition());
					if (view != null) {
						LinearLayout timerPanel = (LinearLayout) view
								.findViewById(R.id.product_time_panel);
						TextView timerHint = (TextView) view
								.findViewById(R.id.product_time_hint);
						TextView timerView = (TextView) view
								.findViewById(R.id.product_time_label);
						if (timerPanel != null) {
							timerPanel.setVisibility(View.VISIBLE);
							switch (item.getProcessState()) {
							case 0: // 未开始
								timerHint.setText("距开始:");
								int[] st = TimeUtil.splitTimeDiff(currentTimeMillis,
										startTimeMillis);
								// Elements 1 to 3 of the split difference are printed as two-digit
								// fields separated by colons.
								timerView.setText(String.format("%02d:%02d:%02d",
										st[1], st[2], st[3]));
								break;
							case 1: // 进行中
								timerHint.setText("距结束:");
								int[] et = TimeUtil.splitTimeDiff(currentTimeMillis,
										endTimeMillis);
								timerView.setText(String.format("%02d:%02d:%02d",
										et[1], et[2], et[3]));
								break;
							case 2: // 已结束
								// Ended items hide their timer but keep its space.
								timerPanel.setVisibility(View.INVISIBLE);
								break;
							}
						}
					}
				}
			}

			// 无论是否有view在显示，都继续计时
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * 时间转换成millis
	 * 
	 * @param time
	 *            HH:mm形式
	 * @return long
	 */
	private long parseTimeMillis(String time, boolean isNextDay) {
		// An empty or null time gives 0, which is earlier than any current time.
		if (TextUtils.isEmpty(time)) {
			return 0;
		} else {
			// Starts from now, so the result is the given hour and minute on today's date. Seconds
			// are set to 0, and milliseconds are kept from the current time.
			Calendar toCalendar = Calendar.getInstance();

			String[] temp = time.split(":");
			int hour = Integer.parseInt(temp[0]);
			int secood = Integer.parseInt(temp[1]);
			// "14:30" becomes 14:30:00 today. With isNextDay the day of month is raised by one,
			// and Calendar rolls it over into the next month when needed. Every call here passes
			// false.
			toCalendar.set(toCalendar.get(Calendar.YEAR),
					toCalendar.get(Calendar.MONTH),
					isNextDay ? (toCalendar.get(Calendar.DAY_OF_MONTH) + 1)
							: toCalendar.get(Calendar.DAY_OF_MONTH), hour,
					secood, 0);

			return toCalendar.getTimeInMillis();
		}
	}

}
