/*
 * Lets the user pick a top-up amount, either one of five fixed values or a custom entry, then
 * confirm and pay through WeChat, Alipay or UnionPay. The selected index and custom amount live in
 * DepositState, the activity's persistence object, and getSelectedAmount resolves them to one
 * string. A confirmed choice goes to startPay, which only asks UserAccountManager to create an
 * order. The reply arrives through the HttpCallback methods, where onComplete stores the trade ID
 * and then starts the matching payment flow. Alipay results come back from a worker thread through
 * payHandler, UnionPay results arrive in onActivityResult, and a preference flag checked in
 * onResume can close the screen.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.RsaSigner;
import com.wn.wnbase.util.ViewUtils;
import com.wn.wnbase.util.Base64Util;
import com.wn.wnbase.util.Md5Util;
import com.wn.wnbase.util.NumberUtils;

import customer.account.AppSession;
import customer.unionpay.UnionPayHelper;
import com.wn.customer.R;
import customer.pay.AlipayResult;
import customer.pay.OrderPayInfo;
import customer.state.StateView;
import customer.task.TaskState;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DepositActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private static String TAG = "DepositActivity";

    // 记录微信支付签名的中间结果
    private StringBuffer signLog;

    public static boolean isVisible = false;

    private GridView gridView;

    //充值金额的选项
    private List<String> amounts;

    /**
     * Draws the fixed amounts plus one extra custom cell; notifyDataSetChanged is called after
     * every selection change so the highlight in bindAmount is redrawn.
     */
    private AmountAdapter amountAdapter;

    private EditText amountInput;

    /**
     * Holds the custom-amount dialog while it is open; both of its buttons set it back to null.
     */
    private AlertDialog inputDialog;

    /**
     * Overlay on the payment container, switched to loading in onStart2 and back to the null state
     * in onComplete and onError.
     */
    private StateView paymentStateView;

    /**
     * Sends the order-creation requests; the callback is passed as a WeakReference, so a pending
     * request does not by itself keep this activity reachable.
     */
    private UserAccountManager paymentManager;

    /**
     * Created lazily by getPayReq and filled and signed in prepareWxPay; sendWxRequest sends it,
     * so it must only run after prepareWxPay.
     */
    private PayReq mPayReq;

    /**
     * The three payment rows; the UnionPay row is hidden in onCreate.
     */
    private RelativeLayout weixinLayout, unionpayLayout, alipayLayout;

        /**
         * Created while the activity is constructed, so it is bound to the main thread and lets
         * worker threads hand results back for Toast and finish. Message what 1 carries the raw
         * Alipay result string from startAlipay, and what 2 carries the Boolean from check.
         */
        private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 支付宝
                case 1:    // 支付宝支付接口
                    // parse splits the raw string so that getResultStatus returns the status code
                    // compared below.
                    AlipayResult alipayResult = new AlipayResult((String) msg.obj);
                    alipayResult.parse();
                    String resultStatus = alipayResult.getResultStatus();
    
                    if (TextUtils.equals(resultStatus, "9000")) {//支付成功
                        Toast.makeText(DepositActivity.this,"",Toast.LENGTH_SHORT).show();
                        // Result code 100 is the one used by every completed-payment path here
                        // (the onResume flag and the UnionPay success dialog), unlike the
                        // RESULT_OK sent on back navigation, so the caller can tell the two apart.
                        setResult(100);
                        finish();
                    } else if (TextUtils.equals(resultStatus, "8000")) {//支付结果确认中
                        // A pending status only shows a toast and leaves the screen open.
                        Toast.makeText(DepositActivity.this,"\u5145\u503c\u7ed3\u679c\u786e\u8ba4\u4e2d",Toast.LENGTH_SHORT).show();
                    } else {//支付失败
                        Toast.makeText(DepositActivity.this,"",Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:    // 检测AlipayService是否存在
                    // msg.obj is the Boolean posted by check, concatenated into the toast text.
                    Toast.makeText(DepositActivity.this, "\u68c0\u67e5\u7ed3\u679c\u4e3a\uff1a" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        };
    };

    // 微信支付接口
    final IWXAPI wxApi = WXAPIFactory.createWXAPI(this, null);

    /**
     * Plain int tags passed from the row listeners through showConfirmDialog to startPay, where
     * they are only compared for equality.
     */
    private int payTypeAlipay = 0;
    private int payTypeWeixin = 1;
    private int payTypeUnionpay = 2;

    /**
     * The cast holds because createPersistence always returns a DepositState.
     */
    public DepositState getPayState() {
        return (DepositState) getPersistence();
    }

    /**
     * An index below amounts.size() picks a fixed value (index 2 gives "300"); index 5, equal to
     * the size, means the custom cell and returns mInputAmount.
     */
    private String getSelectedAmount() {
        return getPayState().mCurrentSelectIndex < amounts.size() ? amounts.get(getPayState().mCurrentSelectIndex) : getPayState().mInputAmount;
    }

    /**
     * Passes 0.1 times the parsed amount to String.format; for "300" the argument is 30.0.
     */
    private String getFeeText() {
        return String.format("", 0.1f * NumberUtils.parseFloat(getSelectedAmount()));
    }


    /**
     * State kept across recreation: mPayTradeID is set from the order reply in onComplete and read
     * by getPayTradeId; mCurrentSelectIndex ranges from 0 to amounts.size(), and the top value
     * selects mInputAmount.
     */
    protected static class DepositState extends ActivityPersistence {
        private String mPayTradeID;
        private String mInputAmount;
        private int mCurrentSelectIndex;
    }

    @Override
    protected ActivityPersistence createPersistence() {
        // getPayState depends on this being a DepositState.
        return new DepositState();
    }

    private void initAmounts(){
        // Arrays.asList gives a fixed-size list; its size of 5 doubles as the index of the custom
        // cell throughout the class.
        amounts = Arrays.asList(new String[]{"100", "200", "300","500","1000"});
    }
    
    /**
     * Back returns RESULT_OK and finishes, consuming the key; every other key goes to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The home button behaves the same as the back key.
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHomeButtonEnabled(true);
        this.setTitle(this.getString(R.string.deposit));

        this.setContentView(R.layout.activity_deposit);
    
        gridView = (GridView) findViewById(R.id.deposit_grid_view);

        RelativeLayout parentView = (RelativeLayout)findViewById(R.id.pay_container_view);

        paymentStateView = new StateView(this, parentView);
        paymentManager = new UserAccountManager(new TaskState());

        // Must run before the state defaults and the adapter, since getSelectedAmount and getCount
        // read amounts.
        initAmounts();
        // Defaults are set only on a fresh start, so a recreated activity keeps the selection held
        // in its persistence.
        if(savedInstanceState == null){
            getPayState().mInputAmount = "";
            getPayState().mCurrentSelectIndex = 0;

            if(getIntent().hasExtra("shortageAmount")){
                // Index 5 equals amounts.size(), so the shortage is preselected as the custom
                // amount; for a shortage of 42, mInputAmount becomes "42".
                getPayState().mCurrentSelectIndex = 5;
                getPayState().mInputAmount = getIntent().getIntExtra("shortageAmount",1) + "";
            }
        }
        amountAdapter = new AmountAdapter();
        gridView.setAdapter(amountAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last cell opens the input dialog, and the selection changes only once that
                // dialog's positive button is pressed.
                if(position == amounts.size()){
                    showInputDialog();
                }else {
                    getPayState().mCurrentSelectIndex = position;
                    amountAdapter.notifyDataSetChanged();
                }
            }
        });

        alipayLayout = (RelativeLayout) findViewById(R.id.deposit_with_alipay);
        alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation text joins the fee text and the currently selected amount.
                String contentLabel = "\u60a8\u662f\u5426\u786e\u8ba4\u4f7f\u7528\u652f\u4ed8\u5b9d\u652f\u4ed8\uffe5" + getFeeText() + "" + getSelectedAmount() + "";
                showConfirmDialog(payTypeAlipay, contentLabel);
            }
        });

        weixinLayout = (RelativeLayout) findViewById(R.id.deposit_with_weixin);
        weixinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contentLabel = "\u60a8\u662f\u5426\u786e\u8ba4\u4f7f\u7528\u5fae\u4fe1\u652f\u4ed8\uffe5" + getFeeText() + "" + getSelectedAmount() + "";
                showConfirmDialog(payTypeWeixin, contentLabel);
            }
        });

        unionpayLayout = (RelativeLayout) findViewById(R.id.deposit_with_unionpay);
        // While the row is gone, the listener attached below cannot be triggered.
        unionpayLayout.setVisibility(View.GONE);

        unionpayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contentLabel = "\u60a8\u662f\u5426\u786e\u8ba4\u4f7f\u7528\u94f6\u8054\u652f\u4ed8\uffe5" + getFeeText() + "" + getSelectedAmount() + "";
                showConfirmDialog(payTypeUnionpay, contentLabel);
            }
        });
    }

    /**
     * The first call creates the request and registers the app; later calls return the same
     * object, which prepareWxPay refills each time.
     */
    private PayReq getPayReq(){
        if (mPayReq == null) {
            mPayReq = new PayReq();
            if (WNBaseApplication.getInstance().isTestMode()) {
                wxApi.registerApp("");
            } else {
                wxApi.registerApp("");
            }
        }
        return mPayReq;
    }

    /**
     * payType is final so the confirm listener can pass it to startPay. Confirm starts the order
     * request and dismisses; cancel only dismisses.
     */
    private void showConfirmDialog(final int payType, String contentLabel){
        final Dialog dialog = new Dialog(this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        TextView titleTextView = (TextView) dialog.findViewById(R.id.text_title);
        titleTextView.setText("");

        TextView messageTextView = (TextView) dialog.findViewById(R.id.text) ;
        messageTextView.setText(contentLabel);

        TextView cancelButton = (TextView)dialog.findViewById(R.id.button1);
        cancelButton.setText(DepositActivity.this.getString(R.string.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();;
            }
        });
        TextView confirmButton = (TextView)dialog.findViewById(R.id.button2);
        confirmButton.setText(DepositActivity.this.getString(R.string.confirm));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the order request is sent here; the payment itself starts in onComplete
                // once the server replies.
                startPay(payType);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * If the "isNeedFinish" preference is set, the screen finishes with result 100, and the flag
     * is cleared so that later instances are not closed on resume.
     */
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isNeedFinish = prefs.getBoolean("isNeedFinish", false);
        if (isNeedFinish) {
            setResult(100);
            finish();
            // 重置isNeedFinish，不需要再关闭了
            prefs.edit().putBoolean("isNeedFinish", false).apply();
        }
    }

    private void startPay(int payType){
        if(payType == payTypeWeixin){
            // A fresh buffer is required because buildWxSign and prepareWxPay append to signLog,
            // which would otherwise be null.
            signLog = new StringBuffer();
            // Each branch sends the amount selected at confirm time, and the reply's tag selects
            // the follow-up in onComplete.
            paymentManager.weixinPay(getSelectedAmount(), new WeakReference<HttpDataManager.HttpCallback>(this));
        }else if(payType == payTypeAlipay){
            paymentManager.aliPay(getSelectedAmount(), new WeakReference<HttpDataManager.HttpCallback>(this));
        }else if(payType == payTypeUnionpay){
            paymentManager.unionPay(getSelectedAmount(), new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Builds the custom-amount dialog in code, prefilled with the last custom value, and validates
     * it before storing it in the state.
     */
    private void showInputDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        b.setTitle(this.getString(R.string.please_input_deposit_amount));

        LinearLayout layoutView = new LinearLayout(this);
        layoutView.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.size_8), 0, (int) getResources().getDimension(R.dimen.size_8), 0);
        layoutParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.size_10),
                getResources().getDimensionPixelOffset(R.dimen.size_20),
                getResources().getDimensionPixelOffset(R.dimen.size_10),0);

        amountInput = new EditText(this);
        amountInput.setSingleLine();
        InputFilter[] FilterArray = new InputFilter[1];
        // Limits the entry to seven characters, for example "99999.9".
        FilterArray[0] = new InputFilter.LengthFilter(7);
        amountInput.setFilters(FilterArray);
        amountInput.setInputType(EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
        layoutView.addView(amountInput, layoutParams);
        amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        amountInput.setBackgroundColor(getResources().getColor(R.color.lgray));

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps at most one digit after the point: for "12.34", indexOf gives 2, so the
                // text is cut to length 4, giving "12.3". setText calls this watcher again, but
                // the shortened text passes the check, so the recursion stops.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 2);
                        amountInput.setText(s);
                        amountInput.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0.", with the cursor placed after it at position 2.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0"+s;
                    amountInput.setText(s);
                    amountInput.setSelection(2);
                }

                // A leading zero not followed by a point is cut back to that zero: "05" becomes
                // "0", while "0.5" is kept.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        amountInput.setText(s.subSequence(0, 1));
                        amountInput.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Prefills the field with the earlier custom amount, which is empty on a fresh start.
        if (getPayState().mInputAmount != null) {
            amountInput.setText(getPayState().mInputAmount);
        }

        b.setView(layoutView);
        // AlertDialog closes on any button press, so an early return after a toast closes the
        // dialog without changing the stored selection.
        b.setPositiveButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(TextUtils.isEmpty(amountInput.getText().toString().trim())){
                    showToast("\u8f93\u5165\u5fae\u5e01\u6570\u91cf\u4e0d\u80fd\u4e3a\u7a7a");
                    return;
                }
                // NumberUtils.parseFloat turns the trimmed text into a number for the upper-bound
                // check.
                if(NumberUtils.parseFloat(amountInput.getText().toString().trim())> 10000000){
                    showToast("\u8d85\u8fc7\u6700\u5927\u53ef\u4ee5\u5145\u503c\u6570\u91cf");
                    return;
                }
                hideKeyboard();
                // Besides hideKeyboard, the keyboard is also hidden explicitly through the field's
                // own window token.
                InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(amountInput.getWindowToken(), 0);
                if (inputDialog != null) {
                    inputDialog.dismiss();
                }
                // Stores the untrimmed text and moves the selection to the custom cell at index
                // amounts.size().
                getPayState().mInputAmount = amountInput.getText().toString();
                getPayState().mCurrentSelectIndex = amounts.size();
                if(inputDialog != null){
                    inputDialog = null;
                }
                amountAdapter.notifyDataSetChanged();
            }
        });

        b.setNegativeButton("", new DialogInterface.OnClickListener() {
            // Cancelling only hides the keyboard and closes the dialog; mInputAmount and the
            // selected index stay as they were.
            public void onClick(DialogInterface dialog, int whichButton) {
                hideKeyboard();
                InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(amountInput.getWindowToken(), 0);
                dialog.cancel();
                if(inputDialog != null){
                    inputDialog = null;
                }
                if(getPayState().mInputAmount != null && !TextUtils.isEmpty(getPayState().mInputAmount)){
                }
            }
        });

        inputDialog = b.create();
        // The keyboard is requested only once the dialog is showing, when the field is attached to
        // a window.
        inputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                showKeyboard(amountInput);
            }
        });
        inputDialog.show();
    }


    /**
     * 微信支付部分开始
     */
    private String generateNonceStr() {
        // Base64 of the decimal text of a random number from 0 to 9999; for 42 the bytes of "42"
        // are encoded.
        return Base64Util.encode(
                String.valueOf(new Random().nextInt(10000)).getBytes());
    }

    private long getTimestamp() {
        // Converts milliseconds to whole seconds.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 生成签名
     */
    private String buildWxSign(List<NameValuePair> params) {
        // Joins name=value& in the list's order without URL encoding, appends key= and the API key
        // from AppSession, and returns the uppercase MD5 hex. Because the order is kept as given,
        // callers must pass parameters already sorted by name, as prepareWxPay does. Example:
        // "appid=A&noncestr=N&...&timestamp=T&key=K". The string is also appended to signLog,
        // which must not be null.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");

        // HINT 注意这个appkey要放在末尾参与签名，不需要通过参数发送到后台

        sb.append(AppSession.getInstance().getPayKey().getWx_pay_api_key());

        this.signLog.append("sign str\n" + sb.toString() + "\n\n");
        String appSign = Md5Util.hexDigest(sb.toString().getBytes()).toUpperCase();
        com.wn.wnbase.application.AppLog.d("orion", appSign);
        return appSign;
    }

    private void prepareWxPay(String prepayId) {
        // The sign must be computed last, because it covers all the fields set before it.
        PayReq req = getPayReq();
        // 以下为客户端需要填充的部分
        if (WNBaseApplication.getInstance().isTestMode()) {
            req.appId = ""; // 测试用appId
            req.partnerId = ""; // 商户号
        } else {
            req.appId = "";
            req.partnerId = "";
        }

        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = generateNonceStr();
        req.timeStamp = String.valueOf(getTimestamp());
                // The parameters are added in ascending name order (appid, noncestr, package,
                // partnerid, prepayid, timestamp), which buildWxSign relies on.
                List<NameValuePair> signParams = new LinkedList<>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

        // The six signed values are the same ones sent in the request, so changing any field after
        // this line would invalidate the sign.
        req.sign = buildWxSign(signParams);
        signLog.append("prepay_id\n"+prepayId+"\n\n");
        signLog.append("sign\n" + req.sign + "\n\n");
        com.wn.wnbase.application.AppLog.d("orion", signParams.toString());
    }

    private void sendWxRequest() {
        if (WNBaseApplication.getInstance().isTestMode()) {
            wxApi.registerApp("");
        } else {
            wxApi.registerApp("");
        }
        // mPayReq is null unless getPayReq ran first, which prepareWxPay guarantees when it is
        // called just before this.
        wxApi.sendReq(mPayReq);
    }

    @Override
    public void onStart2(String tag) {
        Log.d(TAG, "didStartRequest " + tag);
        // Shows the loading state for the whole time the order request is in flight.
        paymentStateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String tag, Boolean success, String errorMsg, Object result) {
        // The loading state is cleared before any branch so a failed reply does not leave the
        // overlay up.
        paymentStateView.setState(StateView.State.STATE_NULL);
        Log.d(TAG, "didFinish " + tag + result);
        // errorMsg comes straight from the request layer and is shown as is.
        if (!success) {
            showToast(errorMsg);
        } else {
            // The tag is matched case-insensitively. The trade ID is saved in both AppSession and
            // the persisted state before launching, because buildAlipayOrder and startUnionPay
            // read it through getPayTradeId.
            if(tag.equalsIgnoreCase("weixin_pay")){
                OrderPayInfo payInfo = (OrderPayInfo)result;
                AppSession.getInstance().lastPayTradeID = payInfo.out_trade_no;
                getPayState().mPayTradeID = payInfo.out_trade_no;
                prepareWxPay(payInfo.prepay_id);
                sendWxRequest();
            }

            if(tag.equalsIgnoreCase("")){
                OrderPayInfo payInfo = (OrderPayInfo)result;
                AppSession.getInstance().lastPayTradeID = payInfo.out_trade_no;
                getPayState().mPayTradeID = payInfo.out_trade_no;
                // The Alipay order is built from the selection current at reply time, not from the
                // value sent with the order request.
                startAlipay(getSelectedAmount());
            }
            
            if(tag.equalsIgnoreCase("union_pay")){
                OrderPayInfo payInfo = (OrderPayInfo)result;
                AppSession.getInstance().lastPayTradeID = payInfo.out_trade_no;
                getPayState().mPayTradeID = payInfo.out_trade_no;
                startUnionPay();
            }
        }
    }

    @Override
    public void onError(String tag, int errorCode) {
        Log.d(TAG, "didFailRequest " + tag + " code = " + errorCode);
        paymentStateView.setState(StateView.State.STATE_NULL);
        showToast(DepositActivity.this.getString(R.string.server_error) + ", code:" + errorCode);
    }

    /**
     * Count is amounts.size() + 1, six cells, and the last one stands for the custom amount.
     */
    private class AmountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return amounts.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // For the custom cell this returns mInputAmount, which may be empty; bindAmount
            // handles that case.
            return position < amounts.size() ?amounts.get(position)  : getPayState().mInputAmount;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String amount = (String)getItem(position);

            AmountViewHolder viewHolder;
            if(convertView == null) {
                convertView = DepositActivity.this.getLayoutInflater().inflate(R.layout.deposit_fix_amount_item, null);
                viewHolder = new AmountViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AmountViewHolder) convertView.getTag();
            }

            viewHolder.bindAmount(amount,position);
            return convertView;
        }
    }

    /**
     * Reads the "pay_result" extra, which success, fail and cancel map to a message, and shows it
     * in a dialog. A null Intent or an empty result shows nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data == null){
            return;
        }

        String result = data.getExtras().getString("pay_result");
        if(!TextUtils.isEmpty(result)){
            String msg = "";
            if( result.equalsIgnoreCase("success") ) {
                msg = "";
            }
            else if(result.equalsIgnoreCase("fail")) {
                msg = "";
            }
            else if(result.equalsIgnoreCase("cancel")) {
                msg = "\u7528\u6237\u53d6\u6d88\u4e86\u652f\u4ed8";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage(msg);
            builder.setInverseBackgroundForced(true);
            builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only a successful result closes the screen with 100; the other results just
                    // close the dialog.
                    if( result.equalsIgnoreCase("success") ) {
                        setResult(100);
                        finish();
                    }
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    public void startUnionPay() {
        // The trade ID saved in onComplete is passed to the UnionPay helper, which returns a
        // status code.
        int ret = UnionPayHelper.startPay(this,null,null,getPayTradeId(),"");
        // -1 与 2 表示需要安装或更新银联支付控件
        if( ret == -1 || ret == 2 ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage("\u5b8c\u6210\u8d2d\u4e70\u9700\u8981\u5b89\u88c5\u94f6\u8054\u652f\u4ed8\u63a7\u4ef6\uff0c\u662f\u5426\u5b89\u88c5\uff1f");
            // In this dialog the negative button installs the plugin and the positive button only
            // closes it.
            builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UnionPayHelper.installPlugin(DepositActivity.this);
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }


    public void startAlipay(String selectedAmount) {
        // The body is the selected amount and the price is 0.1 times it, computed in double here
        // (for "300" the format argument is 30.0). The result is trimmed before it goes into
        // total_fee.
        String orderInfo = buildAlipayOrder("","" + selectedAmount + "",String.format("", NumberUtils.parseFloat(selectedAmount)*0.1 ).trim());

        // The exact string from buildAlipayOrder is signed, so nothing may be added to orderInfo
        // between here and building infoToPay.
        String sign = signOrder(orderInfo);

        try {
            // The Base64 signature contains characters such as + and /, which must be URL-encoded;
            // UTF-8 is always available, so the catch does not run.
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // 完整的符合支付宝参数规范的订单信息
        final String infoToPay = orderInfo + "&sign=\"" + sign + "\"&" + getSignTypeParam();
        // PayTask.pay blocks while the Alipay flow runs, so it is called on a new thread and its
        // result is posted to payHandler as message 1.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(DepositActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(infoToPay);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public void check(View v) {
        // checkAccountIfExist also blocks, so it runs on its own thread; the Boolean it returns is
        // posted as message 2.
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask(DepositActivity.this);
                // 调用查询接口，获取查询结果
                boolean isExist = payTask.checkAccountIfExist();
                Message msg = new Message();
                msg.what = 2;
                msg.obj = isExist;
                payHandler.sendMessage(msg);
            }
        };

        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();
    }


    public String getNotifyUrl() {
        // This address goes into the notify_url field of the Alipay order.
        return "http://mobile.app.example/apiv1/pay/alipaynotify";
    }

    /**
     * Builds key="value" pairs joined by &, in a fixed order, and this exact text is what
     * signOrder signs. out_trade_no comes from the persisted trade ID, so this must run after
     * onComplete has stored it.
     */
    public String buildAlipayOrder(String subject, String body, String price) {

        // 合作者身份ID
        String orderInfo = "partner" + "=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";
        // 分割
        orderInfo += "&";

        // 商户订单号
        orderInfo += "out_trade_no" + "=" + "\"" + getPayTradeId() + "\"";

        // 分割
        orderInfo += "&";

        // 商品名称
        orderInfo += "subject" + "=" + "\"" + subject  + "\"";

        // 分割
        orderInfo += "&";

        // 商品详情
        orderInfo += "body" + "=" + "\"" + body + "\"";

        // 分割
        orderInfo += "&";

        // 商品金额
        orderInfo += "total_fee" + "=" + "\"" + price + "\"";

        // 分割
        orderInfo += "&";

        // 服务器异步通知页面路径
        orderInfo += "notify_url" + "=" + "\"" + getNotifyUrl() + "\"";

        // 分割
        orderInfo += "&";

        // 接口名称， 固定值
        orderInfo += "service" + "=\"mobile.securitypay.pay\"";

        // 分割
        orderInfo += "&";

        // 支付类型， 固定值
        orderInfo += "payment_type" + "=\"1\"";

        // 分割
        orderInfo += "&";

        // 参数编码， 固定值
        orderInfo += "_input_charset" + "=\"utf-8\"";

        // 分割
        orderInfo += "&";

        // 设置未付款交易的超时时间为30分钟
        orderInfo += "it_b_pay" + "=\"30m\"";

        return orderInfo;
    }

    public String getPayTradeId(){
        // Null until an order reply has been handled, or after a fresh start without one.
        return getPayState().mPayTradeID;
    }

    public String signOrder(String content) {
        // RSA-signs the content with the private key held by AppSession.
        return RsaSigner.sign(content, AppSession.getInstance().getPayKey().getAlipay_rsa_private());
    }

    public String getSignTypeParam(){
        // Appended after the signature, so it is not part of the signed content.
        return "sign_type=\"RSA\"";
    }
    
    /**
     * Caches the cell's four child views so getView does not look them up on every bind.
     */
    private class AmountViewHolder{
        private TextView moneyLabel;
        private TextView amountLabel;
        private RelativeLayout containerView;
        private ImageView backgroundImage;

        public AmountViewHolder(View view){
            amountLabel = (TextView)view.findViewById(R.id.amount_label);
            containerView = (RelativeLayout)view.findViewById(R.id.container_view);
            moneyLabel = (TextView)view.findViewById(R.id.money_amount_label);
            backgroundImage = (ImageView)view.findViewById(R.id.gold_background_img);
        }

        public void bindAmount(String amount,int index){
            // Only the cell whose position equals the selected index gets the blue rounded
            // outline; all others get a white background.
            if(getPayState().mCurrentSelectIndex == index){
                ViewUtils.setBackground(backgroundImage,DepositActivity.this.getResources().getDrawable(R.drawable.blue_stroke_with_round_corner));
            }else{
                ViewUtils.setBackground(backgroundImage,DepositActivity.this.getResources().getDrawable(R.color.White));
            }

            // A custom cell without an amount shows "-". Otherwise the money label is formatted
            // from 0.1 times the amount, so "500" gives 50.0.
            if(index >= amounts.size() && TextUtils.isEmpty(getPayState().mInputAmount)){
                moneyLabel.setText("-");
                amountLabel.setText("");
            }else {
                String moneyText = String.format("", 0.1f * NumberUtils.parseFloat(amount));
                moneyLabel.setText(moneyText);
                amountLabel.setText(amount + "");
            }
        }
    }

}
