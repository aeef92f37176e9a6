/*
 * Lets the user choose one of three new-message do-not-disturb flags: 1 for the open label, 2 for
 * the nighttime label and 0 for the close label. A tap writes the flag into the session's account
 * info, updates the check marks at once and restarts a 500 ms timer. When the timer fires, the
 * flag is sent to the server on the main thread, so a quick run of taps sends only the last
 * choice. The reply either records the sent flag as saved or, on failure, restores the saved flag
 * in the view and the account info and shows a toast.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;

import customer.account.StatusResponse;
import customer.account.AppSession;
import com.wn.customer.R;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class FunctionMessageDoNotDisturbActivity extends BaseActivity
                                           implements View.OnClickListener, HttpDataManager.HttpCallback{
    private ImageView openCheck;
    private ImageView nighttimeCheck;
    private ImageView closeCheck;

    private TextView openLabel;
    private TextView nighttimeLabel;
    private TextView closeLabel;

    private UserAccountManager doNotDisturbManager;
    private StateView stateLayout;

    /**
     * Timer and task for the pending delayed send. cancelRefresh nulls both, so scheduleRefresh
     * creates new ones.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    /**
     * Brings the timer's callback from the timer thread back to the main thread.
     */
    private Handler handler;
    /**
     * The flag the server holds: the one shown on opening, then each one it saved. A failed send
     * shows it again.
     */
    private int savedFlag;
    /**
     * Flag carried by the request in flight; it becomes savedFlag only when the server reports
     * success.
     */
    private int sentFlag;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_function_message_do_not_disturb);
        initActionBar();
        setTitle(getString(R.string.function_message_do_not_disturb));

        stateLayout = new StateView(this, (ViewGroup) findViewById(R.id.root_container_view));

        doNotDisturbManager = new UserAccountManager(this.getLifecycleTracker());
        handler = new Handler();

        bindViews();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onDestroy(){
        // Drops a pending send and any posted fetchStatus, so no request starts after the activity
        // is destroyed.
        cancelRefresh();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void bindViews(){
        openLabel = (TextView)findViewById(R.id.do_not_disturb_open_label);
        nighttimeLabel = (TextView)findViewById(R.id.do_not_disturb_nighttime_open_label);
        closeLabel = (TextView)findViewById(R.id.do_not_disturb_close_label);

        openCheck = (ImageView)findViewById(R.id.open_check);
        nighttimeCheck = (ImageView)findViewById(R.id.nighttime_open_check);
        closeCheck = (ImageView)findViewById(R.id.close_check);

        // Defaults to 1 (open) when the session has no account info.
        int disturb = 1;
        if (AppSession.getInstance().getAccountInfo() != null){
            disturb = AppSession.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag();
        }

        savedFlag = disturb;
        setDoNotDisturbFlag(disturb);
        openLabel.setOnClickListener(this);
        nighttimeLabel.setOnClickListener(this);
        closeLabel.setOnClickListener(this);
    }

    // onClick
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.do_not_disturb_open_label){
                setDoNotDisturbFlag(1);
            }else if (id == R.id.do_not_disturb_nighttime_open_label){
                setDoNotDisturbFlag(2);
            }else if (id == R.id.do_not_disturb_close_label){
                setDoNotDisturbFlag(0);
            }

            // The pending timer is cancelled and a new one started. A cancelled Timer cannot
            // schedule again and a TimerTask cannot run twice, so both are rebuilt. For example,
            // taps at 0 ms and 300 ms send one request, at about 800 ms, with the second choice.
            cancelRefresh();
            scheduleRefresh();
        }
    }

    /**
     * Writes the flag into account info first because fetchStatus reads the value to send from
     * there. A flag outside 0 to 2 shows the open check, as 1 does.
     */
    private void setDoNotDisturbFlag(int flag){
        if(AppSession.getInstance().getAccountInfo() != null){
            AppSession.getInstance().getAccountInfo().setNewMsgDoNotDisturbFlag(flag);
        }

        switch (flag){
            case 0:
                openCheck.setVisibility(View.INVISIBLE);
                nighttimeCheck.setVisibility(View.INVISIBLE);
                closeCheck.setVisibility(View.VISIBLE);
                break;
            case 1:
                openCheck.setVisibility(View.VISIBLE);
                nighttimeCheck.setVisibility(View.INVISIBLE);
                closeCheck.setVisibility(View.INVISIBLE);
                break;
            case 2:
                openCheck.setVisibility(View.INVISIBLE);
                nighttimeCheck.setVisibility(View.VISIBLE);
                closeCheck.setVisibility(View.INVISIBLE);
                break;
            default:
                openCheck.setVisibility(View.VISIBLE);
                nighttimeCheck.setVisibility(View.INVISIBLE);
                closeCheck.setVisibility(View.INVISIBLE);
                break;
        }
    }

    // HttpCallback
    @Override
    public void onStart2(String identifier){
        // Shows the loading state when a request starts; onComplete and onError clear it.
        stateLayout.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String identifier, Boolean success, String rawResponse, Object data){
        stateLayout.setState(StateView.State.STATE_NULL);

        UserAccountManager manager = doNotDisturbManager;
        // Only the reply to the setting update is handled; other identifiers just clear the
        // loading state.
        if (identifier.equalsIgnoreCase("new_msg_advise_status")){
            if (!success){
                setDoNotDisturbFlag(savedFlag);
                this.showToastWithDuration(this.getString(R.string.new_message_do_not_setting_failed), 1);
            }else{
                StatusResponse response = (StatusResponse)data;
                if (response.getCode().equalsIgnoreCase("success")){
                    // The next tap drops the used Timer and task before creating new ones.
                    savedFlag = sentFlag;
                }else{
                    setDoNotDisturbFlag(savedFlag);
                    this.showToastWithDuration(this.getString(R.string.new_message_do_not_setting_failed) + response.getErrorMsg(), 1);
                }
            }
        }
    }

    @Override
    public void onError(String identifier, int errorCode){
        Log.d("FunctionMessageDoNotDisturbActivity", "didFailRequest "+identifier+" code = "+errorCode);
        stateLayout.setState(StateView.State.STATE_NULL);
        // Any transport error, whatever the identifier, puts the last saved flag back in the view
        // and in the account info.
        setDoNotDisturbFlag(savedFlag);
        this.showToast(getString(R.string.server_error)+", code:"+errorCode);
    }

    private void scheduleRefresh(){
        // Creates the timer and task only when the previous pair was cleared; otherwise it reuses
        // the pair that exists.
        if (refreshTimer == null) {
            refreshTimer = new java.util.Timer();
        }

        if (refreshTask == null){
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the send is posted to the
                    // main-thread handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fetchStatus();
                        }
                    });
                }
            };
        }

        if (this.refreshTimer != null && this.refreshTask != null){
            // send the setting after a 500 ms delay
            this.refreshTimer.schedule(refreshTask, 500L);
        }
    }

    private void fetchStatus(){
        // Sends the flag now held in account info (1 when there is none) as a string, for example
        // 2 becomes "2", and records it as sentFlag for onComplete.
        int disturb = 1;
        if (AppSession.getInstance().getAccountInfo() != null){
            disturb = AppSession.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag();
        }

        sentFlag = disturb;
        doNotDisturbManager.updateMessageAdvise("donotdisturb", ""+disturb, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Cancels and forgets the timer and task, so a pending send never fires and the next
     * scheduleRefresh starts fresh.
     */
    private void cancelRefresh(){
        if (refreshTimer != null){
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (refreshTask != null){
            refreshTask.cancel();
            refreshTask = null;
        }
    }
}
