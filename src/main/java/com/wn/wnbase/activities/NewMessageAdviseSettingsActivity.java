/*
 * Shows five notification toggles (sound, vibration, public, moments and helper updates), set up
 * from the current AccountInfo flags, plus a row that opens the do-not-disturb screen. Flipping a
 * toggle writes its new 0/1 flag into AccountInfo at once, queues the toggle and sends one update
 * request keyed by the setting's name. Each result pops the oldest queued toggle. On failure that
 * toggle is flipped back while reverting is true, so the listener restores the local flag without
 * sending another request. Results are matched to toggles only by order, so the queue depends on
 * replies arriving in the order the requests were sent.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;

import customer.account.StatusResponse;
import customer.account.MomentsManager;
import com.wn.customer.R;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

/**
 * @描述 新信息通知设置
 */
public class NewMessageAdviseSettingsActivity extends BaseActivity implements HttpDataManager.HttpCallback {
    private StateView stateView;
    private UserAccountManager settingsManager;

    private RelativeLayout doNotDisturbRow;
    private ToggleButton soundToggle;
    private ToggleButton vibrationToggle;
    private ToggleButton publicUpdateToggle;
    private ToggleButton momentsUpdateToggle;
    private ToggleButton helperUpdateToggle;
    /**
     * First-in, first-out queue of toggles whose change still waits for a server reply; the head
     * belongs to the next result.
     */
    private final ArrayDeque<CompoundButton> pendingToggles = new ArrayDeque<CompoundButton>();
    /**
     * True only while finishPendingToggle flips a toggle back. The listener then still updates the
     * local flag but sends no request and queues nothing.
     */
    private boolean reverting;

    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            // 1 for checked and 0 for unchecked; it is sent as the string "1" or "0".
            int val = buttonView.isChecked() ? 1 : 0;
            // The local flag is updated before the request is sent. It is set back, with the
            // toggle, if the request fails.
            if (MomentsManager.getInstance().getAccountInfo() != null) {
                // With no AccountInfo the local flags are left alone, but the request below is
                // still sent.
                if (buttonView == soundToggle) {
                    MomentsManager.getInstance().getAccountInfo().setNewMsgSoundFlag(val);
                }
                else if (buttonView == vibrationToggle) {
                    MomentsManager.getInstance().getAccountInfo().setNewMsgVibrationFlag(val);
                }
                else if (buttonView == publicUpdateToggle) {
                    MomentsManager.getInstance().getAccountInfo().setNewMsgPublicUpdateFlag(val);
                }
                else if (buttonView == momentsUpdateToggle) {
                    MomentsManager.getInstance().getAccountInfo().setNewMsgMomentsUpdateFlag(val);
                }
                else if (buttonView == helperUpdateToggle) {
                    MomentsManager.getInstance().getAccountInfo().setNewMsgHelperUpdateFlag(val);
                }
            }
            if (reverting) {
                return;
            }
            // The key names the setting on the server; each of the five toggles given this
            // listener in bindViews matches one branch.
            String key = "";
            if (buttonView == soundToggle) {
                key = "sound";
            }
            else if (buttonView == vibrationToggle) {
                key = "vibration";
            }
            else if (buttonView == publicUpdateToggle) {
                key = "public";
            }
            else if (buttonView == momentsUpdateToggle) {
                key = "moments";
            }
            else if (buttonView == helperUpdateToggle) {
                key = "helper";
            }

