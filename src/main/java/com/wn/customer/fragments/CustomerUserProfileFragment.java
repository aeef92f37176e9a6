/*
 * Builds the customer's profile page: a header with the signed-in account's avatar and user name,
 * a row of medal icons, and a list of tappable rows that each open another screen. onCreateView
 * prepares the image loader and its display options, inflates the layout and passes it to
 * initViews, which binds the header, makes this fragment the click listener for every row and
 * fills the header once. onClick branches on the tapped view's id. When no one is logged in, it
 * asks the hosting BaseActivity to run requireLogin and navigates inside the completion callback;
 * otherwise it navigates at once. AppSession is the shared state read for the login check, avatar,
 * name and account id, and the header is refreshed from it on each onResume while the fragment is
 * subscribed to the application event bus.
 */
package com.wn.customer.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import com.wn.customer.R;
import com.wn.customer.activities.CustomerBusinessCardActivity;
import com.wn.customer.activities.CustomerMyInterestActivity;
import com.wn.customer.activities.CustomerSettingsActivity;
import com.wn.wnbase.activities.AccountDeliveryAddressActivity;
import com.wn.wnbase.activities.AccountHistoryActivity;
import com.wn.wnbase.activities.AccountTicketsActivity;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CaptureActivity;
import com.wn.wnbase.activities.CommonAddressActivity;
import com.wn.wnbase.activities.NewMessageAdviseSettingsActivity;
import com.wn.wnbase.activities.QRCodeEncodeActivity;
import com.wn.wnbase.activities.SavedMessageListActivity;
import com.wn.wnbase.activities.SharePlatformAuthActivity;
import com.wn.wnbase.activities.UserInfoSettingsActivity;
import com.wn.wnbase.activities.order.AccountOrderHistoryActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.UserProfileFragment;
import com.wn.wnbase.util.FontUtil;

import customer.account.AppSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.squareup.otto.Subscribe;
import customer.listener.OnCompleteListener;
import customer.state.ImageUrlHelper;
import customer.tagged.DataChange;

/**
 * Acts as the single click handler for every row, so adding a row means wiring its listener in
 * initViews and adding a matching id branch in onClick.
 */
public class CustomerUserProfileFragment extends UserProfileFragment implements View.OnClickListener {
    /**
     * Header views filled by refreshUserInfo from the current session; they are assigned in
     * initViews and stay null until onCreateView has run.
     */
    TextView usernameText;
    ImageView avatarIcon;
    /**
     * Five medal slots in layout order, medal_1 to medal_5; initViews sets their visibility once
     * and nothing else here changes it.
     */
    ImageView[] medalViews;

    /**
     * Built in onCreateView before initViews runs, because initViews ends by calling
     * refreshUserInfo, which may already hand these options and the loader to displayImage.
     */
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Must be assigned here, ahead of initViews, for the same reason as the display options.
        imageLoader = ImageLoader.getInstance();

