/*
 * Shows a cash or discount coupon message and lets the user register it for an account, then opens
 * the trade screen. The message id, type, source, entity, account and user name arrive as Intent
 * extras and are kept in fields. Each onStart reloads the message through PublicMessageManager. A
 * missing user name is looked up through TradeManager, and the confirm button sends the
 * registration through TradeManager. All three requests report to one onComplete, which tells them
 * apart by action name, while a StateView over the coupon area shows loading from onStart2 until
 * each request ends.
 */
package com.wn.wnbase.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.managers.PublicMessageManager;
import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.util.DateUtil;

import customer.account.StatusResponse;
import customer.coupon.CouponMessageResponse;
import customer.message.PreMessage;
import customer.entity.UserInfoResponse;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.state.ImageUrlHelper;
import customer.state.StateView;

import java.lang.ref.WeakReference;

public class RegisterCouponActivity extends BaseActivity implements
        HttpCallback {

    /**
     * Sent with both the single query and the registration.
     */
    private int messageId;
    private String messageFrom;
    private String messageType;
    private int entityId;
    private int accountId;
    private String userName;

    private ImageView avatarImage;
    private TextView userNameView;
    private TextView titleView;
    private ImageView couponImage;
    private TextView couponTypeView;
    private TextView amountView;
    private TextView contentView;
    private TextView validityView;
    private TextView usageView;
    private Button cancelButton;
    private Button confirmButton;

    private TradeManager couponRequester;
    private PublicMessageManager messageRequester;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    private StateView couponView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setDisplayShowHomeEnabled(true);
        setContentView(R.layout.activity_register_coupon_detail);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            // Integer extras default to 0 and string extras to null when missing.
            messageId = intent.getIntExtra("message_id", 0);
            messageFrom = intent.getStringExtra("message_from");
            messageType = intent.getStringExtra("message_type");
            entityId = intent.getIntExtra("entity_id", 0);
            accountId = intent.getIntExtra("account_id", 0);
            userName = intent.getStringExtra("user_name");

            // messageType picks both the title here and the type label in bindMessage. The match
            // ignores case, and any type other than cash or coupon leaves both unset.
            if ("cash".equalsIgnoreCase(messageType)) {
                setTitle(getString(R.string.register_cash_coupon_title));

            } else if ("coupon".equalsIgnoreCase(messageType)) {
                setTitle(getString(R.string.register_discount_coupon_title));
            }

            imageLoader = ImageLoader.getInstance();
            imageOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                    .showImageOnLoading(R.drawable.ic_image_placeholder)
                    .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            // Both managers take the lifecycle tracker and report to this activity as their
            // callback.
            couponRequester = new TradeManager(getLifecycleTracker());
            messageRequester = new PublicMessageManager(getLifecycleTracker());

            // This must run before onStart, because loadCoupon uses couponView.
            bindViews();
        }
    }

    private void bindViews() {
        avatarImage = (ImageView) findViewById(R.id.avatar_image);
        userNameView = (TextView) findViewById(R.id.user_name);
        titleView = (TextView) findViewById(R.id.coupon_title);
        couponImage = (ImageView) findViewById(R.id.coupon_image);
        couponTypeView = (TextView) findViewById(R.id.coupon_type);
        amountView = (TextView) findViewById(R.id.coupon_amount);
        contentView = (TextView) findViewById(R.id.coupon_content);
        validityView = (TextView) findViewById(R.id.coupon_validity_range);
        usageView = (TextView) findViewById(R.id.coupon_usage_status);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        confirmButton = (Button) findViewById(R.id.btn_trade_ok);
        LinearLayout couponViewGroup = (LinearLayout) findViewById(R.id.cash_coupon_view);
        // StateView wraps the coupon section so the loading and idle states can be shown over it.
        couponView = new StateView(this, couponViewGroup);

        // The lookup finishes later and updates the userName field, which is what the trade
        // screen receives, and the name view. The text set below shows the intent value until then.
        if (TextUtils.isEmpty(userName)) {
            queryUserName();
        }
        userNameView.setText(userName);

        // The avatar loads only when the helper returns a non-empty URL. Otherwise the view keeps
        // its layout image.
        String avatarUrl = ImageUrlHelper.avatarUrl(accountId);
        if (avatarUrl != null && !("".equals(avatarUrl))) {
            imageLoader.displayImage(avatarUrl, avatarImage, imageOptions);
        }

        // Cancel asks for confirmation first. Confirming dismisses the dialog and finishes the
        // activity, and cancelling only dismisses it.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = getString(R.string.confirm_cancel_title);
                String msg = getString(R.string.confirm_cancel_message);
                String confirmText = getString(R.string.confirm_ok);
                String cancelText = getString(R.string.confirm_cancel);


                android.content.DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                };

                android.content.DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                showConfirmDialog(title, msg, confirmText,
                        cancelText, onConfirm, onCancel);
            }
        });

        // The registration request goes out on each tap, and the trade screen opens only after a
        // success reply.
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                registerCoupon();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen reloads the message.
        loadCoupon();
    }

    private void loadCoupon() {
        couponView.setState(StateView.State.STATE_LOADING);
        messageRequester.singleQuery(messageId, new WeakReference<HttpCallback>(this));
    }

    /**
     * Each text falls back to an empty string when the message field is null, so a missing value
     * clears the view rather than leaving old text.
     */
    public void bindMessage(PreMessage message) {
        String messageTitle = "";
        if (message.getMessageTitle() != null) {
            messageTitle = message.getMessageTitle();
        }
        titleView.setText(messageTitle);

        String messageContent = "";
        if (message.getMessageContent() != null) {
            messageContent = message.getMessageContent();
        }
        contentView.setText(messageContent);

        String start = "";
        if (message.getMessageStartDate() != null) {
            // The timestamps are seconds, multiplied by 1000 to get milliseconds. The long literal
            // 1000l makes the product long. For example, 1,500,000,000 seconds becomes
            // 1,500,000,000,000 ms, which would not fit in an int.
            start = DateUtil.formatMillis(message.getMessageStartDateTimeStamp() * 1000l, "yy年M月d日");
        }
        String end = "";
        if (message.getMessageEndDate() != null) {
            end = DateUtil.formatMillis(message.getMessageEndDateTimeStamp() * 1000l, "yy年M月d日");
        }
        // The dates are joined by an em dash. A missing end gives the start date followed by the
        // dash alone.
        validityView.setText(start + "—" + end);

        // A null path shows the placeholder. A non-null path is turned into a full URL first.
        String couponImgPath = message.getDefaultImagePath();
        if (couponImgPath != null) {
            String fullImageUrl = ImageUrlHelper.toFullUrl(couponImgPath);
            imageLoader.displayImage(fullImageUrl, couponImage, imageOptions, null);
        } else {
            Drawable default_empty = this.getResources().getDrawable(R.drawable.ic_image_placeholder);
            couponImage.setImageDrawable(default_empty);
        }

        if ("cash".equalsIgnoreCase(messageType)) {
            couponTypeView.setText(getString(R.string.money_message));
        } else if ("coupon".equalsIgnoreCase(messageType)) {
            couponTypeView.setText(getString(R.string.discount_message));
        }

        // Only the first price value is shown, as received.
        String firstFee = message.getFirstPriceValue();
        amountView.setText(firstFee);
    }

    private void queryUserName() {
        couponRequester.queryUsername(accountId, new WeakReference<HttpCallback>(this));
    }

    private void registerCoupon() {
        couponRequester.registerCoupon(entityId, accountId,
                messageType, messageId, messageFrom, new WeakReference<HttpCallback>(this));
    }

    @Override
    public void onStart2(String action) {
        // Whichever of the three requests starts, the coupon area switches to loading.
        couponView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String action, Boolean success,
                           String serverMessage, Object results) {

        // The state is cleared before the action is checked, so every completion, success or
        // failure, ends the loading state.
        couponView.setState(StateView.State.STATE_NULL);
        PublicMessageManager msgR = messageRequester;
        // Single query: a failure shows a toast and returns, a non-success code shows a toast with
        // the server's error text, and an empty message list binds nothing.
        if (action
                .equalsIgnoreCase(PublicMessageManager.singleQueryAction)) {
            if (!success) {
                showToastWithDuration(getString(R.string.load_cash_coupon_failure), Toast.LENGTH_LONG);
                return;
            } else {
                CouponMessageResponse msgResponse = (CouponMessageResponse) results;
                if (msgResponse.getCode().equalsIgnoreCase("success")) {
                    if (msgResponse.getMessageList().size() > 0) {
                        // Only the first message in the list is bound.
                        bindMessage(msgResponse.getMessageList().get(0));
                    }
                } else {
                    showToastWithDuration(getString(R.string.load_cash_coupon_failure) + msgResponse.getErrorMsg(), Toast.LENGTH_LONG);
                }
            }
        }

        TradeManager trdR = couponRequester;
        // On success the username reply updates the field, so a later registration passes the
        // fetched name to the trade screen.
        if (action
                .equalsIgnoreCase("query_username")) {

            if (!success) {
                showToastWithDuration(getString(R.string.fetch_username_failure), Toast.LENGTH_LONG);
                return;
            } else {
                UserInfoResponse userInfoResponse = (UserInfoResponse) results;

                if (userInfoResponse.getCode()
                        .equalsIgnoreCase("success")) {
                    userName = userInfoResponse.getUser_name();
                    userNameView.setText(userName);
                } else {
                    showToastWithDuration(getString(R.string.fetch_username_failure) + userInfoResponse.getErrorMsg(), Toast.LENGTH_LONG);
                }
            }
        }

        trdR = couponRequester;
        // The trade screen opens only on a success code. It carries the account id and the current
        // userName, which is still the intent value if the lookup has not come back yet. This
        // activity does not finish itself here.
        if (action.equalsIgnoreCase("register_coupon")) {
            if (!success) {
                showToastWithDuration(getString(R.string.trade_failed), Toast.LENGTH_LONG);
            } else {

                StatusResponse statusResponse = (StatusResponse) results;
                if (statusResponse.getCode().equalsIgnoreCase("success")) {

                    Intent intent = new Intent(this, RegisterTradeActivity.class);
                    intent.putExtra("account_id", this.accountId);
                    intent.putExtra("user_name", this.userName);
                    startActivity(intent);
                } else {
                    showToastWithDuration(getString(R.string.trade_failed) + statusResponse.getErrorMsg(), Toast.LENGTH_LONG);
                }

            }
        }
    }

    @Override
    public void onError(String errorMessage, int code) {
        // Logs the failure under a fixed tag, as "didFailRequest <message> code = <code>".
        String msg = "WNRegisterCouponActivity";
        String tag = msg;
        StringBuffer buffer = new StringBuffer();
        buffer.append("didFailRequest ");
        buffer.append(errorMessage);
        buffer.append(" code = ");
        buffer.append(code);
        Log.d(tag, buffer.toString());

        // Resets the state view so an error does not leave the loading state showing.
        couponView.setState(StateView.State.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

}
