/*
 * Shows one bookable product as a list row whose label counts down, once a second, to when booking
 * opens or closes. newInstance stores the ProductInfo in the arguments, and onCreateView reads it
 * back and fills the row. countdownTask is first posted from onCreate and then re-posts itself on
 * a Handler shared by all instances. The product has a date range in epoch seconds and a daily
 * booking window given as "HH:mm" strings, which may cross midnight. onDestroy removes this
 * instance's pending task, which ends the loop.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.catalog.ProductInfo;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 活动商品列表Item
 */
public class BookProductFragment extends BaseFragment {
    public ImageView itemImage;
    public TextView titleView;
    public TextView priceView;
    public ImageView deliveryTagView;
    public TextView deliverTimeView;
    public TextView deliverChargesView;//配送费
    private LinearLayout paneLayout;
    private TextView countdownView;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private ProductInfo product;
    /**
     * Static, so one Handler serves every instance; each instance posts its own countdownTask, so
     * removeCallbacks in onDestroy removes only that instance's runnable.
     */
    private static Handler uiHandler = new Handler();
    private Runnable countdownTask = new Runnable() {//每一秒更新一次view上面的时间显示
        @Override
        public void run() {

            // Days are compared as yyyy-MM-dd strings; the format is fixed-width, so a later day
            // always compares greater.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Start and end are stored as epoch seconds; multiplying by 1000 gives the
            // milliseconds Date expects.
            long product_start_time = Long.valueOf(product.getProduct_start_time()) * 1000;
            long product_end_time = Long.valueOf(product.getProduct_end_time()) * 1000;
            String book_start_time = product.getProduct_book_start_time();
            String book_end_time = product.getProduct_book_end_time();
            long now = new Date().getTime();
            // Today's booking open and close instants; an empty time string yields 0, so any "now
            // < start_milis" test is then false.
            long start_milis = parseTimeOfDay(book_start_time,false);
            long end_milis = parseTimeOfDay(book_end_time,false);
            // True on the last day of the product range; on that day a cross-midnight window is
            // cut off at 23:59 instead of running into the next day.
            boolean isEndDate = sdf.format(new Date()).compareTo(sdf.format(new Date(product_end_time)))==0;
            String text;

            if(sdf.format(new Date()).compareTo(sdf.format(new Date(product_start_time)))==0) {
                // 和开始日期相同
                if(now < start_milis){
                    text = "距离预订开始 "+formatCountdown(start_milis-now);
                }else if (book_start_time.compareTo(book_end_time)>0) {//结束时间小于开始时间，跨天
                    // On the last day the target is today's 23:59; otherwise it is book_end_time
                    // tomorrow. For a 22:00–06:00 window at 23:00, that is 7 hours, shown as
                    // "07:00:00".
                    long milis = parseTimeOfDay(isEndDate?"23:59":book_end_time,isEndDate?false:true);
                    text = "距离预订结束 "+formatCountdown(milis-now);
                }else if(start_milis<now && now<end_milis){
                    text = "距离预订结束 "+formatCountdown(end_milis-now);
                }else if(isEndDate){
                    text = "预订活动已结束";
                }else{
                    //未来几天
                    long milis = parseTimeOfDay(book_start_time,true);
                    text = "距离预订开始 "+formatCountdown(milis-now);
                }
            }else if(sdf.format(new Date()).compareTo(sdf.format(new Date(product_end_time)))>0) {
                text = "预订活动已结束";
            }else if(sdf.format(new Date()).compareTo(sdf.format(new Date(product_start_time)))<0) {
                // 还没到开始日期
                Calendar calendar = Calendar.getInstance();
                // Counts to the first day at the booking start time; with no start time the target
                // stays at the raw product_start_time.
                calendar.setTimeInMillis(product_start_time);
                if(!TextUtils.isEmpty(book_start_time)) {
                    String[] times = book_start_time.split(":");
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(times[1]));
                    calendar.set(Calendar.SECOND, 0);
                }
                text = "距离预订开始 "+formatCountdown(calendar.getTimeInMillis()-now);
            }else {
                // A middle or last day of the range where the window crosses midnight.
                if (book_start_time.compareTo(book_end_time)>0) {//结束时间小于开始时间，跨天
                    // Before end_milis, the window that opened yesterday evening is still running.
                    if(now<end_milis){
                        // 还没到结束时间
                        text = "距离预订结束 "+formatCountdown(end_milis-now);
                    }else if(end_milis<now && now < start_milis){
                        // 介于结束和开始之间
                        text = "距离预订开始 "+formatCountdown(start_milis-now);
                    }else{
                        // 已经超过开始时间
                        long milis = parseTimeOfDay(isEndDate?"23:59":book_end_time,isEndDate?false:true);
                        // Past start_milis the window runs into tomorrow, or to 23:59 when today
                        // is the last day.
                        text = "距离预订结束 "+formatCountdown(milis-now);
                    }

                }else {
                    // A middle or last day with a window that opens and closes on the same day.
                    if(now<start_milis){
                        // 还没到开始时间
                        text = "距离预订开始 "+formatCountdown(start_milis-now);
                    }else if(start_milis<now && now<end_milis){
                        // 已经过了开始时间
                        text = "距离预订结束 "+formatCountdown(end_milis-now);
                    }else if(isEndDate){
                        //已经过了结束时间
                        text = "预订活动已结束";
                    }else{
                        //未来几天
                        long milis = parseTimeOfDay(book_start_time,true);
                        text = "距离预订开始 "+formatCountdown(milis-now);
                    }
                }
            }

            // The label exists only after onCreateView; until then the text is computed but not
            // shown, and the loop keeps going.
            if (countdownView != null)
                countdownView.setText(text);
            // Re-posting at the end keeps the loop going; it stops only when onDestroy removes the
            // callback.
            uiHandler.postDelayed(countdownTask, 1000);

        }
    };

    /**
     * The product travels as a Serializable under "wnProductDate", the key onCreateView reads
     * back.
     */
    public static BookProductFragment newInstance(ProductInfo product) {
        BookProductFragment fragment = new BookProductFragment();
        Bundle args = new Bundle();
        args.putSerializable("wnProductDate", product);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        // Rounded corners using the tiny radius; the emptydate drawable is shown while loading and
        // for empty URLs, and images are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(
                        R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate).showImageForEmptyUri(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true)
                .build();
        // Posts the first tick rather than running it inline, so it executes after onCreate
        // returns.
        startCountdown();
    }

    @Override
    public void onDestroy() {
        if (uiHandler != null) {
            uiHandler.removeCallbacks(countdownTask);
        }
        super.onDestroy();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // The product comes only from the arguments bundle written by newInstance.
            product = (ProductInfo) args.getSerializable("wnProductDate");
        }

        View rowView = inflater.inflate(R.layout.item_booking,
                container, false);
        itemImage = (ImageView) rowView.findViewById(R.id.item_image);
        paneLayout = (LinearLayout) rowView.findViewById(R.id.pane_booking_item);
        titleView = (TextView) rowView.findViewById(R.id.item_title);
        priceView = (TextView) rowView.findViewById(R.id.product_buy_price);
        deliveryTagView = (ImageView) rowView.findViewById(R.id.delivery_tag);
        // Hidden by default; shown below only when the shipping flag converts to 1.
        deliveryTagView.setVisibility(View.GONE);
        deliverTimeView = (TextView) rowView.findViewById(R.id.deliver_time);
        deliverChargesView = (TextView) rowView.findViewById(R.id.deliver_charges);

        titleView.setText(product.getProduct_name());
        deliverTimeView.setText("配送时间：" + product.getProduct_receive_start_time() + "-" + product.getProduct_receive_end_time());
        countdownView = (TextView) rowView.findViewById(R.id.product_time);
        priceView.setText("￥" + product.getProduct_price());
        if (com.wn.wnbase.util.NumberUtils.toInt(product.getProduct_is_shipping()) == 1) {
            deliveryTagView.setVisibility(View.VISIBLE);
            deliveryTagView.setImageResource(R.drawable.find_yuding_songhuo);
            deliverChargesView.setText("配送费：￥" + product.getProduct_delivery_charge());
        } else {
            deliverChargesView.setText("配送费：免配送费");
        }
        // Only the first image is displayed; a null or empty array falls back to the placeholder.
        if (product.getProduct_images() != null && product.getProduct_images().length > 0) {
            imageLoader.displayImage(ImageUrlHelper.toFullUrl(product.getProduct_images()[0]), itemImage, imageOptions);
        } else {
            itemImage.setImageResource(R.drawable.emptydate);
        }
        // The row click opens the detail activity by explicit package and class name, and only
        // when the application reports test mode; otherwise the click does nothing.
        paneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is parsed to int before the mode check, so it needs a numeric string.
                int product_id = Integer.parseInt(product.getProduct_id());
                if(WNBaseApplication.getInstance().isTestMode()==true){
                    Intent intent=new Intent();
                    ComponentName cn = new ComponentName("com.wn.customer","com.wn.customer.activities.CoustomerProductDetailsActivity");
                    intent.setComponent(cn);
                    intent.putExtra("product_id", product_id);
                    startActivity(intent);
                }
            }
        });

        return rowView;
    }

    /**
     * Turns "HH:mm" into epoch milliseconds for that time today, or tomorrow when offsetDays is
     * set; an empty string returns 0. For example, "18:30" gives today at 18:30:00.
     */
    private long parseTimeOfDay(String time,boolean offsetDays){
        if(TextUtils.isEmpty(time)) return 0;
        final Calendar calendar = Calendar.getInstance();
        String[] times = time.split(":");
        int hour = Integer.parseInt(times[0]);
        int minute = Integer.parseInt(times[1]);
        // Calendar is lenient by default, so day + 1 on a month's last day rolls over to the 1st
        // of the next month.
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)+(offsetDays?1:0),hour,minute,0);
        return calendar.getTimeInMillis();
    }

    /**
     * Formats a duration as HH:mm:ss with two-digit padding; hours are not wrapped at 24, so
     * 90,000,000 ms gives "25:00:00" and 3,725,000 ms gives "01:02:05".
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
     * The first tick is the only one started here; every later tick is scheduled by countdownTask
     * itself.
     */
    private void startCountdown() {
        uiHandler.post(countdownTask);
    }

}
