/*
 * Shows one reservable service as a list row, with a label that counts down to when reservations
 * open or close and updates every second. newInstance stores the ProductInfo under
 * "wnReservation", and onCreateView reads it back and fills the image, title, price, home-service
 * tag and service hours. countdownTask, first posted in onCreate, re-posts itself each second on a
 * Handler shared by all instances. On each tick it looks the label up again from the current view.
 * onDestroy removes this instance's pending task so the loop stops.
 */
package com.wn.wnbase.fragments;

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

import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.application.WNBaseApplication;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.model.ProductInfo;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 预约服务列表item
 */
public class BookingFragment extends BaseFragment {
    private ProductInfo reservation;
    /**
     * Static, so one Handler serves every instance; each instance owns its countdownTask, which is
     * what onDestroy removes.
     */
    private static Handler uiHandler = new Handler();
    private LinearLayout paneLayout;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private Runnable countdownTask = new Runnable() {//每个一秒更新一次倒计时
        @Override
        public void run() {
            // Before onCreateView returns, or after the view is destroyed, getView is null, so the
            // tick is only rescheduled and nothing is computed.
            View root = getView();
            if(root == null){
                uiHandler.postDelayed(countdownTask,1000);
                return;
            }
            // Days are compared as yyyy-MM-dd strings; the fixed width makes lexicographic order
            // match calendar order.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Product dates are epoch seconds; multiplying by 1000 gives Date milliseconds.
            long product_start_time = Long.valueOf(reservation.getProduct_start_time()) * 1000;
            long product_end_time = Long.valueOf(reservation.getProduct_end_time()) * 1000;
            String book_start_time = reservation.getBooking_start_time();
            String book_end_time = reservation.getBooking_end_time();
            long now = new Date().getTime();
            // Today's open and close instants for the reservation window; an empty time yields 0.
            long start_milis = parseTimeOfDay(book_start_time,false);
            long end_milis = parseTimeOfDay(book_end_time,false);
            // True on the last day of the range, when a cross-midnight window is cut off at 23:59.
            boolean isEndDate = sdf.format(new Date()).compareTo(sdf.format(new Date(product_end_time)))==0;
            String text;

            // Today is the first day of the range.
            if(sdf.format(new Date()).compareTo(sdf.format(new Date(product_start_time)))==0) {
                // 和开始日期相同
                if(now < start_milis){
                    text = "距预约开始 "+formatCountdown(start_milis-now);
                }else if (book_start_time.compareTo(book_end_time)>0) {//结束时间小于开始时间，跨天
                    // At 22:00 in a 21:00–02:00 window on a non-final day, the target is
                    // tomorrow's 02:00, 4 hours away, shown as "04:00:00".
                    long milis = parseTimeOfDay(isEndDate?"23:59":book_end_time,isEndDate?false:true);
                    text = "距预约结束 "+formatCountdown(milis-now);
                }else if(start_milis<now && now<end_milis){
                    text = "距预约结束 "+formatCountdown(end_milis-now);
                }else if(isEndDate){
                    text = "预约活动已结束";
                }else{
                    //未来几天
                    long milis = parseTimeOfDay(book_start_time,true);
                    text = "距预约开始 "+formatCountdown(milis-now);
                }
            }else if(sdf.format(new Date()).compareTo(sdf.format(new Date(product_end_time)))>0) {
                text = "预约活动已结束";
            }else if(sdf.format(new Date()).compareTo(sdf.format(new Date(product_start_time)))<0) {
                // 还没到开始日期
                Calendar calendar = Calendar.getInstance();
                // Counts to the first day at the reservation start time; with an empty start time
                // the raw product start instant is used.
                calendar.setTimeInMillis(product_start_time);
                if(!TextUtils.isEmpty(book_start_time)) {
                    String[] times = book_start_time.split(":");
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(times[1]));
                    calendar.set(Calendar.SECOND, 0);
                }
                text = "距预约开始 "+formatCountdown(calendar.getTimeInMillis()-now);
            }else {
                // A middle or last day whose window crosses midnight.
                if (book_start_time.compareTo(book_end_time)>0) {//结束时间小于开始时间，跨天
                    // Still inside the window that opened the previous evening.
                    if(now<end_milis){
                        // 还没到结束时间
                        text = "距预约结束 "+formatCountdown(end_milis-now);
                    }else if(end_milis<now && now < start_milis){
                        // 介于结束和开始之间
                        text = "距预约开始 "+formatCountdown(start_milis-now);
                    }else{
                        // 已经超过开始时间
                        long milis = parseTimeOfDay(isEndDate?"23:59":book_end_time,isEndDate?false:true);
                        // After today's opening the window ends tomorrow, or at 23:59 on the last
                        // day.
                        text = "距预约结束 "+formatCountdown(milis-now);
                    }

                }else {
                    // A middle or last day with a window that opens and closes on the same day.
                    if(now<start_milis){
                        // 还没到开始时间
                        text = "距预约开始 "+formatCountdown(start_milis-now);
                    }else if(start_milis<now && now<end_milis){
                        // 已经过了开始时间
                        text = "距预约结束 "+formatCountdown(end_milis-now);
                    }else if(isEndDate){
                        //已经过了结束时间
                        text = "预约活动已结束";
                    }else{
                        //未来几天
                        long milis = parseTimeOfDay(book_start_time,true);
                        text = "距预约开始 "+formatCountdown(milis-now);
                    }
                }
            }
            // The label is looked up on every tick instead of using the endTimeView field.
            TextView view = (TextView) root.findViewById(R.id.reservation_end_time);
            if(view != null)
                view.setText(text);

            // Scheduling the next tick last keeps the loop running until onDestroy removes it.
            uiHandler.postDelayed(countdownTask,1000);
        }
    };

    public TextView endTimeView;
    public ImageView itemImage;
    public TextView titleView;
    public TextView priceView;//价格
    public ImageView deliveryTagView;
    public TextView deliverTimeView;//送货时间


    /**
     * The reservation is stored as a Serializable under "wnReservation", the key read in
     * onCreateView.
     */
    public static BookingFragment newInstance(ProductInfo reservation) {
        BookingFragment fragment = new BookingFragment();
        Bundle args = new Bundle();
        args.putSerializable("wnReservation", reservation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        // Rounded corners, an emptydate placeholder while loading and for empty URLs, and memory
        // plus disk caching.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(
                        R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate).showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true)
                .build();
        // Starts the tick loop; ticks before the view exists are skipped by the null-root check.
        startCountdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // The reservation comes only from the arguments bundle.
            reservation = (ProductInfo) args.getSerializable("wnReservation");
        }

        View rowView = inflater.inflate(R.layout.item_book_service,
                container, false);
        paneLayout= ((LinearLayout) rowView.findViewById(R.id.pane_bookservice_item));
        itemImage = (ImageView) rowView.findViewById(R.id.item_image);
        titleView = (TextView) rowView.findViewById(R.id.item_title);
        priceView = (TextView) rowView.findViewById(R.id.reservation_buy_price);
        deliveryTagView = (ImageView) rowView
                .findViewById(R.id.reservation_delivery_tag);
        deliverTimeView = (TextView) rowView.findViewById(R.id.reservation_deliver_time);
        endTimeView = (TextView) rowView.findViewById(R.id.reservation_end_time);

        // set image
        titleView.setText(reservation.getProduct_name());
        String[] images = reservation.getProduct_images();
        // The array is copied into a list; only its first entry is displayed.
        List<String> product_images = new ArrayList<String>(Arrays.asList(images));
        if (product_images != null && product_images.size() > 0) {
            imageLoader.displayImage(ImageUrlHelper.toFullUrl(product_images.get(0)), itemImage,
                    imageOptions);
        } else {
            itemImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
        }
        // The home-service tag is visible only when the flag equals 1.
        if (reservation.getProduct_is_home_service() == 1) {
            deliveryTagView.setVisibility(View.VISIBLE);
        } else {
            deliveryTagView.setVisibility(View.GONE);
        }

        // set product price
        String price = String.format("%.2f", Double.parseDouble(reservation.getProduct_price()));
        // The price string is parsed as a double and shown with two decimals; for example, "12.5"
        // becomes "￥12.50".
        priceView.setText("￥" + price);
        // set service time
        deliverTimeView.setText(getString(R.string.receiver_time, reservation.getBooking_service_start_time(), reservation.getBooking_service_end_time()));

        // The row click opens ReservationDetailsActivity with the id as an int extra, but only
        // when the application reports test mode.
        paneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(WNBaseApplication.getInstance().isTestMode()==true){
                    int reservation_id = Integer.parseInt(reservation.getProduct_id());
                    Intent intent=new Intent(getActivity(),ReservationDetailsActivity.class);
                    intent.putExtra("reservation_id", reservation_id);
                    startActivity(intent);
                }
            }
        });
        return rowView;
    }

    /**
     * Converts "HH:mm" to epoch milliseconds for today, or tomorrow when offsetDays is true; empty
     * input returns 0, and "09:15" gives today at 09:15:00.
     */
    private long parseTimeOfDay(String time,boolean offsetDays){
        if(TextUtils.isEmpty(time)) return 0;
        final Calendar calendar = Calendar.getInstance();
        String[] times = time.split(":");
        int hour = Integer.parseInt(times[0]);
        int minute = Integer.parseInt(times[1]);
        // The lenient Calendar normalises day + 1 past the end of a month into the next month.
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)+(offsetDays?1:0),hour,minute,0);
        return calendar.getTimeInMillis();
    }

    /**
     * Formats milliseconds as HH:mm:ss with zero padding; 3,725,000 ms gives "01:02:05", and hours
     * past 24 are not wrapped.
     */
    private String formatCountdown(long millis){
        long hour = millis/60/60/1000;
        long minute = millis/60/1000 % 60;
        long second = millis/1000 % 60;
        return new StringBuilder().append(hour<10?"0"+hour:hour).append(":")
                .append(minute<10?"0"+minute:minute).append(":")
                .append(second<10?"0"+second:second).toString();
    }

    /**
     * Only the first tick is posted here; countdownTask schedules each later one.
     */
    private void startCountdown(){
        uiHandler.post(countdownTask);
    }

    @Override
    public void onDestroy() {
        // Removes only this instance's runnable, leaving other rows on the shared Handler ticking.
        if(uiHandler != null)
            uiHandler.removeCallbacks(countdownTask);
        super.onDestroy();
    }
}
