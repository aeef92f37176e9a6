/*
 * Shows the detail of one help task, chosen by the "help_id" extra, and carries out actions on it.
 * onCreate reads the tag and id, records the current location, and starts the detail query:
 * HelpListApi for tag 1, HelpTaskApi for tag 2. onComplete routes each reply by request tag. A
 * detail reply is stored in DetailState and shown in PaiHuoDetailFragment or
 * QiangHuoDetailFragment, and a tag 1 task in status 1 fetches its applicant list first. The
 * public action methods send requests whose success reloads the detail, which replaces the
 * fragment.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationTracker;
import com.wn.wnbase.managers.paihuo.entry.Applicant;
import com.wn.wnbase.managers.paihuo.entry.HelpEntry;
import com.wn.wnbase.util.StringUtils;

import customer.account.AppSession;
import customer.api.HelpListApi;
import customer.api.HelpTaskApi;
import com.wn.customer.R;
import customer.response.HelpDetailResponse;
import customer.response.TaListResponse;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class CommonHuoDetailActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    /**
     * Only the API for the current tag is created, so each action method works only under one tag.
     * Signup, accept, reject and applyHelp need tag 2, while comment and assign need tag 1.
     */
    private HelpListApi paiHuoRequest;
    private HelpTaskApi qiangHuoRequest;

    private StateView stateView;

    private DetailState getState() {
        return (DetailState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new DetailState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common_huo_detail);

        initActionBar();

        setTitle("任务详情");

        getState().tag = getIntent().getIntExtra("invoke_source", 1);
        getState().help_id = getIntent().getStringExtra("help_id");
        // Latitude and longitude are kept as strings; they are sent with tag 2 queries and with
        // the signup.
        getState().applicant_lat = "" + LocationTracker.getInstance().getLatitude();
        getState().applicant_lon = "" + LocationTracker.getInstance().getLongitude();
        getState().applicant_city = LocationTracker.getInstance().getCity();
        // Falls back to the address when no city is known.
        if (StringUtils.isEmpty(getState().applicant_city))
            getState().applicant_city = LocationTracker.getInstance().getAddress();
        getState().applicant_address = LocationTracker.getInstance().getPlaceName();

        stateView = new StateView(this, (FrameLayout) findViewById(R.id.root_view));

        if (getState().tag == 1) {
            paiHuoRequest = new HelpListApi(getLifecycleTracker());
            paiHuoRequest.queryHelpDetail(getState().help_id, new WeakReference<HttpDataManager.HttpCallback>(this));
        } else if (getState().tag == 2) {
            qiangHuoRequest = new HelpTaskApi(getLifecycleTracker());
            qiangHuoRequest.queryGrabAndAssignDetail(getState().help_id, getState().applicant_lat, getState().applicant_lon,
                    (!WNBaseApplication.getInstance().isTestMode()) ? AppSession.getInstance().getEntity().getEntity_id() : 0,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Switches this screen to another task by replacing the tag and id and reissuing the detail
     * query; the location taken in onCreate is kept.
     */
    @Override
    protected void openHelpDetail(String help_id, int invoke_source) {
        getState().tag = invoke_source;
        getState().help_id = help_id;

        if (getState().tag == 1) {
            paiHuoRequest = new HelpListApi(getLifecycleTracker());
            paiHuoRequest.queryHelpDetail(getState().help_id, new WeakReference<HttpDataManager.HttpCallback>(this));
        } else if (getState().tag == 2) {
            qiangHuoRequest = new HelpTaskApi(getLifecycleTracker());
            qiangHuoRequest.queryGrabAndAssignDetail(getState().help_id, getState().applicant_lat, getState().applicant_lon,
                    (!WNBaseApplication.getInstance().isTestMode()) ? AppSession.getInstance().getEntity().getEntity_id() : 0,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is removed before the reload, so each time it is set causes one refresh. Under
        // tag 2 paiHuoRequest is null, so the flag is left in place.
        if (paiHuoRequest != null && sp.getBoolean("isNeedRefresh", false)) {
            sp.edit().remove("isNeedRefresh").apply();
            paiHuoRequest.queryHelpDetail(getState().help_id, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    private void showPaiHuoDetail() {
        PaiHuoDetailFragment fragment = new PaiHuoDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("help", getState().wnHelp);
        bundle.putSerializable("ta_list", getState().taList);
        fragment.setArguments(bundle);

        // Replaces the whole content area. commitAllowingStateLoss lets the commit go through even
        // when a reply arrives after the activity's state has been saved.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    private void showQiangHuoDetail() {
        QiangHuoDetailFragment fragment = new QiangHuoDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("help", getState().wnHelp);
        fragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    /**
     * Sends the signup with the stored city, address and location; success opens the signup result
     * dialog.
     */
    public void submitTask(String name, String phone) {
        qiangHuoRequest.signUp(getState().help_id, name, phone, getState().applicant_city, getState().applicant_address, getState().applicant_lat, getState().applicant_lon,
                (!WNBaseApplication.getInstance().isTestMode()) ? AppSession.getInstance().getEntity().getEntity_id() : 0,
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    public void acceptApplicant() {
        qiangHuoRequest.acceptApplicant(getState().wnHelp.getApplicant().getApplicant_id(), new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    public void rejectApplicant() {
        qiangHuoRequest.rejectApplicant(getState().wnHelp.getApplicant().getApplicant_id(), new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    public void submitComment(String content) {
        paiHuoRequest.evaluateHelp(content, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    public void submitAssign(String people, String assignPeopleId, String content) {
        paiHuoRequest.assignHelp(people, assignPeopleId, content, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Unlike the other calls, this one sends the entity id as a string, "0" in test mode.
     */
    public void applyHelp(String content, String reward) {
        qiangHuoRequest.grabComment(getState().wnHelp.getHelp_id(), content, reward,
                AppSession.getInstance().getAccountInfo().getAccountId()
                , (!WNBaseApplication.getInstance().isTestMode()) ? "" + AppSession.getInstance().getEntity().getEntity_id() : "0",
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart2(String method) {
        stateView.setState(StateView.State.STATE_LOADING);
    }

    /**
     * Every reply first hides the loading state, and then each request tag is checked in turn, so
     * at most one branch matches.
     */
    @Override
    public void onComplete(String requestTag, Boolean result, String msg, Object content) {
        stateView.setState(StateView.State.STATE_NULL);
        if (requestTag.equals("help_query_detail")) {
            if (!result) {
                showToast(TextUtils.isEmpty(msg) ? "获取详情失败" : msg);
            } else {
                HelpDetailResponse response = (HelpDetailResponse) content;
                if (response.help != null) {
                    getState().wnHelp = response.help;

                    if (getState().tag == 1) {
                        // A tag 1 task in status 1 needs its applicant list before its fragment is
                        // shown; any other status shows the fragment at once with the current
                        // taList.
                        if(getState().wnHelp.getHelp_status().equals("1")) {
                            paiHuoRequest.queryTaApplicants(getState().help_id, new WeakReference<HttpDataManager.HttpCallback>(this));
                        }else{
                            showPaiHuoDetail();
                        }
                    } else if (getState().tag == 2) {
                        showQiangHuoDetail();
                    }
                }
            }
        }

        if (requestTag.equals("help_querytalist")) {
            if (!result) {
                showToast(TextUtils.isEmpty(msg) ? "获取达人列表失败" : msg);
            } else {
                TaListResponse response = (TaListResponse) content;
                // A new list replaces the old one and stays empty when the reply has no
                // applicants, so the fragment never receives applicants from an earlier reply.
                getState().taList = new ArrayList<>();
                if (response.ta_applicants != null && response.ta_applicants.length > 0) {
                    Collections.addAll(getState().taList, response.ta_applicants);
                }

                showPaiHuoDetail();
            }
        }

        if (requestTag.equals("help_signup")) {
            if (!result) {
                showToast(TextUtils.isEmpty(msg) ? "报名失败" : msg);
            } else {
                showSignupResult();
            }
        }

        // Accept, reject and grab comment all refresh through the grab and assign detail query,
        // whose reply shows the fragment again.
        if (requestTag.equals("help_accept")) {
            if (!result) {
                showToast(TextUtils.isEmpty(msg) ? "未能成功接受指派" : msg);
            } else {
                qiangHuoRequest.queryGrabAndAssignDetail(getState().help_id, getState().applicant_lat, getState().applicant_lon,
                        (!WNBaseApplication.getInstance().isTestMode()) ? AppSession.getInstance().getEntity().getEntity_id() : 0,
                        new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }

        if (requestTag.equals("help_reject")) {
            if (!result) {
                showToast(TextUtils.isEmpty(msg) ? "未能成功拒绝指派" : msg);
            } else {
                qiangHuoRequest.queryGrabAndAssignDetail(getState().help_id, getState().applicant_lat, getState().applicant_lon,
                        (!WNBaseApplication.getInstance().isTestMode()) ? AppSession.getInstance().getEntity().getEntity_id() : 0,
                        new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }

        if (requestTag.equals("help_grabcomment")) {
            if (!result) {
                showToast(TextUtils.isEmpty(msg) ? "评价失败" : msg);
            } else {
                qiangHuoRequest.queryGrabAndAssignDetail(getState().help_id, getState().applicant_lat, getState().applicant_lon,
                        (!WNBaseApplication.getInstance().isTestMode()) ? AppSession.getInstance().getEntity().getEntity_id() : 0,
                        new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }

        // Comment and completion confirmation refresh through the posted-task detail query
        // instead.
        if (requestTag.equals("help_assigncomment")) {
            if (!result) {
                showToast(TextUtils.isEmpty(msg) ? "评价失败" : msg);
            } else {
                paiHuoRequest.queryHelpDetail(getState().help_id, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }

        if (requestTag.equals("help_confirmtaskfinish")) {
            if (!result) {
                showToast(TextUtils.isEmpty(msg) ? "确认失败" : msg);
            } else {
                paiHuoRequest.queryHelpDetail(getState().help_id, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }
    }

    @Override
    public void onError(String method, int statusCode) {
        stateView.setState(StateView.State.STATE_NULL);
        // The toast names the failed request tag and its status code. A failed detail load closes
        // the screen, since there is nothing to show.
        showToast(getString(R.string.server_error) + ", " + method + "  code:" + statusCode);

        if (method.equals("help_query_detail"))
            finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs onBackPressed directly and returns true, consuming the key event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**************
     * dialog
     ***************/

    public void showSignupResult() {
        final Dialog dialog = new Dialog(CommonHuoDetailActivity.this, R.style.createCommentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View layout = LayoutInflater.from(CommonHuoDetailActivity.this).inflate(R.layout.dialog_signup_result, null);

        Button ok = (Button) layout.findViewById(R.id.confirm);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the detail so the fragment reflects the signup, then closes the dialog.
                qiangHuoRequest.queryGrabAndAssignDetail(getState().help_id, getState().applicant_lat, getState().applicant_lon,
                        WNBaseApplication.getInstance().isTestMode() ? 0 : AppSession.getInstance().getEntity().getEntity_id(),
                        new WeakReference<HttpDataManager.HttpCallback>(CommonHuoDetailActivity.this));
                dialog.dismiss();
            }
        });

        dialog.setContentView(layout);

        Point mSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(mSize);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Dialog width is 80% of the display width; for example, a 1080 px display gives 864 px.
        layoutParams.width = (int) (mSize.x * 0.8);
        dialog.getWindow().setAttributes(layoutParams);

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the request inputs and loaded results for the detail screen. Each applicant response
     * replaces taList.
     */
    private static class DetailState extends ActivityPersistence {

        int tag; // 1:我派的活,2:我抢的活
        String help_id;
        /**
         * Location captured once in onCreate and reused by every later query and by the signup.
         */
        String applicant_lat, applicant_lon, applicant_city, applicant_address;

        HelpEntry wnHelp;
        /**
         * Starts empty, so a tag 1 detail shown before any applicant reply gets an empty list.
         */
        ArrayList<Applicant> taList = new ArrayList<>();
    }
}
