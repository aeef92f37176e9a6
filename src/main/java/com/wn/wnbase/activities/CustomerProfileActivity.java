/*
 * Shows one user's profile, fetched by account id, and offers to start a chat with that user.
 * onCreate sets up avatar image options and a StateView, then asks UserAccountManager for the
 * profile, passing this activity as the HttpCallback. onStart2, onComplete and onError toggle the
 * loading overlay. A successful "query_profile" result is kept in profile and rendered by
 * showProfile, which also wires the send-message button. That button opens a confirmation dialog;
 * Yes enables auto-connect in XMPPChatManager, opens ChattingActivity for the two accounts and
 * closes this screen.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.ViewUtils;

import customer.account.AppSession;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import customer.entity.AccountInfo;
import customer.entity.AccountInfoResponse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.state.StateView;

import java.lang.ref.WeakReference;

public class CustomerProfileActivity extends BaseActivity implements HttpDataManager.HttpCallback {
    protected ImageLoader imageLoader;
    protected DisplayImageOptions displayOptions;
    private UserAccountManager profileManager;
    private int accountId;
    private boolean memberQuery;
    private StateView stateView;
    private AccountInfoResponse profile;
    private ImageView[] medalViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_profile);

        configureActionBar(true);

        setTitle(R.string.user_profile);

        imageLoader = ImageLoader.getInstance();
        // The default avatar is shown while loading and on failure; images are cached in memory
        // and on disk and drawn with a corner radius of 10.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

        // The StateView works inside root_container_view and shows loading state there.
        stateView = new StateView(this, (ViewGroup) this.findViewById(R.id.root_container_view));

        // account_id defaults to 0 when absent; member_query chooses which info panel showProfile
        // keeps.
        accountId = getIntent().getIntExtra("account_id", 0);
        memberQuery = getIntent().getBooleanExtra("member_query", false);
        profileManager = new UserAccountManager(this.getLifecycleTracker());
        // The callback is wrapped in a WeakReference, which by itself does not keep this activity
        // reachable.
        profileManager.queryProfile(accountId,memberQuery,new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart2(String requestKey) {
        // Any request start shows the loading state, whatever its key.
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String requestKey, Boolean success, String requestMsg, Object obj) {

        Log.d("CustomerProfileActivity", "didFinish " + requestKey + obj);

        // The loading state is cleared on every completion, but only a successful "query_profile"
        // (matched without case) is rendered; failures leave the screen blank.
        stateView.setState(StateView.State.STATE_NULL);

        if (requestKey.equalsIgnoreCase("query_profile") && success) {
            // The object is cast to AccountInfoResponse because that is the result type expected
            // for this key.
            profile =  (AccountInfoResponse) obj;
            showProfile(profile);
        }
    }

    @Override
    public void onError(String requestKey, int code) {
        stateView.setState(StateView.State.STATE_NULL);
        Log.d("CustomerProfileActivity", "didFailRequest " + requestKey + " code = " + code);
    }

    private void showProfile(AccountInfoResponse profile) {
        // When avatarName is empty no image is loaded, so the view keeps whatever the layout sets.
        if (!TextUtils.isEmpty(profile.avatarName)) {
            imageLoader.displayImage(profile.avatarName, ((ImageView) findViewById(R.id.avatar_image)), displayOptions);
        }

        ViewUtils.setText(this, R.id.user_name_label, profile.userName);

        // Member queries hide block_panel and show trade count and amount prefixed by their
        // labels; otherwise member_info_panel is hidden.
        if (memberQuery) {
            findViewById(R.id.block_panel).setVisibility(View.GONE);
            ViewUtils.setText(this, R.id.total_trade_count, this.getString(R.string.total_trade_count) + ": " + profile.totalTradeCount);
            ViewUtils.setText(this, R.id.total_trade_amount, this.getString(R.string.total_trade_amount) + ": " + profile.totalTradeAmount);
        } else {
            findViewById(R.id.member_info_panel).setVisibility(View.GONE);
        }

        // The button gets its listener only here, after profile has been stored, so it does
        // nothing before the profile loads.
        findViewById(R.id.send_message_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChat();
            }
        });

        RelativeLayout medalPanel = (RelativeLayout) findViewById(R.id.medal_panel);

        // The five medal views always end the same way: the first four visible and the fifth gone,
        // regardless of profile data.
        medalViews = new ImageView[5];

        medalViews[0] = (ImageView) medalPanel.findViewById(R.id.medal_1);
        medalViews[1] = (ImageView) medalPanel.findViewById(R.id.medal_2);
        medalViews[2] = (ImageView) medalPanel.findViewById(R.id.medal_3);
        medalViews[3] = (ImageView) medalPanel.findViewById(R.id.medal_4);
        medalViews[4] = (ImageView) medalPanel.findViewById(R.id.medal_5);

        for (int i = 0; i < 5; i++) {
            if (i < 4) {
                medalViews[i].setVisibility(View.VISIBLE);
            } else {
                medalViews[i].setVisibility(View.GONE);
            }
        }


    }

    private void startChat() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this,
                        android.R.style.Theme_Holo_Light_Dialog));

        builder.setTitle(this.getString(R.string.confirm));
        builder.setMessage(this.getString(R.string.create_member_chat_session_confirm));

        builder.setPositiveButton(this.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // With no account info in the session, Yes does nothing and this screen
                        // stays open.
                        AccountInfo info = AppSession.getInstance().getAccountInfo();
                        if(info!=null){
	                        XMPPChatManager xmppChatManager = XMPPChatManager.getInstance();
	                        // The local id is parsed from the session's account id string; the
	                        // entity id is 0 here, and the same 0 is sent as entity_id to
	                        // ChattingActivity.
	                        xmppChatManager.enableAutoConnect(Integer.parseInt(info.getAccountId()),
	                                accountId, 0);
	                        Intent intent = new Intent(CustomerProfileActivity.this,
	                                ChattingActivity.class);
	                        intent.putExtra("local_account_id", Integer.parseInt(info.getAccountId()));
	                        intent.putExtra("remote_account_id", accountId);
	                        intent.putExtra("entity_id", 0);
                            // remote_name is added only when a profile has been loaded.
                            if (profile != null) {
                                intent.putExtra("remote_name", profile.userName);
                            }
	                        startActivity(intent);

	                        // Finishing means going back from the chat skips this profile screen.
	                        CustomerProfileActivity.this.finish();
                        }
                    }
                });
        builder.setNegativeButton(this.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
}
