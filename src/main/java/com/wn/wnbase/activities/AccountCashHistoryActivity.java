/*
 * Displays the user's cash billing history in a pull-to-refresh list, along with the formatted
 * current balance. onCreate builds the views, works out the account ID and sends the first query.
 * The first load and both pull gestures go through loadCashHistory. Every reply arrives in
 * onComplete, which appends billings and updates the balance text. The loaded rows, balances and
 * account ID are kept in a CashHistoryState persistence object reached through getHistoryState,
 * and the adapter is built over that object's list.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.wn.wnbase.adapters.AccountDealHistoryAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import customer.account.MomentsManager;
import com.wn.customer.R;
import customer.ee.AccountInfo;
import customer.ee.CashBillingItem;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class AccountCashHistoryActivity extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {
    private PullToRefreshListView historyListView;
    private AccountDealHistoryAdapter historyAdapter;
    private TextView remainText;

    private CommonAccountManager accountManager;

    public CashHistoryState getHistoryState() {
        return (CashHistoryState)getPersistence();
    }

    /**
     * Starts with an empty, non-null list so loadCashHistory can read its size before any reply
     * has arrived.
     */
    @Override
    protected ActivityPersistence createPersistence() {
        CashHistoryState state = new CashHistoryState();
        state.cashHistoryList = new ArrayList<>();
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
        setContentView(R.layout.activity_account_history_cash);
        initActionBar();
        setTitle("现金账单");
        initViews();
        accountManager = new CommonAccountManager(new TaskState());
        // In test mode the fixed ID "0" is used; otherwise the entity ID is turned into a string
        // by concatenating it with "", so an ID of 42 becomes "42".
        if (WNBaseApplication.getInstance().isTestMode())
            getHistoryState().accountID = "0";
        else getHistoryState().accountID = MomentsManager.getInstance().getEntity().getEntity_id() + "";
        loadCashHistory();
    }
    private void initViews() {
        historyListView = (PullToRefreshListView)findViewById(R.id.history_cashList);
        historyListView.setMode(PullToRefreshBase.Mode.BOTH);
        historyListView.setOnRefreshListener(this);
        historyAdapter = new AccountDealHistoryAdapter(this, getHistoryState().cashHistoryList);
        historyListView.setAdapter(historyAdapter);
        remainText = (TextView) findViewById(R.id.account_cash_remain);
    }
    private void loadCashHistory() {
        // The current list size is sent as the first argument. After 20 rows are loaded a pull-up
        // passes 20, while a pull-down clears the list first and passes 0. The callback is held
        // through a WeakReference.
        accountManager.queryCashRecord(getHistoryState().cashHistoryList.size(), getHistoryState().accountID, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing before the reload makes the next query pass size 0 and stops onComplete, which
        // only appends, from duplicating rows.
        getHistoryState().cashHistoryList.clear();
        historyAdapter.notifyDataSetChanged();
        loadCashHistory();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadCashHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == R.id.action_cash) {
            Intent intent = new Intent(AccountCashHistoryActivity.this, WeneberCashActivity.class);
            intent.putExtra("isCash", true);
            startActivityForResult(intent, 4008);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            // Returning false leaves menu items this screen does not recognise to other handlers.
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cash, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart2(String tag) {

    }

    @Override
    public void onComplete(String tag, Boolean success, String message, Object object) {
        // Ends the refresh indicator whether or not the request succeeded.
        historyListView.onRefreshComplete();
        if (success) {
            AccountInfo info = (AccountInfo)object;
            getHistoryState().account_balance_total = info.account_balance_total;
            getHistoryState().account_freeze_balance_total = info.account_freeze_balance_total;
            // The balance string is parsed with BigDecimal and printed with two decimals, so
            // "12.5" shows as "12.50" and "3" as "3.00". The server must return a numeric string,
            // or the BigDecimal constructor throws.
            DecimalFormat decimalFormat=new DecimalFormat("#0.00");
            BigDecimal asd = new BigDecimal(getHistoryState().account_balance_total);
            double v1 = asd.doubleValue();
            remainText.setText(decimalFormat.format(v1));
            // A missing or empty billing array leaves the list unchanged; new rows are appended
            // after those already shown.
            if (info.trade_billings != null && info.trade_billings.length > 0) {
                Collections.addAll(getHistoryState().cashHistoryList, info.trade_billings);
                historyAdapter.notifyDataSetChanged();
            }
        } else {
            // Falls back to a fixed failure text when the server message is null or empty.
            showToast(TextUtils.isEmpty(message) ? "获取现金明细失败" : message);
        }
    }

    @Override
    public void onError(String tag, int errorCode) {
        // Errors only stop the refresh indicator; no message is shown and the list keeps its rows.
        historyListView.onRefreshComplete();
    }

    protected static class CashHistoryState extends ActivityPersistence {
        private ArrayList<CashBillingItem> cashHistoryList;
        private String account_balance_total;
        private String account_freeze_balance_total;
        private String accountID;
    }
}
