/*
 * Shows one LatestItem, read from the fragment arguments, as either a public message card or a
 * seckill commodity card, and keeps a purchase-window countdown ticking. newInstance stores the
 * item in the arguments. onCreate builds the image options and posts the countdown runnable.
 * onCreateView reads the item into the category field, which the runnable also reads, and fills
 * whichever card matches the item's type. The runnable reposts itself on a static Handler every
 * second until onDestroy removes it.
 */
package com.wn.wnbase.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.NumberUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.customer.R;
import customer.latest.LatestItem;
import customer.parse.TextViewHelper;
import customer.state.ImageUrlHelper;

import java.util.Calendar;
import java.util.Date;

public class LatestFragment extends BaseFragment {
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private LatestItem category;
	/**
	 * Static, so every instance shares this Handler; each instance posts its own countdownRunnable
	 * field, so removeCallbacks in onDestroy clears only that instance's posts.
	 */
	private static Handler mainHandler = new Handler();

	/**
	 * The key "wnLatestCategory" must match the one onCreateView reads back, and the item travels
	 * as a Serializable.
	 */
	public static LatestFragment newInstance(final LatestItem category) {
		final LatestFragment linkListFragment = new LatestFragment();
		final Bundle bundle = new Bundle();
		bundle.putSerializable("wnLatestCategory", category);
		linkListFragment.setArguments(bundle);
		return linkListFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		// Corners are rounded by the tiny_corner_radius dimension, emptydate is shown while
		// loading and on failure, and images are cached in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true).cacheOnDisk(true).build();
		// Started before any view exists; the runnable skips the text update while getView() is
		// null.
		startCountdown();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Bundle bundle = getArguments();
		if (bundle != null) {
			// Fragments built through newInstance always carry this argument.
			category = (LatestItem) bundle.getSerializable("wnLatestCategory");
		}
		View linkView = inflater.inflate(R.layout.item_slider_message_view, container, false);

		LinearLayout re_public_message = (LinearLayout) linkView.findViewById(R.id.re_public_message);
		LinearLayout ll_seckill_commodity = (LinearLayout) linkView.findViewById(R.id.ll_seckill);

		// The type picks which card is visible; any type other than "public" or "seckill" leaves
		// both layouts as inflated and unfilled.
		if ("public".equals(category.getType())) {
			ll_seckill_commodity.setVisibility(View.GONE);
			re_public_message.setVisibility(View.VISIBLE);
			String imageUrl = "";
			ImageView message_image = (ImageView) linkView.findViewById(R.id.message_image);
			TextView message_title = (TextView) linkView.findViewById(R.id.message_title);
			TextView message_content = (TextView) linkView.findViewById(R.id.message_content);
			String messageContent = category.getPublicMessage().getContent();

			// Null or empty content falls back to the summary, and a still-null result is shown as
			// an empty string.
			if (messageContent == null || messageContent.equalsIgnoreCase("")) {
				messageContent = category.getPublicMessage().getSummary();
			}
			if (messageContent != null)
				message_content.setText(messageContent);
			else
				message_content.setText("");

			String filterTitle = category.getPublicMessage().getTitle();
			if (filterTitle != null)
				message_title.setText(filterTitle);
			else
				message_title.setText("");

			// Keeps only the first URL: counter becomes 2 after the first element, so the next
			// pass breaks; an empty list leaves imageUrl empty and the placeholder is used.
			int counter = 1;
			for (String url : category.getPublicMessage().getPublicImages()) {
				if (counter > 1)
					break;
				imageUrl = url;
				counter++;
			}

			if (!TextUtils.isEmpty(imageUrl)) {
				String imagePath = ImageUrlHelper.toFullUrl(imageUrl);
				ImageLoader.getInstance().displayImage(imagePath, message_image, displayOptions);
			} else {
				message_image.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
			}
		} else if ("seckill".equals(category.getType())) {
			re_public_message.setVisibility(View.GONE);
			ll_seckill_commodity.setVisibility(View.VISIBLE);

			ImageView imageView = (ImageView) linkView.findViewById(R.id.seckill_commodity_image);
			ImageView supportCoinImageView = (ImageView) linkView.findViewById(R.id.seckill_commodity_support_coin);
			supportCoinImageView.setVisibility(View.GONE);
			ImageView pickupWay = (ImageView) linkView.findViewById(R.id.seckill_commodity_pickup_way);
			TextView name = (TextView) linkView.findViewById(R.id.seckill_commodity_name);
			TextView commodityCurrentPrice = (TextView) linkView.findViewById(R.id.seckill_commodity_current_price);
			TextView commodityOldPrice = (TextView) linkView.findViewById(R.id.seckill_commodity_old_price);
			TextView commoditySold = (TextView) linkView.findViewById(R.id.seckill_commodity_sold);
			TextView commodityRemained = (TextView) linkView.findViewById(R.id.seckill_commodity_remained);
			String imageUrl = "";

			name.setText(category.getName());
			// The special seckill price is shown only when the commodity flag is "1" and the
			// account flag is "0"; any other pair shows present_price.
			if (category.getSeckill_comm_is_special_seckill().equals("1") && category.getAccount_has_special_seckill().equals("0")) {
				commodityCurrentPrice.setText("￥" + category.getSeckill_comm_special_seckill_price());
			} else {
				commodityCurrentPrice.setText("￥" + category.getPresent_price());
			}
			pickupWay.setVisibility(View.VISIBLE);
			// A positive delivery flag shows the delivery icon; otherwise INVISIBLE hides it but
			// keeps its layout space.
			if (NumberUtils.toInt(category.getIs_delivery()) > 0) {
				pickupWay.setImageResource(R.drawable.find_yuding_songhuo);
			} else {
				pickupWay.setVisibility(View.INVISIBLE);
			}
			commodityOldPrice.setText("￥" + category.getCost_price());
			TextViewHelper.strikeThrough(commodityOldPrice);
			commoditySold.setText("已售" + category.getPurchase_count());
			// Both counts are parsed as integers, so a non-numeric value throws
			// NumberFormatException; for example a total of "50" and purchases of "12" give "38"
			// in the remain string.
			int remaining = Integer.valueOf(category.getTotal_count()) - Integer.valueOf(category.getPurchase_count());
			String remain = String.valueOf(remaining);
			commodityRemained.setText(getString(R.string.findout_seckill_item_remain, remain));

			int counter = 1;
			for (String url : category.getImages()) {
				if (counter > 1)
					break;
				imageUrl = url;
				counter++;
			}
			if (!TextUtils.isEmpty(imageUrl)) {
				String imagePath = ImageUrlHelper.toFullUrl(imageUrl);
				ImageLoader.getInstance().displayImage(imagePath, imageView, displayOptions);
			} else {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
			}

			ll_seckill_commodity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Outside test mode a click does nothing; in test mode the commodity activity
					// is started by explicit package and class name with the id parsed to int.
					if (WNBaseApplication.getInstance().isTestMode()) {
						Intent intent = new Intent();
						intent.setComponent(new ComponentName("com.wn.customer", "com.wn.customer.activities.CustomerSeckillCommodityActivity"));
						intent.putExtra("seckill_commodity_id", Integer.parseInt(category.getId()));

						startActivity(intent);
					}
				}
			});
		}

		return linkView;
	}

	/**
	 * Turns an "HH:mm" string into epoch millis on today's date, or tomorrow's when nextDay is
	 * set, with seconds zeroed and milliseconds left at the current value; for example "09:30"
	 * gives today at 09:30:00. A null or empty string gives 0.
	 */
	private long parseTimeMillis(String timeString, boolean nextDay) {
		long timeMillis;
		if (TextUtils.isEmpty(timeString)) {
			timeMillis = 0;
		} else {
			Calendar calendar = Calendar.getInstance();

			String[] times = timeString.split(":");
			int hour = Integer.parseInt(times[0]);
			int minute = Integer.parseInt(times[1]);

			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					nextDay ? calendar.get(Calendar.DAY_OF_MONTH) + 1 : calendar.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
			timeMillis = calendar.getTimeInMillis();
		}
		return timeMillis;
	}

	/**
	 * Hours are not wrapped at 24; for example 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and
	 * 3725 % 60 = 5 seconds, printed as "01:02:05".
	 */
	private String formatCountdown(long timeInMillisecond) {
		long hours = (timeInMillisecond / (1000 * 60 * 60));
		long minutes = (timeInMillisecond / (1000 * 60)) % 60;
		long seconds = (timeInMillisecond / 1000) % 60;
		StringBuilder builder = new StringBuilder();
		builder.append(hours < 10 ? "0" + hours : hours);
		builder.append(":");
		builder.append(minutes < 10 ? "0" + minutes : minutes);
		builder.append(":");
		builder.append(seconds < 10 ? "0" + seconds : seconds);
		return builder.toString();
	}

	private void startCountdown() {
		mainHandler.post(countdownRunnable);
	}

	// Updates the countdown text once per second
	private Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			String startTime = category.getPurchase_start_time();
			String endTime = category.getPurchase_end_time();
			String countdownText;
			final long currentTime = (new Date()).getTime();
			final long startTimeMillis = parseTimeMillis(startTime, false);
			final long endTimeMillis = parseTimeMillis(endTime, false);
			// Before the start time it counts down to the start, strictly inside the window it
			// counts down to the end, and otherwise it shows the day-over text. An empty end time
			// parses to 0, so it always lands in the last branch.
			if (currentTime < startTimeMillis) {
				countdownText = "距开始 " + formatCountdown(startTimeMillis - currentTime);
			} else if (startTimeMillis < currentTime && currentTime < endTimeMillis) {
				countdownText = "距结束 " + formatCountdown(endTimeMillis - currentTime);
			} else {
				countdownText = "当日活动已结束";
			}
			// The view is null before onCreateView and after it is destroyed; the update is
			// skipped, but the rescheduling below still runs.
			TextView seckillTimeToBeginTextView = getView() != null
					? (TextView) getView().findViewById(R.id.seckill_commodity_timetobegin) : null;
			if (seckillTimeToBeginTextView != null) {
				seckillTimeToBeginTextView.setText(countdownText);
			}
			// The chain of posts continues until onDestroy removes it.
			mainHandler.postDelayed(countdownRunnable, 1000);
		}
	};

	@Override
	public void onDestroy() {
		if (mainHandler != null) {
			// Without this the static Handler would keep running this runnable, and holding this
			// fragment, after it is destroyed.
			mainHandler.removeCallbacks(countdownRunnable);
		}
		super.onDestroy();
	}
}