            // The toggle is queued before the request goes out, so its entry already exists when
            // the matching result arrives.
            pendingToggles.add(buttonView);
            settingsManager.updateMessageAdvise(key, val + "", new WeakReference<HttpDataManager.HttpCallback>(NewMessageAdviseSettingsActivity.this));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message_advise_setting);
        initActionBar();
        setTitle(getString(R.string.new_message_receive_setting));

        stateView = new StateView(this, (ViewGroup) findViewById(R.id.root_container_view));

        // The manager is built with this activity's lifecycle tracker.
        settingsManager = new UserAccountManager(getLifecycleTracker());

        bindViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void bindViews() {
        doNotDisturbRow = (RelativeLayout) findViewById(R.id.do_not_disturb);
        soundToggle = (ToggleButton) findViewById(R.id.new_message_sound_toggle);
        vibrationToggle = (ToggleButton) findViewById(R.id.new_message_vibration_toggle);
        publicUpdateToggle = (ToggleButton) findViewById(R.id.new_message_public_update_toggle);
        momentsUpdateToggle = (ToggleButton) findViewById(R.id.new_message_moments_update_toggle);
        helperUpdateToggle = (ToggleButton) findViewById(R.id.new_message_helper_update_toggle);

        // Without AccountInfo the toggles keep their layout's checked state.
        if (MomentsManager.getInstance().getAccountInfo() != null) {
            if (MomentsManager.getInstance().getAccountInfo().getNewMsgSoundFlag() == 1) {
                soundToggle.setChecked(true);
            }
            else {
                soundToggle.setChecked(false);
            }
            if (MomentsManager.getInstance().getAccountInfo().getNewMsgVibrationFlag() == 1) {
                vibrationToggle.setChecked(true);
            }
            else {
                vibrationToggle.setChecked(false);
            }
            if (MomentsManager.getInstance().getAccountInfo().getNewMsgPublicUpdateFlag() == 1) {
                publicUpdateToggle.setChecked(true);
            }
            else {
                publicUpdateToggle.setChecked(false);
            }
            if (MomentsManager.getInstance().getAccountInfo().getNewMsgMomentsUpdateFlag() == 1) {
                momentsUpdateToggle.setChecked(true);
            }
            else {
                momentsUpdateToggle.setChecked(false);
            }
            if (MomentsManager.getInstance().getAccountInfo().getNewMsgHelperUpdateFlag() == 1) {
                helperUpdateToggle.setChecked(true);
            }
            else {
                helperUpdateToggle.setChecked(false);
            }
        }

        doNotDisturbRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewMessageAdviseSettingsActivity.this, FunctionMessageDoNotDisturbActivity.class);
                startActivity(intent);
            }
        });

        // Listeners are attached only after the saved states are applied, so those setChecked
        // calls send no requests.
        soundToggle.setOnCheckedChangeListener(checkedListener);
        vibrationToggle.setOnCheckedChangeListener(checkedListener);
        publicUpdateToggle.setOnCheckedChangeListener(checkedListener);
        momentsUpdateToggle.setOnCheckedChangeListener(checkedListener);
        helperUpdateToggle.setOnCheckedChangeListener(checkedListener);
    }

    /**
     * Polls the oldest pending toggle, and flips it back if the change was not saved; an empty
     * queue does nothing. Example: turning sound on sets the flag to 1 and sends "sound"="1". If
     * the server refuses, the toggle is unchecked and the listener sets the flag back to 0 without
     * sending anything.
     */
    private void finishPendingToggle(boolean saved) {
        CompoundButton toggle = pendingToggles.poll();
        if (toggle != null && !saved) {
            reverting = true;
            toggle.setChecked(!toggle.isChecked());
            reverting = false;
        }
    }

    @Override
    public void onStart2(String tag) {
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String tag, Boolean isSuccess, String errorMessage, Object resp) {
        stateView.setState(StateView.State.STATE_NULL);
        UserAccountManager mgr = settingsManager;

        // Only update results are matched to toggles; any other tag just clears the overlay.
        if (tag.equalsIgnoreCase("new_msg_advise_status")) {
            if (!isSuccess) {
                finishPendingToggle(false);
                showToastWithDuration(getString(R.string.new_message_receive_setting_failed), Toast.LENGTH_LONG);
            }
            else {
                StatusResponse data = (StatusResponse) resp;
                String code = data.getCode();
                // The change counts as saved only when the code equals "success", ignoring case.
                // Any other code reverts the toggle and shows the failure text followed by the
                // server's message.
                finishPendingToggle(code.equalsIgnoreCase("success"));
                if (!code.equalsIgnoreCase("success")) {
                    showToastWithDuration(getString(R.string.new_message_receive_setting_failed) + data.getErrorMsg(), Toast.LENGTH_LONG);
                }
            }
        }
    }

    @Override
    public void onError(String tag, int errorCode) {
        Log.d("NewMessageAdviseSettingsActivity", "didFailRequest " + tag + " code = " + errorCode);
        stateView.setState(StateView.State.STATE_NULL);
        // A transport error on an update request also reverts its toggle. Errors for other tags
        // only show the toast.
        if ("new_msg_advise_status".equalsIgnoreCase(tag)) {
            finishPendingToggle(false);
        }
        showToast(getString(R.string.server_error) + ", code:" + errorCode);
    }
}
