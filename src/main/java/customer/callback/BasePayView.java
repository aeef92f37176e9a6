package customer.callback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import customer.cx.DrawableCache;
import customer.lang.Strings;
import customer.message.JsonCache;
import customer.message.Marker;
import customer.style.Style;
import customer.timeout.RulesView;
import customer.util.JsonUtils;
import customer.util.ThemeDrawables;
import customer.util.UpLog;
import customer.util.UpPayPostEngine;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page of the payment plugin: a header band above a content area, both filled by the subclass in
 * initHeader and initLayout. Requests go to the payment server through requester; a reply reaches
 * parseParams on the main thread, a failure handleError with its code.
 */
public abstract class BasePayView extends LinearLayout implements RulesView.RulesListener {
    /** Error codes passed to handleError. */
    public static final int ERROR_SYSTEM = 2;
    public static final int ERROR_NETWORK = 4;
    public static final int ERROR_TIMEOUT = 8;
    /** Page states passed to setPageState. */
    public static final int PAGE_RESULT = 8;
    public static final int PAGE_EXIT = 16;

    /**
     * What this payment knows so far: the pay configuration handed in with the request and the
     * fields of the server's result.
     */
    public static final class PayState {
        public JSONObject payConfig;
        public String pageTitle;
        public String dynamicKey;
        public JSONArray result;
        public String openUpgradeFlag;
        public String temporaryPayFlag;
        public String temporaryPayInfo;
        public String frontUrl;
        public String frontRequest;
        public String title;
        public String succInfo;
    }

    /**
     * Message and loading dialogs; at most one shows at a time.
     */
    public final class PayDialog {
        private android.app.Dialog current;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;

        /**
         * Listeners for the buttons of the next show; null only closes the dialog.
         */
        public void setListeners(View.OnClickListener positive, View.OnClickListener negative) {
            positiveListener = positive;
            negativeListener = negative;
        }

