/*
 * First step of a withdrawal: it loads the account balance, lets the user enter an amount, and
 * hands the checked values to the host activity for the next step. onCreateView starts a balance
 * query with this fragment as a weak callback. On success, onComplete stores the balances and fee
 * rate in MoneyState and calls updateView. updateView fills the texts, computes the largest amount
 * allowed, attaches an input watcher that keeps the fee and the current amount in MoneyState, and
 * sets up the next button. That button checks the amount against the maximum and a minimum,
 * converts between yuan and weibi at 10 to 1, and calls submitResult. isCash chooses yuan or weibi
 * and isUser chooses the logo, tips, minimums and flat fees; setActivity must be called before the
 * next button is used.
 */
package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.WeneberCashActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;

import customer.account.AccountBalanceResponse;
import customer.account.AppSession;
import com.wn.customer.R;
import customer.state.StateView;
import customer.task.TaskState;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class WeneberCashMoneyFragment extends BaseFragment implements HttpDataManager.HttpCallback
{

    protected StateView stateView;

    public MoneyState getState()
    {
        return (MoneyState) getFragmentState();
    }

    @Override
    protected FragmentState createState()
    {
        return new MoneyState();
    }

    private LinearLayout balanceLayout;
    private LinearLayout withdrawalsLayout;
    private TextView balanceText;
    private TextView feeTipsText;
    private EditText withdrawalsInput;
    private TextView counterFeeText;
    private TextView descriptionText;
    private Button nextButton;
    private TextView noGoldText;
    private TextView cashAmountText;
    private TextView commissionText;
    private ImageView appTypeImage;

    private WeneberCashActivity activity;

    /**
     * Chooses the user-side or merchant-side logo, tip strings, minimum amounts and flat fees.
     */
    private boolean isUser;//是否是用户端
    private boolean isCash;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Takes the value of the application's test-mode flag.
        isUser = WNBaseApplication.getInstance().isTestMode();

        // Read from the host activity's intent; true works in yuan against balanceRmb, and false
        // works in weibi against balanceWeibi.
        isCash = getActivity().getIntent().getBooleanExtra("isCash", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_wenebor_cash, container, false);

        balanceLayout = (LinearLayout) result.findViewById(R.id.layout_balance);
        withdrawalsLayout = (LinearLayout) result.findViewById(R.id.layout_withdrawals);

        // Starts with no state shown; onStart2 switches it to loading once the balance query
        // begins.
        stateView = new StateView(getActivity(), (RelativeLayout) result.findViewById(R.id.container));
        stateView.setState(StateView.State.STATE_NULL);

        balanceText = (TextView) result.findViewById(R.id.balance);
        //手续费提示
        feeTipsText = (TextView) result.findViewById(R.id.fee_tips);

        noGoldText = (TextView) result.findViewById(R.id.tv_NoGold);


        cashAmountText = (TextView) result.findViewById(R.id.cash_amount);
        commissionText = (TextView) result.findViewById(R.id.cash_commissionfee);

        withdrawalsInput = (EditText) result.findViewById(R.id.withdrawals);
        counterFeeText = (TextView) result.findViewById(R.id.counter_fee);
        nextButton = (Button) result.findViewById(R.id.btn_next);
        descriptionText = (TextView) result.findViewById(R.id.present_description);

        appTypeImage = (ImageView) result.findViewById(R.id.app_type);
        appTypeImage.setImageResource(isUser ? R.drawable.logo_yonghu : R.drawable.logo_shangjia);

        // Each new view starts its own balance query with a fresh TaskState, and test mode queries
        // entity 0 instead of the session entity.
        CommonAccountManager accountManager = new CommonAccountManager(new TaskState());
        if(WNBaseApplication.getInstance().isTestMode()){
            accountManager.queryBalance(0,new WeakReference<HttpDataManager.HttpCallback>(this));
        }else {
            accountManager.queryBalance(AppSession.getInstance().getEntity().getEntity_id(), new WeakReference<HttpDataManager.HttpCallback>(this));
        }

        return result;
    }

    @Override
    public void onStart2(String tag)
    {
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String tag, Boolean success, String error, Object response)
    {
        stateView.setState(StateView.State.STATE_NULL);
        // Only the balance query tag is handled; after any response the loading state is cleared
        // first.
        if (tag.equals("account_query_balance"))
        {
            if (!success)
            {
                showMessage(TextUtils.isEmpty(error) ? "获取账户余额失败" : error);
                // A failed balance query shows the server error, or a default text when the error
                // is empty, and then closes the activity.
                getActivity().finish();
            }
            else
            {
                // The balances are kept as the strings returned by the server and parsed as
                // numbers only when needed, while the rate is a double fraction.
                AccountBalanceResponse store = (AccountBalanceResponse) response;
                getState().balanceWeibi = store.account_gold_total;
                getState().balanceRmb = store.account_balance_total;
                getState().commission_charge_rate = store.commission_charge_rate;

                updateView();
            }
        }
    }

    @Override
    public void onError(String tag, int errorCode)
    {
        stateView.setState(StateView.State.STATE_NULL);
        showMessage(getString(R.string.server_error) + ", code:" + errorCode);
    }

    private void updateView()
    {
        String present_description = "";

        // Turns the fraction into a percentage for the tip text. Example: a rate of 0.01 becomes
        // 1.0 and shows as "1.0%".
        String rate = BigDecimal.valueOf(getState().commission_charge_rate).movePointRight(2).doubleValue() + "%";// 手续费

        if (isUser)
        {
            if(isCash)
            present_description = getString(R.string.customer_rmb_withdrawal_tips, rate);
            else
            present_description = getString(R.string.customer_weibi_withdrawal_tips, rate);
        }
        else
        {
            if(isCash)
                present_description = getString(R.string.merchant_rmb_withdrawal_tips, rate);
            else
                present_description = getString(R.string.merchant_weibi_withdrawal_tips, rate);
        }
        if(isCash)
        {
            cashAmountText.setText(getString(R.string.cash_amount,"(人民币)"));
            commissionText.setText(getString(R.string.cash_commissionfee,"(人民币)"));
        }else{
            cashAmountText.setText(getString(R.string.cash_amount,"(微币)"));
            commissionText.setText(getString(R.string.cash_commissionfee,"(微币)"));
        }
        descriptionText.setText(present_description);

        // The check is an exact string match after trimming, so only a balance of "0" counts as
        // empty and hides the input. A value such as "0.00" goes to the else branch.
        if (!isCash && getState().balanceWeibi.trim().equals("0"))//无微币余额
        {
            balanceLayout.setVisibility(View.GONE);
            withdrawalsLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);

            noGoldText.setVisibility(View.VISIBLE);
            noGoldText.setText(Html.fromHtml("您当前的微币余额为<font color=\"#ff0000\">0</font>，无法提现！<br>您可以到\"<font color=\"#0000ff\">我要赚钱</font>\"的版块赚点外快哦！"));
        }
        else if(isCash && getState().balanceRmb.trim().equals("0"))//无人民币余额
        {
            balanceLayout.setVisibility(View.GONE);
            withdrawalsLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);

            noGoldText.setVisibility(View.VISIBLE);
            noGoldText.setText(Html.fromHtml("您当前的人民币余额为<font color=\"#ff0000\">0</font>，无法提现！<br>您可以到\"<font color=\"#0000ff\">我要赚钱</font>\"的版块赚点外快哦！"));
        }
        else
        {
            descriptionText.setVisibility(View.GONE);
            appTypeImage.setVisibility(View.GONE);
            noGoldText.setVisibility(View.GONE);

            // The visible balance is the raw server string with a yuan or weibi suffix.
            String balance = isCash? getState().balanceRmb + " 元" :getState().balanceWeibi + " 微币";
            balanceText.setText(balance);

            // The largest amount allowed is the balance minus the fee charged on the whole
            // balance. Example: a user with a weibi balance of "500" pays the flat fee of 15, so
            // the maximum is 485.0.
            BigDecimal commissionFee = calculateFee(isCash?getState().balanceRmb:getState().balanceWeibi);
            String maxInput =  "当前可提现的最大金额为";

            if(isCash)
                getState().maxWithdrawals = new BigDecimal(getState().balanceRmb).subtract(commissionFee);
            else
                getState().maxWithdrawals = new BigDecimal(getState().balanceWeibi).subtract(commissionFee);

            // A balance smaller than its own fee would give a negative maximum, so it is set to 0,
            // and the button check then rejects any positive amount.
            if(getState().maxWithdrawals.compareTo(new BigDecimal(0)) == -1)
                getState().maxWithdrawals = new BigDecimal(0);
            // Starts at 0 so that pressing next before typing fails the minimum check.
            getState().currentWithdrawals = new BigDecimal(0);
            String show = maxInput + (isCash?getState().maxWithdrawals.doubleValue() + "元":getState().maxWithdrawals.doubleValue() +"微币"  );

            feeTipsText.setText(present_description);
            withdrawalsInput.setHint(show);

            // The watcher trims the input to a valid decimal, and it recomputes the fee and the
            // current amount on every change.
            withdrawalsInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                    // Keeps at most one digit after the point. Example: "12.34" becomes "12.3".
                    // Calling setText fires this watcher again with the shortened text.
                    if (s.toString().contains("."))
                    {
                        if (s.length() - 1 - s.toString().indexOf(".") > 1)
                        {
                            s = s.toString().subSequence(0, s.toString().indexOf(".") + 2);
                            withdrawalsInput.setText(s);
                            withdrawalsInput.setSelection(s.length());
                        }
                    }

                    // substring(0) is the whole trimmed text, so this matches an input of just "."
                    // and turns it into "0.".
                    if (s.toString().trim().substring(0).equals("."))
                    {
                        s = "0" + s;
                        withdrawalsInput.setText(s);
                        withdrawalsInput.setSelection(2);
                    }

                    // A leading zero may only be followed by a point. Example: "05" is cut back to
                    // "0", and the early return skips the rest of this callback.
                    if (s.toString().startsWith("0") && s.toString().trim().length() > 1)
                    {
                        if (!s.toString().substring(1, 2).equals("."))
                        {
                            withdrawalsInput.setText(s.subSequence(0, 1));
                            withdrawalsInput.setSelection(1);
                            return;
                        }
                    }

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Reads the field again because setText calls inside onTextChanged may have
                    // replaced the text that this callback received.
                    s = withdrawalsInput.getText();
                    // 根据输入的金额更新手续费
                    if (!TextUtils.isEmpty(s))// 判断输入的金额不能为空
                    {
                        if (s.toString().startsWith("."))
                        {
                            withdrawalsInput.setText("0.");
                            withdrawalsInput.setSelection(2);
                            return;
                        }
                        // The fee follows calculateFee's tiers for the typed amount and is rounded
                        // to two decimals, half up. It is stored and later passed on as the
                        // commission value.
                        BigDecimal currentFee = calculateFee(s.toString()).setScale(2,BigDecimal.ROUND_HALF_UP);
                        counterFeeText.setText(isCash?currentFee.doubleValue() + " 元" :currentFee.doubleValue() + " 微币");

                        getState().commission_charge_value = currentFee;
                        // A text that BigDecimal cannot parse throws NumberFormatException here.
                        getState().currentWithdrawals = new BigDecimal(s.toString());
                    }
                    else
                    {
                        counterFeeText.setText(isCash?"0元":"0微币");

                        getState().currentWithdrawals = new BigDecimal(0);
                        getState().commission_charge_value = new BigDecimal(0);
                    }
                }
            });

            // Shows a zero fee until the user types.
            counterFeeText.setText(isCash?"0人民币":"0微币");
        }
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // compareTo returning 1 means the amount is larger than the maximum.
                if( getState().currentWithdrawals.compareTo( getState().maxWithdrawals) == 1 )
                {
                    showMessage("余额不足,无法提现");// 超出最大值
                    return;
                }
                if( isUser )
                {
                    // The minimum depends on both flags: users need 10 yuan or 100 weibi, and
                    // merchants need 100 yuan or 1000 weibi.
                    if (getState().currentWithdrawals.compareTo( new BigDecimal(isCash?10:100)) == -1)// 微币不少于100
                    {
                        showMessage("提现金额不少于"+(isCash?"10元":"100微币"));
                        return;
                    }
                }
                else
                {
                    if (getState().currentWithdrawals.compareTo( new BigDecimal(isCash?100:1000)) == -1)// 微币不少于1000
                    {
                        showMessage("提现金额不少于"+(isCash?"100元":"1000微币"));
                        return;
                    }
                }
                // Both currencies are passed on at 10 weibi per yuan. Example: cash 50 gives money
                // 50.0 and gold "500.0", and weibi 500 gives money 50.0 and gold "500".
                if(isCash)
                {
                    getState().weneberMoney = getState().currentWithdrawals.doubleValue();
                    getState().weneberGold = getState().currentWithdrawals.multiply( new BigDecimal(10).setScale(1,BigDecimal.ROUND_UP)).toString();
                }else{
                    getState().weneberMoney = getState().currentWithdrawals.divide(new BigDecimal(10)).doubleValue();
                    getState().weneberGold = getState().currentWithdrawals.toString();
                }
                submitResult();
            }
        });
    }

    /**
     * Returns a fee for an amount string: 0 for null or blank text, and otherwise either a flat
     * fee or a percentage, depending on the currency and the amount. Text that is not a number
     * throws NumberFormatException.
     */
    private BigDecimal calculateFee(String input)
    {
        BigDecimal result = null;

        if (input == null || input.trim().equals("") )
        {
            result =  new BigDecimal(0);
        }
        else
        {
            BigDecimal _input = new BigDecimal(input);

            // Yuan amounts of 100 or more are charged the rate without rounding here, since
            // callers round as they need. Smaller amounts pay 1.5 for users and 1 for merchants.
            // Example: a user withdrawing 80 pays 1.5.
            if(isCash)// 人民币
            {
                if( _input.doubleValue() >= 100)
                {
                    result =  _input.multiply(new BigDecimal(getState().commission_charge_rate)); ;
                }else{
                    if( isUser )
                        result =  new BigDecimal(1.5);// 用户端手续费
                    else
                        result =  new BigDecimal(1);//商家端手续费
                }
            }else{//微币
                // Weibi amounts of 1000 or more are charged the rate, rounded up to one decimal.
                // Smaller amounts pay 15 for users and 10 for merchants. Example: a merchant
                // withdrawing 500 pays 10.
                if( _input.doubleValue() >= 1000)
                {
                    result = _input.multiply(new BigDecimal(getState().commission_charge_rate)) ;
                    result = result.setScale(1,BigDecimal.ROUND_UP);

                }else{
                    if( isUser )
                        result =  new BigDecimal(15) ;// 用户端手续费
                        else
                        result =  new BigDecimal(10);//商家端手续费
                }
            }
        }
        return result;
    }

    public void setActivity(WeneberCashActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Does nothing when no activity has been set, so the button then has no visible effect.
     */
    private void submitResult()
    {
        if (activity != null)
        {
            // These keys and values are the ones the completed step's buildRequest reads back, all
            // converted to strings with + "".
            activity.putCompletedArg("key_weneber_cash_rmb", getState().weneberMoney + "");
            activity.putCompletedArg("key_weneber_cash_gold", getState().weneberGold+"");

            activity.putCompletedArg("key_balance_rmb", getState().balanceRmb+"");
            activity.putCompletedArg("key_balance_gold", getState().balanceWeibi+"");

            activity.putCompletedArg("key_commission_value",getState().commission_charge_value+"");

            // Asks the host activity to show step 2.
            activity.showStep(2);
        }

    }

    /**
     * 提现状态
     */
    protected static class MoneyState extends FragmentState
    {
        protected double weneberMoney;//提现的金额
        protected String weneberGold;//提现的微币

        protected String balanceRmb;//人民币余额
        protected String balanceWeibi;//微币余额

        protected double commission_charge_rate;//手续费费率
        /**
         * Kept at two decimals; it is set only by the input watcher and reset to 0 when the input
         * is cleared.
         */
        protected BigDecimal  commission_charge_value;//提现时手续费

        /**
         * Balance minus the fee on the whole balance, never below zero; the next button rejects
         * larger amounts.
         */
        protected BigDecimal maxWithdrawals;// 当前提现最大值
        protected BigDecimal currentWithdrawals;//当前提现金额
    }
}
