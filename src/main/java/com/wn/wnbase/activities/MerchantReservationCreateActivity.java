/*
 * Runs a form where a merchant creates or edits a reservation product: text fields, up to four
 * images, price, listing dates, booking times and service times. Values that must survive
 * recreation live in a ReservationFormState reached through deleteTempFile(). The date and time
 * pickers write both the visible text and epoch-second values into that state, and submitForm
 * validates against those seconds. After validation, uploadNextImage walks the image list one bean
 * at a time: a token request, then onComplete("qinniu_token"), then uploadImageToQiniu, whose
 * handler advances the counter. When the list is done, createProduct sends a create or update
 * request, and onComplete closes the screen with RESULT_OK. isSubmitting blocks a second chain
 * from starting and is cleared in the failure branches of the callbacks.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.ReservationManager;
import com.wn.wnbase.util.EditTextUtils;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.StringUtils;

import customer.account.AppSession;
import customer.account.UploadResponse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.catalog.Entity2;
import com.wn.customer.R;
import customer.model.ProductInfo;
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
 * Receives picked, cropped images through onImageReady from the base class, and gets
 * ReservationManager results through the HttpCallback methods onStart2, onComplete and onError.
 */
public class MerchantReservationCreateActivity extends BaseImagePickingActivity implements HttpDataManager.HttpCallback {

    /**
     * Used only to show the stored start and end dates when the form is filled from an existing
     * product; the date picker builds the same "yyyy.MM.dd" shape by hand.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd");

    private EditText productNameInput;
    private EditText productDescInput;
    private LinearLayout productImagesLayout;
    private EditText productNoteInput;
    private EditText productPriceInput;
    private EditText productAmountInput;
    private CheckBox homeServiceCheckBox;

    /**
     * Each of these fields opens a picker on click, and the picker also stores a seconds value in
     * the form state, so the text and the state change together.
     */
    private EditText startTimeInput;
    private EditText endTimeInput;
    private EditText bookingStartInput;
    private EditText bookingEndInput;
    private EditText serviceTimeFlagInput;
    private EditText bookingServiceStartInput;
    private EditText bookingServiceEndInput;

    private DisplayImageOptions imageDisplayOptions;
    /**
     * Kept in memory only, not in the form state, so it starts as false again after the activity
     * is recreated.
     */
    private boolean isSubmitting = false;

    private StateView stateView2;
    /**
     * One ReservationManager handles the token fetch, the create and the update; onStop cancels
     * its pending requests.
     */
    private ReservationManager productUploader;

    /**
     * Returns the persistence object cast to ReservationFormState; the cast holds because
     * createPersistence builds that type.
     */
    public ReservationFormState deleteTempFile() {
        return (ReservationFormState) getPersistence();
    }

    @Override
    protected BaseActivity.ActivityPersistence createPersistence() {
        return new ReservationFormState();
    }

