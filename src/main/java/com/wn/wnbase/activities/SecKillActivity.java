/*
 * Android form where a merchant enters a flash-sale commodity (name, description, prices, stock,
 * per-person limit, sale dates, daily time window, images and delivery) and then creates it or
 * updates it on the server. All values that must survive recreation live in a SecKillState reached
 * through getPersistence(), and an intent extra "seckill" pre-fills the form for editing. On
 * submit, the fields are validated, then uploadNextImage walks the image list one bean at a time.
 * Beans that already carry a URL are reused; each other bean requests an upload token, whose reply
 * arrives in onComplete and leads to uploadImage, which then calls uploadNextImage again. After
 * the last image, submitNew or submitChange sends the commodity, and a successful reply in
 * onComplete finishes the activity with RESULT_OK.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.SecKillManager;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.StringUtils;

import customer.account.AppSession;
import customer.account.UploadResponse;
import customer.catalog.Entity2;
import customer.catalog.SeckillCommodity2;
import com.wn.customer.R;
import customer.seckill.SeckillCommodity;
import customer.state.StateView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the image-picking base activity, whose hooks (crop sizes, onImageReady,
 * showImageSourceDialog) are used below. Implements HttpCallback so that SecKillManager requests
 * report back through onStart2, onComplete and onError.
 */
public class SecKillActivity extends BaseImagePickingActivity implements HttpDataManager.HttpCallback {

    /**
     * The two date fields hold "yyyy-MM-dd" text written by dateSetListener. The two time fields
     * hold "HH:mm" text written in onCreate and by timeSetListener.
     */
    private EditText endDateEdit;
    private EditText openDateEdit;
    private EditText endTimeEdit;
    private EditText openTimeEdit;
    private LinearLayout imageContainer;
    private EditText goodsNameEdit;
    private EditText detailEdit;
    private EditText originalPriceEdit;
    private EditText preferentialPriceEdit;
    private EditText preferentialPrice2Edit;
    /**
     * Thumbnail options: rounded corners, a placeholder while loading or for an empty URI, and
     * memory and disk caching. They are built at the end of onCreate.
     */
    protected DisplayImageOptions displayOptions;
    private EditText stockEdit;
    protected StateView loadingView;
    /**
     * Rows of the image grid. refreshImages fills imageRowLeft with slots 0 to 3 and imageRowRight
     * with slots 4 to 7, and rebuilds both each time it runs.
     */
    LinearLayout imageRowLeft, imageRowRight;
    private SecKillManager seckillManager;
    /**
     * Server image references collected in image order during one submit and passed to the create
     * or update call. submit clears the list before each attempt.
     */
    private ArrayList<String> uploadedImageUrls;
    /**
     * True from the moment a valid submit starts until it fails. While it is set, submit will not
     * start another upload chain.
     */
    private boolean submitting;
    private String TAG3 = "SecKillActivity";
    /**
     * Defaults to "create". An intent extra "func" equal to "change" (any case) makes the last
     * step of uploadNextImage call submitChange instead of submitNew.
     */
    private String func ="create";
    private EditText personLimitEdit,specialPriceEdit;
    private EditText noteEdit;
    private ImageView specialPriceFlag;

    private CheckBox deliveryCheck;
    private LinearLayout deliveryLayout;
    private LinearLayout entitySetLayout;
    private TextView deliveryInfoView,deliveryTipsView,entitySetView;
    private View splitView;
    private Entity2 entity;
    private RelativeLayout specialPriceLayout;
    private LinearLayout preferentialPrice2Layout;
    private TextView goodsNameLabel,detailLabel,originalPriceLabel,preferentialPriceLabel,preferentialPrice2Label,stockLabel,startTimeLabel,endedTimeLabel;

    /**
     * The cast holds because createPersistence below always returns a SecKillState.
     */
    public SecKillState getSecKillState() {
        return (SecKillState) getPersistence();
    }

