/*
 * Loads one person's details and shows them in a fragment chosen by the "invoke_source" extra:
 * when it is 1, an applicant view built from HelpDetailApi results, and otherwise an
 * assigned-person view built from HelpTaskApi results. Every request reports back to onComplete,
 * which tells replies apart by method name and either shows a fragment, chains a further request
 * or finishes. The extras and the replies are stored in ApplicantState, which the fragments read
 * through their arguments. On the applicant path, requestAssign starts a paid assignment. Its
 * trade number comes back through onActivityResult, which either refreshes the details or cancels
 * the payment.
 */
package com.wn.wnbase.activities.paihuo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CommonOrderPayActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.paihuo.entry.Applicant;
import com.wn.wnbase.managers.paihuo.entry.ApplicantComment;
import com.wn.wnbase.managers.paihuo.entry.AssignPersonal;

import com.wn.customer.R;
import customer.help.HelpDetailApi;
import customer.api.HelpTaskApi;
import customer.response.ApplicantDetailResult;
import customer.response.AssignCommentResult;
import customer.response.AssignPersonalResult;
import customer.response.GrabPersonalResult;
import customer.response.PaymentResult;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class ApplicantDetailActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private StateView stateView;
    /**
     * Created only when tag is 1, so requestAssign, cancelPayment and the detail re-queries depend
     * on that path having run.
     */
    private HelpDetailApi applicantLoader;

    /**
     * Public because ApplicantPhrDetailFragment calls it through its host activity to page
     * comments; it is set only when tag is not 1.
     */
    public HelpTaskApi assignLoader;

    @Override
    protected ActivityPersistence createPersistence() {
        return new ApplicantState();
    }

    /**
     * Casts the object built by createPersistence back to ApplicantState, so every field below is
     * read and written on that one instance.
     */
    private ApplicantState getDetailState() {
        return (ApplicantState) getPersistence();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_applicant_detail);
        initActionBar();
        setTitle("个人详情");

        // Defaults to 1 when the extra is absent, which selects the applicant path.
        getDetailState().tag = getIntent().getIntExtra("invoke_source", 1);

        stateView = new StateView(this, (FrameLayout) findViewById(R.id.root_view));
        // The state view stays empty until onStart2 switches it to loading.
        stateView.setState(StateView.State.STATE_NULL);

        if (getDetailState().tag == 1) {
            applicantLoader = new HelpDetailApi(getLifecycleTracker());

            getDetailState().isTaDetail = getIntent().getBooleanExtra("isTaDetail", false);

            // A "Ta" detail is keyed by account id, and a plain applicant by applicant_id;
            // onComplete casts the reply according to the same flag.
            if (getDetailState().isTaDetail) {
                getDetailState().applicant_account_id = getIntent().getStringExtra("applicant_account_id");
                getDetailState().applicant_entity_id = getIntent().getStringExtra("applicant_entity_id");

                applicantLoader.queryGrabPersonal(getDetailState().applicant_account_id, new WeakReference<HttpDataManager.HttpCallback>(
                        this));
            } else {
                getDetailState().applicant_id = getIntent().getStringExtra("applicant_id");
                getDetailState().can_assign = getIntent().getBooleanExtra("can_assign", false);

                applicantLoader.queryApplicantDetail(getDetailState().applicant_id, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        } else {
            getDetailState().assign_account_id = getIntent().getStringExtra("assign_account_id");
            getDetailState().assign_entity_id = getIntent().getStringExtra("assign_entity_id");
            getDetailState().assign_cellphone = getIntent().getStringExtra("assign_cellphone");

            assignLoader = new HelpTaskApi(getLifecycleTracker());
            assignLoader.queryAssignPersonal(getDetailState().assign_account_id, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Replaces android.R.id.content, so each call swaps in a fresh fragment over the layout. No
     * back-stack entry is added, so Back leaves the activity rather than popping the fragment.
     */
    private void showQhrDetail() {
        Fragment f = new ApplicantQhrDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("applicant", getDetailState().applicant);
        args.putBoolean("isTaDetail", getDetailState().isTaDetail);

        if (!getDetailState().isTaDetail) {
            args.putBoolean("can_assign", getDetailState().can_assign);
            // Lets the fragment tell "caller passed false" apart from "caller passed nothing",
            // because can_assign defaults to false either way.
            args.putBoolean("has_can_assign", getIntent().hasExtra("can_assign"));
            // The comment list is filled only when the applicant status is "5"; otherwise it is
            // passed empty.
            args.putSerializable("comment", getDetailState().grab_comments);
        }
        f.setArguments(args);
        // FragmentManager来管理Fragment交互
        FragmentManager fragmentManager = getSupportFragmentManager();
        // 启动Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 将Fragment实例加入到当前Activity中
        transaction.replace(android.R.id.content, f);
        // 提交修改
        transaction.commit();
    }

    private void showPhrDetail() {
        Fragment f = new ApplicantPhrDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("assign", getDetailState().mAssign);
        args.putString("assign_account_id", getDetailState().assign_account_id);
        args.putString("assign_entity_id", getDetailState().assign_entity_id);
        args.putString("assign_cellphone", getDetailState().assign_cellphone);

        f.setArguments(args);
        // FragmentManager来管理Fragment交互
        FragmentManager fragmentManager = getSupportFragmentManager();
        // 启动Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 将Fragment实例加入到当前Activity中
        transaction.replace(android.R.id.content, f);
        // 提交修改
        transaction.commit();
    }

    /**
     * Assumes the applicant path, because it uses applicantLoader. The reply arrives as
     * "help_assign" and opens the payment screen.
     */
    public void requestAssign(String title, String cellphoneNumber) {
        applicantLoader.assign(title, cellphoneNumber, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart2(String s) {
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String s, Boolean aBoolean, String message, Object o) {
        // Clears the loading state before dispatching. An unknown method name still leaves the
        // view cleared and nothing else happens.
        stateView.setState(StateView.State.STATE_NULL);

        // Both detail queries land here; isTaDetail decides whether the reply is read as
        // GrabPersonalResult or ApplicantDetailResult.
        if (s.equals("help_queryapplicantdetail")) {
            if (!aBoolean) {
                showToast(TextUtils.isEmpty(message) ? "获取详情失败" : message);
                finish();
            } else {
                if (getDetailState().isTaDetail) {
                    GrabPersonalResult r = (GrabPersonalResult) o;
                    getDetailState().applicant = r.grab_personal;
                    // The grab-personal reply is tagged with the ids from the intent so the
                    // fragment can use them.
                    getDetailState().applicant.setApplicant_account_id(getDetailState().applicant_account_id);
                    getDetailState().applicant.setApplicant_entity_id(getDetailState().applicant_entity_id);
                    showQhrDetail();
                } else {
                    ApplicantDetailResult r = (ApplicantDetailResult) o;
                    getDetailState().applicant = r.applicant;

                    if (r.applicant.getApplicant_status().equals("5")) { // 状态5时先查询评价再显示
                        applicantLoader.queryAssignComment(getDetailState().applicant_id, new WeakReference<HttpDataManager.HttpCallback>(this));
                    } else {
                        showQhrDetail();
                    }
                }
            }
        }

        if (s.equals("help_queryassigncomment")) {
            // A failed comment load is not fatal: the details are shown without comments after the
            // toast.
            if (!aBoolean) {
                showToast(TextUtils.isEmpty(message) ? "获取评价失败" : message);
                showQhrDetail();
            } else {
                AssignCommentResult r = (AssignCommentResult) o;
                // Null or empty comment arrays leave grab_comments as it was. Replies are
                // appended, not replacing earlier entries.
                if (r.assign_comments != null && r.assign_comments.length > 0) {
                    Collections.addAll(getDetailState().grab_comments, r.assign_comments);
                }
                showQhrDetail();
            }
        }

        if (s.equals("help_queryassignpersonal")) {
            if (!aBoolean) {
                // Without a person record the assigned-person fragment cannot be built, so the
                // activity closes.
                showToast(TextUtils.isEmpty(message) ? "获取详情失败" : message);
                finish();
            } else {
                AssignPersonalResult r = (AssignPersonalResult) o;
                getDetailState().mAssign = r.assign_personal;
                showPhrDetail();
            }
        }

        if (s.equals("help_assign")) {
            if (!aBoolean) {
                showToast(TextUtils.isEmpty(message) ? "派活失败" : message);
            } else {
                // trade_no is kept because a cancelled payment needs it in onActivityResult.
                PaymentResult r = (PaymentResult) o;
                getDetailState().trade_no = r.trade_no;

                Intent i = new Intent(this, CommonOrderPayActivity.class);
                i.putExtra("key_pay_tag", 2);
                // The payment screen takes an array of trade numbers, so the single number is
                // wrapped in a one-element array.
                i.putExtra("key_trade_no", new String[] {r.trade_no});
                i.putExtra("key_deadline", r.payment_deadline);
                i.putExtra("key_total_cash", r.transaction_price);
                i.putExtra("key_total_gold", r.transaction_gold);
                i.putExtra("account_gold_total", r.account_gold_total);

                startActivityForResult(i, 1000);
            }
        }

        if (s.equals("help_cancelpayment")) {
            if (!aBoolean) {
                showToast(TextUtils.isEmpty(message) ? "取消派活失败" : message);
            } else {
                // After a successful cancel, the applicant is fetched again, which re-runs the
                // show-or-load-comments flow in the detail branch.
                applicantLoader.queryApplicantDetail(getDetailState().applicant_id, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }
    }


    @Override
    public void onError(String method, int errorCode) {
        stateView.setState(StateView.State.STATE_NULL);
        // Unlike a failed onComplete, this does not finish; the message includes the method name
        // and error code.
        showToast(getString(R.string.server_error) + ", " + method + "  code:" + errorCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {//支付成功
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // Sets a shared "isNeedRefresh" flag, which other screens can read from default
                // preferences.
                sp.edit().putBoolean("isNeedRefresh", true).apply();

                applicantLoader.queryApplicantDetail(getDetailState().applicant_id, new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                // Any result other than RESULT_OK, including Back from the payment screen, cancels
                // the pending trade.
                applicantLoader.cancelPayment(getDetailState().trade_no, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        }
    }

    /**
     * Holds the extras and the replies for both paths; only the fields for the chosen path are
     * filled.
     */
    private static class ApplicantState extends ActivityPersistence {
        int tag;
        boolean can_assign, isTaDetail;
        Applicant applicant;
        AssignPersonal mAssign;
        /**
         * Created empty so that addAll and the fragment argument never see null.
         */
        ArrayList<ApplicantComment> grab_comments = new ArrayList<>();
        String applicant_account_id;
        String applicant_entity_id;
        String applicant_id;
        String assign_account_id;
        String assign_entity_id;
        String assign_cellphone;
        String trade_no;
    }
}
