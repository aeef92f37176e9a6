/*
 * Receives WeChat SDK callbacks after a payment and shows the outcome in a dialog. onCreate builds
 * the IWXAPI with an app id chosen by test mode and passes it the launching intent; onNewIntent
 * does the same for any later intent. Pressing confirm stores "isNeedFinish" in the default
 * SharedPreferences, true only after a successful payment, and then finishes the activity.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wn.wnbase.application.WNBaseApplication;

import com.wn.customer.R;

public class BaseWXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {


    /**
     * Created in onCreate; onNewIntent depends on it already existing.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);

        if (WNBaseApplication.getInstance().isTestMode()) {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID_TEST");
        } else {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        }

        // handleIntent dispatches the SDK result to onReq or onResp on this activity.
        api.handleIntent(getIntent(), this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent instead of the one that launched the
        // activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("MicroMsg.SDKSample.WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);

        // 5: response to a WeChat pay request
        if (resp.getType() == 5) {
        	// errCode 0 means success; any other code is a failure, and errStr is appended unless
        	// it is null or the literal text "null".
        	if(resp.errCode != 0){
        		if(resp.errStr != null && !resp.errStr.equals("null")){
            		showPayResultDialog(false, "微信支付失败, " + resp.errStr);
        		}else{
        			showPayResultDialog(false, "微信支付失败");
        		}
        	}else{
        		showPayResultDialog(true, "微信支付成功");
        	}
        }
    }
    
    private void showPayResultDialog(boolean isNeedFinish, String msg){
    	// A final copy is needed so the anonymous click listener can read the flag.
    	final boolean isNeedFinishInner = isNeedFinish;
                    final Dialog dialog = new Dialog(BaseWXPayEntryActivity.this);
                    dialog.getWindow();
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.register_coupon_confirm_layout);
                    dialog.setTitle("");
                    dialog.show();

                    TextView titleTextView = (TextView) dialog.findViewById(R.id.text_title);
                    titleTextView.setText("微信支付");
                    
                    TextView messageTextView = 
                                (TextView) dialog.findViewById(R.id.text);
                    messageTextView.setText(msg);

                    TextView cancelTextView = 
                                (TextView) dialog.findViewById(R.id.button1);
                    // Only the confirm button is shown, so the dialog offers a single action.
                    cancelTextView.setVisibility(View.GONE);
                    
                    TextView doneTextView = 
                                (TextView) dialog.findViewById(R.id.button2);
                    doneTextView.setText(getString(R.string.confirm));
                    doneTextView.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseWXPayEntryActivity.this);
                        	SharedPreferences.Editor editor = prefs.edit();
                        	// apply writes asynchronously; the activity finishes right after,
                        	// whatever the payment result was.
                        	editor.putBoolean("isNeedFinish", isNeedFinishInner);
                        	editor.apply();
                        	dialog.dismiss();
                        	BaseWXPayEntryActivity.this.finish();
                        }
                    });

                    dialog.show();
    }
}
