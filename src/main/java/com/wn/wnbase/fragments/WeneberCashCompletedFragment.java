/*
 * Submits one withdrawal request as soon as the fragment is first created, then shows the outcome.
 * onCreate calls requestCash, and buildRequest copies every input from the fragment arguments into
 * CompletedState and a CashRecord. The request goes out through CommonAccountManager with this
 * fragment as a weakly held callback. onStart2 shows a loading state; onComplete then either shows
 * an error or reveals a summary built from the saved CompletedState. The host activity must be
 * handed in through setActivity before the view is created, because the StateView, lockBack and
 * the history button all use it.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.AccountPayHistoryAcitivty;
import com.wn.wnbase.activities.WeneberCashActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;

import customer.account.AppSession;
import com.wn.customer.R;
import customer.ee.CashRecord;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

/**
 * Acts as its own HTTP callback, so the submit result comes back to onStart2, onComplete and
 * onError of this instance while it is still referenced.
 */
public class WeneberCashCompletedFragment extends BaseFragment implements HttpDataManager.HttpCallback
{
    /**
     * Set only through setActivity; a null value leaves StateView without a context and makes the
     * success branch of onComplete fail at lockBack.
     */
    private WeneberCashActivity activity;
    /**
     * Created lazily in requestCash with the fragment's task state, so one manager serves any
     * later submits from this fragment.
     */
    private CommonAccountManager presenter;
    private TextView summaryText;
    private Button cashButton;
    private LinearLayout cashPane;
    protected StateView stateView;

    public CompletedState getState()
    {
        return (CompletedState) getFragmentState();
    }

    @Override
    protected FragmentState createState()
    {
        return new CompletedState();
    }

    public void setActivity(WeneberCashActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Submits only on first creation with arguments. Re-creation from saved state does not
        // submit again. buildRequest reads every value from getArguments(), so
        // arguments must be set before this fragment is created.
        if (savedInstanceState == null && getArguments() != null)
        {
            requestCash();
        }
    }

