/*
 * Builds a form activity that creates or updates a bookable product, with title, description, up
 * to four images, price, stock, an activity date range, booking and receiving time windows and a
 * delivery option. onCreate builds the views and, on a fresh start with a "product" extra, fills
 * them from that product. All form state that outlives the views sits in the ProductDraft returned
 * by getDraft. The complete menu action runs submit, which validates and then walks the image list
 * in order: each local image gets an upload token through BookManager, onComplete passes it to
 * uploadImageToQiniu, whose callback stores the returned key and calls uploadNextImage again. When
 * the list is exhausted, saveProduct sends a create or update request, and a successful reply
 * finishes the activity with RESULT_OK.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.BookManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.EditTextUtils;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.StringUtils;

import customer.account.AppSession;
import customer.account.UploadResponse;
import customer.catalog.Entity2;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.catalog.ProductInfo;
import com.wn.customer.R;
import customer.state.StateView;
import customer.task.TaskState;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives every BookManager reply through the HttpCallback methods, which dispatch on the request
 * tag.
 */
public class MerchantBookCreateActivity extends BaseImagePickingActivity implements
        HttpDataManager.HttpCallback {

    private EditText titleEdit;
    private EditText descEdit;
    private LinearLayout imagesLayout;
    private EditText noticeEdit;
    private EditText priceEdit;
    private EditText stockEdit;

    private StateView loadingStateView;

    private BookManager bookManager;

    /**
     * Set when submit starts the upload-and-save chain so a second tap does nothing. Every failure
     * path clears it: token failure, upload failure, save failure and onError. A successful save
     * leaves it set because the activity finishes.
     */
    private boolean uploading;

    private TextView serviceWayView;
    private CheckBox deliveryCheckBox;
    private LinearLayout deliveryLayout;
    private LinearLayout entitySetLayout;
    private TextView deliveryInfoView;
    private TextView deliveryTipsView;
    private TextView entitySetView;
    /**
     * Its top margin is switched between 0dp and 10dp by the delivery checkbox listener, depending
     * on whether the shop-settings row is shown.
     */
    private View splitView;

    /**
     * These fields only display text; the matching millisecond values used for validation live in
     * the draft and are written by the date and time pickers.
     */
    private EditText startDateEdit;
    private EditText endDateEdit;
    private EditText bookStartEdit;
    private EditText bookEndEdit;
    private EditText receiveFlagEdit;
    private EditText receiveStartEdit;
    private EditText receiveEndEdit;
    /**
     * Matches the zero-padded year.month.day text that showDatePicker writes, so hints and picked
     * values look the same.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Built once in onCreate and reused for every thumbnail: rounded corners, a placeholder while
     * loading or for an empty URI, and memory plus disk caching.
     */
    private DisplayImageOptions imageOptions;

    /**
     * Kept in the activity's persistence object and reached through getDraft; createPersistence
     * makes one with default times. Date fields hold epoch milliseconds and time fields hold
     * today's date at the chosen clock time.
     */
    protected static class ProductDraft extends BaseImagePickingActivity.PickerState {

        /**
         * Set only when the activity starts with a "product" extra; saveProduct reads its id when
         * updating.
         */
        private ProductInfo mProduct;

        /**
         * Ordered image list. An item with a local path still needs uploading; an item with only a
         * name is already on the server. After an upload the returned key is written into the
         * item's name.
         */
        private List<ImageItem> mImageBeans;

        /**
         * Comes from the "update" extra and decides whether saveProduct calls updateBook or
         * createBook.
         */
        private boolean update;

        private long startDate;
        private long endDate;
        private long bookStart;
        private long bookEnd;
        private long receiveStart;
        private long receiveEnd;
        /**
         * Index into the receive_time_flag string array. 0 is the default and turns on the rule
         * that receiving must not start before booking ends.
         */
        private int timeFlag;
        /**
         * Position of the next image for uploadNextImage. submit resets it to 0 and each
         * successful upload advances it by one.
         */
        private int mCurrentUploadCount;

    }

    /**
     * A single image slot: imageName is a server key or remote address, imagePath a local file
     * picked on this device.
     */
    static class ImageItem implements Serializable {
        public String imageName;
        public String imagePath;

        public ImageItem(String imageName) {
            this.imageName = imageName;
        }

        public ImageItem(String imageName, String imagePath) {
            this.imageName = imageName;
            this.imagePath = imagePath;
        }
    }

    /**
     * Copies each item's name in list order. It returns null when the list is null, and an item
     * that never got a name gives a null entry. saveProduct calls it after the upload chain has
     * named every local image it uploaded.
     */
    private String[] getImageNames() {
        String[] imageNames = null;
        if (getDraft().mImageBeans != null) {
            imageNames = new String[getDraft().mImageBeans.size()];
            for (int i = 0, len = imageNames.length; i < len; i++) {
                imageNames[i] = getDraft().mImageBeans.get(i).imageName;
            }
        }

        return imageNames;
    }

    /**
     * Fills the delivery text from the shop entity in AppSession. It returns early until both text
     * views have been looked up, which is why initViews calls it only after finding them. When the
     * shop supports delivery it checks the box each time it runs, so coming back from shop
     * settings checks it again.
     */
    private void refreshDeliveryInfo() {

        if (deliveryTipsView == null || deliveryInfoView == null)
            return;

        // 是否支持上门服务
        if (AppSession.getInstance().getEntity().getEntity_is_service() == 1) {
            deliveryCheckBox.setVisibility(View.VISIBLE);
            deliveryCheckBox.setChecked(true);
            deliveryTipsView.setText("如需修改请点击");

            StringBuilder sb = new StringBuilder();

            String doorprice = AppSession.getInstance().getEntity()
                    .getEntity_delivery_charge();
            String doorArea = AppSession.getInstance().getEntity()
                    .getEntity_delivery_range();
            String doorLimit = AppSession.getInstance().getEntity()
                    .getEntity_delivery_charge_threshold();

            // A category code above 200 picks the door-service wording; otherwise the
            // goods-delivery wording is used. initViews applies the same threshold to the
            // service-way label.
            if (WNBaseApplication.getShareDataStore().getEntity()
                    .getEntity_category() > 200) {
                // formatPrice renders the charge with two decimals, so "5" shows as 5.00 inside
                // the red font span that Html.fromHtml turns into styled text.
                sb.append("上门服务费:<font color=\"#ff0000\">￥"
                        + formatPrice(doorprice) + "</font>,");
                sb.append("服务范围:<font color=\"#ff0000\">" + doorArea
                        + "</font><br>");
                sb.append("服务费用满<font color=\"#ff0000\">" + doorLimit
                        + "元</font>免配上门");
            } else {
                sb.append("商品配送费:<font color=\"#ff0000\">￥"
                        + formatPrice(doorprice) + "</font>,");
                sb.append("配送范围:<font color=\"#ff0000\">" + doorArea
                        + "</font><br>");
                sb.append("购买送货上门商品满<font color=\"#ff0000\">" + doorLimit
                        + "元</font>免配送费");
            }
            deliveryInfoView.setText(Html.fromHtml(sb.toString()));
        } else {
            deliveryTipsView.setText("店铺不支持送货上门,如需修改请点击");
            deliveryCheckBox.setChecked(false);
            deliveryCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * The cast is valid because createPersistence always returns a ProductDraft.
     */
    public ProductDraft getDraft() {
        return (ProductDraft) getPersistence();
    }

    /**
     * Defaults: start and end date are today at 00:00, booking runs 09:00 to 12:00 and receiving
     * 12:00 to 17:00. initViews uses these same values for the field hints. Because the default
     * receive start equals the default booking end, the flag-0 check in submit passes.
     */
    @Override
    protected BaseActivity.ActivityPersistence createPersistence() {
        ProductDraft draft = new ProductDraft();
        draft.startDate = parseTimeToMillis("00:00");
        draft.endDate = parseTimeToMillis("00:00");
        draft.bookStart = parseTimeToMillis("09:00");
        draft.bookEnd = parseTimeToMillis("12:00");
        draft.receiveStart = parseTimeToMillis("12:00");
        draft.receiveEnd = parseTimeToMillis("17:00");
        return draft;
    }

    /**
     * Output width and height in pixels for cropped images, given to the base image-picking
     * activity together with the 4:3 aspect below; 720 by 540 is that same ratio.
     */
    @Override
    protected int getOutputX() {
        return 720;
    }

    @Override
    protected int getOutputY() {
        return 540;
    }

    @Override
    protected int getAspectX() {
        return 4;
    }

    @Override
    protected int getAspectY() {
        return 3;
    }

    /**
     * The order matters. initViews reads the draft times for its hints and adds the add-image
     * button. bookManager must exist before onStop can cancel its requests. The image list must
     * exist before the product images are copied into it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();

        setContentView(R.layout.activity_book_create);
        setTitle("返回");

        initViews();

        bookManager = new BookManager(new TaskState());

        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources()
                        .getDimensionPixelSize(
                                R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true).cacheOnDisk(true).build();

        // The image list is created once and kept across recreation. It is filled from the
        // "product" extra only on a fresh start, not when restoring saved state.
        if (getDraft().mImageBeans == null)
            getDraft().mImageBeans = new ArrayList<MerchantBookCreateActivity.ImageItem>();

        // A product extra's images become name-only items, so uploadNextImage skips them and their
        // existing names are sent back unchanged.
        if (savedInstanceState == null && getIntent().hasExtra("product")) {
            getDraft().mProduct = (ProductInfo) getIntent().getSerializableExtra(
                    "product");
            getDraft().update = getIntent().getBooleanExtra("update", false);
            for (String imageName : getDraft().mProduct.getProduct_images()) {
                getDraft().mImageBeans.add(new ImageItem(imageName));
            }
            fillFromProduct();
        }
    }

    /**
     * Looks up every view, wires the click handlers that open the pickers and dialogs, and shows
     * each default time from the draft as a hint. submit later copies a hint into its field if the
     * field is still empty.
     */
    private void initViews() {
        titleEdit = (EditText) findViewById(R.id.book_tilte);
        descEdit = (EditText) findViewById(R.id.book_content);
        imagesLayout = (LinearLayout) findViewById(R.id.book_images);
        noticeEdit = (EditText) findViewById(R.id.book_notice);
        priceEdit = (EditText) findViewById(R.id.book_price);
        // Limits what can be typed into the price field; submit still reformats and checks the
        // value.
        EditTextUtils.setPriceInputFilter(priceEdit);
        stockEdit = (EditText) findViewById(R.id.book_stock);

        serviceWayView = (TextView) findViewById(R.id.serviceway);
        if (WNBaseApplication.getShareDataStore().getEntity()
                .getEntity_category() > 200) {
            serviceWayView.setText("上门服务");
        }

        deliveryCheckBox = (CheckBox) findViewById(R.id.book_delivery);
        deliveryLayout = (LinearLayout) findViewById(R.id.layout_delivery);
        entitySetLayout = (LinearLayout) findViewById(R.id.layout_entity_set);
        splitView = (View) findViewById(R.id.split);

        // Showing delivery reveals the delivery section. For shops that support service it also
        // shows the shop-settings row and removes the divider's top margin. Unchecking hides both
        // and restores a 10dp margin.
        deliveryCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            deliveryLayout.setVisibility(View.VISIBLE);

                            if (AppSession.getInstance().getEntity()
                                    .getEntity_is_service() == 1) {
                                entitySetLayout.setVisibility(View.VISIBLE);
                                // applyDimension turns dp into pixels with the screen density; 0dp
                                // gives 0 and 10dp at density 2 gives 20.
                                int margin = (int) TypedValue
                                        .applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP,
                                                0,
                                                MerchantBookCreateActivity.this
                                                        .getResources()
                                                        .getDisplayMetrics());
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) splitView
                                        .getLayoutParams();
                                params.setMargins(0, margin, 0, 0);
                                splitView.setLayoutParams(params);
                            }
                        } else {
                            deliveryLayout.setVisibility(View.GONE);
                            if (AppSession.getInstance().getEntity()
                                    .getEntity_is_service() == 1) {
                                entitySetLayout.setVisibility(View.GONE);
                                int margin = (int) TypedValue
                                        .applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP,
                                                10,
                                                MerchantBookCreateActivity.this
                                                        .getResources()
                                                        .getDisplayMetrics());
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) splitView
                                        .getLayoutParams();
                                params.setMargins(0, margin, 0, 0);
                                splitView.setLayoutParams(params);
                            }
                        }
                    }
                });

        deliveryInfoView = (TextView) findViewById(R.id.delivery_info);
        deliveryTipsView = (TextView) findViewById(R.id.delivery_tips);
        // Must run after both delivery text views are assigned, or it returns without doing
        // anything.
        refreshDeliveryInfo();

        entitySetView = (TextView) findViewById(R.id.entity_set);
        entitySetView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        entitySetView.getPaint().setAntiAlias(true);// 抗锯齿
        entitySetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MerchantBookCreateActivity.this,
                        MerchantShopUpdateActivity.class);
                // Opens shop settings; result code 1001 is handled in onActivityResult by
                // redrawing the delivery text.
                startActivityForResult(intent, 1001);
            }
        });

        startDateEdit = (EditText) findViewById(R.id.product_start_date);
        startDateEdit.setHint(dateFormat.format(new Date(getDraft().startDate)));
        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(startDateEdit);
            }
        });

        endDateEdit = (EditText) findViewById(R.id.product_end_date);
        endDateEdit.setHint(dateFormat.format(new Date(getDraft().endDate)));
        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(endDateEdit);
            }
        });

        bookStartEdit = (EditText) findViewById(R.id.book_start_time);
        bookStartEdit.setHint(timeFormat.format(new Date(getDraft().bookStart)));
        bookStartEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(bookStartEdit);
            }
        });

        bookEndEdit = (EditText) findViewById(R.id.book_end_time);
        bookEndEdit.setHint(timeFormat.format(new Date(getDraft().bookEnd)));
        bookEndEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(bookEndEdit);
            }
        });

        final String[] flags = getResources().getStringArray(
                R.array.receive_time_flag);
        receiveFlagEdit = (EditText) findViewById(R.id.receive_time_flag);
        // Shows the first flag, which matches the default timeFlag of 0 in a new draft.
        receiveFlagEdit.setText(flags[0]);
        receiveFlagEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog("选择标识", flags, receiveFlagEdit);
            }
        });

        receiveStartEdit = (EditText) findViewById(R.id.receive_start_time);
        receiveStartEdit.setHint(timeFormat.format(new Date(
                getDraft().receiveStart)));
        receiveStartEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(receiveStartEdit);
            }
        });

        receiveEndEdit = (EditText) findViewById(R.id.receive_end_time);
        receiveEndEdit.setHint(timeFormat
                .format(new Date(getDraft().receiveEnd)));
        receiveEndEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(receiveEndEdit);
            }
        });

        // Overlay on the root container; onStart2 switches it to loading and onComplete or onError
        // clear it.
        loadingStateView = new StateView(this,
                (RelativeLayout) findViewById(R.id.container));
        loadingStateView.setState(StateView.State.STATE_NULL);

        // The layout starts empty, so this adds only the add-image button.
        refreshAddImageButton();
    }

    /**
     * Runs only on a fresh start with a product extra, after initViews. It overwrites the draft
     * defaults with the product's values and puts the same values into the fields as text rather
     * than hints.
     */
    private void fillFromProduct() {
        titleEdit.setText(getDraft().mProduct.getProduct_name());
        descEdit.setText(getDraft().mProduct.getProduct_desc());
        refreshImageViews();
        noticeEdit.setText(getDraft().mProduct.getProduct_note());
        priceEdit.setText(getDraft().mProduct.getProduct_price());
        stockEdit.setText(getDraft().mProduct.getProduct_amount());

        deliveryCheckBox
                .setChecked("1".equals(getDraft().mProduct.getProduct_is_shipping()) ? true
                        : false);

        // The product stores start and end as epoch seconds in strings, so "120" becomes 120000 ms
        // here; saveProduct divides by 1000 again when sending.
        getDraft().startDate = NumberUtils.toLong(getDraft().mProduct.getProduct_start_time()) * 1000L;
        startDateEdit.setText(dateFormat.format(new Date(getDraft().startDate)));

        getDraft().endDate = NumberUtils.toLong(getDraft().mProduct.getProduct_end_time()) * 1000L;
        endDateEdit.setText(dateFormat.format(new Date(getDraft().endDate)));

        // The booking and receiving times arrive as "HH:mm" text. parseTimeToMillis throws on
        // other shapes and puts them on today's date, whatever day the product uses.
        getDraft().bookStart = parseTimeToMillis(getDraft().mProduct
                .getProduct_book_start_time());
        bookStartEdit.setText(getDraft().mProduct.getProduct_book_start_time());

        getDraft().bookEnd = parseTimeToMillis(getDraft().mProduct
                .getProduct_book_end_time());
        bookEndEdit.setText(getDraft().mProduct.getProduct_book_end_time());

        getDraft().receiveStart = parseTimeToMillis(getDraft().mProduct
                .getProduct_receive_start_time());
        receiveStartEdit.setText(getDraft().mProduct
                .getProduct_receive_start_time());

        getDraft().receiveEnd = parseTimeToMillis(getDraft().mProduct
                .getProduct_receive_end_time());
        receiveEndEdit
                .setText(getDraft().mProduct.getProduct_receive_end_time());

        String[] flags = getResources().getStringArray(
                R.array.receive_time_flag);
        // The stored flag indexes the receive_time_flag array, so it must fall inside that array
        // or the next line throws.
        getDraft().timeFlag = NumberUtils.toInt(getDraft().mProduct.getProduct_receive_time_flag());
        receiveFlagEdit.setText(flags[getDraft().timeFlag]);
    }

    /**
     * Expects "HH:mm". A value without a colon or with non-digits throws. The result is today's
     * date at that clock time with seconds at 0, like the values set by the time picker.
     * Milliseconds keep the values of the current moment. Example: "09:00" gives today 09:00:00.
     */
    private long parseTimeToMillis(String time) {
        Calendar ca = Calendar.getInstance();
        String[] times = time.split(":");
        int hour = Integer.parseInt(times[0]);
        int minute = Integer.parseInt(times[1]);
        ca.set(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH),
                ca.get(Calendar.DATE), hour, minute, 0);
        return ca.getTimeInMillis();
    }

    /**
     * Shows options as a plain list. On a pick the chosen text goes into the field, and for the
     * receive-flag field its index also becomes timeFlag.
     */
    private void showOptionDialog(String title, final String[] options,
            final EditText editText) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.pick_image_dialog_item, options);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this,
                        android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editText.setText(options[which]);
                if (editText.getId() == R.id.receive_time_flag)
                    getDraft().timeFlag = which;
            }
        });
        builder.create().show();
    }

    private class BookDatePickerDialog extends DatePickerDialog {

        public BookDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener callBack,
                int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        protected void onStop() {
            // Intentionally does not call super.onStop()
        }
    }

    /**
     * Opens on today's date. On a pick it writes zero-padded year.month.day text and stores that
     * day at 00:00 in the draft field that matches the EditText's id.
     */
    private void showDatePicker(final EditText editText) {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new BookDatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(year).append(".");
                        // DatePicker months are 0-based, so a month index of 2 shows as "03". A
                        // day of 5 shows as "05".
                        int month = monthOfYear + 1;
                        builder.append(month < 10 ? "0" + month : month)
                                .append(".");
                        int day = dayOfMonth;
                        builder.append(day < 10 ? "0" + day : day);

                        editText.setText(builder.toString());
                        // Seconds are zeroed but the milliseconds from getInstance stay; submit
                        // compares whole seconds, so that remainder never decides a check.
                        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        if (editText.getId() == R.id.product_start_date)
                            getDraft().startDate = calendar.getTimeInMillis();
                        else if (editText.getId() == R.id.product_end_date)
                            getDraft().endDate = calendar.getTimeInMillis();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private class BookTimePickerDialog extends TimePickerDialog {

        public BookTimePickerDialog(Context context,
                TimePickerDialog.OnTimeSetListener listener, int hour, int minute,
                boolean is24HourView) {
            super(context, listener, hour, minute, is24HourView);
        }

        @Override
        protected void onStop() {
            // Intentionally does not call super.onStop()
        }
    }

    /**
     * Opens a 24-hour picker at the current time. On a pick it writes "HH:mm" text, for example 9
     * and 5 become "09:05", and stores today's date at that time in the draft field chosen by the
     * EditText's id.
     */
    private void showTimePicker(final EditText editText) {
        final Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new BookTimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                            int minute) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(hourOfDay < 10 ? "0" + hourOfDay
                                : hourOfDay);
                        builder.append(":");
                        builder.append(minute < 10 ? "0" + minute : minute);
                        editText.setText(builder.toString());

                        calendar.set(calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DATE), hourOfDay, minute,
                                00);
                        if (editText.getId() == R.id.book_start_time)
                            getDraft().bookStart = calendar.getTimeInMillis();
                        else if (editText.getId() == R.id.book_end_time)
                            getDraft().bookEnd = calendar.getTimeInMillis();
                        else if (editText.getId() == R.id.receive_start_time)
                            getDraft().receiveStart = calendar
                                    .getTimeInMillis();
                        else if (editText.getId() == R.id.receive_end_time)
                            getDraft().receiveEnd = calendar.getTimeInMillis();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }

    /**
     * Adds the add button only while the row holds fewer than four views. Image views count too,
     * so three images still get a button and four do not, which caps picking at four.
     */
    private void refreshAddImageButton() {

        if (imagesLayout.getChildCount() < 4) {
            ImageView imageView = new ImageView(this);
            setImageViewLayout(imageView);
            imageView
                    .setImageResource(R.drawable.charging_increase);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageSourceDialog();
                }
            });
            imagesLayout.addView(imageView);
        }
    }

    /**
     * Receives the cropped result from the base class. A null bitmap or empty path only shows a
     * toast; a valid one is added as an unnamed local item, which the next submit will upload.
     */
    @Override
    protected void onImageReady(Bitmap bitmap, String imagePath) {
        super.onImageReady(bitmap, imagePath);
        if (bitmap == null || TextUtils.isEmpty(imagePath)) {
            showToastWithDuration("图片无效,请重新选择", Toast.LENGTH_SHORT);
            return;
        }
        getDraft().mImageBeans.add(new ImageItem(null, imagePath));
        refreshImageViews();
    }

    private void refreshImageViews() {
        imagesLayout.removeAllViews();

        for (int i = 0, count = getDraft().mImageBeans.size(); i < count; ++i) {
            final ImageItem item = getDraft().mImageBeans.get(i);
            final int index = i;
            final ImageView imageView = new ImageView(this);
            setImageViewLayout(imageView);
            if (!TextUtils.isEmpty(item.imagePath))
                ImageLoader.getInstance().displayImage("file://" + item.imagePath, imageView,
                        imageOptions);
            else if (!TextUtils.isEmpty(item.imageName))
                ImageLoader.getInstance().displayImage(item.imageName, imageView, imageOptions);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preview gets the local path when there is one, otherwise the name. The
                    // index comes back with result 1000 so onActivityResult can remove that item.
                    Intent intent = new Intent(MerchantBookCreateActivity.this,
                            ImagePreviewAndEditActivity.class);
                    intent.putExtra(
                            "image_path",
                            TextUtils.isEmpty(item.imagePath) ? item.imageName
                                    : item.imagePath);
                    intent.putExtra("index", index);
                    startActivityForResult(intent, 1000);
                }
            });
            imagesLayout.addView(imageView);
        }

        refreshAddImageButton();
    }

    /**
     * Sizes a square thumbnail so four fit across the screen: width = (screen width − 20dp −
     * 105dp) / 4. On a 720-pixel screen at density 2 that is (720 − 40 − 210) / 4 = 117.5,
     * truncated to 117 px, with a 20-pixel right margin.
     */
    private void setImageViewLayout(ImageView imageView) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        float density = metrics.density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, 0);
        layoutParams.width = (int) ((width - 20 * density - 21 * 5 * density) / 4);
        layoutParams.height = layoutParams.width;
        layoutParams.rightMargin = (int) (10 * density);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Results other than RESULT_OK are ignored. Code 1000 removes the returned index from the
     * image list and rebuilds the row; code 1001 redraws the delivery text after shop settings
     * change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == 1000 && data.hasExtra("index")) {
            int index = data.getIntExtra("index", -1);
            if (index != -1) {
                getDraft().mImageBeans.remove(index);
                refreshImageViews();
            }
            return;
        } else if (requestCode == 1001) {
            refreshDeliveryInfo();
        }
    }

    /**
     * The inflated menu holds the complete action that onOptionsItemSelected sends to submit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_complete) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in a fixed order and the first failure shows a toast, focuses or clears the
     * field, and returns. Only when every check passes does the upload chain start.
     */
    private void submit() {
        if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            showToastWithDuration("请填写标题", Toast.LENGTH_SHORT);
            titleEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(descEdit.getText().toString())) {
            showToastWithDuration("请填写描述", Toast.LENGTH_SHORT);
            descEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(noticeEdit.getText().toString())) {
            showToastWithDuration("请填写购买须知", Toast.LENGTH_SHORT);
            noticeEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(priceEdit.getText().toString())) {
            showToastWithDuration("请填写售价", Toast.LENGTH_SHORT);
            priceEdit.requestFocus();
            return;
        }

        try {
            // Rewrites the price in canonical form, for example "12.5" becomes "12.50". Text that
            // Double cannot parse throws NumberFormatException, which is turned into the
            // invalid-price toast.
            String price = formatPrice(priceEdit.getText().toString());
            priceEdit.setText(price);
        } catch (NumberFormatException e1) {
            showToastWithDuration("无效的售价", Toast.LENGTH_SHORT);
            priceEdit.setText("");
            priceEdit.requestFocus();
            return;
        }

        // Runs after formatting, so "0" has already become "0.00" and parses as 0 here.
        if (NumberUtils.toDouble(priceEdit.getText().toString()) == 0) {
            showToastWithDuration("建议售价应该大于0", Toast.LENGTH_SHORT);
            priceEdit.setText("");
            priceEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(stockEdit.getText().toString())) {
            showToastWithDuration("请填写库存量", Toast.LENGTH_SHORT);
            stockEdit.requestFocus();
            return;
        }

        if (NumberUtils.toInt(stockEdit.getText().toString()) == 0) {
            showToastWithDuration("建议库存量应该大于0", Toast.LENGTH_SHORT);
            stockEdit.setText("");
            stockEdit.requestFocus();
            return;
        }

        // Empty fields take their hint text so that saveProduct sends the shown default; the draft
        // already holds the same default value.
        if (TextUtils.isEmpty(startDateEdit.getText().toString())) {
            startDateEdit.setText(startDateEdit.getHint());
        }

        if (TextUtils.isEmpty(endDateEdit.getText().toString())) {
            endDateEdit.setText(endDateEdit.getHint());
        }

        if (TextUtils.isEmpty(bookStartEdit.getText().toString())) {
            bookStartEdit.setText(bookStartEdit.getHint());
        }

        if (TextUtils.isEmpty(bookEndEdit.getText().toString())) {
            bookEndEdit.setText(bookEndEdit.getHint());
        }

        if (TextUtils.isEmpty(receiveStartEdit.getText().toString())) {
            receiveStartEdit.setText(receiveStartEdit.getHint());
        }

        if (TextUtils.isEmpty(receiveEndEdit.getText().toString())) {
            receiveEndEdit.setText(receiveEndEdit.getHint());
        }

        // c is today at 00:00, the earliest start date allowed.
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DATE), 0, 0, 0);

        // Every comparison uses whole seconds, so leftover milliseconds from different Calendar
        // instances do not matter. A start date of today passes.
        if (getDraft().startDate / 1000 < c.getTimeInMillis() / 1000) {
            showToastWithDuration("不能选择已过期的开始日期", Toast.LENGTH_SHORT);
            return;
        }

        if (getDraft().startDate / 1000 > getDraft().endDate / 1000) {
            showToastWithDuration("活动开始日期须早于结束日期", Toast.LENGTH_SHORT);
            return;
        }

        // Equal booking times are rejected whatever the dates. Only when start and end date are
        // the same day must booking also start no earlier than now and no later than it ends.
        if (getDraft().bookStart / 1000 == getDraft().bookEnd / 1000) {
            showToastWithDuration("预订开始时间不能等于预订结束时间", Toast.LENGTH_SHORT);
            return;
        } else {
            if (getDraft().startDate / 1000 == getDraft().endDate / 1000) {
                if (getDraft().bookStart / 1000 < new Date().getTime() / 1000) {
                    showToastWithDuration("预订开始时间不能选择已过期的时间",
                            Toast.LENGTH_SHORT);
                    return;
                }
                if (getDraft().bookStart / 1000 > getDraft().bookEnd / 1000) {
                    showToastWithDuration("同一天内预订结束时间须大于预订开始时间",
                            Toast.LENGTH_SHORT);
                    return;
                }
            }
        }

        // With flag 0, receiving must not start before booking ends. When that passes, or for any
        // other flag, receiving must still not start after it ends.
        if (getDraft().timeFlag == 0
                && getDraft().receiveStart < getDraft().bookEnd) {
            showToastWithDuration("配送开始时间须晚于预订结束时间", Toast.LENGTH_SHORT);
            return;
        } else if (getDraft().receiveStart > getDraft().receiveEnd) {
            showToastWithDuration("配送开始时间须早于配送结束时间", Toast.LENGTH_SHORT);
            return;
        }

        if (!uploading) {
            uploading = true;

            // Every submit walks the list again from the first item.
            getDraft().mCurrentUploadCount = 0;
            uploadNextImage();

            // 1.upload image -> update product image
            // 2.then submit product
        }
    }

    /**
     * Finds the next item with a local path. Items without one are skipped by advancing the
     * counter and recursing, and once the counter reaches the list size the product is saved. For
     * example, with a remote, a local and a remote item: index 0 is skipped, index 1 requests a
     * token, its upload callback moves to 2, index 2 is skipped, and at 3 saveProduct runs.
     */
    private void uploadNextImage() {
        // 所有图片均上传完毕
        if (getDraft().mImageBeans == null
                || getDraft().mCurrentUploadCount >= getDraft().mImageBeans
                        .size()) {
            saveProduct();
        } else {
            ImageItem imageBean = getDraft().mImageBeans
                    .get(getDraft().mCurrentUploadCount);
            if (!TextUtils.isEmpty(imageBean.imagePath)) {
                // The reply arrives in onComplete with tag "qinniu_token", which starts the actual
                // upload. The callback is held weakly, so the activity is not kept alive by the
                // request.
                bookManager.requestUploadToken(imageBean.imagePath,
                        new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                getDraft().mCurrentUploadCount++;
                uploadNextImage();
            }
        }
    }

    /**
     * Builds the request from the field text and draft values. Dates go out as epoch seconds, so
     * 120000 ms becomes "120". Booking and receiving times go out as their "HH:mm" field text, not
     * as millisecond values. Entity id and category code come from the shop in AppSession.
     */
    private void saveProduct() {
        ProductInfo product = new ProductInfo();
        product.setProduct_name(titleEdit.getText().toString());
        product.setProduct_desc(descEdit.getText().toString());
        product.setProduct_images(getImageNames());
        product.setProduct_note(noticeEdit.getText().toString());
        product.setProduct_price(priceEdit.getText().toString());
        product.setProduct_amount(stockEdit.getText().toString());
        product.setProduct_is_book("1");

        product.setProduct_is_shipping(deliveryCheckBox.isChecked() ? "1" : "0");

        product.setProduct_start_time(String.valueOf(getDraft().startDate / 1000));
        product.setProduct_end_time(String.valueOf(getDraft().endDate / 1000));
        product.setProduct_receive_start_time(receiveStartEdit.getText()
                .toString());
        product.setProduct_receive_end_time(receiveEndEdit.getText().toString());
        product.setProduct_book_start_time(bookStartEdit.getText().toString());
        product.setProduct_book_end_time(bookEndEdit.getText().toString());
        product.setProduct_receive_time_flag(String.valueOf(getDraft().timeFlag));

        Entity2 entity = AppSession.getInstance().getEntity();
        product.setProduct_entity_id(entity.getEntity_id());
        product.setProduct_category_code(String.valueOf(entity.getEntity_category()));

        // An update reuses the original product's id; otherwise a new book is created. Both
        // replies reach onComplete under their own tags.
        if (getDraft().update) {
            product.setProduct_id(getDraft().mProduct.getProduct_id());
            bookManager.updateBook(product, new WeakReference<HttpDataManager.HttpCallback>(this));
        } else {
            bookManager.createBook(product, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Uploads one file with the Qiniu SDK using the server-issued token. No key is given, so the
     * stored name is read from the "key" field of the response JSON.
     */
    private void uploadImageToQiniu(String token, String filePath) {
        UploadManager uploadManager = new UploadManager();
        String key = null;
        uploadManager.put(filePath, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info,
                    JSONObject jsono) {
                try {
                    // Only a non-null response whose "ret" equals "success", ignoring case, counts
                    // as uploaded. Its key becomes the current item's name, the counter moves on,
                    // and the chain continues. Anything else stops the chain with a toast and
                    // clears uploading so submit can be pressed again.
                    if (jsono != null && jsono.getString("ret").equalsIgnoreCase("success")) {
                        getDraft().mImageBeans
                                .get(getDraft().mCurrentUploadCount).imageName = jsono
                                .getString("key");
                        getDraft().mCurrentUploadCount++;
                        // 继续上传图片
                        uploadNextImage();
                    } else {
                        showToast("图片上传失败,请重试");
                        uploading = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("图片上传失败,请重试");
                    uploading = false;
                }
            }
        }, null);

    }

    /**
     * Called for every request, including each token request in the chain, so the loading overlay
     * stays up across the steps.
     */
    @Override
    public void onStart2(String tag) {
        loadingStateView.setState(StateView.State.STATE_LOADING);
    }

    /**
     * Clears the loading state first, then acts by tag: a save reply ends the form, and a token
     * reply starts the file upload.
     */
    @Override
    public void onComplete(String tag, Boolean isSuccess, String msg,
            Object objJSON) {
        loadingStateView.setState(StateView.State.STATE_NULL);

        if (tag.equalsIgnoreCase("create_book")
                || tag.equalsIgnoreCase("update_book")) {
            if (!isSuccess) {
                showToast(TextUtils.isEmpty(msg) ? "保存失败" : msg);
                uploading = false;
            } else {
                // A successful create or update returns RESULT_OK to the caller and closes the
                // form.
                invalidateOptionsMenu();
                setResult(RESULT_OK);
                finish();
            }
        }

        if (tag.equalsIgnoreCase("qinniu_token")) {
            if (!isSuccess) {
                showToast(TextUtils.isEmpty(msg) ? "获取上传token失败" : msg);
                uploading = false;
            } else {
                // The token reply is cast to UploadResponse and carries both the token and the
                // file path. The path is normalized before it is handed to the uploader.
                UploadResponse response = (UploadResponse) objJSON;
                response.imagePath = StringUtils.normalizePath(response.imagePath);
                uploadImageToQiniu(response.token, response.imagePath);
            }
        }
    }

    /**
     * Logs the server error and clears both the overlay and uploading, so the whole submit can be
     * retried.
     */
    @Override
    public void onError(String msg, int errType) {
        loadingStateView.setState(StateView.State.STATE_NULL);
        Log.e(MerchantBookCreateActivity.class.getSimpleName(),
                getString(R.string.server_error) + ", " + msg
                        + "  code:" + errType);

        uploading = false;
    }

    /**
     * Cancels any pending BookManager requests and hides the overlay whenever the activity leaves
     * the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (loadingStateView != null)
            loadingStateView.setState(StateView.State.STATE_NULL);
        bookManager.cancelRequests();

    }

    /**
     * The pattern "#0.00" keeps at least one integer digit and exactly two decimals, so ".5"
     * becomes "0.50". A non-numeric string makes Double.parseDouble throw NumberFormatException,
     * which submit catches.
     */
    private String formatPrice(String price) {
        DecimalFormat df = new DecimalFormat("#0.00");// 格式化小数
        return df.format(Double.parseDouble(price));
    }

}