        // The loading placeholder and the empty-uri placeholder are both the default avatar, so a
        // slow avatar download looks the same as no avatar. Loaded bitmaps are cached in memory
        // and on disk and drawn with corners rounded by a radius of 10.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar).showImageForEmptyUri(R.drawable.default_hd_avatar).cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10)).build();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.page_user_profile_form, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Each findViewById result is used without a null check, so every id referenced here must
     * exist in page_user_profile_form, or the first call on the missing view throws
     * NullPointerException.
     */
    private void initViews(View rootView) {
        avatarIcon = (ImageView)rootView.findViewById(R.id.avatar_icon);
        usernameText = (TextView)rootView.findViewById(R.id.username_info);

        // The medal ids are searched only inside medal_panel, so they must be descendants of that
        // panel.
        RelativeLayout selectInterestPanel = (RelativeLayout)rootView.findViewById(R.id.medal_panel);
        medalViews = new ImageView[5];
        medalViews[0] = (ImageView)selectInterestPanel.findViewById(R.id.medal_1);
        medalViews[1] = (ImageView)selectInterestPanel.findViewById(R.id.medal_2);
        medalViews[2] = (ImageView)selectInterestPanel.findViewById(R.id.medal_3);
        medalViews[3] = (ImageView)selectInterestPanel.findViewById(R.id.medal_4);
        medalViews[4] = (ImageView)selectInterestPanel.findViewById(R.id.medal_5);

        RelativeLayout person = (RelativeLayout)rootView.findViewById(R.id.person);
        person.setOnClickListener(this);

        RelativeLayout shareLayer = (RelativeLayout)rootView.findViewById(R.id.share_layer);
        TextView shareText = (TextView)rootView.findViewById(R.id.share_info);
        // Rows with a separate label view get the Roboto-Regular typeface on that label; the
        // favorite, shopping, tickets and interest rows further down only get a click listener.
        shareText.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        shareLayer.setOnClickListener(this);

        RelativeLayout settings = (RelativeLayout)rootView.findViewById(R.id.settings);
        TextView settingLayer = (TextView)rootView.findViewById(R.id.settings_info);
        settingLayer.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        settings.setOnClickListener(this);

        RelativeLayout wnContact = (RelativeLayout)rootView.findViewById(R.id.weneber_contact);
        TextView contactLayer = (TextView)rootView.findViewById(R.id.contact_info);
        contactLayer.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        wnContact.setOnClickListener(this);

        RelativeLayout myAccount = (RelativeLayout)rootView.findViewById(R.id.my_account);
        TextView accountLayer = (TextView)rootView.findViewById(R.id.my_account_info);
        accountLayer.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        myAccount.setOnClickListener(this);

        RelativeLayout qrScan = (RelativeLayout)rootView.findViewById(R.id.qr_scan);
        TextView scanLayer = (TextView)rootView.findViewById(R.id.qr_scan_info);
        scanLayer.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        qrScan.setOnClickListener(this);

        RelativeLayout qrCode = (RelativeLayout)rootView.findViewById(R.id.qr_code);
        TextView codeLayer = (TextView)rootView.findViewById(R.id.qr_code_info);
        codeLayer.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        qrCode.setOnClickListener(this);

        RelativeLayout commonAddress = (RelativeLayout)rootView.findViewById(R.id.common_address);
        TextView addressLayer = (TextView)rootView.findViewById(R.id.address_info);
        addressLayer.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        commonAddress.setOnClickListener(this);

        RelativeLayout receiverAddress = (RelativeLayout)rootView.findViewById(R.id.receiver_address);
        TextView receiverLayer = (TextView)rootView.findViewById(R.id.receiver_address_info);
        receiverLayer.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        receiverAddress.setOnClickListener(this);

        RelativeLayout msgNotification = (RelativeLayout) rootView.findViewById(R.id.msg_notification);
        TextView msgLayer = (TextView)rootView.findViewById(R.id.msg_notification_info);
        msgLayer.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        msgNotification.setOnClickListener(this);

        RelativeLayout myFavorite = (RelativeLayout)rootView.findViewById(R.id.my_favorite);
        myFavorite.setOnClickListener(this);

        RelativeLayout myOrder = (RelativeLayout)rootView.findViewById(R.id.my_shopping);
        myOrder.setOnClickListener(this);

        RelativeLayout myTicket = (RelativeLayout)rootView.findViewById(R.id.my_tickets);
        myTicket.setOnClickListener(this);

        RelativeLayout myInterest = (RelativeLayout) rootView.findViewById(R.id.my_interest_category_panel);
        myInterest.setOnClickListener(this);

        // Fills the header from the session straight away, so the page is correct before the first
        // onResume, which repeats the refresh.
        refreshUserInfo();

        // only the first four medals are shown
        for (int i = 0; i < 5; i++) {
            // Traced: i = 0 to 3 makes medal_1 to medal_4 VISIBLE, and i = 4 makes medal_5 GONE,
            // which also removes its space from the layout.
            if (i < 4) {
                medalViews[i].setVisibility(View.VISIBLE);
            } else {
                medalViews[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // The superclass sees every result first. Here only request code 1, the code used when
        // starting CaptureActivity, is acted on; code 100 from the address screen and any other
        // code reach default and do nothing more.
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case 1:
            // On RESULT_OK, the string stored under the key result in the returned extras is shown
            // as a long toast; any other result code shows nothing.
            if(resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                Toast.makeText(F, bundle.getString("result"), Toast.LENGTH_LONG).show();
            }
            break;
        default:
            break;
        }
    }

    private void refreshUserInfo() {
        // Needs both the logged-in flag and non-null account info. If either is missing, the
        // header falls back to the default avatar and an empty name, so a previous user's name
        // does not stay visible after logout.
        if (AppSession.getInstance().hasLogined() == true && AppSession.getInstance().getAccountInfo() != null) {

            String avatar = AppSession.getInstance().getAccountInfo().getAvatarName();
            // A null or empty avatar name means the account has no picture, so the bundled default
            // avatar is set directly without going through the loader.
            if (avatar == null || TextUtils.isEmpty(avatar)) {
                Drawable drawable = getResources().getDrawable(R.drawable.default_hd_avatar);
                avatarIcon.setImageDrawable(drawable);
            } else {
                // The stored avatar name is turned into a full URL before loading. The loader
                // fetches it asynchronously and shows the default avatar until the bitmap arrives.
                String avatarUrl = ImageUrlHelper.toFullUrl(avatar);
                imageLoader.displayImage(avatarUrl, avatarIcon, displayOptions);
            }

            // The name comes from the same account info checked above; a null name clears the text
            // view.
            usernameText.setText(AppSession.getInstance().getAccountInfo().getUserName());
        } else {
            avatarIcon.setImageDrawable(getResources().getDrawable(R.drawable.default_hd_avatar));
            usernameText.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch below has the same shape. If the session is not logged in, requireLogin
        // receives a callback that usually refreshes the header and then opens the target screen;
        // if it is logged in, the target opens directly. The requireLogin call casts the host to
        // BaseActivity, which throws ClassCastException for any other host.
        int viewId = v.getId();
        if (viewId == R.id.person) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        // The header is refreshed before navigating, so the newly logged-in user's
                        // avatar and name are already shown when they come back to this page.
                        refreshUserInfo();

                        Intent intent = new Intent(F,
                                UserInfoSettingsActivity.class);
                        F.startActivity(intent);
                    }
                });
            }
            else {
                Intent intent = new Intent(F,
                        UserInfoSettingsActivity.class);
                F.startActivity(intent);
            }
        }

        // This is a plain if rather than else-if after the person branch. A view has a single id,
        // so at most one of the two matches; the else-if chain for the remaining rows starts here.
        if (viewId == R.id.settings) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        refreshUserInfo();

                        Intent intent = new Intent(F,
                                CustomerSettingsActivity.class);
                        F.startActivity(intent);
                    }
                });
            }
            else {
                Intent intent = new Intent(F,
                        CustomerSettingsActivity.class);
                F.startActivity(intent);
            }
        }
        else if (viewId == R.id.share_layer) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        refreshUserInfo();

                        Intent intent = new Intent(F,
                                SharePlatformAuthActivity.class);
                        F.startActivity(intent);
                    }
                });
            }
            else {
                Intent intent = new Intent(F,
                        SharePlatformAuthActivity.class);
                F.startActivity(intent);
            }
        }
        else if (viewId == R.id.weneber_contact) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        refreshUserInfo();

                        Intent intent = new Intent(F,
                                CustomerBusinessCardActivity.class);
                        F.startActivity(intent);
                    }
                });
            }
            else {
                Intent intent = new Intent(F,
                        CustomerBusinessCardActivity.class);
                F.startActivity(intent);
            }
        }
        else if (viewId == R.id.qr_scan) {
            // The scanner is started for result with request code 1 so that onActivityResult can
            // toast the scanned text. FLAG_ACTIVITY_CLEAR_TOP brings an existing scanner in the
            // task forward and finishes the activities above it instead of stacking a second
            // scanner. This callback does not refresh the header first.
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        Intent intent = new Intent();
                        intent.setClass(F, CaptureActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 1);
                    }
                });
            }
            else {
                Intent intent = new Intent();
                intent.setClass(F, CaptureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
            }
        }
        else if (viewId == R.id.qr_code) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        // Account info is checked again after login completes; if it is still
                        // absent, nothing opens.
                        if (AppSession.getInstance().getAccountInfo() != null) {
                            // QR payload identifying this account for trade registration
                            String name = AppSession.getInstance().getAccountInfo().getUserName();
                            // JSONObject.quote escapes and quotes the name, while the account id
                            // is appended unquoted. Example: the name Ann and an id that prints as
                            // 42 give {"function":"registerTrade","name":"Ann","accountID":42},
                            // and a double quote inside a name is escaped with a backslash, so the
                            // JSON stays well formed.
                            String String = "{\"function\":\"registerTrade\",\"name\":" + JSONObject.quote(name) +
                                            ",\"accountID\":" + AppSession.getInstance().getAccountInfo().getAccountId() + "}";

                            Intent intent = new Intent(F, QRCodeEncodeActivity.class);
                            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the QR screen from the
                            // task when the task is reset from the launcher.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
                            intent.putExtra("ENCODE_SHOW_CONTENTS", false);
                            intent.putExtra("ENCODE_DATA", String);
                            intent.putExtra("ENCODE_FORMAT", com.google.zxing.BarcodeFormat.QR_CODE.toString());

                            startActivity(intent);
                        }
                    }
                });
            }
            else if (AppSession.getInstance().getAccountInfo() != null) {
                String name = AppSession.getInstance().getAccountInfo().getUserName();
                String String = "{\"function\":\"registerTrade\",\"name\":" + JSONObject.quote(name) +
                                ",\"accountID\":" + AppSession.getInstance().getAccountInfo().getAccountId() + "}";

                Intent intent = new Intent(F, QRCodeEncodeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
                intent.putExtra("ENCODE_SHOW_CONTENTS", false);
                intent.putExtra("ENCODE_DATA", String);
                intent.putExtra("ENCODE_FORMAT", com.google.zxing.BarcodeFormat.QR_CODE.toString());

                startActivity(intent);
            }
        }
        else if (viewId == R.id.receiver_address) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        refreshUserInfo();

                        Intent intent = new Intent(
                                getActivity(),
                                AccountDeliveryAddressActivity.class);
                        // The address list opens with choose_address set to 1 and request code
                        // 100. onActivityResult passes that code only to the superclass.
                        intent.putExtra("choose_address", 1);
                        startActivityForResult(
                                intent, 100);
                    }
                });
            }
            else {
                Intent intent = new Intent(
                        getActivity(),
                        AccountDeliveryAddressActivity.class);
                intent.putExtra("choose_address", 1);
                startActivityForResult(
                        intent, 100);
            }
        }
        else if (viewId == R.id.common_address) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        refreshUserInfo();

                        Intent intent = new Intent(F, CommonAddressActivity.class);
                        F.startActivity(intent);
                    }
                });
            }
            else {
                Intent intent = new Intent(F, CommonAddressActivity.class);
                F.startActivity(intent);
            }
        }
        else if (viewId == R.id.msg_notification) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        refreshUserInfo();

                        Intent intent = new Intent(F,
                                NewMessageAdviseSettingsActivity.class);
                        F.startActivity(intent);
                    }
                });
            }
            else {
                Intent intent = new Intent(F,
                        NewMessageAdviseSettingsActivity.class);
                F.startActivity(intent);
            }
        }
        else if (viewId == R.id.my_favorite) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        refreshUserInfo();

                        // This callback and the later ones call the fragment's own startActivity,
                        // which still refreshes the header first like the earlier rows.
                        Intent intent = new Intent(F, SavedMessageListActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                startActivity(new Intent(F, SavedMessageListActivity.class));
            }
        }
        else if (viewId == R.id.my_account) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        refreshUserInfo();

                        // The account history row follows the same login-then-refresh pattern but
                        // builds its intent inline.
                        startActivity(new Intent(F, AccountHistoryActivity.class));
                    }
                });
            } else {
                startActivity(new Intent(F, AccountHistoryActivity.class));
            }
        }
        else if (viewId == R.id.my_shopping) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        refreshUserInfo();

                        Intent intent = new Intent(F, AccountOrderHistoryActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                startActivity(new Intent(F, AccountOrderHistoryActivity.class));
            }
        }
        else if (viewId == R.id.my_interest_category_panel) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        refreshUserInfo();

                        Intent intent = new Intent();
                        intent.setClass(F,
                                CustomerMyInterestActivity.class);
                        // CLEAR_TOP reuses an existing interest screen in the task and finishes
                        // anything stacked above it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
            }
            else {
                Intent intent = new Intent();
                intent.setClass(F,
                        CustomerMyInterestActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        else if (viewId == R.id.my_tickets) {
            if (!AppSession.getInstance().hasLogined()) {
                ((BaseActivity) getActivity()).requireLogin(new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        refreshUserInfo();

                        Intent intent = new Intent(F, AccountTicketsActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                startActivity(new Intent(F, AccountTicketsActivity.class));
            }
        }
    }

    @Subscribe
    public void dataChange(DataChange value) {
        // Events of any type other than 10 are ignored; for type 10 the host activity rebuilds its
        // options menu. getActivity returns null once the fragment is detached, so this depends on
        // events arriving only between the register in onResume and the unregister in onStop.
        if (value.getType() == 10) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks F to rebuild its options menu on every resume, so the menu reflects the current
        // session.
        F.invalidateOptionsMenu();
        // The bus registration here is paired with the unregister in onStop.
        WNBaseApplication.getBus().register(this);

        // Refreshing on every resume means that returning from login, profile editing or settings
        // shows the current avatar and name without any extra callback.
        refreshUserInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The empty catch swallows any exception from unregistering, such as the
        // IllegalArgumentException Otto throws for an object that is not registered, so onStop
        // always completes.
        try {
            WNBaseApplication.getBus().unregister(this);
        } catch (Exception e) {

        }
    }
}
