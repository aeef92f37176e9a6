/*
 * Shows the user's account screen, with two rows that open the pay history and the cash history
 * screens. onCreate builds the views and a CommonAccountManager. Each onResume asks the manager
 * for the account detail of the current entity, or of id "0" in test mode. The HttpCallback
 * methods switch the StateView between loading and empty and report failures by toast.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;

import customer.account.AppSession;
import com.wn.customer.R;
import customer.ee.AccountSummary;
import customer.state.StateView;
import customer.task.TaskState;

import java.lang.ref.WeakReference;

public class AccountHistoryActivity extends BaseActivity implements HttpDataManager.HttpCallback{
   private CommonAccountManager historyManager;

    private TextView historyWeibiText;
    private RelativeLayout weibiLayout;

    private TextView cashText;
    private RelativeLayout cashLayout;
    private StateView stateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_account_history);
        setTitle("我的账户");
        initViews();
        // Unlike the address editor, the manager here is given a fresh TaskState instead of the
        // activity's lifecycle tracker.
        historyManager = new CommonAccountManager(new TaskState());
    }
    @Override
    protected void onResume() {
        super.onResume();
        //取实体id
        String id;
        // The query runs on every resume, so returning from either history screen requests the
        // detail again.
        if (WNBaseApplication.getInstance().isTestMode())
            id = "0";
        else
            id = AppSession.getInstance().getEntity().getEntity_id()+"";
        historyManager.queryAccountDetail(id,new WeakReference<HttpDataManager.HttpCallback>(AccountHistoryActivity.this));

    }

    private void initViews(){
        stateView=new StateView(this,(RelativeLayout)findViewById(R.id.container));
        historyWeibiText= (TextView) findViewById(R.id.history_weibi);
        weibiLayout= (RelativeLayout) findViewById(R.id.rlayout_toWeibi);
        weibiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(AccountHistoryActivity.this,AccountPayHistoryAcitivty.class);
                // The pay history screen receives the session's account id as the "account_id"
                // extra.
                intent.putExtra("account_id", AppSession.getInstance().getAccountInfo().getAccountId());
                startActivity(intent);
            }
        });

        cashText= (TextView) findViewById(R.id.history_cash);
        cashLayout= (RelativeLayout) findViewById(R.id.rlayout_toCash);
        cashLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccountHistoryActivity.this,
                        AccountCashHistoryActivity.class));
            }
        });
    }

    @Override
    public void onStart2(String action) {
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String action, Boolean isSuccess, String errinfo, Object info) {
        stateView.setState(StateView.State.STATE_NULL);
        if (!isSuccess){
            // A null or empty errinfo falls back to a fixed failure message.
            String _msg = TextUtils.isEmpty(errinfo) ? "获取账户信息失败" : errinfo;
            showToast(_msg);
        }else{
            AccountSummary accountSummary= (AccountSummary) info;
        }
    }

    @Override
    public void onError(String action, int error) {
        stateView.setState(StateView.State.STATE_NULL);
        // Server errors are shown to the user together with the numeric error code.
        showToast(getString(R.string.server_error)+", code:"+error);
    }
}