    /**
     * These four overrides give the image-picking base class its crop settings; a 720x540 output
     * matches the 4:3 aspect, since 720/4 = 540/3 = 180.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_reservation_create);
        setTitle("返回");

        // Views must exist before fillFormFromProduct below writes into them.
        initViews();

        productUploader = new ReservationManager(new TaskState());

        // Rounded corners, a placeholder drawable while loading and on failure, and caching in
        // both memory and disk for the thumbnails.
        imageDisplayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true).build();

        // The image list is created once and kept across recreation; existing product images are
        // added below, on a fresh start only, as beans holding only a server name.
        if (deleteTempFile().mImageBeans == null)
            deleteTempFile().mImageBeans = new ArrayList<>();

        // init data from product
        if (savedInstanceState == null && getIntent().hasExtra("product")) {
            deleteTempFile().mProduct = (ProductInfo) getIntent().getSerializableExtra("product");
            // Without the extra, update is false, so a product passed alone only prefills a form
            // that then creates a new reservation.
            deleteTempFile().update = getIntent().getBooleanExtra("update",false);
            //copy product to edit
            for (String item : deleteTempFile().mProduct.getProduct_images()) {
                // A bean built from a name alone has no local path, so uploadNextImage skips it
                // and collectImageNames sends the name back unchanged.
                deleteTempFile().mImageBeans.add(new ImageBean(item));
            }
            // Runs after the beans are added, so the refreshImageViews call inside it draws the
            // product's images.
            fillFormFromProduct();
        }
    }
    /**
     * Finds the views and wires each date, time or flag field to its picker or dialog. It ends
     * with the add-image button, because the row is still empty at this point.
     */
    private void initViews() {
        productNameInput = (EditText) findViewById(R.id.product_name);
        productDescInput = (EditText) findViewById(R.id.product_desc);
        productImagesLayout = (LinearLayout) findViewById(R.id.product_images);
        productNoteInput = (EditText) findViewById(R.id.product_note);
        productPriceInput = (EditText) findViewById(R.id.product_price);
        EditTextUtils.setPriceFilter(productPriceInput);
        productAmountInput = (EditText) findViewById(R.id.product_amount);
        homeServiceCheckBox = (CheckBox) findViewById(R.id.product_is_home_service);

        startTimeInput = (EditText) findViewById(R.id.product_start_time);
        startTimeInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker(startTimeInput);
            }
        });
        endTimeInput = (EditText) findViewById(R.id.product_end_time);
        endTimeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(endTimeInput);
            }
        });
        bookingStartInput = (EditText) findViewById(R.id.booking_start_time);
        bookingStartInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(bookingStartInput);
            }
        });
        bookingEndInput = (EditText) findViewById(R.id.booking_end_time);
        bookingEndInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(bookingEndInput);
            }
        });

        // The position in this array is the value kept in timeFlag. Showing item 0 here matches
        // the default of 0 in a fresh state.
        final String[] flagOptions = getResources().getStringArray(R.array.service_time_flag);
        serviceTimeFlagInput = (EditText) findViewById(R.id.booking_service_time_flag);
        serviceTimeFlagInput.setText(flagOptions[0]);
        serviceTimeFlagInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServiceTimeFlagDialog("选择服务日期", flagOptions, serviceTimeFlagInput);
            }
        });
        bookingServiceStartInput = (EditText) findViewById(R.id.booking_service_start_time);
        bookingServiceStartInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(bookingServiceStartInput);
            }
        });
        bookingServiceEndInput = (EditText) findViewById(R.id.booking_service_end_time);

        bookingServiceEndInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(bookingServiceEndInput);
            }
        });

        // STATE_NULL is the idle look; onStart2 switches to loading, and onComplete, onError and
        // onStop switch back.
        stateView2 = new StateView(this, (RelativeLayout) findViewById(R.id.container));
        stateView2.setState(StateView.State.STATE_NULL);
        addAddImageButton();
    }

    /**
     * Copies the product into both the views and the state. Validation compares the state's
     * seconds, not the text, so both must be set. Listing dates are stored in seconds and
     * multiplied by 1000 for Date; for example 86400 becomes 86,400,000 ms.
     */
    private void fillFormFromProduct() {
        productNameInput.setText(deleteTempFile().mProduct.getProduct_name());
        productDescInput.setText(deleteTempFile().mProduct.getProduct_desc());
        refreshImageViews();
        productNoteInput.setText(deleteTempFile().mProduct.getProduct_note());
        productPriceInput.setText(deleteTempFile().mProduct.getProduct_price());
        productAmountInput.setText(deleteTempFile().mProduct.getProduct_amount());
        homeServiceCheckBox.setChecked(deleteTempFile().mProduct.getProduct_is_home_service() == 1);
        deleteTempFile().startDate = deleteTempFile().mProduct.getProduct_start_time();
        startTimeInput.setText(dateFormatter.format(new Date(deleteTempFile().startDate * 1000L)));
        deleteTempFile().endDate = deleteTempFile().mProduct.getProduct_end_time();
        endTimeInput.setText(dateFormatter.format(new Date(deleteTempFile().endDate * 1000L)));

        // Booking and service times arrive as "HH:mm" text and are turned into seconds on today's
        // date, the same form the time picker stores.
        deleteTempFile().bookStart = parseTimeToSeconds(deleteTempFile().mProduct.getBooking_start_time());
        bookingStartInput.setText(deleteTempFile().mProduct.getBooking_start_time());
        deleteTempFile().bookEnd = parseTimeToSeconds(deleteTempFile().mProduct.getBooking_end_time());
        bookingEndInput.setText(deleteTempFile().mProduct.getBooking_end_time());
        deleteTempFile().serverStart = parseTimeToSeconds(deleteTempFile().mProduct.getBooking_service_start_time());
        bookingServiceStartInput.setText(deleteTempFile().mProduct.getBooking_service_start_time());
        deleteTempFile().serverEnd = parseTimeToSeconds(deleteTempFile().mProduct.getBooking_service_end_time());
        bookingServiceEndInput.setText(deleteTempFile().mProduct.getBooking_service_end_time());

        String[] stringArray = getResources().getStringArray(R.array.service_time_flag);
        deleteTempFile().timeFlag = deleteTempFile().mProduct.getBooking_service_time_flag();
        // The stored flag is used directly as an index into the option array, so it must lie
        // within that array's bounds.
        serviceTimeFlagInput.setText(stringArray[deleteTempFile().timeFlag]);
    }


    // "HH:mm" on today's date, in seconds like the values set by the time picker
    private long parseTimeToSeconds(String timeValue) {
        Calendar calendar = Calendar.getInstance();
        String[] parts = timeValue.split(":");
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. Leftover milliseconds from
        // getInstance are dropped by the division, so "09:30" gives today at 09:30:00 in whole
        // seconds.
        calendar.set(calendar.get(1), calendar.get(2), calendar.get(5), hour, minute, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    /**
     * the last image container,to add image
     */
    private void addAddImageButton() {
        // refreshImageViews clears the row and adds one view per image before calling this, so the
        // plus button shows only while there are fewer than four images. With three images there
        // are three children and the button becomes the fourth; with four images no button is
        // added.
        if (productImagesLayout.getChildCount() < 4) {
            ImageView addImageView = new ImageView(this);
            styleImageView(addImageView);
            addImageView.setImageResource(R.drawable.charging_increase);
            addImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen and cropped picture comes back through onImageReady.
                    showImageSourceDialog();
                }
            });
            productImagesLayout.addView(addImageView);
        }
    }

    @Override
    protected void onImageReady(Bitmap b, String p) {
        super.onImageReady(b, p);
        if (b != null && !TextUtils.isEmpty(p)) {
            deleteTempFile().mImageBeans.add(new ImageBean(null,p));
            refreshImageViews();
        } else {
            showToastWithDuration("图片无效,请重新选择", 0);
        }
    }

    private void refreshImageViews() {
        productImagesLayout.removeAllViews();
        int len = deleteTempFile().mImageBeans.size();
        for (int i = 0; i < len; i++) {
            final ImageBean bean = deleteTempFile().mImageBeans.get(i);
            ImageView image = new ImageView(this);
            styleImageView(image);
            if (!TextUtils.isEmpty(bean.imagePath)) {
                ImageLoader.getInstance().displayImage("file://" + bean.imagePath, image, imageDisplayOptions);
            } else if (!TextUtils.isEmpty(bean.imageName)) {
                ImageLoader.getInstance().displayImage(bean.imageName, image, imageDisplayOptions);
            }
            final int position = i;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent startIntent = new Intent(MerchantReservationCreateActivity.this,
                            ImagePreviewAndEditActivity.class);
                    startIntent.putExtra("image_path",
                            TextUtils.isEmpty(bean.imagePath) ? bean.imageName : bean.imagePath);
                    startIntent.putExtra("index", position);
                    startActivityForResult(startIntent, 1000);
                }
            });
            productImagesLayout.addView(image);
        }
        addAddImageButton();
    }

    /**
     * Sizes a square tile so that four fit in the width less 125dp of fixed space. On a 1080 px
     * screen at density 3: (1080 - 60 - 315) / 4 = 176.25, which becomes 176 px, with a 30 px
     * right margin.
     */
    private void styleImageView(ImageView image) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        float density = metrics.density;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);

        params.width = (int) ((screenWidth - 20 * density - 105 * density) / 4f);
        params.height = params.width;
        params.rightMargin = (int) (10 * density);
        image.setLayoutParams(params);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result from the preview screen (request 1000) counts. An index of -1
        // means none was returned, and the list is left alone.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            if (data.hasExtra("index")) {
                int i = data.getIntExtra("index", -1);
                if (i != -1) {
                    // Removes by position, matching the index that refreshImageViews passed out,
                    // then redraws so later tiles get new positions.
                    deleteTempFile().mImageBeans.remove(i);
                    refreshImageViews();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The complete action is the only entry point to submission; other items go to the
        // superclass.
        if (item.getItemId() == R.id.action_complete) {
            submitForm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The checks run in screen order, and the first failure shows a toast, often focuses the
     * field, and returns. Required text comes first, then the price is normalised and tested, then
     * the picker fields must be non-empty, and last the stored seconds are compared.
     */
    private void submitForm() {
        String productN = productNameInput.getText().toString();
        if (TextUtils.isEmpty(productN)) {
            showToastWithDuration("请填写标题", 0);
            productNameInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(productDescInput.getText().toString())) {
            showToastWithDuration("请填写预约服务须知", 0);
            productDescInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(productNoteInput.getText().toString())) {
            showToastWithDuration("请填写购买须知", 0);
            productNoteInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(productPriceInput.getText().toString())) {
            showToastWithDuration("请填写售价", 0);
            productPriceInput.requestFocus();
            return;
        }

        try {
            // Writes the two-decimal form back, so the value checked below and the one later sent
            // are the same text; for example "12.5" becomes "12.50".
            productPriceInput.setText(formatPrice(productPriceInput.getText().toString()));
        } catch (NumberFormatException e) {
            showToastWithDuration("无效的售价", 0);
            productPriceInput.setText("");
            productPriceInput.requestFocus();
            return;
        }

        // The text is already formatted here, so an input such as "0.001" has become "0.00" and is
        // rejected.
        if (NumberUtils.parseDouble(productPriceInput.getText().toString()) == 0.0d) {
            showToastWithDuration("建议售价大于0", 0);
            productPriceInput.setText("");
            productPriceInput.requestFocus();
            return;
        }

        // An empty picker field means its seconds value in the state was never set from the picker
        // or the product.
        if (TextUtils.isEmpty(startTimeInput.getText().toString())) {
            showToastWithDuration("请选择上架日期", 0);
            startTimeInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(endTimeInput.getText().toString())) {
            showToastWithDuration("请选择下架日期", 0);
            endTimeInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(bookingStartInput.getText().toString())) {
            showToastWithDuration("请选择预约开始时间", 0);
            bookingStartInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(bookingEndInput.getText().toString())) {
            showToastWithDuration("请选择预约结束时间", 0);
            bookingEndInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(bookingServiceStartInput.getText().toString())) {
            showToastWithDuration("请选择服务开始时间", 0);
            bookingServiceStartInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(bookingServiceEndInput.getText().toString())) {
            showToastWithDuration("请选择服务结束时间", 0);
            bookingServiceEndInput.requestFocus();
            return;
        }

        // Builds today's midnight in seconds. The date picker also stores midnight and truncates
        // milliseconds the same way, so picking today gives an equal value and passes.
        Calendar today = Calendar.getInstance();
        today.set(today.get(1), today.get(2), today.get(5), 0, 0, 0);
        if (deleteTempFile().startDate < (today.getTimeInMillis() / 1000L)) {
            showToastWithDuration("不能选择已过期的上架日期", 0);
            return;
        }
        // Equal start and end dates are allowed; that one-day listing gets the extra checks below.
        if (deleteTempFile().startDate > deleteTempFile().endDate) {
            showToastWithDuration("上架开始日期须早于下架日期", 0);
            return;
        }
        // Booking seconds carry the date on which they were picked or parsed, so equal values mean
        // the same time of day was chosen for both.
        if (deleteTempFile().bookStart == deleteTempFile().bookEnd) {
            showToastWithDuration("预约开始时间不能等于预约结束时间", 0);
            return;
        }
        // For a one-day listing, the booking start is compared with the current moment, and the
        // start may not come after the end.
        if (deleteTempFile().startDate == deleteTempFile().endDate) {
            if (deleteTempFile().bookStart < (new Date().getTime()) / 1000L) {
                showToastWithDuration("预约开始时间不能选择已过期的时间", 0);
                return;
            } else if (deleteTempFile().bookStart > deleteTempFile().bookEnd) {
                showToastWithDuration("同一天内预约结束时间须大于预约开始时间", 0);
                return;
            }
        }
        // Only flag 0 requires the service to start no earlier than the booking end; equal times
        // pass, and the other flags skip this check.
        if (deleteTempFile().timeFlag == 0 && deleteTempFile().serverStart < deleteTempFile().bookEnd) {
            showToastWithDuration("服务开始时间须晚于预约结束时间", 0);
            return;
        }
        // Equal service start and end pass; only a start after the end is rejected.
        if (deleteTempFile().serverStart > deleteTempFile().serverEnd) {
            showToastWithDuration("服务开始时间须早于服务结束时间", 0);
            return;
        }

        // The counter is reset so every attempt walks the image list from the first bean.
        if (!isSubmitting) {
            isSubmitting = true;
            deleteTempFile().mCurrentUploadCount = 0;
            uploadNextImage();
        }
    }

    /**
     * Moves through the beans by mCurrentUploadCount. A bean with a local path starts an async
     * token request, and the chain continues in onComplete. A bean without one is skipped at once.
     * For beans [server, local, server]: index 0 is skipped, index 1 is uploaded and the count
     * becomes 2, index 2 is skipped, and at 3 createProduct runs. An empty list goes straight to
     * createProduct.
     */
    private void uploadNextImage() {
        if (deleteTempFile().mImageBeans != null && deleteTempFile().mCurrentUploadCount < deleteTempFile().mImageBeans.size()) {
            ImageBean bean = deleteTempFile().mImageBeans.get(deleteTempFile().mCurrentUploadCount);
            if (!TextUtils.isEmpty(bean.imagePath)) {
                productUploader.fetchQiniuToken(bean.imagePath,new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                deleteTempFile().mCurrentUploadCount++;
                uploadNextImage();
            }
        } else {
            createProduct();
        }
    }

    /**
     * Built only after all uploads finish. Listing dates are sent as seconds, while booking and
     * service times are sent as the displayed "HH:mm" text. The entity id and category come from
     * the current session. In update mode the original product id is added and the update request
     * is used.
     */
    private void createProduct() {
        ProductInfo product = new ProductInfo();
        product.setProduct_name(productNameInput.getText().toString());
        product.setProduct_desc(productDescInput.getText().toString());
        // Runs after the uploads, so each local image now has its server key in imageName.
        product.setProduct_images(collectImageNames());
        product.setProduct_note(productNoteInput.getText().toString());
        product.setProduct_price(productPriceInput.getText().toString());

        product.setProduct_is_home_service(homeServiceCheckBox.isChecked() ? 1 : 0);
        product.setProduct_start_time(deleteTempFile().startDate);
        product.setProduct_end_time(deleteTempFile().endDate);
        product.setBooking_start_time(bookingStartInput.getText().toString());
        product.setBooking_end_time(bookingEndInput.getText().toString());
        product.setBooking_service_start_time(bookingServiceStartInput.getText().toString());
        product.setBooking_service_end_time(bookingServiceEndInput.getText().toString());
        product.setBooking_service_time_flag(deleteTempFile().timeFlag);

        Entity2 curEntity = AppSession.getInstance().getEntity();

        product.setProduct_entity_id(curEntity.getEntity_id());
        product.setProduct_category_code(curEntity.getEntity_category());

        if (deleteTempFile().update){
            product.setProduct_id((deleteTempFile().mProduct.getProduct_id()));
            productUploader.updateReservation(product,new WeakReference<HttpDataManager.HttpCallback>(this));
        }else
            productUploader.createReservation(product,new WeakReference<HttpDataManager.HttpCallback>(this));

    }

    /**
     * A new UploadManager is made for each file and put is called with a null key. The handler
     * reads the response's "ret" and "key" fields. On failure it shows a toast and clears
     * isSubmitting, and the chain stops until the user submits again.
     */
    private void uploadImageToQiniu(String token, String filePath) {
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(filePath, null, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                try {
                    if (res != null && res.getString("ret").equalsIgnoreCase("success")) {
                        // mCurrentUploadCount still points at the bean whose token was fetched,
                        // because for local images only this handler advances it.
                        deleteTempFile().mImageBeans.get(deleteTempFile().mCurrentUploadCount).imageName = res.getString("key");
                        deleteTempFile().mCurrentUploadCount++;
                        uploadNextImage();
                    } else {
                        showToast("图片上传失败,请重试");
                        isSubmitting = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isSubmitting = false;
                }
            }
        }, null);
    }

    @Override
    public void onStart2(String tag) {
        stateView2.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String tag, Boolean success, String msg, Object data) {
        stateView2.setState(StateView.State.STATE_NULL);
        if (tag.equalsIgnoreCase("Reservation_create") ||
                tag.equalsIgnoreCase("Reservation_update")) {
            if (!success) {
                showToast(TextUtils.isEmpty(msg) ? "保存失败" : msg);
                isSubmitting = false;
            } else {
                invalidateOptionsMenu();
                setResult(RESULT_OK);
                finish();
            }
        }
        // A token failure shows a message and clears isSubmitting so the user can submit again.
        if (tag.equalsIgnoreCase("qinniu_token")){
            if (!success) {
                showToast(TextUtils.isEmpty(msg) ? "获取上传token失败" : msg);
                isSubmitting = false;
            } else {
                // The token response is cast to UploadResponse, and its normalised imagePath, not
                // the bean's own path, is the file uploaded with the token.
                UploadResponse response = (UploadResponse) data;
                response.imagePath = StringUtils.normalizePath(response.imagePath);
                uploadImageToQiniu(response.token, response.imagePath);
            }
        }
    }

    @Override
    public void onError(String tag, int code) {
        stateView2.setState(StateView.State.STATE_NULL);
        Log.e("MerchantReservationCreateActivity", getString(R.string.server_error) + ", " + tag + "  code:" + code);
        isSubmitting = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (stateView2 != null) {
            stateView2.setState(StateView.State.STATE_NULL);
        }
        productUploader.cancelRequests();
    }


    private String formatPrice(String value) {
        // Double.parseDouble throws NumberFormatException on bad text, which submitForm catches.
        // "#0.00" always keeps one integer digit and two decimals, so ".5" becomes "0.50".
        return new DecimalFormat("#0.00").format(Double.parseDouble(value));
    }

    /**
     * Returns the names in the same order as the beans, one per bean; it returns null only when
     * the list itself is null.
     */
    private String[] collectImageNames() {
        String[] strings = null;
        if (deleteTempFile().mImageBeans != null) {
            strings = new String[deleteTempFile().mImageBeans.size()];
            int len = strings.length;
            for (int i = 0; i < len; i++) {
                strings[i] = deleteTempFile().mImageBeans.get(i).imageName;
            }
        }
        return strings;
    }

    /**
     * A list dialog in a light Holo theme. Tapping an item shows it in the target field, and only
     * for the flag field does it store the tapped index as timeFlag, the same index
     * fillFormFromProduct reads.
     */
    private void showServiceTimeFlagDialog(String title, final String[] options, final EditText target) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.pick_image_dialog_item
                , options);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        dialogBuilder.setTitle(title);
        dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                target.setText(options[which]);
                if (target.getId() == R.id.booking_service_time_flag) {
                    deleteTempFile().timeFlag = which;
                }
            }
        });
        dialogBuilder.create().show();
    }


    /**
     * Opens on today's date. The picker's month is 0-based, so 1 is added, and single digits are
     * zero-padded, so month index 2 and day 5 give "03" and "05". Midnight of the chosen day is
     * stored in seconds, but only for the start or end field.
     */
    private void showDatePicker(final EditText target) {
        final Calendar calendar = Calendar.getInstance();
        ReservationDatePickerDialog dialog = new ReservationDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                target.setText(new StringBuilder().append(String.valueOf(year)).append(".")
                        .append(month + 1 >= 10 ? month + 1 : "0" + (month + 1)).append(".")
                        .append(day >= 10 ? day : "0" + day));
                calendar.set(year, month, day, 0, 0, 0);
                if (target.getId() == R.id.product_start_time) {
                    deleteTempFile().startDate = calendar.getTimeInMillis() / 1000L;
                } else if (target.getId() == R.id.product_end_time) {
                    deleteTempFile().endDate = calendar.getTimeInMillis() / 1000L;
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    /**
     * A 24-hour picker that opens at the current time. The chosen hour and minute are zero-padded,
     * so 9:05 shows "09:05", and they are stored as seconds on today's date with seconds set to 0.
     * Which state field receives them depends on the target view's id.
     */
    private void showTimePicker(final EditText target) {
        final Calendar calendar = Calendar.getInstance();
        ReservationTimePickerDialog dialog = new ReservationTimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        target.setText(new StringBuilder().append(hourOfDay >= 10 ? hourOfDay : "0" + hourOfDay)
                                .append(":").append(minute >= 10 ? minute : "0" + minute));
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, 0);

                        if (target.getId() == R.id.booking_start_time) {
                            deleteTempFile().bookStart = calendar.getTimeInMillis() / 1000L;
                        } else if (target.getId() == R.id.booking_end_time) {
                            deleteTempFile().bookEnd = calendar.getTimeInMillis() / 1000L;
                        } else if (target.getId() == R.id.booking_service_start_time) {
                            deleteTempFile().serverStart = calendar.getTimeInMillis() / 1000L;
                        } else if (target.getId() == R.id.booking_service_end_time) {
                            deleteTempFile().serverEnd = calendar.getTimeInMillis() / 1000L;
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

        dialog.show();
    }

    /**
     * Used by showDatePicker; it differs from DatePickerDialog only in its onStop override.
     */
    private class ReservationDatePickerDialog extends DatePickerDialog {

        public ReservationDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
            super(context, listener, year, monthOfYear, dayOfMonth);
        }

        // deliberately skips the default stop handling
        @Override
        protected void onStop() {

        }
    }

    /**
     * 预约时间选择器
     */
    private class ReservationTimePickerDialog extends TimePickerDialog {

        /**
         * Passes the arguments straight to TimePickerDialog; used by showTimePicker.
         */
        public ReservationTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        // deliberately skips the default stop handling
        @Override
        protected void onStop() {
        }
    }

    /**
     * 存放当前上传的图片对象(包括服务器返回的图片名称)
     */
    static class ImageBean implements Serializable {
        /**
         * A bean with only a name stands for an image already on the server, so it is never
         * uploaded.
         */
        public ImageBean(String imageName) {
            this.imageName = imageName;
        }

        /**
         * Local images are created with a null name and their path; the upload handler later fills
         * in the name.
         */
        public ImageBean(String imageName, String imagePath) {
            this.imageName = imageName;
            this.imagePath = imagePath;
        }

        public String imageName;
        public String imagePath;
    }

    /**
     * 预约表单数据
     */
    protected static class ReservationFormState extends PickerState {
        /**
         * Set only when the form is opened with a product; createProduct reads its id in update
         * mode.
         */
        private ProductInfo mProduct;
        /**
         * Serializable beans in list order; this order decides tile positions, upload order and
         * the order of the image names sent.
         */
        private List<ImageBean> mImageBeans;
        /**
         * Local midnight of the chosen listing dates, in epoch seconds.
         */
        private long startDate;
        private long endDate;
        /**
         * Booking and service times in epoch seconds on the day they were picked or parsed.
         */
        private long bookStart;
        private long bookEnd;
        private long serverStart;
        private long serverEnd;
        /**
         * Index into the service_time_flag array; 0 turns on the check that service must not start
         * before booking ends.
         */
        private int timeFlag;
        private boolean update;
        /**
         * Index of the bean being uploaded. It is reset to 0 on each submission and equals the
         * list size when createProduct is called.
         */
        private int mCurrentUploadCount;
    }
}