    private void requestCash()
    {
        if (this.presenter == null)
        {
            this.presenter = new CommonAccountManager(getTaskState());
        }

        // buildRequest also fills CompletedState, which onComplete reads later to build the
        // summary, so it must run before the response is handled.
        CashRecord request = buildRequest(getArguments());

        if (this.stateView == null || this.stateView.getState() == StateView.State.STATE_LOADING)
        {
            this.presenter.submitCash(request, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
        else
        {
            this.presenter.submitCash(request, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * 提交申请提现实体构造器
     */
    private CashRecord buildRequest(Bundle arguments)
    {
        getState().rmb_balance = arguments.getString("key_balance_rmb");
        getState().gold_balance = arguments.getString("key_balance_gold");
        getState().commission_value = arguments.getString("key_commission_value");

        getState().gold_amount = arguments.getString("key_weneber_cash_gold");
        getState().rmb_amount = arguments.getString("key_weneber_cash_rmb");

        getState().card_user = arguments.getString("key_card_user");
        getState().card_city = arguments.getString("key_card_city");
        getState().card_number = arguments.getString("key_card_no");
        getState().card_bank = arguments.getString("key_card_bank_name");
        getState().card_bank_code = arguments.getString("key_card_bank_code");

        // The flag comes from the host activity's intent, not the arguments: true marks a cash
        // withdrawal (type 2), and false or absent marks a weibi withdrawal (type 1). onComplete
        // switches on this value.
        boolean isCash = getActivity().getIntent().getBooleanExtra("isCash", false);
        if(isCash)
        getState().business_type = 2;
        else
            getState().business_type = 1;

        // The status is always sent as "0" for a new request.
        getState().cash_status = 0;
        getState().password = arguments.getString("key_password");

        CashRecord request = new CashRecord();
        // Only the two int fields are turned into strings here; the others are passed as read, so
        // a missing argument key reaches the request as null.
        request.setBusiness_type(String.valueOf(getState().business_type));
        request.setCard_bank(getState().card_bank);
        request.setCard_city(getState().card_city);
        request.setCard_number(getState().card_number);
        request.setCard_user(getState().card_user);
        request.setCash_status(String.valueOf(getState().cash_status));
        request.setCheck_password(getState().password);
        request.setGold_amount(getState().gold_amount);
        request.setRmb_amount(getState().rmb_amount);
        request.setCard_bank_code(getState().card_bank_code);
        // In test mode the entity id is fixed to "0" and the session entity is not read.
        if ( WNBaseApplication.getInstance().isTestMode() )
        {
            request.setEntity_id("0");
        }else{
            request.setEntity_id(String.valueOf(AppSession.getInstance().getEntity().getEntity_id()));
        }

        return request;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_wenebor_cash_completed, container, false);

        // Built with the activity field rather than getActivity(), which is why setActivity has to
        // come first.
        stateView = new StateView(activity, (LinearLayout) result.findViewById(R.id.content_view));

        cashButton = (Button) result.findViewById(R.id.btn_cash_completed);
        cashPane = (LinearLayout) result.findViewById(R.id.pane_cash_completed);
        // The result pane and the summary stay hidden until a successful submit shows them.
        cashPane.setVisibility(View.GONE);
        cashButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //跳转至账户明细页面
                openPayHistory();
            }
        });
        summaryText = (TextView) result.findViewById(R.id.cash_summary);
        summaryText.setVisibility(View.GONE);
        return result;
    }

    private void openPayHistory()
    {
        if (activity != null)
        {
            // Opens the account history for the current session's account and finishes the
            // withdrawal activity, so going back does not return to this finished step.
            startActivity(new Intent(activity, AccountPayHistoryAcitivty.class).putExtra("account_id", AppSession.getInstance().getAccountInfo().getAccountId()));
            activity.finish();
        }
    }

    @Override
    public void onStart2(String tag)
    {
        // The submit starts in onCreate, before onCreateView, so this callback can run while
        // stateView is still null; the null check covers that.
        if (isFragmentAlive() && stateView != null)
        {
            stateView.setState(StateView.State.STATE_LOADING);
        }
    }

    @Override
    public void onComplete(String tag, Boolean success, String error, Object response)
    {
        // A response that arrives after the fragment has gone is dropped, so no view is touched.
        if (isFragmentAlive())
        {
            if (stateView != null)
            {
                stateView.setState(StateView.State.STATE_NULL);
            }
            // Only the submit tag is handled; any other tag just clears the loading state.
            if (tag.equalsIgnoreCase("submit_cash"))
            {
                if (!success)
                {
                    if (error != null)
                    {
                        showMessage(error);
                    }
                    else
                    {
                        showMessage(getString(R.string.cash_submit_failure));
                    }
                }
                else
                {
                    // Locks the back action on the host activity once the withdrawal is accepted.
                    this.activity.lockBack();
                    cashPane.setVisibility(View.VISIBLE);
                    summaryText.setVisibility(View.VISIBLE);
                    String summary = "";

                    String account_rmb_balance = "0";

                    switch (getState().business_type)
                    {
                        case 1:// 1:微币提现
                            // Weibi are converted at 10 to 1 with two decimals, rounded half up.
                            // Example: gold_amount "500", commission "15" and gold_balance "1000"
                            // give 50.0 yuan, a total of 515.0 weibi, and a remaining balance of
                            // 485.0.
                            BigDecimal currentChangeRMB = new BigDecimal(getState().gold_amount);
                            currentChangeRMB = currentChangeRMB.divide(new BigDecimal(10),2, BigDecimal.ROUND_HALF_UP);
                            Double currentChangeDoubleRMB = currentChangeRMB.doubleValue();

                            Double userWithdrawalsRMB = Double.valueOf(getState().gold_amount) + Double.valueOf(getState().commission_value);

                            // The second argument 0 is BigDecimal.ROUND_UP, so the balance is
                            // rounded away from zero to one decimal place.
                            BigDecimal withdrwalsAfterUserBalanceRMB = new BigDecimal(Double.valueOf(Double.valueOf(getState().gold_balance) - userWithdrawalsRMB).doubleValue()).setScale(1,0);
                            account_rmb_balance = withdrwalsAfterUserBalanceRMB.toString();
                            summary = "此次提现金额："+getState().gold_amount+"微币，手续费："+getState().commission_value+"微币，共"+userWithdrawalsRMB+"微币已申请提现，提现成功后将转成人民币"+currentChangeDoubleRMB+"元转入您的银行账号，目前账户余额为"+Double.parseDouble(account_rmb_balance) +"微币。";
                            summaryText.setText(summary);
                            break;
                        case 2://2.现金提现
                            // Example: rmb_amount "200.0", commission "2" and rmb_balance "500"
                            // give a total of 202.0 (two decimals, half up) and a remaining
                            // balance of 298.0. A null or non-numeric string throws
                            // NumberFormatException here.
                            Double userWithdrawals = Double.valueOf(getState().rmb_amount) + Double.valueOf(getState().commission_value);
                            userWithdrawals = new BigDecimal(userWithdrawals.doubleValue()).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
                            BigDecimal withdrwalsAfterUserBalance = new BigDecimal(Double.valueOf(Double.valueOf(getState().rmb_balance) - userWithdrawals).doubleValue()).setScale(2,BigDecimal.ROUND_HALF_UP);

                            account_rmb_balance = withdrwalsAfterUserBalance.toString();
                            summary ="此次提现金额："+ getState().rmb_amount+"元，手续费：" + getState().commission_value+"元，共"+userWithdrawals+"元已申请提现，提现成功后将转入您的银行账号，目前账户余额为"+ Double.parseDouble(account_rmb_balance)+"元。";
                            summaryText.setText(summary);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onError(String tag, int errorCode)
    {
        // On a transport error only the loading state is cleared; no message is shown and the
        // result pane stays hidden.
        if (stateView != null)
        {
            stateView.setState(StateView.State.STATE_NULL);
        }
    }

    /**
     * Holds the values copied from the arguments. business_type selects the summary branch, and
     * the balances, amounts and commission are parsed again there as numbers.
     */
    protected static class CompletedState extends FragmentState
    {
        protected String rmb_balance;
        protected String gold_balance;

        protected String commission_value;//手续费

        protected String rmb_amount;
        protected String gold_amount;

        protected int cash_status;
        protected int business_type;

        protected String password;//账户密码

        protected String card_user;
        protected String card_number;
        protected String card_bank;
        protected String card_city;

        protected String card_bank_code;
    }
}
