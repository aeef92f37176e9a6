/*
 * Scans QR codes with the camera and acts on the JSON in each result. onResume opens the camera
 * once the preview surface exists and creates a CaptureHandler, which calls handleDecode with each
 * decoded result. The "function" field of the JSON picks the action: open a trade detail, register
 * a message, register a trade, use a voucher, or start a gift flow that goes from scanqrcode to
 * claim through PublicWelfareManager. Network results come back through onComplete and onError,
 * keyed by method name. The camera is released in onPause, and the beep player and inactivity
 * timer in onDestroy.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.view.ViewfinderView;
import com.wn.wnbase.activities.order.AccountTradeDetailActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.PublicWelfareManager;
import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.util.FontUtil;

import customer.account.AppSession;
import customer.account.StatusResponse;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import customer.camera.CameraManager;
import customer.catalog.TradeResponse;
import customer.parse.JsonUtils;
import com.wn.customer.R;
import customer.scan.CaptureHandler;
import customer.scan.InactivityTimer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity opens the camera, scans QR codes with a viewfinder and
 * handles the function encoded in the scanned result.
 */
public class CaptureActivity extends BaseActivity implements
        SurfaceHolder.Callback, HttpDataManager.HttpCallback, CaptureHandler.CaptureHost {

    private static final String TAG = "CaptureActivity";

    /**
     * Exists only between initCamera and onPause, so getHandler can return null.
     */
    private CaptureHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * Tracks whether the preview surface exists, so onResume knows whether to open the camera now
     * or wait for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * Reset to null in onResume and passed to CaptureHandler as they are.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * playBeep depends on the ringer mode; vibrate is always set to true in onResume.
     */
    private boolean playBeep;
    private boolean vibrate;

    private TradeManager historyManager;
    /**
     * Set by handleRegisterMessage and read by onComplete and onError for register_coupon, so it
     * must be set before those callbacks arrive.
     */
    private String messageType;

    /**
     * Sends the scanqrcode and claim requests whose results come back through onComplete.
     */
    private PublicWelfareManager tradeManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.zxing_page_capture);

        // init must run before any CameraManager.get call in initCamera or onPause.
        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

        historyManager = new TradeManager(getLifecycleTracker());

        tradeManager = new PublicWelfareManager(getLifecycleTracker());

        initActionBar();

        setTitle(getString(R.string.scan_qr_code));

        // actionBar is only available after initActionBar, so this must come after that call.
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.actionbarmask));

        TextView statusView = (TextView) findViewById(R.id.status_view);
        statusView.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        statusView.setText(getString(R.string.msg_default_status));

        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        if (hasSurface) {

            // The activity was paused but not stopped, so the surface still
            // exists.
            // Therefore surfaceCreated() won't be called, so init the camera
            // here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            // The push-buffers type is needed for camera preview on older Android versions and is
            // ignored on later ones.
            surfaceHolder
                    .setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // In silent or vibrate mode there is no beep, but the phone still vibrates.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The decode handler stops before the camera driver closes, and the handler is cleared so
        // the next initCamera creates a new one.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        // Reports activity to inactivityTimer on each decode, before the result is checked.
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        String resultString = result.getText();
        if (TextUtils.isEmpty(resultString)) {
            Toast.makeText(this, getResources().getString(R.string.scan_failed),
                    Toast.LENGTH_SHORT).show();
        } else {
            handleScanResult(resultString, barcode);
        }
    }

    /**
     * function holds the last parsed "function" value and is cleared at the start of every scan.
     */
    private String function = null;
    private String lastResult = null;

    private void handleScanResult(String resultString, Bitmap barcode) {
            this.function = null;
            this.lastResult = null;

            Log.d(TAG, "Result = " + resultString);
            String functionStr = null;
            JSONObject json = null;
            if (!TextUtils.isEmpty(resultString)) {
                try {
                    // Non-JSON text or a missing "function" leaves functionStr null, so the raw
                    // text is shown; for example, scanning plain "hello" shows a "hello" toast.
                    json = JsonUtils.toJsonObject(resultString);
                    this.function = json.getString("function");
                    functionStr = this.function;
                } catch (Exception e) {
                }
            }

            if (TextUtils.isEmpty(functionStr)) {
                    Toast.makeText(this, resultString, Toast.LENGTH_LONG)
                            .show();
            } else if (!"followEntity".equalsIgnoreCase(functionStr)) {
                // In test mode only spotproduct_scanqrcode is accepted, and only for accounts
                // whose has_owner_entity is 1; every other function shows an error alert. The
                // return skips the normal dispatch below.
                if (WNBaseApplication.getInstance().isTestMode()) {
                    if ((AppSession.getInstance().getAccountInfo().getHas_owner_entity() == 1) && "spotproduct_scanqrcode".equals(functionStr)) {
                        try {
                            String biz_no = json.getString("biz_no");
                            if (!TextUtils.isEmpty(biz_no)) {
                                // Only a WeakReference to this activity is given to the manager
                                // for the callback.
                                this.tradeManager.scanQrCode(biz_no, new WeakReference<HttpDataManager.HttpCallback>(this));
                            } else {
                                showToast("无效的二维码");
                            }
                        } catch (JSONException e) {
                            showToast("无效的二维码");
                        }
                    } else {
                        showAlert("错误", "此账号不支持扫描该种类型二维码");
                    }
                    return;
                }
                // Functions not named here, other than spotproduct_scanqrcode, are ignored.
                if ( "payImmediately".equalsIgnoreCase(functionStr)) {
                    openTradeDetail(json);
                } else if ( "registerMessage".equalsIgnoreCase(functionStr)) {
                    handleRegisterMessage(json);
                } else if ( "registerTrade".equalsIgnoreCase(functionStr)) {
                    startRegisterTrade(json);
                } else if ("scanVoucherQR".equalsIgnoreCase(functionStr)){
                    startUseTicket(json);
                }

                // A separate if, so outside test mode spotproduct_scanqrcode is handled with no
                // has_owner_entity check.
                if ("spotproduct_scanqrcode".equals(functionStr)) {
                    try {
                        String biz_no = json.getString("biz_no");
                        if (!TextUtils.isEmpty(biz_no)) {
                            this.tradeManager.scanQrCode(biz_no, new WeakReference<HttpDataManager.HttpCallback>(this));
                        } else {
                            showToast("无效的二维码");
                        }
                    } catch (JSONException e) {
                        showToast("无效的二维码");
                    }
                }
            }
    }

    /**
     * The code comes from the scanqrcode response; confirming sends claim, whose result arrives in
     * onComplete under "claim". Cancel does nothing.
     */
    private void showReceiveGiftDialog(final String code) {
        AlertDialog.Builder msgDialog = new AlertDialog.Builder(this);
        msgDialog.setTitle("扫码成功");
        msgDialog.setMessage("点击确认领取礼物");
        msgDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CaptureActivity.this.tradeManager.claim(code, new WeakReference<HttpDataManager.HttpCallback>(CaptureActivity.this));
            }
        });
        msgDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        msgDialog.show();
    }

    private void showExchangeSuccessDialog() {
        AlertDialog.Builder msgDialog = new AlertDialog.Builder(this);
        msgDialog.setTitle("扫码成功");
        msgDialog.setMessage("礼物兑换成功");
        msgDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        msgDialog.show();
    }

    /**
     * A missing biz_no shows invalid_biz_no followed by the JSON exception message.
     */
    private void startUseTicket(JSONObject json) {
        try {
            String biz_no = json.getString("biz_no");
            Intent intent = new Intent(this, UseTicketConfirmActivity.class);
            intent.putExtra("biz_no", biz_no);
            startActivity(intent);
        } catch (JSONException e1) {
            String message = getResources().getString(
                    R.string.invalid_biz_no)
                    + ", " + e1.getLocalizedMessage();
            showToastWithDuration(message, Toast.LENGTH_LONG);
        }
    }

    /**
     * Both accountID and name are required; the result of request 2000 is shown in
     * onActivityResult.
     */
    private void startRegisterTrade(JSONObject json) {
        try {
            int accountId = json.getInt("accountID");

            String userName = json.getString("name");
            Intent intent = new Intent(
                    CaptureActivity.this,
                    RegisterTradeActivity.class);
            intent.putExtra("account_id", accountId);
            intent.putExtra("user_name", userName);
            startActivityForResult(intent, 2000);
          } catch (Exception e) {
              Log.e(TAG, e.getLocalizedMessage());
              String message = getResources().getString(
                      R.string.invalid_trade_info)
                      + ", " + e.getLocalizedMessage();
              showToastWithDuration(message, Toast.LENGTH_LONG);
          }

    }

    /**
     * A missing trade_no shows invalid_biz_no with the exception message; order_type and
     * invoke_source are fixed values.
     */
    private void openTradeDetail(JSONObject json) {
        try {
            String tradeNo = json.getString("trade_no");
            Intent intent = new Intent(
                    CaptureActivity.this,
                    AccountTradeDetailActivity.class);
            intent.putExtra("trade_no", tradeNo);
            intent.putExtra(
                    "order_type",
                    3);
            intent.putExtra(
                    "invoke_source",
                    1);
            startActivity(intent);
        } catch (Exception e1) {
            String message = getResources().getString(
                    R.string.invalid_biz_no)
                    + ", " + e1.getLocalizedMessage();
            showToastWithDuration(message, Toast.LENGTH_LONG);
        }
    }

    /**
     * All five fields are required, and any missing one goes to the catch block. The success toast
     * is shown before RegisterCouponActivity starts, not after any request. Message types other
     * than cash and coupon do nothing.
     */
    private void handleRegisterMessage(JSONObject json) {
        try {
            int accountId = json.getInt("accountID");

            String messageType = json.getString("messageType");

            int messageId = json.getInt("orgMessageID");

            String messageFrom = json.getString("messageFrom");

            int entityId = json.getInt("entityID");
            this.messageType = messageType;

            // Messages meant for a different entity than the session's current one are rejected
            // with a toast.
            if (entityId != AppSession.getInstance().getEntity()
                    .getEntity_id()) {
                showToastWithDuration(
                        getResources()
                                .getString(
                                        R.string.not_current_entity_distribute_message),
                        Toast.LENGTH_LONG);
            } else {
                if (this.messageType.equalsIgnoreCase("cash")) {
                    showToastWithDuration(getResources().getString(
                            R.string.register_money_message_success),
                            Toast.LENGTH_LONG);

                    Intent intent = new Intent(
                            CaptureActivity.this,
                            RegisterCouponActivity.class);
                    intent.putExtra("message_id", messageId);
                    intent.putExtra("message_from", messageFrom);
                    intent.putExtra("message_type", messageType);
                    intent.putExtra("entity_id", entityId);
                    intent.putExtra("account_id", accountId);
                    intent.putExtra("user_name", "");
                    startActivity(intent);
                }
                if (this.messageType.equalsIgnoreCase("coupon")) {
                    showToastWithDuration(
                            getResources()
                                    .getString(
                                            R.string.register_discount_message_success),
                            Toast.LENGTH_LONG);

                    Intent intent = new Intent(
                            CaptureActivity.this,
                            RegisterCouponActivity.class);
                    intent.putExtra("message_id", messageId);
                    intent.putExtra("message_from", messageFrom);
                    intent.putExtra("message_type", messageType);
                    intent.putExtra("entity_id", entityId);
                    intent.putExtra("account_id", accountId);
                    intent.putExtra("user_name", "");
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            showToastWithDuration(getResources().getString(
                    R.string.invalid_trade_message),
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * Called through CaptureHost; it returns RESULT_OK with the given intent to whoever started
     * this activity.
     */
    @Override
    public void finishWithResult(Intent intent) {
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 扫描结果为URL时的回调，使用浏览器打开该URL。
     * 
     * @param url
     */
    @Override
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        // This flag clears the browser activity from this task when the task is reset from the
        // launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
    }

    /**
     * If the driver fails to open, the method returns without creating a handler, so no decoding
     * happens until the next resume.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this, decodeFormats,
                    characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for surfaceCreated again.
        hasSurface = false;

    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public Handler getHandler() {
        return captureHandler;
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    private void initBeepSound() {
        // The player is built only once and only when the beep is enabled; if it fails to load, it
        // is released and stays null, so no beep plays.
        if (playBeep && mediaPlayer == null) {
            // Play the beep on the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor can be closed once setDataSource has read from it.
                file.close();
                // The beep plays at a tenth of full volume on both channels.
                mediaPlayer.setVolume(0.1f, 0.1f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Vibration length in milliseconds for each successful decode.
     */
    private static final long VIBRATE_DURATION = 200L;

    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding lets the next start() play the beep from the beginning.
            mediaPlayer.seekTo(0);
        }
    };

    @Override
    public void onStart2(String methodName) {

    }

    @Override
    public void onComplete(String methodName, Boolean bool, String msg,
            Object result) {

        // register_coupon is matched without regard to case. A failed call shows msg; otherwise
        // the response code "success" picks the success or failure toast for the current
        // messageType.
        if (methodName.equalsIgnoreCase("register_coupon")) {
            if (!bool) {
                showToastWithDuration(msg,
                        Toast.LENGTH_SHORT);
            } else {
                StatusResponse sResponse = (StatusResponse) result;

                if (sResponse.getCode().equals("success")) {
                    if (this.messageType.equalsIgnoreCase("cash")) {
                        showToastWithDuration(
                                getResources()
                                        .getString(
                                                R.string.register_money_message_success),
                                Toast.LENGTH_LONG);
                    }
                    else if (this.messageType.equalsIgnoreCase("coupon")) {
                        showToastWithDuration(getResources().getString(
                                R.string.register_discount_message_success),
                                Toast.LENGTH_LONG);
                    }
                }
                else {
                    if (this.messageType.equalsIgnoreCase("cash")) {
                        showToastWithDuration(getResources().getString(
                                R.string.register_money_message_failure),
                                Toast.LENGTH_LONG);
                    }
                    else if (this.messageType.equalsIgnoreCase("coupon")) {
                        showToastWithDuration(
                                getResources()
                                        .getString(
                                                R.string.register_discount_message_failure),
                                Toast.LENGTH_LONG);
                    }
                }
            }

        } else if (methodName.equals("scanqrcode")) {
            if (!bool) {
                showToast(TextUtils.isEmpty(msg) ? "扫码失败" : msg);
            } else {
                TradeResponse response = (TradeResponse) result;
                showReceiveGiftDialog(response.trade_biz_no);
            }
        }

        // A separate if, checked even after one of the branches above has run.
        if (methodName.equals("claim")) {
            if (!bool) {
                showToast(TextUtils.isEmpty(msg) ? "兑换失败" : msg);
            } else {
                showExchangeSuccessDialog();
            }
        }
    }

    @Override
    public void onError(String request, int errorcode) {
        // Only register_coupon errors are reported; errors from scanqrcode and claim are not
        // shown.
        if (request.equalsIgnoreCase("register_coupon")) {
            if (this.messageType.equalsIgnoreCase("cash")) {
                showToastWithDuration(getResources().getString(
                        R.string.register_money_message_failure),
                        Toast.LENGTH_LONG);
            }
            else if (this.messageType.equalsIgnoreCase("coupon")) {
                showToastWithDuration(
                        getResources().getString(
                                R.string.register_discount_message_failure),
                        Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2000:
                if (resultCode == RESULT_OK) {
                    // The RegisterTradeActivity result must carry a "result" string, which is
                    // shown as a long toast.
                    showToastWithDuration(data.getExtras()
                            .getString("result"), Toast.LENGTH_LONG);
                }
                break;
        }
    }

}