        public void show(String title, String message, String button) {
            dismiss();
            final View.OnClickListener positive = positiveListener;
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false);
            builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (positive != null) {
                        positive.onClick(BasePayView.this);
                    } else {
                        dismiss();
                    }
                }
            });
            if (negativeListener != null) {
                final View.OnClickListener negative = negativeListener;
                builder.setNegativeButton(Strings.current.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        negative.onClick(BasePayView.this);
                    }
                });
            }
            positiveListener = null;
            negativeListener = null;
            current = builder.show();
        }

        public void showLoading(String text) {
            dismiss();
            ProgressDialog progress = new ProgressDialog(context);
            progress.setMessage(text);
            progress.setCancelable(false);
            progress.show();
            current = progress;
        }

        public boolean isShowing() {
            return current != null && current.isShowing();
        }

        public void dismiss() {
            if (current != null) {
                current.dismiss();
                current = null;
            }
        }
    }

    /**
     * Sends commands to the payment server on a worker thread. The body is JSON members without
     * braces ("csn":"A1"), or a plain value that is sent as a string.
     */
    public final class Requester {
        private final UpPayPostEngine engine;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private String lastCommand;
        private String lastBody;
        private int lastAttempts;
        private volatile boolean busy;

        Requester(Context context) {
            engine = new UpPayPostEngine(context);
        }

        public void send(String command, String body) {
            sendWithRetry(command, body, 1);
        }

        /**
         * Tries up to attempts times until the server answers.
         */
        public void sendWithRetry(String command, String body, final int attempts) {
            lastCommand = command;
            lastBody = body;
            lastAttempts = attempts;
            final String message = "{\"cmd\":" + JSONObject.quote(command) + ",\"params\":"
                    + (body != null && body.contains("\":") ? "{" + body + "}" : JSONObject.quote(body)) + "}";
            busy = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String response = null;
                    for (int attempt = 0; attempt < attempts && response == null; attempt++) {
                        response = engine.process(message);
                    }
                    final String reply = response;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            busy = false;
                            onReply(reply);
                        }
                    });
                }
            }).start();
        }

        /**
         * Sends the last command again.
         */
        void resend() {
            if (lastCommand != null) {
                sendWithRetry(lastCommand, lastBody, lastAttempts);
            }
        }

        boolean isBusy() {
            return busy;
        }

        public String getLanguage() {
            return Locale.getDefault().toString();
        }
    }

    public final Context context;
    protected final PayState payState = new PayState();
    protected final DrawableCache imageLoader;
    public final PayDialog dialog = new PayDialog();
    protected final Requester requester;
    protected RelativeLayout headerView;
    protected RelativeLayout contentView;
    protected int viewType;

    public BasePayView(Context context) {
        this(context, null);
    }

    /**
     * The request carries the pay configuration under "pay_config"; its "title" is the page title.
     */
    public BasePayView(Context context, Marker request) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
        imageLoader = DrawableCache.getInstance(context);
        requester = new Requester(context);
        if (request instanceof JsonCache) {
            payState.payConfig = ((JsonCache) request).getJsonObject("pay_config");
            payState.pageTitle = JsonUtils.getString(payState.payConfig, "title");
        }
    }

    /**
     * Builds the header and content areas, then lets the subclass fill them.
     */
    public final void initViews() {
        removeAllViews();
        headerView = new RelativeLayout(context);
        headerView.setId(headerView.hashCode());
        addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentView = new RelativeLayout(context);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentParams.topMargin = Style.padding;
        addView(contentView, contentParams);
        initHeader();
        initLayout();
    }

    protected abstract void initHeader();

    protected abstract void initLayout();

    /**
     * Handles a successful reply of the server.
     */
    public abstract void parseParams(JSONObject result);

    /**
     * Codes that end the payment are shown with showTimeout; the rest as an error dialog.
     */
    public void handleError(int code) {
        if (isHandled(code)) {
            showTimeout(getErrorMessage(code), true);
        } else {
            showErrorCode(code);
        }
    }

    private void onReply(String reply) {
        if (reply == null) {
            handleError(ERROR_NETWORK);
            return;
        }
        try {
            parseParams(new JSONObject(reply));
        } catch (JSONException e) {
            UpLog.error("uppay", "bad reply: " + reply);
            handleError(ERROR_SYSTEM);
        }
    }

    /**
     * True for the codes handled the same way on every page: the timeout ends the payment.
     */
    protected final boolean isHandled(int code) {
        return code == ERROR_TIMEOUT;
    }

    protected final String getErrorMessage(int code) {
        switch (code) {
            case ERROR_NETWORK:
                return "网络错误，请重试。";
            case ERROR_TIMEOUT:
                return "由于您长时间未操作,请退出重试。";
            default:
                return "系统错误，请重试。";
        }
    }

    public final void showError(String message) {
        dialog.show(Strings.current.dialogTitle, message, Strings.current.dialogButton);
    }

    public final void showErrorCode(int code) {
        showError(getErrorMessage(code));
    }

    /**
     * Shows the message; with exit set, closing it leaves the page.
     */
    public final void showTimeout(String message, boolean exit) {
        if (exit) {
            dialog.setListeners(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    setPageState(PAGE_EXIT);
                }
            }, null);
        }
        dialog.show(Strings.current.dialogTitle, message, Strings.current.dialogButton);
    }

    public final void showInfo(String title, String message) {
        dialog.show(title, message, Strings.current.dialogButton);
    }

    /**
     * Clears the result fields of the last payment.
     */
    protected final void resetResult() {
        payState.result = null;
        payState.openUpgradeFlag = null;
        payState.temporaryPayFlag = null;
        payState.temporaryPayInfo = null;
        payState.frontUrl = null;
        payState.frontRequest = null;
        payState.title = null;
        payState.succInfo = null;
    }

    /**
     * PAGE_RESULT shows the result title and message; PAGE_EXIT closes the hosting activity.
     */
    protected final void setPageState(int state) {
        if (state == PAGE_RESULT) {
            showInfo(payState.title, payState.succInfo);
        } else if (state == PAGE_EXIT && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    protected final ColorStateList getTextColor() {
        return ThemeDrawables.createColorStateListWithStates(Style.buttonTextColor, Style.buttonTextPressedColor,
                Style.buttonTextPressedColor, Style.buttonTextDisabledColor);
    }

    /**
     * True while a dialog shows or a request is on its way.
     */
    public final boolean isBusy() {
        return dialog.isShowing() || requester.isBusy();
    }

    /**
     * Sends the last request again.
     */
    public final void reload() {
        requester.resend();
    }

    protected void onResume() {
    }

    public void onPause() {
        dialog.dismiss();
    }

    /** Hooks for the input form of the page. */
    public void onRuleChanged(RulesView.RuleItem item) {
    }

    public void onTextChanged(String text) {
    }

    public void setConfirmEnabled(boolean modified) {
    }

    @Override
    public void onValueChanged(String key, String value) {
    }

    @Override
    public final void onRuleItemChanged(RulesView.RuleItem item) {
        onRuleChanged(item);
    }

    @Override
    public final void onInputStateChanged(boolean modified) {
        setConfirmEnabled(modified);
    }

    @Override
    public final void onRuleChanged(String rule) {
        onTextChanged(rule);
    }
}