    /**
     * The base class calls this to build the persistence object, so getSecKillState always sees
     * this subclass.
     */
    @Override
    protected ActivityPersistence createPersistence() {
        return new SecKillState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seckill);
        // Only on a fresh launch. When the activity is recreated, these values are left as they
        // already stand in SecKillState.
        if (savedInstanceState == null) {
            // Starts at 1, the end-date flag. The click and focus listeners overwrite it before
            // any picker opens.
            getSecKillState().timeFlag =1;
            if(getIntent().hasExtra("seckill")){
                getSecKillState().mSeckilCommodity = (SeckillCommodity2) getIntent().getSerializableExtra("seckill");
                // Shipping counts as enabled only when the server value is exactly "1".
                getSecKillState().mIsShippingEnable = getSecKillState().mSeckilCommodity.getSeckill_comm_shipping().equals("1");
                // A missing special-sale flag counts as off, so the special price is neither
                // required nor sent.
                getSecKillState().mIsSupportSpecial = getSecKillState().mSeckilCommodity.seckill_comm_is_special_seckill == null ? false : getSecKillState().mSeckilCommodity.seckill_comm_is_special_seckill.equals("1");
            }
            // The list starts empty here. initViews replaces it with the commodity's image URLs
            // when editing.
            getSecKillState().secKillImageBeans = new ArrayList<SecKillImageBean>();
        }
        // Read on every creation, not only the first, because func is a plain field and not part
        // of SecKillState.
        if (this.getIntent().hasExtra("func")) {
            func = getIntent().getStringExtra("func");
        }
        initActionBar();
        setTitle("返回");
        uploadedImageUrls = new ArrayList<String>();
        seckillManager = new SecKillManager(getLifecycleTracker());
        // Reset so that refreshImages, run inside initViews, builds fresh rows for the new layout.
        imageRowLeft = null;
        imageRowRight = null;
        // Must run before the setText calls below, because it is what looks up the edit views.
        initViews(savedInstanceState);
        // Only the "HH:mm" results are kept. The date strings are formatted and dropped, and the
        // date fields are left empty.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.format(new Date());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        String timeString = timeFormat.format(new Date());
        Date oneHourLater = new Date(); //获取当前时间
        // One hour is 3,600,000 ms. For example, at 14:25 the start time shows 14:25 and the end
        // time 15:25; at 23:30 the end time shows 00:30, which submit's same-day time check then
        // rejects unless the times are changed.
        oneHourLater.setTime(System.currentTimeMillis() + 1 * 60 * 60 * 1000);
        format.format(oneHourLater);
        String houLater = timeFormat.format(oneHourLater);
        // Both date fields start empty. startDate and endDate stay 0 until a date is picked, so
        // submit asks the user to choose both.
        openDateEdit.setText("");
        endDateEdit.setText("");
        openTimeEdit.setText(timeString);
        endTimeEdit.setText(houLater);
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(
                        R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true).cacheOnDisk(true)
                .build();
    }
    /**
     * Shows the shop's delivery terms from the session entity. It runs from initViews and again
     * when the shop settings screen returns with RESULT_OK (request 1001).
     */
    private void refreshDeliveryInfo() {
        // The null checks allow a call before initViews has looked these views up.
        if (deliveryTipsView != null && deliveryInfoView != null) {
            // When the shop offers service (flag 1), the checkbox is shown and checked. setChecked
            // fires the listener set in initViews, which opens the delivery layout.
            if (AppSession.getInstance().getEntity().getEntity_is_service() == 1) {
                deliveryCheck.setVisibility(View.VISIBLE);
                deliveryCheck.setChecked(true);
                deliveryTipsView.setText("如需修改请点击");
                String charge = AppSession.getInstance().getEntity().getEntity_delivery_charge();
                String range = AppSession.getInstance().getEntity().getEntity_delivery_range();
                String threshold = AppSession.getInstance().getEntity().getEntity_delivery_charge_threshold();
                // For example, a charge of "5" shows as "￥5.0" through formatPrice. The amount,
                // range and threshold appear in red through Html.fromHtml.
                String chargeText = "商品配送费:" +
                        "<font color=\"#ff0000\">" + "￥" + formatPrice(charge) + "</font>" + ",";
                String rangeText = "配送范围:" +
                        "<font color=\"#ff0000\">" + range + "</font>" + "<br>";
                String thresholdText = "购买送货上门商品满" +
                        "<font color=\"#ff0000\">" + threshold + "元" + "</font>" + "免配送费";
                deliveryInfoView.setText(Html.fromHtml(chargeText + rangeText + thresholdText));
            } else {
                deliveryTipsView.setText("店铺不支持送货上门,如需修改请点击");
                deliveryCheck.setChecked(false);
                deliveryCheck.setVisibility(View.GONE);
            }
        }
    }
    public void initViews(Bundle savedInstanceState) {
        // Loading overlay drawn over the page root. It is toggled to STATE_LOADING while requests
        // run and back to STATE_NULL afterwards.
        loadingView = new StateView(this, (RelativeLayout) findViewById(R.id.ll_seckill_page));
        goodsNameLabel = (TextView) findViewById(R.id.tv_goods_name);
        goodsNameEdit = (EditText) findViewById(R.id.et_goods_names);
        detailLabel = (TextView) findViewById(R.id.tv_detailed_content);
        detailEdit = (EditText) findViewById(R.id.et_detailed_content);
        originalPriceLabel = (TextView) findViewById(R.id.tv_original_price);
        originalPriceEdit = (EditText) findViewById(R.id.et_original_price);
        preferentialPriceLabel = (TextView) findViewById(R.id.tv_preferential_price);
        preferentialPriceEdit = (EditText) findViewById(R.id.et_preferential_price);
        preferentialPrice2Label = (TextView) findViewById(R.id.tv_preferential_price2);
        preferentialPrice2Edit = (EditText) findViewById(R.id.et_preferential_price2);
        preferentialPrice2Layout = (LinearLayout) findViewById(R.id.ll_preferential_price2);
        stockLabel = (TextView) findViewById(R.id.tv_number_of);
        stockEdit = (EditText) findViewById(R.id.et_number_of);
        startTimeLabel = (TextView) findViewById(R.id.tv_start_time);
        endDateEdit = (EditText) findViewById(R.id.et_end_data);
        openDateEdit = (EditText) findViewById(R.id.et_open_data);
        endTimeEdit = (EditText) findViewById(R.id.et_end_time);
        openTimeEdit = (EditText) findViewById(R.id.et_open_time);
        endedTimeLabel = (TextView) findViewById(R.id.tv_ended_time);
        imageContainer = (LinearLayout) findViewById(R.id.ll_add_image);
        noteEdit = (EditText) findViewById(R.id.et_seckill_comm_note);
        personLimitEdit = (EditText) findViewById(R.id.person_limit_editbox);
        specialPriceLayout = (RelativeLayout) findViewById(R.id.re_special_price);
        specialPriceEdit = (EditText) findViewById(R.id.et_special_price);
        specialPriceFlag = (ImageView) findViewById(R.id.sp_special_price_flag);
        entity = AppSession.getInstance().getEntity();
        if(entity!=null&&entity.getEntity_twice_price_flag()>0){
            preferentialPrice2Layout.setVisibility(View.GONE);
        }else{
            preferentialPrice2Layout.setVisibility(View.GONE);
        }
        // Toggles the special-sale flag. The flag decides whether submit requires a special price
        // and what submitNew or submitChange send for it.
        specialPriceFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSecKillState().mIsSupportSpecial = !getSecKillState().mIsSupportSpecial;
                refreshSpecialFlag();
            }
        });

        deliveryCheck = (CheckBox) findViewById(R.id.seckill_delivery);
        deliveryLayout = (LinearLayout) findViewById(R.id.layout_delivery);
        entitySetLayout = (LinearLayout) findViewById(R.id.layout_entity_set);
        splitView = (View) findViewById(R.id.split);
        // Registered before refreshDeliveryInfo runs, so the checkbox state that
        // refreshDeliveryInfo sets already drives these layout changes.
        deliveryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    deliveryLayout.setVisibility(View.VISIBLE);
                    if (AppSession.getInstance().getEntity().getEntity_is_service() == 1) {
                        entitySetLayout.setVisibility(View.VISIBLE);
                        // 0 dp gives 0 px. The divider sits flush under the shop-settings row when
                        // that row is visible, and 10 dp below the checkbox when the row is
                        // hidden.
                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, SecKillActivity.this.getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) splitView.getLayoutParams();
                        params.setMargins(0, px, 0, 0);
                        splitView.setLayoutParams(params);
                    }
                } else {
                    deliveryLayout.setVisibility(View.GONE);
                    if (AppSession.getInstance().getEntity().getEntity_is_service() == 1) {
                        entitySetLayout.setVisibility(View.GONE);
                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, SecKillActivity.this.getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) splitView.getLayoutParams();
                        params.setMargins(0, px, 0, 0);
                        splitView.setLayoutParams(params);
                    }
                }
            }
        });
        deliveryInfoView = (TextView) findViewById(R.id.delivery_info);
        deliveryTipsView = (TextView) findViewById(R.id.delivery_tips);
        refreshDeliveryInfo();
        entitySetView = (TextView) findViewById(R.id.entity_set);
        // Underlines the link-styled text. Anti-aliasing keeps the underlined glyphs smooth.
        entitySetView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        entitySetView.getPaint().setAntiAlias(true);
        entitySetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SecKillActivity.this, MerchantShopUpdateActivity.class);
                // Request code 1001 is handled in onActivityResult, which refreshes the delivery
                // summary with the shop's possibly changed terms.
                startActivityForResult(intent, 1001);
            }
        });

        // Draws the checkbox image for the current flag, including a value restored from
        // SecKillState.
        refreshSpecialFlag();
        openDateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag must be set before showDialog, because both date dialogs share
                // dateSetListener, which uses the flag to pick the target field (0 = start date).
                getSecKillState().timeFlag = 0;
                showDialog(0);
            }
        });
        // Keeps the price to at most one decimal digit and a sane leading zero. Each setText here
        // re-enters this method with text that already passes, so no further change follows.
        originalPriceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //删除“.”后面超过1位后的数据
                if (s.toString().contains(".")) {
                    // Digits after the point = length - 1 - index of ".". For "12.34", 5 - 1 - 2 =
                    // 2, which exceeds 1, so the text is cut to index + 2 and becomes "12.3".
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 2);
                        originalPriceEdit.setText(s);
                        originalPriceEdit.setSelection(s.length());
                    }
                }
                //如果"."在起始位置,则起始位置自动补0
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    originalPriceEdit.setText(s);
                    originalPriceEdit.setSelection(2);
                }

                //如果起始位置为0,且第二位跟的不是".",则无法后续输入
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        originalPriceEdit.setText(s.subSequence(0, 1));
                        originalPriceEdit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same one-decimal and leading-zero rules as the watcher on originalPriceEdit.
        preferentialPriceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //删除“.”后面超过1位后的数据
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 2);
                        preferentialPriceEdit.setText(s);
                        preferentialPriceEdit.setSelection(s.length());
                    }
                }
                //如果"."在起始位置,则起始位置自动补0
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    preferentialPriceEdit.setText(s);
                    preferentialPriceEdit.setSelection(2);
                }

                //如果起始位置为0,且第二位跟的不是".",则无法后续输入
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        preferentialPriceEdit.setText(s.subSequence(0, 1));
                        preferentialPriceEdit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same one-decimal and leading-zero rules as the watcher on originalPriceEdit.
        preferentialPrice2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //删除“.”后面超过1位后的数据
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 2);
                        preferentialPrice2Edit.setText(s);
                        preferentialPrice2Edit.setSelection(s.length());
                    }
                }
                //如果"."在起始位置,则起始位置自动补0
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    preferentialPrice2Edit.setText(s);
                    preferentialPrice2Edit.setSelection(2);
                }

                //如果起始位置为0,且第二位跟的不是".",则无法后续输入
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        preferentialPrice2Edit.setText(s.subSequence(0, 1));
                        preferentialPrice2Edit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same one-decimal and leading-zero rules as the watcher on originalPriceEdit.
        specialPriceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //删除“.”后面超过1位后的数据
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 2);
                        specialPriceEdit.setText(s);
                        specialPriceEdit.setSelection(s.length());
                    }
                }
                //如果"."在起始位置,则起始位置自动补0
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    specialPriceEdit.setText(s);
                    specialPriceEdit.setSelection(2);
                }

                //如果起始位置为0,且第二位跟的不是".",则无法后续输入
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        specialPriceEdit.setText(s.subSequence(0, 1));
                        specialPriceEdit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        endDateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flag 1 routes the picked date to the end-date field and to endDate.
                getSecKillState().timeFlag = 1;
                showDialog(1);
            }
        });
        // On the first tap an EditText takes focus instead of firing onClick, so the picker is
        // opened from here too. The keyboard that focus would raise is hidden first.
        openDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    getSecKillState().timeFlag = 0;
                    hideKeyboard(v);
                    showDialog(0);
                }
            }
        });
        endDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getSecKillState().timeFlag = 1;
                    hideKeyboard(v);
                    showDialog(1);
                }

            }
        });
        openTimeEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flag 2 routes the picked time to openTimeEdit. showDialog(2) seeds the picker
                // from that field's current text.
                getSecKillState().timeFlag = 2;
                showDialog(2);
            }
        });
        openTimeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getSecKillState().timeFlag = 2;
                    hideKeyboard(v);
                    showDialog(2);
                }

            }
        });
        // Flag 3 routes the picked time to endTimeEdit.
        endTimeEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getSecKillState().timeFlag = 3;
                showDialog(3);
            }
        });
        endTimeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getSecKillState().timeFlag = 3;
                    hideKeyboard(v);
                    showDialog(3);
                }

            }
        });
        // The special-price row is shown only when the shop's special-sale flag is set and is not
        // "0".
        Entity2 entity = AppSession.getInstance().getEntity();
        if(entity.entity_is_special_seckill==null||entity.entity_is_special_seckill.equals("0")){
            specialPriceLayout.setVisibility(View.GONE);
        }else{
            specialPriceLayout.setVisibility(View.VISIBLE);
        }
        // Pre-fill happens only on a fresh launch with a commodity to edit. Stock is left blank,
        // so submit's rule that stock must be greater than 0 makes the merchant enter it again.
        if (savedInstanceState == null && getSecKillState().mSeckilCommodity != null) {
            goodsNameEdit.setText(getSecKillState().mSeckilCommodity.getSeckill_comm_name());
            detailEdit.setText(getSecKillState().mSeckilCommodity.getSeckill_comm_desc());
            originalPriceEdit.setText(getSecKillState().mSeckilCommodity.getSeckill_comm_old_price());
            preferentialPriceEdit.setText(getSecKillState().mSeckilCommodity.getSeckill_comm_current_price());
            preferentialPrice2Edit.setText(getSecKillState().mSeckilCommodity.getSeckill_comm_twice_price());
            stockEdit.setText("");
            noteEdit.setText(getSecKillState().mSeckilCommodity.seckill_comm_note);
            personLimitEdit.setText(getSecKillState().mSeckilCommodity.seckill_comm_personal_amount);
            specialPriceEdit.setText(getSecKillState().mSeckilCommodity.seckill_comm_special_seckill_price);
            // Each existing image becomes a bean holding its URL. uploadNextImage then reuses that
            // URL without uploading the image again.
            if (getSecKillState().mSeckilCommodity.getSeckill_comm_image_list() != null) {
                getSecKillState().secKillImageBeans = new ArrayList<SecKillImageBean>();
                for (int i = 0; i < getSecKillState().mSeckilCommodity.getSeckill_comm_image_list().size(); i++) {
                    String imageUrl = getSecKillState().mSeckilCommodity.getSeckill_comm_image_list().get(i);
                    SecKillImageBean secKillImageUrl = new SecKillImageBean();
                    secKillImageUrl.setSecKillImageUrl(imageUrl);
                    getSecKillState().secKillImageBeans.add(secKillImageUrl);
                }
            }

        }
        // Draws the grid for the current list: an empty list shows only the add button, and
        // restored state shows the restored images.
        refreshImages();
         loadingView.setState(StateView.State.STATE_NULL);
    }

    /**
     * Rebuilds the image grid from SecKillState. The loop runs one step past the last image so
     * that the final slot can hold the add button.
     */
    private void refreshImages() {
        imageContainer.removeAllViews();
        for (int i = 0; i < getSecKillState().secKillImageBeans.size() + 1; i++) {

            // Row creation is tied to the slot index: slot 0 opens the first row and slot 4 opens
            // the second. For example, with 5 images, slots 0 to 3 go left, slot 4 starts the
            // right row, and slot 5 holds the add button.
            if (i == 0) {
                imageRowLeft = new LinearLayout(this);
                imageRowLeft.setOrientation(LinearLayout.HORIZONTAL);
                imageContainer.addView(imageRowLeft);
            } else if (i == 4) {
                imageRowRight = new LinearLayout(this);
                imageRowRight.setOrientation(LinearLayout.HORIZONTAL);
                imageContainer.addView(imageRowRight);
            }
            if (i == getSecKillState().secKillImageBeans.size()) {
                // The add button appears only while fewer than 8 images exist. With 8 images, slot
                // 8 gets no button, which caps the grid at two rows of four.
                if (i < 8) {
                    ImageView imageView = new ImageView(this);
                    styleImageView(imageView);
                    Drawable drawable = getResources()
                            .getDrawable(
                                    R.drawable.ibt_add_image);
                    imageView.setImageDrawable(drawable);
                    if (i < 4) {
                        imageRowLeft.addView(imageView);
                    } else {
                        imageRowRight.addView(imageView);
                    }
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the base class's image source dialog. A picked image returns
                            // through onImageReady.
                            pickImage();
                        }
                    });
                }
            } else {
                ImageView imageView = new ImageView(this);
                styleImageView(imageView);
                if (i < 4) {
                    imageRowLeft.addView(imageView);
                } else {
                    imageRowRight.addView(imageView);
                }
                String imageUrl = "";
                // A URL means the image is already on the server. setSecKillImagepath nulls the
                // URL, so picked images fall through to their local path.
                if (getSecKillState().secKillImageBeans.get(i).getSecKillImageUrl() != null) {
                    imageUrl = getSecKillState().secKillImageBeans.get(i).getSecKillImageUrl();
                } else {
                    imageUrl = getSecKillState().secKillImageBeans.get(i).getSecKillImagepath();
                }
                if (!imageUrl.contains("http://") && !imageUrl.contains("https://")) {
                    ImageLoader.getInstance().displayImage("file://" + imageUrl, imageView, displayOptions);
                } else {
                    ImageLoader.getInstance().displayImage(imageUrl, imageView, displayOptions);
                }
                final String finalImageUrl = imageUrl;
                final int index = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SecKillActivity.this, ImagePreviewAndEditActivity.class);
                        intent.putExtra("image_path", finalImageUrl);
                        intent.putExtra("index", index);
                        // Request code 1000 carries the slot index. If the preview returns
                        // RESULT_OK with that index, onActivityResult removes the bean and redraws
                        // the grid.
                        startActivityForResult(intent, 1000);

                    }
                });


            }
        }
    }

    /**
     * Shows the selected or the empty checkbox image to match mIsSupportSpecial.
     */
    private void refreshSpecialFlag(){
        if (getSecKillState().mIsSupportSpecial) {
            specialPriceFlag.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputboxsel));
        } else {
            specialPriceFlag.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputbox));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops a second inflate from adding a duplicate complete button on later
        // calls.
        menu.clear();
        // This reads the extra named "function", which is separate from "func". When it is
        // present, no complete action is shown.
        if (this.getIntent().hasExtra("function")) {

            return super.onPrepareOptionsMenu(menu);

        }
        this.getMenuInflater().inflate(R.menu.menu_complete, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_complete) {
            // All validation and the upload chain start from this action.
            submit();
            return true;
        } else if (itemId == R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart2(String tag) {
        // Called when a manager request starts. The overlay stays up until onComplete or onError
        // clears it.
        loadingView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String tag, Boolean success, String errorMsg, Object result) {
        // Hides the overlay for every reply, including token replies that lead straight into an
        // image upload.
        loadingView.setState(StateView.State.STATE_NULL);
        Log.d(TAG3, "didFinish " + tag + result);
        // A create or update success returns RESULT_OK to the caller and closes the form. A
        // failure shows the server message and clears submitting so the user can try again.
        if(tag.equalsIgnoreCase(SecKillManager.CREATE_SECKILL_ID)){
            if(success){
                invalidateOptionsMenu();
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }else{
                showToast(errorMsg);
                submitting = false;
                return;
            }

        }
        if(tag.equalsIgnoreCase(SecKillManager.CHANGE_SECKILL_ID)){
            if(success){
                invalidateOptionsMenu();
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }else{
                showToast(errorMsg);
                submitting = false;
                return;
            }

        }
        // The reply to fetchUploadToken. On success it carries the token and the image path to
        // upload, which continues the chain started in uploadNextImage.
        if (tag.equalsIgnoreCase("qinniu_token")) {
            if (!success) {
                // Falls back to a fixed message when the server gives no error text.
                String errorMsg2 = TextUtils.isEmpty(errorMsg) ? "获取上传token失败" : errorMsg;
                showToast(errorMsg2);
                submitting = false;
            } else {
                UploadResponse response = (UploadResponse) result;
                // The path is normalised again before the upload, just as uploadNextImage does
                // before asking for the token.
                response.imagePath = StringUtils.processImagePath(response.imagePath);
                uploadImage(response.token, response.imagePath);
            }
        }


    }

    @Override
    public void onError(String s, int error) {
        Log.d(TAG3, "didFailRequest " + s + " code = " + error);
        loadingView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + error);
        submitting = false;
    }

    /**
     * Checks the fields in a fixed order and shows a toast for the first failure only. Only when
     * every check passes does it start the upload chain, which ends in the create or update call.
     */
    private void submit() {
        if (TextUtils.isEmpty(goodsNameEdit.getText().toString())) {
            showToastWithDuration(getString(R.string.seckill_comm_name_not_null),
                    0);
        } else if(goodsNameEdit.getText().toString().equals("0")){
            showToastWithDuration("无效的爆款名称",
                    0);
        }else if (TextUtils.isEmpty(detailEdit.getText().toString())) {
            showToastWithDuration(getString(R.string.seckill_comm_desc_not_null),
                    0);
        }else if (getSecKillState().mIsSupportSpecial && TextUtils.isEmpty(specialPriceEdit.getText().toString().trim())) {
            showToastWithDuration("超级爆款价格不能为空",
                    0);
        } else if (TextUtils.isEmpty(originalPriceEdit.getText().toString())) {
            showToastWithDuration(getString(R.string.seckill_comm_cost_price_not_null),
                    0);
        } else if (TextUtils.isEmpty(preferentialPriceEdit.getText().toString())) {
            showToastWithDuration(getString(R.string.seckill_comm_present_price_not_null),
                    0);
        }  else if (NumberUtils.toInt(stockEdit.getText().toString()) <= 0) {
            showToastWithDuration("库存量必须大于0",
                    0);
        } else if(NumberUtils.toInt(personLimitEdit.getText().toString())<=0){
            showToastWithDuration("限购数量必须大于0",
                    0);
        }else if(NumberUtils.toInt(personLimitEdit.getText().toString())>NumberUtils.toInt(stockEdit.getText().toString())){
            showToastWithDuration("限购数量不能大于库存量",
                    0);
        } else if (getSecKillState().startDate==0) {
            showToastWithDuration("请选择开始日期",
                    0);
        } else if (getSecKillState().endDate==0) {
            showToastWithDuration("请选择结束日期",
                    0);
        } else if((getSecKillState().startDate/1000)>(getSecKillState().endDate/1000)){
            showToastWithDuration("爆款秒杀结束日期不能早于开始日期",
                    0);
        } else {
            // start of today
            Calendar today = Calendar.getInstance();
            // set() clears hours, minutes and seconds but not milliseconds, so the comparison
            // below divides by 1000. An end date before today is rejected even if it is after the
            // start date.
            today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                    today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            if((getSecKillState().endDate/1000)<(today.getTimeInMillis()/1000)) {
                showToastWithDuration("无效的爆款秒杀起止日期",
                        0);
            }else if((parseTime(endTimeEdit.getText().toString())/1000)<=(parseTime(openTimeEdit.getText().toString())/1000)){
                showToastWithDuration("爆款秒杀结束时间不能早于或等于开始时间",
                        0);
            }else if (!submitting) {
                // This guard blocks a second submit while uploads or the request are in flight. It
                // is cleared again in onError, on a failed reply and on image upload failure. On
                // success the activity finishes instead.
                submitting = true;
                // The overlay stays up through every image upload. The reply handlers take it down
                // again.
                loadingView.setState(StateView.State.STATE_LOADING);
                // Restarts the chain at the first image on every attempt. Images uploaded on a
                // failed attempt are uploaded again.
                getSecKillState().mCurrentImagesUploadCount = 0;
                uploadedImageUrls.clear();
                uploadNextImage();
            }
        }
    }

    /**
     * Turns "HH:mm" into milliseconds for that clock time today. Text without a colon or with
     * non-digit parts makes Integer.parseInt or the array access throw.
     */
    private long parseTime(String time){
        Calendar now = Calendar.getInstance();
        String[] items = time.split(":");
        int hour = Integer.parseInt(items[0]);
        int min = Integer.parseInt(items[1]);
        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH), hour, min, 0);
        return now.getTimeInMillis();

    }

    /**
     * Builds the create request from the form, then sends it along with the image references
     * collected in uploadedImageUrls. onComplete handles the reply under the create tag.
     */
    private void submitNew() {
        SeckillCommodity seckillCommodity = new SeckillCommodity();
        seckillCommodity.setSeckill_comm_entity_id(AppSession.getInstance()
                .getEntity().getEntity_id());
        seckillCommodity.setSeckill_comm_name(goodsNameEdit.getText().toString());
        seckillCommodity.setSeckill_comm_desc(detailEdit.getText().toString());
        seckillCommodity.setSeckill_comm_cost_price(originalPriceEdit.getText().toString());
        seckillCommodity.setSeckill_comm_present_price(preferentialPriceEdit.getText().toString());
        // The special price is sent only when the flag is on. Otherwise it is "0", even if the
        // field still holds text.
        seckillCommodity.seckill_comm_is_special_seckill =getSecKillState().mIsSupportSpecial ?1:0;
        if(getSecKillState().mIsSupportSpecial){
            seckillCommodity.seckill_comm_special_seckill_price = specialPriceEdit.getText().toString();
        }else{
            seckillCommodity.seckill_comm_special_seckill_price = "0";
        }

        // An empty second price is sent as "0".
        if (!TextUtils.isEmpty(preferentialPrice2Edit.getText().toString())) {
            seckillCommodity.setSeckill_comm_twice_price(preferentialPrice2Edit.getText().toString());
        } else {
            seckillCommodity.setSeckill_comm_twice_price("0");
        }
        seckillCommodity.setSeckill_comm_amount(NumberUtils.toInt(stockEdit.getText().toString()));
        seckillCommodity.setSeckill_comm_personal_amount(personLimitEdit.getText().toString());
        // The checkbox state is copied into SecKillState before it is sent as 1 or 0. The shipping
        // charge is always sent as 0 from this form.
        getSecKillState().mIsShippingEnable = deliveryCheck.isChecked();
        seckillCommodity.setSeckill_comm_shipping(getSecKillState().mIsShippingEnable ? 1 : 0);
        seckillCommodity.setSeckill_comm_shipping_charge(0);
        // Dates go as the "yyyy-MM-dd" field text and the daily window as the "HH:mm" text, not as
        // the millisecond values used for validation.
        seckillCommodity.setSeckill_comm_start_time(openDateEdit.getText().toString());
        seckillCommodity.setSeckill_comm_end_time(endDateEdit.getText().toString());
        seckillCommodity.setSeckill_comm_purchase_start_time(openTimeEdit.getText().toString());
        seckillCommodity.setSeckill_comm_purchase_end_time(endTimeEdit.getText().toString());
        seckillCommodity.setSeckill_comm_note(noteEdit.getText().toString());
        // The callback is wrapped in a WeakReference, so the request does not hold the activity
        // strongly.
        seckillManager.createSeckill(seckillCommodity, uploadedImageUrls,
                new WeakReference<HttpDataManager.HttpCallback>(SecKillActivity.this));
    }



    /**
     * Sends the same fields as submitNew, but as an update of the commodity passed in the
     * "seckill" extra, identified by its id. onComplete handles the reply under the change tag.
     */
    private void submitChange(){
        SeckillCommodity seckillCommodity = new SeckillCommodity();
        seckillCommodity.setSeckill_comm_entity_id(AppSession.getInstance()
                .getEntity().getEntity_id());
        seckillCommodity.setSeckill_comm_name(goodsNameEdit.getText().toString());
        seckillCommodity.setSeckill_comm_desc(detailEdit.getText().toString());
        seckillCommodity.setSeckill_comm_cost_price(originalPriceEdit.getText().toString());
        seckillCommodity.setSeckill_comm_present_price(preferentialPriceEdit.getText().toString());
        if(!TextUtils.isEmpty(preferentialPrice2Edit.getText().toString())) {
            seckillCommodity.setSeckill_comm_twice_price(preferentialPrice2Edit.getText().toString());
        }else{
            seckillCommodity.setSeckill_comm_twice_price("0");
        }
        seckillCommodity.seckill_comm_is_special_seckill =getSecKillState().mIsSupportSpecial ?1:0;
        if(getSecKillState().mIsSupportSpecial){
            seckillCommodity.seckill_comm_special_seckill_price = specialPriceEdit.getText().toString();
        }else{
            seckillCommodity.seckill_comm_special_seckill_price = "0";
        }
        seckillCommodity.setSeckill_comm_amount(NumberUtils.toInt(stockEdit.getText().toString()));
        seckillCommodity.setSeckill_comm_personal_amount(personLimitEdit.getText().toString());
        getSecKillState().mIsShippingEnable = deliveryCheck.isChecked();
        seckillCommodity.setSeckill_comm_shipping(getSecKillState().mIsShippingEnable ? 1 : 0);
        seckillCommodity.setSeckill_comm_shipping_charge(0);
        seckillCommodity.setSeckill_comm_start_time(openDateEdit.getText().toString());
        seckillCommodity.setSeckill_comm_end_time(endDateEdit.getText().toString());
        seckillCommodity.setSeckill_comm_purchase_start_time(openTimeEdit.getText().toString());
        seckillCommodity.setSeckill_comm_purchase_end_time(endTimeEdit.getText().toString());
        seckillCommodity.setSeckill_comm_note(noteEdit.getText().toString());
        seckillManager.updateSeckill(getSecKillState().mSeckilCommodity.getSeckill_comm_id(), seckillCommodity, uploadedImageUrls,
                new WeakReference<HttpDataManager.HttpCallback>(SecKillActivity.this));
    }





    /**
     * Sizes each grid cell as a square of (screen width - 20 dp - 3 × 35 dp) / 4 pixels, with 35
     * dp right and bottom margins. For example, a 1080 px screen at density 3 gives (1080 - 60 -
     * 315) / 4 = 176 px.
     */
    private void styleImageView(ImageView imageView) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        float density = dm.density;

        int rightMargin = 35;
        int leftMargin = 20;
        int columnCount = 4;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        int imageWidth = (int) ((width - leftMargin * density - rightMargin * 3
                * density) / columnCount);
        params.width = imageWidth;
        params.height = params.width;
        params.rightMargin = (int) (35 * density);
        params.bottomMargin = (int) (35 * density);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    protected int getOutputX() {
        // Crop output of 720 × 540 px, which matches the 4:3 aspect ratio given by the two methods
        // below.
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
    protected void onImageReady(Bitmap bitmap, String jpgPath) {
        // Each finished crop becomes a bean with only a local path (its URL is nulled), so the
        // next submit uploads it. The grid is then redrawn.
        super.onImageReady(bitmap, jpgPath);
        SecKillImageBean secKillImageBean = new SecKillImageBean();
        secKillImageBean.setSecKillImagepath(jpgPath);
        getSecKillState().secKillImageBeans.add(secKillImageBean);
        refreshImages();
    }

    protected void pickImage() {
        showImageSourceDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(loadingView != null){
            // Clears the overlay when the screen stops, so it is not left showing loading on
            // return.
            loadingView.setState(StateView.State.STATE_NULL);
        }
    }

    /**
     * Activity.showDialog calls this only the first time each id is used and reuses the dialog
     * afterwards. The time pickers therefore start from whatever the field held when they were
     * first opened.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        DatePickerDialog dialog1 = new DatePickerDialog(this,
                dateSetListener, 2015, 1, 1);
        DatePickerDialog dialog2 = new DatePickerDialog(this,
                dateSetListener, 2015, 2, 1);
        Dialog dialog = dialog2;
        // Days before now cannot be picked in either date dialog.
        dialog1.getDatePicker().setMinDate(System.currentTimeMillis());
        dialog2.getDatePicker().setMinDate(System.currentTimeMillis());
        switch (id) {
            case 0:
                dialog = dialog1;
                break;
            case 1:
                dialog = dialog2;
                break;
            case 2:
                // Seeds the time picker with the hour and minute of the current "HH:mm" text.
                String[] items = this.openTimeEdit.getText().toString().split(":");
                dialog = new TimePickerDialog(this, timeSetListener,
                        NumberUtils.toInt(items[0]), NumberUtils.toInt(items[1]), true);
                break;
            case 3:
                String[] items2 = this.endTimeEdit.getText().toString().split(":");
                dialog = new TimePickerDialog(this, timeSetListener,
                        NumberUtils.toInt(items2[0]), NumberUtils.toInt(items2[1]), true);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    private AdapterView.OnItemSelectedListener shippingSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String shipping = getResources().getStringArray(R.array.seckill_comm_shipping_arry)[position];
            parent.setVisibility(View.VISIBLE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Zero-pads the picked time to "HH:mm" (9 and 5 give "09:05") and writes it to the field
     * chosen by timeFlag: 2 for start, 3 for end. Any other flag only stores the hour and minute.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            getSecKillState().mHour = hour;
            getSecKillState().mMinute = minute;
            String houre ;
            String mis ;
            if (hour >= 10) {
                houre = String.valueOf(getSecKillState().mHour);
            } else {
                houre = "0" + String.valueOf(getSecKillState().mHour);
            }
            if (minute >= 10) {
                mis = String.valueOf(getSecKillState().mMinute);
            } else {
                mis = "0" +String.valueOf(getSecKillState().mMinute);
            }
            Log.d("TAG",""+houre+mis);

            if (getSecKillState().timeFlag == 2) {
                openTimeEdit.setText(houre + ":" + mis);
            } else if (getSecKillState().timeFlag == 3) {
                endTimeEdit.setText(houre + ":" +mis);
            }
        }
    };

    /**
     * DatePicker months are zero-based, so the text uses monthOfYear + 1. The test monthOfYear < 9
     * pads the months shown as 1 to 9. For example, month index 2 and day 7 become "-03-07".
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            getSecKillState().mYear = year;
            getSecKillState().mMonth = monthOfYear;
            getSecKillState().mDay = dayOfMonth;

            String month;
            String day;
            if (monthOfYear < 9) {
                getSecKillState().mMonth = monthOfYear + 1;
                month = "0" + getSecKillState().mMonth;
            } else {
                getSecKillState().mMonth = monthOfYear + 1;
                month = String.valueOf(getSecKillState().mMonth);
            }
            if (dayOfMonth <= 9) {
                getSecKillState().mDay = dayOfMonth;
                day = "0" + getSecKillState().mDay;
            } else {
                getSecKillState().mDay = dayOfMonth;
                day = String.valueOf(getSecKillState().mDay);
            }
            getSecKillState().mDay = dayOfMonth;
            Calendar selectCal = Calendar.getInstance();
            // Midnight of the picked day in local time. The milliseconds of the current moment
            // remain, which is why submit compares dates in whole seconds.
            selectCal.set(year,monthOfYear,dayOfMonth,0,0,0);
            // Flag 0 sets the start date text and startDate; flag 1 sets the end date text and
            // endDate. These values feed submit's date checks.
            if (getSecKillState().timeFlag == 0) {
                openDateEdit.setText(String.valueOf(getSecKillState().mYear) + "-" + month + "-" + day);
                getSecKillState().startDate = selectCal.getTimeInMillis();
            } else if (getSecKillState().timeFlag == 1) {
                endDateEdit.setText(String.valueOf(getSecKillState().mYear) + "-" + month + "-" + day);
                getSecKillState().endDate = selectCal.getTimeInMillis();
            }
        }
    };

    /**
     * Hides the soft keyboard for the view's window. It does nothing if the view has no window
     * token, and any exception from the system service is ignored.
     */
    private void hideKeyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder binder = v.getWindowToken();
            if (binder != null)
                imm.hideSoftInputFromWindow(binder, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Handles one image per call, in list order, so uploadedImageUrls keeps the grid's order. When
     * the count reaches the list size (or the list is empty), it sends the commodity.
     */
    private void uploadNextImage() {
        if (getSecKillState().mCurrentImagesUploadCount < getSecKillState().secKillImageBeans.size()) {
            SecKillImageBean goodsImageBean = getImageBean(getSecKillState().mCurrentImagesUploadCount);
            goodsImageBean.secKillImagepath = StringUtils.processImagePath(goodsImageBean.secKillImagepath);
            // A null URL marks a locally picked image. The token reply goes to onComplete, then to
            // uploadImage, whose success increments the count and calls back here.
            if (goodsImageBean.getSecKillImageUrl() == null) {
                seckillManager.fetchUploadToken(goodsImageBean.secKillImagepath,
                        new WeakReference<HttpDataManager.HttpCallback>(SecKillActivity.this));
            } else {
                // Images that already have a URL are counted and recorded directly, and the
                // recursion moves on without a network call.
                getSecKillState().mCurrentImagesUploadCount++;
                uploadedImageUrls.add(goodsImageBean.getSecKillImageUrl());
                uploadNextImage();
            }
        } else {
            if(func.equalsIgnoreCase("change")){
                submitChange();
            }else {
                submitNew();
            }
        }
    }

    /**
     * Returns null when there are no beans. uploadNextImage calls it only with an index below the
     * list size.
     */
    public SecKillImageBean getImageBean(int position) {
        if (getSecKillState().secKillImageBeans != null && getSecKillState().secKillImageBeans.size() > 0) {
            return getSecKillState().secKillImageBeans.get(position);
        } else {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            // The preview returns the index of the image to remove. The default of -1 means no
            // index was given, and the list is left unchanged.
            if(requestCode == 1000&&data.hasExtra("index")){
                //获取到将要删除图片的索引
                final int index = data.getIntExtra("index",-1);
                if(index!=-1){
                    getSecKillState().secKillImageBeans.remove(index);
                    refreshImages();
                }
            }
            else if (requestCode == 1001) {
                refreshDeliveryInfo();
            }
        }
    }

    /**
     * Uploads the local file with the library's UploadManager and the fetched token. Success is
     * judged from the response JSON, and the returned "key" is recorded as the image reference for
     * the create or update call.
     */
    private void uploadImage(String token, final String path) {
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(path, null, token,
                new UpCompletionHandler() {

                    @Override
                    public void complete(String key, ResponseInfo info,
                                         JSONObject res) {
                        try {
                            // Success requires a non-null body whose "ret" equals "success" in any
                            // case. Anything else shows a retry toast and clears submitting.
                            if (res != null && res.getString("ret").equalsIgnoreCase("success")) {
                                getSecKillState().mCurrentImagesUploadCount++;
                                uploadedImageUrls.add(res.getString("key"));
                                uploadNextImage();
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

    /**
     * Formats to one decimal place with at least one integer digit. For example, "5" gives "5.0"
     * and "12.36" gives "12.4". A non-numeric string makes Double.parseDouble throw.
     */
    private String formatPrice(String price) {

        DecimalFormat df = new DecimalFormat("#0.0");
        return df.format(Double.parseDouble(price));
    }

    /**
     * One grid image: either a local file path waiting to be uploaded or a URL already on the
     * server. It is Serializable because SecKillState keeps a list of these beans.
     */
    static class SecKillImageBean implements Serializable {
        private String secKillImagepath = "";
        private String thumbImagePath = "";
        private String secKillImageUrl = "";

        public String getSecKillImagepath() {
            return secKillImagepath;
        }

        /**
         * Setting a path nulls the URL, which is what tells uploadNextImage and refreshImages that
         * this image is local and must be uploaded.
         */
        public void setSecKillImagepath(String secKillImagepath) {
            this.secKillImageUrl = null;
            this.secKillImagepath = secKillImagepath;
        }

        public String getSecKillImageUrl() {
            return secKillImageUrl;
        }

        public void setSecKillImageUrl(String secKillImageUrl) {
            this.secKillImageUrl = secKillImageUrl;
        }

        public void setThumbImagePath(String thumbImagePath) {
            this.thumbImagePath = thumbImagePath;
        }
    }

    /**
     * Everything the form needs across recreation: the image list, the last picked date and time
     * parts, progress through the upload chain, which field the pickers target, the chosen dates,
     * the commodity being edited, and the shipping and special-sale flags.
     */
    protected static class SecKillState extends PickerState {
        protected ArrayList<SecKillImageBean> secKillImageBeans;
        private int mYear;
        private int mMonth;
        private int mDay;
        private int mHour;
        private int mMinute;
        /**
         * Index of the next bean for uploadNextImage. It is reset to 0 by submit and increased
         * once per finished image.
         */
        private int mCurrentImagesUploadCount;
        /**
         * Target of the shared pickers: 0 = start date, 1 = end date, 2 = start time, 3 = end
         * time.
         */
        private int timeFlag;
        /**
         * Midnight of each picked day in milliseconds, or 0 when not yet picked. submit reads 0 as
         * missing.
         */
        private long startDate,endDate;
        /**
         * The commodity passed in for editing. submitChange takes its id, and initViews pre-fills
         * the form from it.
         */
        SeckillCommodity2 mSeckilCommodity;
        private boolean mIsShippingEnable;
        private boolean mIsSupportSpecial;

    }



}
