/*
 * Screen for entering a voucher coupon and saving it. When started with a Coupon in the intent, it
 * fills the form from that coupon. Pressing the complete menu item runs the field validators in a
 * fixed order. If they pass, it either fetches an upload token and uploads a newly picked image,
 * or reuses the image key it already holds, and then sends the coupon. Request progress comes back
 * through the HttpCallback methods: the token response leads to the upload, and a successful
 * create closes the screen. A submitting flag blocks repeat submits until a failure clears it, and
 * the picked path and image key live in VouchersState.
 */
package com.wn.wnbase.activities;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.VouchersManager;
import com.wn.wnbase.util.DateUtil;
import com.wn.wnbase.util.EditTextUtils;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.StringUtils;

import customer.account.AppSession;
import customer.account.UploadResponse;
import customer.coupon.model2.Coupon;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own HttpCallback for both the token fetch and the create request, each
 * wrapped in a WeakReference, so onStart2, onComplete and onError serve both calls and tell them
 * apart by apiName.
 */
public class VouchersActivity extends BaseImagePickingActivity implements
        HttpDataManager.HttpCallback {

    /**
     * Form fields bound in initViews. submitVouchers reads only their text, so fillFields and the
     * price validators write their results back into them.
     */
    private EditText titleInput;
    private EditText contentInput;
    private ImageView imageView;
    private EditText noticeInput;
    private EditText valueInput;
    private EditText favorablePriceInput;
    private EditText stockInput;
    private EditText purchaseLimitInput;
    private EditText startTimeInput;
    private EditText endTimeInput;


    /**
     * Set once every validator passes. A failed token fetch, a failed upload response, a failed
     * create or onError clears it again, so pressing complete meanwhile does nothing.
     */
    private boolean submitting;
    private VouchersManager vouchersManager;
    private DisplayImageOptions imageOptions;
    /**
     * Four-digit year, two-digit month and two-digit day separated by dots. This is the same shape
     * the date picker writes and the time validator and submitVouchers parse.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * The cast holds because createPersistence below returns a VouchersState.
     */
    public VouchersState getState() {
        return (VouchersState) getPersistence();
    }

    @Override
    protected BaseActivity.ActivityPersistence createPersistence() {
        return new VouchersState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vouchers);
        initActionBar();
        setTitle("返回");
        initViews();
        vouchersManager = new VouchersManager(getLifecycleTracker());

        // Must be built before fillFields, which hands these options to ImageLoader. Loading and
        // failure both show the same placeholder drawable.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources()
                        .getDimensionPixelSize(
                                R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate).cacheInMemory(true)
                .cacheOnDisk(true).build();

        // The form is filled only on a fresh start, so a recreated screen does not overwrite what
        // the user typed. Without the extra, the form starts empty.
        if (savedInstanceState == null && getIntent().hasExtra("vouchers")) {
            getState().wnVouchers = (Coupon) getIntent().getSerializableExtra(
                    "vouchers");
            fillFields();
        }
        // This is the same state that onComplete, onError and onStop set when a request ends, so
        // the screen starts without the loading view.
        stateView.setState(StateView.State.STATE_NULL);
    }

    @Override
    protected int getOutputX() {
        // An output of 720 by 540 agrees with the 4:3 ratio from getAspectX and getAspectY, since
        // 720/4 and 540/3 are both 180.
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

    private void initViews() {
        stateView = new StateView(this, (RelativeLayout) findViewById(R.id.container));
        titleInput = (EditText) findViewById(R.id.vouchers_tilte);
        contentInput = (EditText) findViewById(R.id.vouchers_content);
        imageView = (ImageView) findViewById(R.id.vouchers_images);
        // Tapping the image opens the base class source dialog. onImageReady is the override that
        // receives the picked bitmap.
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showImageSourceDialog();
            }
        });
        noticeInput = (EditText) findViewById(R.id.vouchers_notice);
        valueInput = (EditText) findViewById(R.id.vouchers_value);
        // Both price fields get the shared price setup. Their text is later rewritten to two
        // decimals by the validators.
        EditTextUtils.setupPriceInput(valueInput);
        favorablePriceInput = (EditText) findViewById(R.id.vouchers_favorable_price);
        EditTextUtils.setupPriceInput(favorablePriceInput);
        stockInput = (EditText) findViewById(R.id.vouchers_stock);
        purchaseLimitInput = (EditText) findViewById(R.id.vouchers_purchase);
        startTimeInput = (EditText) findViewById(R.id.vouchers_start_time);
        // The picker writes text in the dotted pattern that the time validator and submitVouchers
        // parse.
        startTimeInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(startTimeInput);
            }
        });
        endTimeInput = (EditText) findViewById(R.id.vouchers_end_time);
        endTimeInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(endTimeInput);
            }
        });
    }

    /**
     * Copies the coupon held in state into the form. The first image, if any, is shown and also
     * stored as ServerName, which lets submit skip the upload unless a new image is picked. Stock
     * and limit are numbers, so string concatenation turns them into text.
     */
    private void fillFields() {
        titleInput.setText(getState().wnVouchers.getCoupon_name());
        contentInput.setText(getState().wnVouchers.getCoupon_desc());
        if (getState().wnVouchers.getCoupon_images() != null && getState().wnVouchers.getCoupon_images().length > 0) {
            ImageLoader.getInstance().displayImage(
                    getState().wnVouchers.getCoupon_images()[0], imageView,
                    imageOptions);
            getState().ServerName = getState().wnVouchers.getCoupon_images()[0];
        }
        noticeInput.setText(getState().wnVouchers.getCoupon_notice());
        valueInput.setText(getState().wnVouchers.getCoupon_cost_price());
        favorablePriceInput.setText(getState().wnVouchers.getCoupon_present_price());
        stockInput.setText("" + getState().wnVouchers.getCoupon_amount());
        purchaseLimitInput.setText("" + getState().wnVouchers.getCoupon_personal_amount());
        // Coupon times are stored in seconds. Multiplying by 1000L gives long milliseconds, e.g.
        // 86400 seconds become 86,400,000 ms, and the result is shown in the dotted pattern.
        String start = dateFormat.format(new Date(getState().wnVouchers.getCoupon_start_time() * 1000L));
        startTimeInput.setText(start);
        String end = dateFormat.format(new Date(getState().wnVouchers.getCoupon_end_time() * 1000L));
        endTimeInput.setText(end);
    }

    //时间选择器
    private void showDatePicker(final EditText _ed) {
        // The dialog opens on the current date.
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year,
                                          int month, int day) {
                        StringBuilder datebuilder = new StringBuilder();
                        datebuilder.append(year).append(".");
                        // DatePicker months start at 0, so 1 is added. Values below 10 get a
                        // leading zero, e.g. month 0 and day 5 end the text with .01.05, matching
                        // yyyy.MM.dd.
                        datebuilder.append(((month + 1) < 10) ? ("0" + (month + 1)) : (month + 1))
                                .append(".");
                        datebuilder
                                .append((day < 10) ? ("0" + day) : day);
                        _ed.setText(datebuilder.toString());
                    }
                }, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the complete action, which onOptionsItemSelected routes to submit.
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_complete) {
            submit();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The validators run in this order and stop at the first failure, so only one toast shows. The
     * order matters: the price check compares against the face value the value check just
     * reformatted, and the purchase limit is compared with a stock already checked to be at least
     * 1.
     */
    private void submit() {
        if (!vouchersNameIsLegal()) {
            return;
        }
        if (!vouchersContentIsLegal()) {
            return;
        }
        if (!vouchersNoticeIsLegal()) {
            return;
        }
        if (!vouchersValueIsLegal()) {
            return;
        }
        if (!vouchersPriceIsLegal()) {
            return;
        }
        if (!vouchersStockIsLegal()) {
            return;
        }
        if (!vouchersPurchaseLimitIsLegal()) {
            return;
        }
        if (!vouchrsTimeLimitIsLegal()) {
            return;
        }
        if (!vouchrsImageIsLegal()) {
            return;
        }
        // A press while an earlier submission is still running is ignored.
        if (!submitting) {
            submitting = true;
            uploadImageOrSubmit();
        }

    }

    private boolean vouchersNameIsLegal() {
        boolean isLegal = true;
        String name = titleInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showToast("请填写代金券名称", 0);
            isLegal = false;
        }
        return isLegal;
    }

    private boolean vouchersContentIsLegal() {
        boolean isLegal = true;
        String name = contentInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showToast("请填写描述", 0);
            isLegal = false;
        }
        return isLegal;
    }

    private boolean vouchersNoticeIsLegal() {
        boolean isLegal = true;
        String notice = noticeInput.getText().toString();
        if (TextUtils.isEmpty(notice)) {
            showToast("请填写使用须知", 0);
            isLegal = false;
        }
        return isLegal;
    }

    private boolean vouchersValueIsLegal() {
        boolean isLegal = true;
        String value = valueInput.getText().toString();
        if (TextUtils.isEmpty(value)) {
            showToast("请填写代金券面值", 0);
            isLegal = false;
        } else {
            try {
                // formatPrice both checks and normalises the text, e.g. 12.5 becomes 12.50. Text
                // that Double.parseDouble rejects throws NumberFormatException, which fails the
                // check and moves focus back to the field.
                value = formatPrice(valueInput.getText().toString());
                valueInput.setText(value);
            } catch (NumberFormatException e) {
                isLegal = false;
                showToast("无效的面值", 0);
                valueInput.requestFocus();
            }
        }
        return isLegal;
    }

    private boolean vouchersPriceIsLegal() {
        boolean isLegal = true;
        String price = favorablePriceInput.getText().toString();
        if (TextUtils.isEmpty(price)) {
            showToast("请填写优惠价", 0);
            isLegal = false;
        } else {
            try {
                price = formatPrice(favorablePriceInput.getText().toString());
                favorablePriceInput.setText(price);
            } catch (NumberFormatException e) {
                isLegal = false;
                showToast("无效的优惠价", 0);
                favorablePriceInput.requestFocus();
                return isLegal;
            }
            // Compares the formatted present price with the face value. Equal values pass, e.g.
            // 10.00 against 10.00, but 10.01 against 10.00 fails.
            if (NumberUtils.parseDecimal(favorablePriceInput.getText().toString()) > NumberUtils.parseDecimal(valueInput
                    .getText().toString())) {
                isLegal = false;
                showToast("优惠价不能大于代金券面值", 0);
            }
        }
        return isLegal;
    }

    private boolean vouchersStockIsLegal() {
        boolean isLegal = true;
        String stock = stockInput.getText().toString();
        if (TextUtils.isEmpty(stock)) {
            showToast("请填写库存量", 0);
            isLegal = false;
        } else {
            // A parsed stock below 1 is rejected, so a stock of 0 fails here.
            if (NumberUtils.parseInteger(stockInput.getText().toString()) < 1) {
                isLegal = false;
                showToast("库存量不能小于1", 0);
            }
        }
        return isLegal;
    }

    private boolean vouchersPurchaseLimitIsLegal() {
        boolean isLegal = true;
        String limit = purchaseLimitInput.getText().toString();
        if (TextUtils.isEmpty(limit)) {
            showToast("请填写限购数量", 0);
            isLegal = false;
        } else {
            if (NumberUtils.parseInteger(purchaseLimitInput.getText()
                    .toString()) < 1) {
                isLegal = false;
                showToast("限购数量不能小于1", 0);
            } else {
                // The limit may equal the stock but not exceed it, e.g. a stock of 5 allows limits
                // from 1 to 5.
                if (NumberUtils.parseInteger(purchaseLimitInput.getText()
                        .toString()) > NumberUtils.parseInteger(stockInput.getText()
                        .toString())) {
                    isLegal = false;
                    showToast("限购数量不能大于库存量", 0);
                }
            }
        }
        return isLegal;
    }

    private boolean vouchrsTimeLimitIsLegal() {
        boolean isLegal = true;
        String startTime = startTimeInput.getText().toString();
        if (TextUtils.isEmpty(startTime)) {
            isLegal = false;
            showToast("请选择有效期开始时间", 0);
        } else {
            String endTime = endTimeInput.getText().toString();
            if (TextUtils.isEmpty(endTime)) {
                isLegal = false;
                showToast("请选择有效期结束时间", 0);
            } else {
                // Today is formatted and parsed back to drop the time of day, so a start equal to
                // today is not before curTime and passes, while an earlier day fails. A start and
                // end on the same day also pass, since only a start after the end is rejected.
                SimpleDateFormat loFormat = new SimpleDateFormat("yyyy.MM.dd");
                Date curTime;
                try {
                    curTime = loFormat.parse(loFormat.format(new Date()));
                    if (loFormat.parse(startTime).before(curTime)) {
                        isLegal = false;
                        showToast("不能选择已过期的开始时间", 0);
                    } else {
                        if (loFormat.parse(startTime).after(
                                loFormat.parse(endTime))) {
                            isLegal = false;
                            showToast("结束时间早于开始时间", 0);
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return isLegal;
    }

    /**
     * Passes when either a newly picked local path or an image key is present.
     */
    private boolean vouchrsImageIsLegal() {
        boolean isLegal = true;
        if (TextUtils.isEmpty(getState().imagePath)
                && TextUtils.isEmpty(getState().ServerName)) {
            isLegal = false;
            showToast("请选择代金券图片", 0);
        }
        return isLegal;
    }

    /**
     * A non-empty local path means a new image was picked, so a token is fetched and the upload
     * runs before the coupon is sent. With no local path but a key from fillFields, the coupon is
     * sent at once. Both being empty would also take the token branch, but vouchrsImageIsLegal has
     * already rejected that case.
     */
    private void uploadImageOrSubmit() {
        if (!TextUtils.isEmpty(getState().imagePath) || TextUtils.isEmpty(getState().ServerName)) {
            vouchersManager.fetchUploadToken(getState().imagePath,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        } else {
            submitVouchers();
        }
    }

    /**
     * Builds a new Coupon from the form text plus the single image key in ServerName and passes it
     * to createVouchers. The dotted dates become milliseconds divided by 1000, the seconds that
     * fillFields multiplies back. It runs directly from uploadImageOrSubmit, or from the upload
     * callback once ServerName holds the uploaded key.
     */
    private void submitVouchers() {
        Coupon vouchers = new Coupon();
        vouchers.setCoupon_entity_id(AppSession.getInstance().getEntity()
                .getEntity_id() + "");
        vouchers.setCoupon_name(titleInput.getText().toString());
        vouchers.setCoupon_desc(contentInput.getText().toString());
        vouchers.setCoupon_amount(NumberUtils.parseInteger(stockInput
                .getText().toString()));
        vouchers.setCoupon_cost_price(valueInput.getText().toString());
        vouchers.setCoupon_notice(noticeInput.getText().toString());
        vouchers.setCoupon_images(
                new String[]{
                        getState().ServerName
                });
        vouchers.setCoupon_personal_amount(NumberUtils.parseInteger(purchaseLimitInput.getText()
                .toString()));
        vouchers.setCoupon_present_price(favorablePriceInput.getText().toString());
        vouchers.setCoupon_start_time(DateUtil.toMillis(DateUtil.parseDate(startTimeInput.getText().toString(), "yyyy.MM.dd")) / 1000L);
        vouchers.setCoupon_end_time(DateUtil.toMillis(DateUtil.parseDate(endTimeInput.getText().toString(), "yyyy.MM.dd")) / 1000L);
        vouchersManager.createVouchers(vouchers, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    protected void onImageReady(Bitmap bitmap, String path) {
        // The path is normalised before the empty check, the same way the token response path is
        // normalised in onComplete.
        path = StringUtils.normalizePath(path);
        if (bitmap == null || TextUtils.isEmpty(path)) {
            showToast("图片无效,请重新选择", 0);
        } else {
            // Storing the path makes uploadImageOrSubmit take the upload branch on the next
            // submit.
            imageView.setImageBitmap(bitmap);
            getState().imagePath = path;
        }
    }

    /**
     * Uploads the file through the Qiniu UploadManager using the token from the token request. The
     * key argument is null, and the name to store is read from the key field of the upload
     * response.
     */
    private void uploadImage(String _giventoken, String _imagePath) {
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(_imagePath, null, _giventoken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info,
                                         JSONObject res) {
                        try {
                            // the upload response is null when the upload itself failed
                            if (res != null && res.getString("ret").equalsIgnoreCase(
                                    "success")) {
                                // The returned key replaces ServerName and becomes the coupon's
                                // only image before the coupon is sent.
                                getState().ServerName = res.getString("key");
                                submitVouchers();
                            } else {
                                showToast("图片上传失败,请重试");
                                submitting = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
    }

    @Override
    public void onStart2(String apiName) {
        // The loading view is shown for both the token fetch and the create request.
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String apiName, Boolean success, String message,
                           Object data) {
        stateView.setState(StateView.State.STATE_NULL);
        // Success sets RESULT_OK and closes the screen, so submitting is only reset on failure.
        if (apiName.equalsIgnoreCase("create_vouchers")) {
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "保存失败" : message);
                submitting = false;
            } else {
                invalidateOptionsMenu();
                // RESULT_OK tells the caller that the coupon was saved.
                setResult(RESULT_OK);
                finish();
            }
        }
        if (apiName.equalsIgnoreCase("qinniu_token")) {
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "获取上传token失败" : message);
                submitting = false;
            } else {
                // The token response carries both the token and the file path to upload. The path
                // is normalised as in onImageReady before the upload starts.
                UploadResponse loResponse = (UploadResponse) data;
                loResponse.imagePath = StringUtils.normalizePath(loResponse.imagePath);
                uploadImage(loResponse.token, loResponse.imagePath);
            }
        }
    }

    @Override
    public void onError(String apiName, int statusCode) {
        stateView.setState(StateView.State.STATE_NULL);
        // An HTTP error from either request hides the loading view and re-enables submit.
        showToast(getString(R.string.server_error) + ", code:" + statusCode);
        submitting = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets the loading view when the screen stops. The check guards stateView, which
        // initViews assigns.
        if (stateView != null) {
            stateView.setState(StateView.State.STATE_NULL);
        }
    }

    /**
     * Text that Double.parseDouble cannot read throws NumberFormatException, which the price
     * validators catch. The pattern #0.00 keeps at least one integer digit and exactly two
     * decimals, e.g. .5 gives 0.50.
     */
    private String formatPrice(String price) {
        DecimalFormat format = new DecimalFormat("#0.00");
        return format.format(Double.parseDouble(price));
    }

    /**
     * Held by the persistence object from createPersistence. imagePath is the local file accepted
     * in onImageReady, ServerName is the image key loaded by fillFields or returned by the upload,
     * and wnVouchers is the coupon passed in the intent.
     */
    protected static class VouchersState extends BaseImagePickingActivity.PickerState {
        private String imagePath;
        private String ServerName;
        private Coupon wnVouchers;
    }
}
