/*
 * Shows a four-row list of avatar, user name, cellphone and city, filled from the AppSession
 * account info, and sends the user's changes to the server. Changes are made through manager
 * requests whose results return to onStart2, onComplete or onError, with onComplete dispatching on
 * a caller string. In test mode a picked avatar is sent inline through an account update, followed
 * by a delayed avatar query. Otherwise the avatar takes a chain: fetch a Qiniu upload token,
 * upload the file, record it with uploadAvatar, then download the avatar name into default
 * SharedPreferences. Row positions 0 to 3 are shared by refreshListItems, the click listener,
 * onActivityResult and onComplete, so reordering rows breaks the casts and actions.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.adapters.ItemListAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.AvatarManager;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StorageUtil;
import com.wn.wnbase.util.StringUtils;

import customer.account.AppSession;
import customer.account.AvatarResponse;
import customer.account.UploadResponse;
import customer.entity.AccountInfo;
import customer.moment.AvatarSettingItem;
import customer.moment.CellphoneSettingItem;
import customer.moment.InfoSettingItem;
import customer.moment.ListItem;
import com.wn.customer.R;
import customer.state.CityLoader;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * user information settings
 */
public class UserInfoSettingsActivity extends BaseProfileImagePickingActivity implements
        BaseProfileImagePickingActivity.PickerCallback,
        HttpDataManager.HttpCallback {

    /**
     * Request code for the city picker; onActivityResult only handles results that carry this
     * code.
     */
    private final int ID_CODE_SELECT_CITY = 3001;

    /**
     * Issues the upload-token, avatar-upload and avatar-download requests of the non-test avatar
     * path.
     */
    private AvatarManager entityManager;
    /**
     * Sends account updates for the name, the city and the test-mode avatar; each call is preceded
     * by setAccountInfo2 with an AccountInfo holding only the changed field.
     */
    private UserAccountManager accountUpdater;
    /**
     * Used only for the delayed avatar query that follows a successful test-mode avatar update.
     */
    private CommonAccountManager avatarManager;
    /**
     * Set when the name dialog is saved and never reset, so every later successful account_update
     * re-applies it to row 1 and the session.
     */
    private String newUserName = "";

    private ListView userInfoList;
    /**
     * Created once with exactly four rows whose positions fix their meaning: 0 avatar, 1 name, 2
     * cellphone, 3 city.
     */
    private ArrayList<ListItem> listItems = new ArrayList<ListItem>();
    private ItemListAdapter userInfoAdapter;

    private String avatarBase64;
    private String avatarName = "";
    /**
     * Once a picture has been picked this stays non-empty, and account_update then keeps the
     * loading state and schedules an avatar query.
     */
    private String avatarFileName;
    private String userName = "";
    private String phoneNumber = "";
    /**
     * Despite the name, the city picker stores the selected city name here through the session's
     * city code.
     */
    private String cityCode = "";
    /**
     * Stays null when CityLoader finds no names; startImageSelect then shows a toast instead of
     * opening the picker.
     */
    private String[] cityNames = null;

    private StateView loadingStateView;
    private RelativeLayout personalInfoLayout;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_user_info_settings);

        initActionBar();
        setTitle(getString(R.string.personal_information));

        imageLoader = ImageLoader.getInstance();
        // The default avatar drawable is shown while an image loads and when its URI is empty, and
        // images are cached both in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageForEmptyUri(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // All three managers are created with this activity's lifecycle tracker.
        entityManager = new AvatarManager(getLifecycleTracker());
        accountUpdater = new UserAccountManager(getLifecycleTracker());
        avatarManager = new CommonAccountManager(getLifecycleTracker());

        personalInfoLayout = (RelativeLayout) findViewById(R.id.personal_information);
        userInfoList = (ListView) findViewById(R.id.user_info_list);
        userInfoList.setOnItemClickListener(itemClickListener);

        // Shows the loading overlay over the personal information layout; onStart2 turns it on and
        // the completion paths set STATE_NULL.
        loadingStateView = new StateView(this, personalInfoLayout);

        // Registering as the picker callback lets the base class deliver onImagePicked and ask for
        // the crop aspect.
        pickerCallback = this;

        // Requires AppSession account info to be present by the time the activity is created,
        // since its country is read here without a null check.
        cityNames = CityLoader.loadCityNames(this,
                AppSession.getInstance().getAccountInfo().getCountry());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the rows are reloaded from the session after returning from the
        // image or city picker.
        refreshUserInfo();
    }

    private void launchCamera() {
        // Delegates to the inherited image source dialog; the chosen picture comes back through
        // onImagePicked.
        showImageSourceDialog();
    }

    private void showUserNameDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                this, android.R.style.Theme_Holo_Light_Dialog));
        final View dialogView = LayoutInflater.from(this).inflate(
                R.layout.item_dialog_extra, null);
        builder.setTitle(getString(R.string.user_name));
        builder.setView(dialogView);

        EditText userNameEdit = (EditText) dialogView.findViewById(R.id.user_name);
        // Prefills the field with the name last loaded by loadAccountInfo.
        userNameEdit.setText(userName);

        builder.setPositiveButton(getString(R.string.save), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText userNameEdit = (EditText) dialogView.findViewById(R.id.user_name);
                        // An empty name is still sent, but onComplete skips empty values, so row 1
                        // and the session keep the old name.
                        String userName = userNameEdit.getText().toString();

                        newUserName = userName;
                        AccountInfo info = new AccountInfo();

                        info.setUserName(userName);

                        accountUpdater.setAccountInfo2(info);
                        // The callback is passed as a WeakReference, so the request's reference to
                        // this activity does not keep it reachable; the results land in onStart2,
                        // onComplete or onError.
                        accountUpdater.updateAccount(new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel), new
                DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond closing the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.show();
    }

    /**
     * Despite its name, this opens the city picker with the loaded names, and its result arrives
     * in onActivityResult.
     */
    private void startImageSelect() {
        if (cityNames != null) {
            Intent intent = new Intent(this, SelectionCityActivity.class);
            intent.putExtra("name_array", cityNames);
            startActivityForResult(intent, ID_CODE_SELECT_CITY);
        }else{
            showToastWithDuration(getString(R.string.city_array_empty), 1);
        }
    }

    private void refreshUserInfo() {
        // Fields must be loaded before the rows are refreshed, because refreshListItems only
        // copies these fields into the rows.
        loadAccountInfo();
        refreshListItems();
    }

    /**
     * When the session has no account info, every field keeps its previous value, which is an
     * empty string on first use.
     */
    private void loadAccountInfo() {
        if (AppSession.getInstance().getAccountInfo() != null) {
            if (WNBaseApplication.getInstance().isTestMode()) {
                avatarName = AppSession.getInstance().getAccountInfo().getAvatarName();
            } else {
                // Outside test mode the avatar comes from the "avatar" preference written by
                // download_local_avatar, and is null until that has run once.
                avatarName = PreferenceManager.getDefaultSharedPreferences(this).getString("avatar", null);
            }
            if(WNBaseApplication.getInstance().isTestMode()) {
                // In test mode an empty session value leaves the previous field value in place.
                if (!TextUtils.isEmpty(AppSession.getInstance().getAccountInfo().getUserName())) {
                    userName = AppSession.getInstance().getAccountInfo().getUserName();
                }
            }else{
                // Outside test mode the name and the city come from the session entity without an
                // emptiness check.
                userName = AppSession.getInstance().getEntity().getEntity_name();
            }
            if (!TextUtils.isEmpty(AppSession.getInstance().getAccountInfo().getPhone_number())) {
                phoneNumber = AppSession.getInstance().getAccountInfo().getPhone_number();
            }
            if(WNBaseApplication.getInstance().isTestMode()) {
                if (!TextUtils.isEmpty(AppSession.getInstance().getAccountInfo().getCityCode())) {
                    cityCode = AppSession.getInstance().getAccountInfo().getCityCode();
                }
            }else{
                cityCode = AppSession.getInstance().getEntity().getEntity_city();
            }
        }
    }

    private void refreshListItems() {
        // Rows are built only on the first call; later calls update the same objects, so the
        // adapter keeps its list.
        if (listItems.size() <= 0) {
            AvatarSettingItem avatarSettingItem = new AvatarSettingItem();
            listItems.add(avatarSettingItem);

            InfoSettingItem userNameSettingItem = new InfoSettingItem();
            listItems.add(userNameSettingItem);

            CellphoneSettingItem cellphoneSettingItem = new CellphoneSettingItem();
            listItems.add(cellphoneSettingItem);

            InfoSettingItem citySettingItem = new InfoSettingItem();
            listItems.add(citySettingItem);
        }

        // update new data
        for (int i = 0; i < listItems.size(); i++) {
            // Each position is cast to the row type created for it above.
            switch (i) {
                case 0:
                    AvatarSettingItem avatarSettingItem = (AvatarSettingItem) listItems.get(i);
                    avatarSettingItem.avatarPath = avatarName;
                    break;
                case 1:
                    InfoSettingItem userNameSettingItem = (InfoSettingItem) listItems.get(i);
                    userNameSettingItem.title = getString(R.string.user_name);
                    userNameSettingItem.value = userName;
                    break;
                case 2:
                    CellphoneSettingItem cellphoneSettingItem = (CellphoneSettingItem) listItems.get(i);
                    cellphoneSettingItem.title = getString(R.string.user_cellphone);
                    cellphoneSettingItem.value = phoneNumber;
                    break;
                case 3:
                    InfoSettingItem settingItem = (InfoSettingItem) listItems.get(i);
                    settingItem.title = getString(R.string.city);
                    settingItem.value = cityCode;
                    break;
            }
        }

        // The first call attaches the adapter and later calls only notify it of the changed
        // values.
        if (userInfoAdapter == null) {
            userInfoAdapter = new ItemListAdapter(this, listItems);
            userInfoList.setAdapter(userInfoAdapter);
        } else {
            userInfoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row 2 (cellphone) has no action; the name and city rows react only in test mode.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    launchCamera();
                    break;
                case 1:
                    if (WNBaseApplication.getInstance().isTestMode()) {
                        showUserNameDialog();
                    }
                    break;
                case 3:
                    if (WNBaseApplication.getInstance().isTestMode()) {
                        startImageSelect();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onImagePicked(Bitmap bitmap, String path) {
        // Both a bitmap and a non-empty path are required; otherwise a fixed message is shown.
        if ((bitmap != null) && !TextUtils.isEmpty(path)) {
            avatarBase64 = StringUtils.encodeBitmap(bitmap);
            StorageUtil.saveObjectToLocal("avatar_local_file", bitmap);

            // The generated .jpg name is stored under "avatar_remote_file", and the bitmap itself
            // is saved locally under "avatar_local_file".
            avatarFileName = ImageUtil.generateThumbName(".jpg");
            StorageUtil.putSetting("avatar_remote_file", avatarFileName);

            // Test mode sends the base64 image inside an account update; otherwise the token
            // request continues in onComplete as "qinniu_token".
            if (WNBaseApplication.getInstance().isTestMode()) {
                AccountInfo info = new AccountInfo();
                // If the encoding produced an empty string, no request is sent at all.
                if (!TextUtils.isEmpty(avatarBase64)) {
                    info.setAvatarData(avatarBase64);
                    info.setAvatarName(avatarFileName);
                    accountUpdater.setAccountInfo2(info);
                    accountUpdater.updateAccount(new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
                }
            } else {
                entityManager.fetchUploadToken(path, new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
            }
        } else {
            showToast("\u56fe\u7247\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
        }
    }

    @Override
    public int getAspectY() {
        // getDimension returns pixels as a float, and the cast truncates it, so 180.6 becomes 180.
        return (int) getResources().getDimension(R.dimen.avatar_original_image_height);
    }

    @Override
    public int getAspectX() {
        return (int) getResources().getDimension(R.dimen.avatar_original_image_width);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or another request code is ignored; with RESULT_OK, data is expected
        // to be non-null.
        if (resultCode == RESULT_OK && requestCode == ID_CODE_SELECT_CITY) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String cityName = bundle.getString("selected_name");
                // This writes row 3 and the session directly, then reloads common addresses before
                // sending the server update.
                InfoSettingItem settingItem = (InfoSettingItem) listItems.get(3);
                settingItem.value = cityName;
                AppSession.getInstance().getAccountInfo().setCityCode(cityName);
                AppSession.getInstance().loadCommonAddress();

                AccountInfo info = new AccountInfo();
                info.setCityCode(cityName);

                accountUpdater.setAccountInfo2(info);
                accountUpdater.updateAccount(new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
            }
        }
    }

    @Override
    public void onStart2(String caller) {
        // Every request start shows the loading overlay, and each result branch below clears it.
        loadingStateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String caller, Boolean success, String err, Object response) {
        // These checks are independent ifs on case-insensitive caller strings, and exactly one
        // branch matches any given caller.
        if (caller.equalsIgnoreCase("account_update")) {
            if (success) {
                // With an avatar pending, the overlay stays until the account_image result clears
                // it.
                if (TextUtils.isEmpty(avatarFileName)) {
                    loadingStateView.setState(StateView.State.STATE_NULL);
                }
                if(!TextUtils.isEmpty(newUserName)) {
                    InfoSettingItem settingItem = (InfoSettingItem) listItems.get(1);
                    settingItem.value = newUserName;
                    AppSession.getInstance().getAccountInfo().setUserName(newUserName);
                    AppSession.getInstance().getAccountInfo().setNickname(newUserName);
                    // The refresh re-reads the session, so in test mode the name just set is
                    // shown.
                    refreshUserInfo();
                }
                if (!TextUtils.isEmpty(avatarFileName)) {
                    /**
                     * FIXME: 延迟查询的方式会带来一个问题: 显示的头像并不一定是刚刚上传的头像,
                     * 最坏的情况是上传了多次头像, 第一次修改后延迟查询, 但是持续随机的延迟之后返回的却是之前的头像
                     */
                    Handler handler = new Handler();
                    // The query runs 2000 ms later, and its result returns as "account_image".
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            avatarManager.queryAccountAvatar(new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
                        }
                    }, 2000L);
                }
            } else {
                loadingStateView.setState(StateView.State.STATE_NULL);
                showToastWithDuration(getString(R.string.personal_information_update_failed), 1);
            }
        }

        if (caller.equalsIgnoreCase("account_image")) {
            loadingStateView.setState(StateView.State.STATE_NULL);
            if (success) {
                String tempPath = (String) response;
                // This drops one leading and two trailing characters, then removes every
                // backslash; for a 10-character response substring(1, 8) keeps indexes 1 to 7.
                String fileName = tempPath.substring(1, tempPath.length() - 2).replace("\\", "");
                // Test mode reads avatarName from this session value, so the refresh shows the new
                // avatar.
                AppSession.getInstance().getAccountInfo().setAvatarName(fileName);
                refreshUserInfo();
            }
        }
        if (caller.equalsIgnoreCase("qinniu_token")) {
            loadingStateView.setState(StateView.State.STATE_NULL);
            if (success) {
                UploadResponse uploadResponse = (UploadResponse) response;
                // The path is normalized before being handed to the Qiniu upload.
                uploadResponse.imagePath = StringUtils.normalizePath(uploadResponse.imagePath);
                uploadAvatarToQiniu(uploadResponse.token, uploadResponse.imagePath);
            } else {
                // A fixed message is used when the server gives no error text.
                showToast(TextUtils.isEmpty(err) ? "\u83b7\u53d6\u4e0a\u4f20token\u5931\u8d25" : err);
            }
        }

        if (caller.equalsIgnoreCase("upload_avatar")) {
            loadingStateView.setState(StateView.State.STATE_NULL);
            if (success) {
                // After the server records the upload, the avatar is downloaded for the same
                // entity and tagged "download_local_avatar".
                entityManager.downloadAvatar("download_local_avatar",
                        AppSession.getInstance().getEntity().getEntity_id(),
                        new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                showToast(TextUtils.isEmpty(err) ? "\u5934\u50cf\u4fdd\u5b58\u5931\u8d25" : err);
            }
        }

        if (caller.equalsIgnoreCase("download_local_avatar")) {
            loadingStateView.setState(StateView.State.STATE_NULL);
            if (success) {
                AvatarResponse avatarResponse = (AvatarResponse) response;
                // This is the "avatar" preference that loadAccountInfo reads outside test mode.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("avatar", avatarResponse.entity_avatar).apply();
                refreshUserInfo();
            } else {
                showToast(TextUtils.isEmpty(err) ? "\u83b7\u53d6\u5934\u50cf\u5931\u8d25" : err);
            }
        }
    }

    @Override
    public void onError(String caller, int code) {
        // Any failed request is logged, clears the overlay and shows the server error with its
        // code.
        Log.d("WNUserInfoSettingsActivity", "didFailRequest " + caller + " code = " + code);
        loadingStateView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    private void uploadAvatarToQiniu(String token, String path) {
        UploadManager uploadManager = new UploadManager();
        // A new UploadManager is made for each upload, with a null key and null options passed to
        // put.
        uploadManager.put(path, null, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                try {
                    // the upload library hands over no response when the upload fails
                    if (response != null && response.getString("ret").equalsIgnoreCase("success")) {
                        String fileUrl = response.getString("key");
                        // The returned "key" is sent as the file URL, and the chain continues in
                        // onComplete as "upload_avatar".
                        entityManager.uploadAvatar(AppSession.getInstance().getEntity().getEntity_id(),
                                fileUrl,
                                new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
                    } else {
                        showToast("\u56fe\u7247\u4e0a\u4f20\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }
}
