/*
 * Android screen where a merchant fills in a redeemable product and submits it, either as a new
 * product or, when started with a "product" extra and an "update" flag, as an update. The product
 * fields are title, description, up to four photos through the add tile, notice, original and
 * special price, stock, a delivery flag, and start and end dates. Images, times, the edit target
 * and the upload position live in a ProductViewState that the base image-picking activity keeps,
 * not in this class's fields. Submitting is a chain. submit validates the form, then
 * uploadNextImage walks the image list with mCurrentUploadCount and requests a token for each
 * locally picked image. onComplete hands the token to uploadImage, whose handler records the
 * server key and moves to the next image. When the list is done, createOrUpdateProduct sends the
 * product. The submitting flag stops a second chain from starting, and the failure branches clear
 * it.
 */
package com.wn.wnbase.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.managers.CashCommodityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.NumberUtils;
import com.wn.wnbase.util.StringUtils;

import customer.account.AppSession;
import customer.account.UploadResponse;
import com.wn.customer.R;
import customer.catalog.Entity2;
import customer.catalog.ProductInfo;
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
 * 兑换商品创新建界面
 */
public class CashCommodityCreateActity extends BaseImagePickingActivity implements
        HttpDataManager.HttpCallback
{
    private EditText titleEdit;
    private EditText contentEdit;
    private LinearLayout imagesLayout;
    private EditText noticeEdit;
    private EditText priceEdit;
    private EditText specialPriceEdit;
    private EditText stockEdit;
    private CheckBox deliveryCheck;
    private LinearLayout deliveryLayout;
    private LinearLayout entitySetLayout;
    private TextView deliveryInfo;
    private TextView deliveryTips;
    private TextView entitySetView;
    /**
     * Divider whose top margin the delivery checkbox listener switches between 0 dp and 10 dp for
     * service entities.
     */
    private View splitView;
    private EditText startTimeEdit;
    private EditText endTimeEdit;

    private StateView stateView;
    private CashCommodityManager cashCommodityManager;
    private DisplayImageOptions displayOptions;
    /**
     * True from the start of an upload chain until a failure branch clears it; on success the
     * activity finishes instead.
     */
    private boolean submitting;

    /**
     * Formats the second-based times that bindProduct reads from an existing product.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    @Override
    protected ActivityPersistence createPersistence() {
        // The base class calls this to build its state object; the list starts empty so onCreate
        // and onImageReady can add to it directly.
        ProductViewState prod = new ProductViewState();
        prod.mImageBeans = new ArrayList<ImageBean>();
        return prod;
    }

    /**
     * Copies each bean's imageName in list order. It returns null when the list is null and an
     * empty array when it is empty. It is called only from createOrUpdateProduct, after the upload
     * chain has given local images a name.
     */
    private String[] getImageNames() {
        String[] imageNames = null;
        if (getState().mImageBeans != null) {
            imageNames = new String[getState().mImageBeans.size()];
            for (int i = 0, len = imageNames.length; i < len; i++) {
                imageNames[i] = getState().mImageBeans.get(i).imageName;
            }
        }
        return imageNames;
    }

    /**
     * 获取Activity状态
     * @return Activity状态
     */
    public ProductViewState getState() {
        // The cast holds because createPersistence always returns a ProductViewState.
        return (ProductViewState) super.getPersistence();
    }

    /**
     * These four overrides make the base picker crop to a 4:3 ratio at 720 by 540 pixels, which is
     * itself 4:3 (720 / 540 = 1.33).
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
        setContentView(R.layout.activity_cash_commodity_create);
        setTitle("返回");
        // initViews runs after super.onCreate because it writes default times into getState() and
        // draws the image strip from it.
        initViews();

        cashCommodityManager = new CashCommodityManager(new TaskState());
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageForEmptyUri(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // The product extra is applied only on a fresh start; with a saved instance the intent is
        // not read again.
        if (savedInstanceState == null && getIntent().hasExtra("product")) {
            getState().mProduct = (ProductInfo) getIntent().getSerializableExtra("product");
            // Defaults to false, so a product passed without the flag only prefills the form and
            // is then submitted as a new product.
            getState().update = getIntent().getBooleanExtra("update", false);

            // init images
            for (String image : getState().mProduct.getProduct_images()) {
                // Existing images get a name but no local path, so uploadNextImage skips them and
                // refreshImages loads them by name.
                getState().mImageBeans.add(new ImageBean(image));
            }
            // Overwrites the default today-to-one-year dates that initViews wrote.
            bindProduct();
        }
    }

    private void initViews() {
        // state
        stateView = new StateView(this, (RelativeLayout) findViewById(R.id.container));
        stateView.setState(StateView.State.STATE_NULL);
        // main content
        titleEdit = (EditText) findViewById(R.id.product_tilte);
        contentEdit = (EditText) findViewById(R.id.product_content);
        imagesLayout = (LinearLayout) findViewById(R.id.product_images);
        noticeEdit = (EditText) findViewById(R.id.product_notice);
        priceEdit = (EditText) findViewById(R.id.product_price);
        specialPriceEdit = (EditText) findViewById(R.id.product_special_price);
        stockEdit = (EditText) findViewById(R.id.product_stock);

        // delivery info
        deliveryCheck = (CheckBox) findViewById(R.id.product_delivery);
        deliveryLayout = (LinearLayout) findViewById(R.id.layout_delivery);
        entitySetLayout = (LinearLayout) findViewById(R.id.layout_entity_set);
        splitView=findViewById(R.id.split);
        // Checking shows the delivery section. For service entities it also shows the
        // shop-settings link and sets the divider's top margin to 0 dp; unchecking sets it to 10
        // dp, for example 30 px at density 3.0.
        deliveryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    deliveryLayout.setVisibility(View.VISIBLE);
                    if (AppSession.getInstance().getEntity().getEntity_is_service() == 1) {
                        entitySetLayout.setVisibility(View.VISIBLE);
                        int distance = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                0f,
                                getResources()
                                        .getDisplayMetrics()
                        );
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) splitView.getLayoutParams();
                        layoutParams.setMargins(0,distance,0,0);
                        splitView.setLayoutParams(layoutParams);
                    }
                } else {
                    deliveryLayout.setVisibility(View.GONE);
                    if (AppSession.getInstance().getEntity().getEntity_is_service() == 1) {
                        entitySetLayout.setVisibility(View.GONE);
                        int distance = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                10f,
                                getResources()
                                        .getDisplayMetrics()
                        );
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) splitView.getLayoutParams();
                        layoutParams.setMargins(0,distance,0,0);
                        splitView.setLayoutParams(layoutParams);
                    }
                }
            }
        });

        deliveryInfo = (TextView) findViewById(R.id.delivery_info);
        deliveryTips = (TextView) findViewById(R.id.delivery_tips);
        // Must run after both text views are found, because it does nothing while either is null.
        // Its setChecked call fires the listener registered above whenever it changes the checked
        // state.
        updateDeliveryInfo();

        entitySetView = (TextView) findViewById(R.id.entity_set);
        entitySetView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  // 下划线
        entitySetView.getPaint().setAntiAlias(true);    // 去掉锯齿
        entitySetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1001: shop settings request
                startActivityForResult(new Intent(CashCommodityCreateActity.this, MerchantShopUpdateActivity.class), 1001);
            }
        });

        // start & end time
        startTimeEdit = (EditText) findViewById(R.id.product_start_time);
        startTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(startTimeEdit);
            }
        });
        endTimeEdit = (EditText) findViewById(R.id.product_end_time);
        endTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(endTimeEdit);
            }
        });

        // A local formatter with the same pattern as the field; it shadows the field inside this
        // method.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        Calendar start = Calendar.getInstance();
        // The six-field set keeps the current milliseconds, but dividing by 1000 drops them, so
        // startTime is today's local midnight in whole seconds.
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        getState().startTime = start.getTimeInMillis() / 1000;
        startTimeEdit.setText(dateFormat.format(new Date(start.getTimeInMillis())));
        // The default end is the same month and day one year later, also at midnight.
        start.add(Calendar.YEAR, 1);
        getState().endTime = start.getTimeInMillis() / 1000;
        endTimeEdit.setText(dateFormat.format(new Date(start.getTimeInMillis())));

        // On a fresh screen the list is empty, so only the add tile is drawn.
        refreshImages();
    }

    /**
     * Rebuilds the delivery block from the session entity. It runs at start and again after the
     * shop-settings screen returns with request 1001. Service entities get a visible, checked box
     * and an HTML summary; other entities get the box unchecked and hidden.
     */
    private void updateDeliveryInfo() {
        if (deliveryTips != null && deliveryInfo != null) {
            if (AppSession.getInstance().getEntity().getEntity_is_service() == 1) {
                deliveryCheck.setVisibility(View.VISIBLE);
                deliveryCheck.setChecked(true);
                deliveryTips.setText("如需修改请点击");

                String entity_delivery_charge = AppSession.getInstance().getEntity().getEntity_delivery_charge();
                String entity_delivery_range = AppSession.getInstance().getEntity().getEntity_delivery_range();
                String entity_delivery_charge_threshold = AppSession.getInstance().getEntity().getEntity_delivery_charge_threshold();
                StringBuilder sb = new StringBuilder();
                sb.append("商品配送费:");
                sb.append("<font color=\"#ff0000\">");
                sb.append("\uffe5");
                // formatPrice uses Double.parseDouble, so a charge of "5" shows as 5.00 and a
                // non-numeric charge throws here.
                sb.append(formatPrice(entity_delivery_charge));
                sb.append("</font>");
                sb.append(",");
                sb.append("配送范围:");
                sb.append("<font color=\"#ff0000\">");
                sb.append(entity_delivery_range);
                sb.append("</font>");
                sb.append("<br>");
                sb.append("购买送货上门商品满");
                sb.append("<font color=\"#ff0000\">");
                sb.append(entity_delivery_charge_threshold);
                sb.append("元");
                sb.append("</font>");
                sb.append("免配送费");

                // Html.fromHtml turns the font tags into red spans and the br tag into a line
                // break.
                deliveryInfo.setText(Html.fromHtml(sb.toString()));
            }else{
                deliveryTips.setText("店铺不支持送货上门,如需修改请点击");
                deliveryCheck.setChecked(false);
                deliveryCheck.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prefills the form from mProduct. Prices and stock are shown as stored, without formatPrice.
     * The shipping flag is applied only for service entities; for others the box stays unchecked.
     */
    private void bindProduct() {
        titleEdit.setText(getState().mProduct.getProduct_name());
        contentEdit.setText(getState().mProduct.getProduct_desc());
        refreshImages();

        noticeEdit.setText(getState().mProduct.getProduct_note());
        priceEdit.setText(getState().mProduct.getProduct_price());
        specialPriceEdit.setText(getState().mProduct.getProduct_special_price());
        stockEdit.setText(getState().mProduct.getProduct_amount());
        if (AppSession.getInstance().getEntity().getEntity_is_service() == 1) {
            deliveryCheck.setChecked("1".equals(getState().mProduct.getProduct_is_shipping()));
        }

        getState().startTime = NumberUtils.toLong(getState().mProduct.getProduct_start_time());
        // Times are stored in seconds, so they are multiplied by 1000 for Date; startTime is a
        // long, so the product cannot overflow int.
        startTimeEdit.setText(dateFormat.format(new Date(getState().startTime * 1000)));
        getState().endTime = NumberUtils.toLong(getState().mProduct.getProduct_end_time());
        endTimeEdit.setText(dateFormat.format(new Date(getState().endTime * 1000)));
    }

    @Override
    public void onStart2(String what) {
        // Shows loading while a manager request is in flight; onComplete and onError switch it
        // off.
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String what, Boolean result, String desc, Object obj) {
        stateView.setState(StateView.State.STATE_NULL);
        // Save results and token results share this callback and are told apart by the tag,
        // ignoring case.
        if (what.equalsIgnoreCase("CashCommodity_create")
                || what.equalsIgnoreCase("CashCommodity_update"))
        {
            if (!result) {
                showToast(TextUtils.isEmpty(desc) ? "保存失败" : desc);
                submitting = false;
            } else {
                // Sets RESULT_OK so the caller can react; submitting is not cleared because the
                // screen closes.
                invalidateOptionsMenu();
                setResult(RESULT_OK);
                finish();
            }
        }

        if (what.equalsIgnoreCase("qinniu_token")) {
            if (!result) {
                showToast(TextUtils.isEmpty(desc) ? "获取上传token失败" : desc);
                submitting = false;
            } else {
                // For the token tag, obj is cast to UploadResponse. Its imagePath is normalized by
                // StringUtils.preparePath before the upload uses it.
                UploadResponse rsp = (UploadResponse) obj;
                rsp.imagePath = StringUtils.preparePath(rsp.imagePath);
                uploadImage(rsp.token, rsp.imagePath);
            }
        }
    }

    @Override
    public void onError(String errorDesc, int errorCode) {
        // A transport failure only logs and clears submitting, so the user can press complete
        // again; no toast is shown.
        stateView.setState(StateView.State.STATE_NULL);
        Log.e("CashCommodityCreateActity", getString(R.string.server_error)
                + ", "
                + errorDesc
                + "  code:"
                + errorCode);
        submitting = false;
    }

    private void addAddButton() {
        // The add tile appears only while the strip holds fewer than four views. With three images
        // it becomes the fourth view; with four images it is left out.
        if (imagesLayout.getChildCount() < 4) {
            ImageView addButton = new ImageView(this);
            configureImageView(addButton);
            addButton.setImageResource(R.drawable.charging_increase);
            addButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageSourceDialog();
                }
            });
            imagesLayout.addView(addButton);
        }
    }

    @Override
    protected void onImageReady(Bitmap bitmap, String path) {
        // A valid picked or cropped image becomes a bean with a path but no name, so it is
        // uploaded on the next submit.
        super.onImageReady(bitmap, path);

        if (bitmap != null && !TextUtils.isEmpty(path)) {
            getState().mImageBeans.add(new ImageBean(null, path));
            refreshImages();
        } else {
            showToastWithDuration("图片无效,请重新选择", Toast.LENGTH_SHORT);
        }
    }

    private void refreshImages() {
        // The whole strip is rebuilt from state each time, so the view order always matches list
        // order.
        imagesLayout.removeAllViews();

        for (int index = 0, size = getState().mImageBeans.size(); index < size; index++) {
            final ImageBean imageBean = getState().mImageBeans.get(index);
            ImageView image = new ImageView(this);
            configureImageView(image);
            // A local path wins over a server name, both for display and for the preview extra.
            if (!TextUtils.isEmpty(imageBean.imagePath)) {
                ImageLoader.getInstance().displayImage(
                        "file://" + imageBean.imagePath,
                        image,
                        displayOptions
                );
            } else if (!TextUtils.isEmpty(imageBean.imageName)) {
                ImageLoader.getInstance().displayImage(imageBean.imageName, image, displayOptions);
            }
            // The captured position is sent to the preview, which returns it in "index" so
            // onActivityResult can delete that bean.
            final int finalIndex = index;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CashCommodityCreateActity.this,
                            ImagePreviewAndEditActivity.class);
                    intent.putExtra(
                            "image_path",
                            TextUtils.isEmpty(imageBean.imagePath) ?
                                    imageBean.imageName :
                                    imageBean.imagePath
                    );
                    intent.putExtra("index", finalIndex);
                    // 1000: image preview request
                    startActivityForResult(intent, 1000);
                }
            });
            imagesLayout.addView(image);
        }
        addAddButton();
    }

    /**
     * Sizes each tile as a square, (screen width − 125 dp) / 4, with a 10 dp right margin. For
     * example, at 1080 px and density 3 this is (1080 − 60 − 315) / 4 = 176 px, with a 30 px
     * margin.
     */
    private void configureImageView(ImageView image) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        float scalingFactor = dm.density;
        LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(0, 0);
        imageLayoutParam.width = (int) ((screenWidth -
                20 * scalingFactor -
                105 * scalingFactor
        ) / 4.0f);
        imageLayoutParam.height = imageLayoutParam.width;
        imageLayoutParam.rightMargin = (int) (10 * scalingFactor);
        image.setLayoutParams(imageLayoutParam);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens change nothing.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 1000 && data.hasExtra("index")) {
            int index = data.getIntExtra("index", -1);
            if (index != -1) {
                // remove(int) deletes by position, which matches the preview's index only while
                // the list is unchanged since that tile was drawn.
                getState().mImageBeans.remove(index);
                refreshImages();
            }
        } else if (requestCode == 1001) {
            // The shop settings may have changed, so the delivery summary and checkbox are
            // rebuilt.
            updateDeliveryInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_complete supplies action_complete, which onOptionsItemSelected routes to submit.
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_complete) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates fields in screen order; the first failure shows a toast, usually focuses that
     * field, and stops. Prices are rewritten with two decimals before they are compared and sent.
     */
    private void submit() {
        if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            showToast("请填写标题");
            titleEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(contentEdit.getText().toString())) {
            showToast("请填写描述");
            contentEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(noticeEdit.getText().toString())) {
            showToast("请填写购买须知");
            noticeEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(priceEdit.getText().toString())) {
            showToast("请填写原价");
            priceEdit.requestFocus();
            return;
        }
        try {
            // Normalizes the text in place, for example "12.5" to "12.50". Text that parseDouble
            // rejects lands in the catch and clears the field.
            priceEdit.setText(formatPrice(priceEdit.getText().toString()));
        } catch (NumberFormatException ex) {
            showToast("无效的原价");
            priceEdit.setText("");
            priceEdit.requestFocus();
            return;
        }
        // This check runs after formatting, so "0" and "0.00" are both rejected.
        if (NumberUtils.toDouble(priceEdit.getText().toString()) == 0) {
            showToast("建议原价大于0");
            priceEdit.setText("");
            priceEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(specialPriceEdit.getText().toString())) {
            showToast("请填写优惠价");
            specialPriceEdit.requestFocus();
            return;
        }
        try {
            specialPriceEdit.setText(formatPrice(specialPriceEdit.getText().toString()));
        } catch (NumberFormatException ex) {
            showToast("无效的优惠价");
            specialPriceEdit.setText("");
            specialPriceEdit.requestFocus();
            return;
        }
        if (NumberUtils.toDouble(specialPriceEdit.getText().toString()) == 0) {
            showToast("建议优惠价大于0");
            specialPriceEdit.setText("");
            specialPriceEdit.requestFocus();
            return;
        }
        // Only a special price above the original fails; equal prices, such as 10.00 and 10.00,
        // pass.
        if (NumberUtils.toDouble(specialPriceEdit.getText().toString()) >
                NumberUtils.toDouble(priceEdit.getText().toString()))
        {
            showToast("优惠价须小于原价");
            return;
        }
        if (TextUtils.isEmpty(stockEdit.getText().toString())) {
            showToast("请填写库存量");
            stockEdit.requestFocus();
            return;
        }
        // Stock is parsed with NumberUtils.toInt and rejected when it comes out as 0.
        if (NumberUtils.toInt(stockEdit.getText().toString()) == 0) {
            showToast("建议库存量大于0");
            stockEdit.setText("");
            stockEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(startTimeEdit.getText().toString())) {
            showToast("请选择商品上架时间");
            return;
        }
        if (TextUtils.isEmpty(endTimeEdit.getText().toString())) {
            showToast("请选择商品下架时间");
            return;
        }
        Calendar now = Calendar.getInstance();
        // Today's midnight in seconds, the same normalization the pickers use, so a start of today
        // is accepted and only earlier days fail.
        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // In edit mode, an existing product whose start is before today fails here until a new
        // start date is picked.
        if (getState().startTime < now.getTimeInMillis() / 1000) {
            showToast("不能选择已过期的上架时间");
            return;
        }
        // Start and end on the same day pass.
        if (getState().startTime > getState().endTime) {
            showToast("上架时间不能晚于下架时间");
            return;
        }

        // Ignores repeated presses during a chain; the counter is reset so every submit starts at
        // the first image.
        if (!submitting) {
            submitting = true;
            getState().mCurrentUploadCount = 0;
            uploadNextImage();
        }
    }

    /**
     * Advances through the list. Beans without a local path are skipped by a recursive call, while
     * a bean with a path sends a token request and the chain pauses until onComplete and
     * uploadImage resume it. For example, with [remote, local, remote], index 0 is skipped, index
     * 1 is uploaded, index 2 is skipped, and at index 3, equal to the size, createOrUpdateProduct
     * runs. A null list goes straight to create.
     */
    private void uploadNextImage() {
        if (getState().mImageBeans != null &&
                getState().mCurrentUploadCount < getState().mImageBeans.size())
        {
            ImageBean ibean = getState().mImageBeans.get(getState().mCurrentUploadCount);
            if (!TextUtils.isEmpty(ibean.imagePath)) {
                cashCommodityManager.requestUploadToken(
                        ibean.imagePath,
                        new WeakReference<HttpDataManager.HttpCallback>(CashCommodityCreateActity.this)
                );
            } else {
                getState().mCurrentUploadCount++;
                uploadNextImage();  // upload next
            }
        } else {
            createOrUpdateProduct();
        }
    }

    /**
     * Uploads with the prepared path as the first argument, a null second argument and the token.
     * Only a response JSON whose "ret" is "success" counts, and its "key" becomes the bean's
     * imageName.
     */
    private void uploadImage(String token, final String key) {
        new UploadManager()
                .put(key, null, token, new UpCompletionHandler() {

                    @Override
                    public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                        try {
                            if (jsonObject != null && jsonObject.getString("ret").equalsIgnoreCase("success")) {
                                // mCurrentUploadCount still points at the bean whose token was
                                // requested, because only this handler and the skip branch advance
                                // it.
                                getState().mImageBeans.get(getState().mCurrentUploadCount)
                                        .imageName = jsonObject.getString("key");
                                getState().mCurrentUploadCount++;
                                uploadNextImage();  // upload next
                            } else {
                                showToast("图片上传失败,请重试");
                                submitting = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("图片上传失败,请重试");
                            submitting = false;
                        }
                    }
                }, null);
    }

    /**
     * Builds the product from the form's current text, so the prices are the normalized
     * two-decimal strings. Shipping is "1" or "0", times are second strings, and the entity id and
     * category come from the session.
     */
    private void createOrUpdateProduct() {
        ProductInfo product = new ProductInfo();
        product.setProduct_name(titleEdit.getText().toString());
        product.setProduct_desc(contentEdit.getText().toString());
        product.setProduct_images(getImageNames());
        product.setProduct_note(noticeEdit.getText().toString());
        product.setProduct_price(priceEdit.getText().toString());
        product.setProduct_special_price(specialPriceEdit.getText().toString());
        product.setProduct_amount(stockEdit.getText().toString());
        product.setProduct_is_shipping(deliveryCheck.isChecked() ? "1" : "0");
        product.setProduct_start_time(String.valueOf(getState().startTime));
        product.setProduct_end_time(String.valueOf(getState().endTime));
        Entity2 entity = AppSession.getInstance().getEntity();
        product.setProduct_entity_id(entity.getEntity_id());
        product.setProduct_category_code(String.valueOf(entity.getEntity_category()));
        if (getState().update) {
            // update product
            product.setProduct_id(getState().mProduct.getProduct_id());
            cashCommodityManager.updateCashCommodity(product,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        } else {
            // create product
            cashCommodityManager.createCashCommodity(product,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Opens at today rather than at the field's current date. On set, it writes yyyy.MM.dd text
     * with zero padding and stores that day's midnight, in seconds, into start or end according to
     * the target view's id.
     */
    private void showDatePicker(final EditText target) {
        final Calendar c = Calendar.getInstance();
        DatePickerDialog picker = new DateSetPickerDialog(
                CashCommodityCreateActity.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth)
                    {
                        StringBuilder dateText = new StringBuilder();
                        dateText.append(year).append(".");
                        // monthOfYear is zero-based, so 0 is shown as "01" and 9 as "10"; a day of
                        // 5 is shown as "05".
                        dateText.append(monthOfYear + 1 < 10 ?
                                "0" + (monthOfYear + 1) : monthOfYear + 1
                        ).append(".");
                        dateText.append(dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
                        target.setText(dateText.toString());

                        c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        if (target.getId() == R.id.product_start_time) {
                            getState().startTime = c.getTimeInMillis() / 1000;
                        } else if (target.getId() == R.id.product_end_time) {
                            getState().endTime = c.getTimeInMillis() / 1000;
                        }
                    }
                },
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );

        picker.show();
    }

    /**
     * The only dialog class showDatePicker creates; the constructor passes everything straight to
     * DatePickerDialog.
     */
    private class DateSetPickerDialog extends DatePickerDialog
    {
        public DateSetPickerDialog(Context context,
                                   OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
        {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        // Overridden to skip the default stop handling.
        @Override
        protected void onStop() {
        }
    }

    /**
     * Nested in this activity, so its private fields are read and written directly by the outer
     * class. The base activity keeps it across the screen's lifetime.
     */
    protected static class ProductViewState extends PickerState
    {
        /**
         * 当前产品
         */
        private ProductInfo mProduct;
        private List<ImageBean> mImageBeans;
        /**
         * 是否修改产品
         */
        private boolean update;
        /**
         * 当前待上传图片下标
         */
        private int mCurrentUploadCount;

        /**
         * Unix seconds at local midnight of the chosen days. They are set in initViews,
         * bindProduct and the date picker, checked in submit and sent as strings.
         */
        private long startTime;
        private long endTime;
    }

    /**
     * imageName holds the server name, present for existing images and set after upload; imagePath
     * holds a local file for picked images. A bean with a path is uploaded on each submit. It is
     * Serializable so it can live in the saved state.
     */
    static class ImageBean implements Serializable {
        public String imageName;
        public String imagePath;

        public ImageBean(String imageName) {
            this.imageName = imageName;
        }

        public ImageBean(String imageName, String imagePath) {
            this.imageName = imageName;
            this.imagePath = imagePath;
        }
    }

    /**
     * Formats to at least one integer digit and exactly two decimals: "5" gives "5.00", ".5" gives
     * "0.50", "3.456" gives "3.46". Non-numeric text throws NumberFormatException.
     */
    private String formatPrice(String price) {
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(Double.parseDouble(price));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (stateView != null) {
            // Clears any loading state when the screen stops.
            stateView.setState(StateView.State.STATE_NULL);
        }
    }

}
