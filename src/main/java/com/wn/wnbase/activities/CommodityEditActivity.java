/*
 * Lets the user edit one commodity entry and returns it to the caller; an entry is an image, a
 * description of up to 300 characters and a price of up to 30. The Done menu item runs submit,
 * which validates the fields and copies them into the CommodityImage kept in CommodityEditState.
 * If a newly picked image exists only as a local file, submit first asks EntityManager for an
 * upload token. uploadFile then sends the file to Qiniu, and on success submit runs again with the
 * remote image URL. Otherwise submit calls updateCommodity directly, and a successful update ends
 * in finishWithCommodity, which returns the item and its index as the activity result.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.FileCleaner;
import com.wn.wnbase.util.StringUtils;

import com.wn.customer.R;
import customer.account.AppSession;
import customer.account.UploadResponse;
import customer.entity.CommodityResponse;
import customer.catalog.CommodityImage;
import customer.catalog.EntityInfo;
import customer.state.StateView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CommodityEditActivity extends ImageQinNiuActivity implements HttpDataManager.HttpCallback {

    private ImageView imageView;
    private EditText descriptionInput, priceInput;
    private TextView descriptionCount, priceCount;
    private LinearLayout priceSection;
    private EntityManager commodityManager;
    /**
     * Blocks a second submit while one is running. It is cleared when validation or a request fails.
     */
    private boolean submitting;
    private StateView stateView;

    /**
     * load Image Options
     */
    private DisplayImageOptions imageOptions;

    public CommodityEditState getViewState() {
        return (CommodityEditState) getPersistence();
    }

    @Override
    protected BaseActivity.ActivityPersistence createPersistence() {
        return new CommodityEditState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar(true);
        setContentView(R.layout.activity_commodity_edit);

        // On a fresh start the item and its index are read from the Intent. A new empty
        // CommodityImage is used when none is passed, and the index defaults to -1.
        if (savedInstanceState == null) {
            if (getIntent().hasExtra("commodity_info")) {
                getViewState().mCommodityItem = (CommodityImage) getIntent().getSerializableExtra("commodity_info");
            } else {
                getViewState().mCommodityItem = new CommodityImage();
            }
            getViewState().mIndex = getIntent().getIntExtra("index", -1);
        }

        commodityManager = new EntityManager(getLifecycleTracker());

        // Images loaded from a URL get rounded corners, memory and disk caching, and a placeholder
        // while loading or when the URL is empty.
        imageOptions = (new DisplayImageOptions.Builder())
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.ic_image_placeholder)
                .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                .cacheInMemory(true).cacheOnDisk(true).build();

        // find widget
        RelativeLayout viewGroup = (RelativeLayout) findViewById(R.id.container_view);
        stateView = new StateView(this, viewGroup);

        descriptionInput = (EditText) this.findViewById(R.id.image_description_input);
        // This 300-character cap must match the 300 in updateDescriptionCount, which shows how
        // many characters are left.
        InputFilter ftr1 = new InputFilter.LengthFilter(300);
        descriptionInput.setFilters(new InputFilter[]{ftr1});
        descriptionInput.setText(getViewState().mCommodityItem.getImg_desc());
        descriptionCount = (TextView) this.findViewById(R.id.image_description_fill_char_count);

        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateDescriptionCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // This direct call makes the counter correct for the text set above before any typing
        // happens.
        updateDescriptionCount();

        priceInput = (EditText) this.findViewById(R.id.price_input);
        priceSection = (LinearLayout) this.findViewById(R.id.price_section);
        priceInput.setText(getViewState().mCommodityItem.getPrice());
        // The 30 here pairs with updatePriceCount in the same way as the description limit.
        InputFilter ftr2 = new InputFilter.LengthFilter(30);
        priceInput.setFilters(new InputFilter[]{ftr2});
        priceCount = (TextView) this.findViewById(R.id.price_fill_char_count);

        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePriceCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        updatePriceCount();

        imageView = (ImageView) this.findViewById(R.id.commodity_image);

        // A locally picked thumbnail takes precedence over the remote image, so a pick that has
        // not been uploaded stays visible.
        if (!StringUtils.isEmpty(getViewState().mCommodityItem.getThumbImageLocalFilePath())) {
            Bitmap b = BitmapFactory.decodeFile(getViewState().mCommodityItem.getThumbImageLocalFilePath());
            imageView.setImageBitmap(b);
        } else if (!StringUtils.isEmpty(getViewState().mCommodityItem.getImg_normal())) {
            String url2 = getViewState().mCommodityItem.getImg_normal();
            ImageLoader.getInstance().displayImage(url2, imageView, imageOptions);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog();
            }
        });
    }

    private void updateDescriptionCount() {
        int len = descriptionInput.getText().length();
        // Shows the characters remaining, so 12 typed characters leave 288.
        descriptionCount.setText(getString(R.string.word_count_text, 300 - len));
    }

    private void updatePriceCount() {
        int len = priceInput.getText().length();
        priceCount.setText(getString(R.string.word_count_text, 30 - len));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            if (!submitting) {
                submitting = true;
                submit();
            }
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Leaving through the Up button deletes a picked image file that was never uploaded,
            // just as onBackPressed does.
            cleanUpTempImage();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onImageReady(String path, final Bitmap bm) {
        // Storing the local path marks the image for upload on the next submit.
        getViewState().mCommodityItem.setImageLocalFilePath(path);
        imageView.setImageBitmap(bm);
    }

    private void submit() {
        // An image is required, either as an already uploaded URL or as a local file waiting to be
        // uploaded.
        if (TextUtils.isEmpty(getViewState().mCommodityItem.getImg_normal()) && TextUtils
                .isEmpty(getViewState().mCommodityItem.getImageLocalFilePath())) {
            submitting = false;
            showToast(getString(R.string.please_pick_image));
            return;
        }

        String description = descriptionInput.getText().toString();
        if (TextUtils.isEmpty(description)) {
            submitting = false;
            showToast(getString(R.string.commodity_desc_is_required));
            return;
        }

        String price = priceInput.getText().toString();
        if (TextUtils.isEmpty(price)) {
            submitting = false;
            showToast(getString(R.string.price_is_required));
            return;
        }

        // The fields are copied into the item before branching, so the upload path and the direct
        // update both carry the same values.
        getViewState().mCommodityItem.setPrice(price);
        getViewState().mCommodityItem.setImg_desc(description);

        // A pending local image is uploaded first, and this call returns here. uploadFile runs
        // submit again once the remote URL is set, and by then the local path is null, so the
        // update goes ahead.
        if (!TextUtils.isEmpty(getViewState().mCommodityItem.getImageLocalFilePath())) {
            commodityManager.fetchUploadToken(getViewState().mCommodityItem.getImageLocalFilePath(), new WeakReference<HttpDataManager.HttpCallback>(this));
            return;
        }

        stateView.setState(StateView.State.STATE_LOADING);
        // The update targets the entity of the current AppSession.
        customer.catalog.Entity2 entity = AppSession.getInstance().getEntity();
        commodityManager.updateCommodity(entity.getEntity_id(), getViewState().mCommodityItem, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * 向七牛服务器上传文件
     *
     * @param token    上传token
     * @param filePath 本地文件
     */
    private void uploadFile(final String token, final String filePath) {
        UploadManager uploadManager = new UploadManager();
        String path = StringUtils.getLocalPath(filePath);
        uploadManager.put(path, null, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                try {
                    // The upload counts as done only if the JSON reply's ret field equals
                    // "success", ignoring case.
                    if (response != null && response.getString("ret").equalsIgnoreCase("success")) {
                        //将上传的图片的本地存储路径置位为 null
                        getViewState().mCommodityItem.setImageLocalFilePath(null);
                        // The stored image URL is the image host, a slash, and the key returned by
                        // the upload.
                        String retUrl = com.wn.wnbase.managers.HttpDataManager.host("https://images.example") + "/" + response.getString("key");
                        getViewState().mCommodityItem.setImg_normal(retUrl);
                        // The local path was cleared before this call, which stops submit from
                        // uploading the same file again.
                        submit();
                    } else {
                        submitting = false;
                        showToast("图片上传失败,请重试");
                    }
                } catch (JSONException e) {
                    // A reply that lacks ret or key ends here, where submitting is reset but no
                    // message is shown.
                    submitting = false;
                    e.printStackTrace();
                }
            }
        }, null);
    }

    private void finishWithCommodity(CommodityResponse response) {
        Intent data = new Intent();
        // A commodity_id of 0 or below leaves the item's existing id unchanged.
        if (response.commodity_id > 0) {
            getViewState().mCommodityItem.setImg_Id(response.commodity_id);
        }
        data.putExtra("commodity_info", this.getViewState().mCommodityItem);
        // The index from the Intent, which is -1 when none was given, is returned unchanged.
        data.putExtra("index", this.getViewState().mIndex);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onStart2(String tag) {
        Log.d("CommodityEditActivity", "didStartRequest " + tag);
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String tag, Boolean isSuccess, String message, Object responseData) {
        // The loading state is cleared on every response before the tag is checked.
        stateView.setState(StateView.State.STATE_NULL);
        Log.d("CommodityEditActivity", "didFinish " + tag + responseData);
        if (tag.equalsIgnoreCase(EntityManager.commodityUpdateKey)) {
            if (!isSuccess) {
                submitting = false;
                showToast(getString(R.string.update_commodity_failure));
                return;
            }
            finishWithCommodity((CommodityResponse) responseData);
        }
        //获取七牛的相应token
        if (tag.equalsIgnoreCase("qinniu_token")) {
            if (!isSuccess) {
                submitting = false;
                showToast(TextUtils.isEmpty(message) ? "获取上传token失败" : message);
                return;
            }
            //开始上传文件
            UploadResponse res = (UploadResponse) responseData;
            // The token response carries both the upload token and the path of the image to send.
            uploadFile(res.token, StringUtils.getLocalPath(res.imagePath));
        }
    }

    @Override
    public void onError(String tag, int resultCode) {
        Log.d("CommodityEditActivity", "didFailRequest " + tag + " code = " + resultCode);
        submitting = false;
        stateView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + resultCode);
    }

    @Override
    public void onBackPressed() {
        cleanUpTempImage();
        super.onBackPressed();
    }

    private void cleanUpTempImage() {
        // After a successful upload the local path is null, so only an image that was picked but
        // never uploaded is deleted.
        if (getViewState().mCommodityItem.getImageLocalFilePath() != null) {
            FileCleaner.deleteFile(getViewState().mCommodityItem.getImageLocalFilePath());
        }
    }

    private static class CommodityEditState extends ActivityPersistence {
        /**
         * mCommodityItem holds the edited values and whether the image is still a local path or
         * already a remote URL. mIndex comes from the caller and is returned with the result.
         */
        private CommodityImage mCommodityItem;
        private int mIndex;
    }
}
