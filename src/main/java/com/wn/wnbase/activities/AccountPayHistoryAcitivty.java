/*
 * Shows the signed-in entity's coin balance and a paged list of billing records, and links out to
 * the deposit and withdrawal screens. Records are fetched through CommonAccountManager by offset.
 * Each reply lands in onComplete, which updates the balance text and appends entries to the list
 * held in the persisted CoinHistoryState; the adapter reads that same list. The StateView's
 * loading state is set in onStart2 and cleared in onComplete or onError, and it also acts as a
 * guard so no new query is issued while one is in flight. Pull-down restarts from offset 0, and
 * pull-up continues from the current list size.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.adapters.AccountDealHistoryAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.AppSession;
import customer.ee.AccountInfo;
import customer.ee.CashBillingItem;
import com.wn.customer.R;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class AccountPayHistoryAcitivty extends BaseActivity implements HttpDataManager.HttpCallback,
        PullToRefreshBase.OnRefreshListener2 {


    private CommonAccountManager historyLoader;
    protected StateView stateView;
    private TextView balanceView;
    private PullToRefreshListView historyListView;
    private AccountDealHistoryAdapter historyAdapter;


    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Skip the refresh while a request is still loading, so two replies cannot both append to
        // the list.
        if (stateView.getState() != StateView.State.STATE_LOADING) {
            // In test mode the query uses the fixed id "0"; otherwise it uses the session entity's
            // id as a string.
            String phone="0";
            if (!WNBaseApplication.getInstance().isTestMode()) {
                phone= AppSession.getInstance().getEntity().getEntity_id()+"";
            }
            // The list is emptied before querying offset 0, so the reply replaces the records
            // already shown rather than duplicating them.
            if (getState().coinHistoryList != null) {
                getState().coinHistoryList.clear();
                historyAdapter.notifyDataSetChanged();
            }
            historyLoader.queryCoinRecord(0, phone, new WeakReference<>((HttpDataManager.HttpCallback) this));
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Pull-up pages forward: loadHistory asks for records starting after the ones already
        // held.
        loadHistory();
    }

    /**
     * State kept in the persistence object rather than in view fields. The list instance is the
     * one the adapter was built with, so it is changed in place, never reassigned.
     */
    protected static class CoinHistoryState extends ActivityPersistence {
        private String account_balance_total;
        private String account_freeze_balance_total;

        private String accountID;

        protected ArrayList<CashBillingItem> coinHistoryList;
    }

    public CoinHistoryState getState() {
        return (CoinHistoryState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        CoinHistoryState state = new CoinHistoryState();
        // Start with an empty list so the adapter built in initViews has a list to bind to.
        state.coinHistoryList = new ArrayList<>();
        return state;
    }

    private void initViews() {
        balanceView = (TextView) findViewById(R.id.account_coin_remain);
        historyListView = (PullToRefreshListView) findViewById(R.id.coin_history_list_view);
        // BOTH enables pull-down (restart) and pull-up (next page) on the same list.
        historyListView.setMode(PullToRefreshBase.Mode.BOTH);
        historyListView.setOnRefreshListener(this);
        historyAdapter = new AccountDealHistoryAdapter(this, getState().coinHistoryList);
        historyListView.setAdapter(historyAdapter);
        TextView depositView = (TextView) findViewById(R.id.deposit_button);
        depositView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountPayHistoryAcitivty.this, DepositActivity.class);
                // Request code 4005 is the one onActivityResult checks to reload after a deposit.
                AccountPayHistoryAcitivty.this.startActivityForResult(intent, 4005);
            }
        });

        TextView withdrawView = (TextView) findViewById(R.id.withdraw_button);
        withdrawView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountPayHistoryAcitivty.this, WeneberCashActivity.class);
                AccountPayHistoryAcitivty.this.startActivityForResult(intent, 4006);
            }
        });
    }



    /**
     * Requests the next page, using the number of records already loaded as the offset. With 20
     * records held, the query starts at 20; with no list, it starts at 0.
     */
    private void loadHistory() {

        if (stateView.getState() != StateView.State.STATE_LOADING) {
            String phone="0";
            if (!WNBaseApplication.getInstance().isTestMode()) {
                phone= AppSession.getInstance().getEntity().getEntity_id()+"";
            }
            if (getState().coinHistoryList == null) {
                historyLoader.queryCoinRecord(0, phone, new WeakReference<>((HttpDataManager.HttpCallback) this));
            } else {
                historyLoader.queryCoinRecord(getState().coinHistoryList.size(), phone, new WeakReference<>((HttpDataManager.HttpCallback) this));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_coin_history);
        initActionBar();
        setTitle("微币账单");
        initViews();
        // The account id is read only on a fresh start. Without the extra, the activity finishes
        // before the loader or StateView is created.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent == null || !intent.hasExtra("account_id")) {
                finish();
                return;
            }
            getState().accountID = intent.getStringExtra("account_id");
        }


        historyLoader = new CommonAccountManager(getLifecycleTracker());
        // StateView wraps the root layout; its loading state is what loadHistory and the pull
        // handlers test.
        stateView = new StateView(this, (LinearLayout) findViewById(R.id.root_view));

        // Load only when there is nothing to show; a recreated activity whose list was kept in
        // persistence reuses it.
        if (savedInstanceState == null || getState().coinHistoryList == null) {
            loadHistory();
        }

    }

    @Override
    public void onStart2(String requestTag) {
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String requestTag, Boolean rlt, String strMsg, Object object) {
        // The state is cleared for every request tag, but only the coin-record tag touches the
        // list.
        stateView.setState(StateView.State.STATE_NULL);
        if (requestTag.equalsIgnoreCase("account_coin_record")) {
            // Ends the pull animation on both the success and the failure paths.
            historyListView.onRefreshComplete();
            if (!rlt) {
                if (strMsg != null) {
                    showToast(strMsg);
                } else {
                    showToast(getString(R.string.coin_detail_failure));
                }
            } else {
                AccountInfo account = (AccountInfo) object;
                getState().account_balance_total = account.account_balance_total;
                balanceView.setText(formatBalance(getState().account_balance_total));
                if (account.trade_billings != null && account.trade_billings.length > 0) {
                    // New records are appended after the existing ones, which is what keeps offset
                    // paging aligned; an empty or missing array leaves the list unchanged.
                    Collections.addAll(getState().coinHistoryList, account.trade_billings);
                    historyAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onError(String requestTag, int errorNo) {
        stateView.setState(StateView.State.STATE_NULL);
        if (requestTag.equalsIgnoreCase("account_coin_record")) {
            historyListView.onRefreshComplete();
        }
        // The toast fires for any request tag, with the numeric error code appended.
        showToast(getString(R.string.server_error) + ", code:" + errorNo);
    }

    @Override
    public void onStop() {
        // historyLoader is null when onCreate returned early for a missing account id. Cancelling
        // pending requests stops callbacks from reaching a stopped activity.
        if (historyLoader != null) {
            historyLoader.cancelRequests();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // reload the history after a successful deposit
        if (resultCode==Activity.RESULT_OK&&requestCode==4005){
            // Clearing first makes loadHistory compute offset 0, so the whole history is fetched
            // again; the withdrawal request code 4006 does not take this path.
            getState().coinHistoryList.clear();
            historyAdapter.notifyDataSetChanged();
            loadHistory();
        }
    }
    /**
     * Formats a numeric string to two decimals via double: "1234.5" becomes "1234.50" and ".5"
     * becomes "0.50". The string must parse as a BigDecimal, or the constructor throws.
     */
    private String formatBalance(String value) {
        BigDecimal balance = new BigDecimal(value);
        DecimalFormat format = new DecimalFormat("#0.00");
        return format.format(balance.doubleValue());
    }
}
