/*
 * Form for rating a trade with one to five stars and writing a text comment, then sending it
 * through TradeManager.addComment. onCreate reads the entity and trade ids from the intent, then
 * initViews wires the stars, the remaining-characters hint and the publish button. Publishing
 * first checks the comment length and that a star is chosen, and passes this activity as a weakly
 * held HttpCallback. onStart2, onComplete and onError then drive the StateView loading state and
 * report the outcome. A successful reply shows a dialog whose button returns RESULT_OK to the
 * caller, posts a DataChange on the application bus and finishes.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TradeManager;

import customer.account.StatusResponse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.customer.R;
import customer.state.StateView;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;

public class TradeCommentActivity extends BaseActivity implements HttpDataManager.HttpCallback {
    /**
     * Base of the remaining-characters hint: the hint shows 300 minus the current length.
     */
    private final int MAX_COMMENT_COUNT = 300;
    /**
     * Publishing is refused while the comment is shorter than this.
     */
    private final int MIN_COMMENT_COUNT = 16;

    private DisplayImageOptions displayOptions;
    // data

    private int accountId;
    private int entityId;
    private int tradeId;

    // view

    private ToggleButton starButtons[];

    private EditText commentInput;

    private Button publishButton;

    //manager

    private TradeManager commentManager;
    private StateView stateLayout;

    // 用来显示id=trade_Comment_max_chars_hint的TextView中，
    private TextView maxCharsHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_trade_comment_form);

        initActionBar();

        setTitle(getString(R.string.write_trade_comment));

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

        Intent intent = getIntent();
        // Without an intent, reports result=false with RESULT_CANCELED and returns before ids,
        // manager or views are set up.
        if (intent == null) {
            Intent result = new Intent();
            result.putExtra("result", false);
            setResult(RESULT_CANCELED, result);
            finish();

            return;
        }

        // account id
        this.accountId = intent.getIntExtra("account_id", 0);
        // entity id
        this.entityId = intent.getIntExtra("entity_id", 0);
        // bill (trade) id

        this.tradeId = intent.getIntExtra("trade_id", 0);

        commentManager = new TradeManager(getLifecycleTracker());

        initViews();
    }

    /**
     * Because setStarRating always checks a leading run of stars, the count of checked buttons
     * equals the rating.
     */
    private int getStarCount() {
        int result = 0;
        for (int i = 0; i < 5; ++i) {
            ToggleButton button = starButtons[i];
            if (button.isChecked()) {
                ++result;
            }
        }
        return result;
    }

    /**
     * n is the zero-based index of the clicked star; stars 0..n are checked, so clicking the third
     * star (n = 2) gives a count of 3.
     */
    private void setStarRating(int n) {
        for (int i = 0; i < 5; ++i) {
            ToggleButton button = starButtons[i];
            if (i <= n) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }
    }

    private void initViews() {
        // 五颗星评分
        starButtons = new ToggleButton[5];
        starButtons[0] = (ToggleButton)findViewById(R.id.start_button_1);
        starButtons[1] = (ToggleButton)findViewById(R.id.start_button_2);
        starButtons[2] = (ToggleButton)findViewById(R.id.start_button_3);
        starButtons[3] = (ToggleButton)findViewById(R.id.start_button_4);
        starButtons[4] = (ToggleButton)findViewById(R.id.start_button_5);

        for (int i = 0; i < 5; ++i) {
            final ToggleButton button = starButtons[i];
            // The tag stores this star's index so its click handler knows which rating to set.
            button.setTag(new Integer(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle button click event
                    Integer value = (Integer) button.getTag();
                    setStarRating(value);
                }
            });
        }

        // 用户评论
        this.commentInput = (EditText)findViewById(R.id.comment_content);

        // used for show the remaining characters hint

        this.maxCharsHint = (TextView)findViewById(R.id.trade_Comment_max_chars_hint);

        String max_chars_hint = getString(R.string.trade_comment_max_chars_hint);
        // Initial hint shows the full 300 characters available.
        setMaxCharsHint(max_chars_hint.replace("{MAX_COUNT}", "" + MAX_COMMENT_COUNT));

        // 评论按钮
        this.publishButton = (Button) findViewById(R.id.publish_comment_button);

        commentInput.addTextChangedListener(new TextWatcher() {
            // 还可以输入的数字数目
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, 120 typed characters shows 180; past 300 the number shown goes
                // negative.
                int currentCount = s.length();
                int stillCanInputCount = MAX_COMMENT_COUNT - currentCount;

                String max_chars_hint = getString(R.string.trade_comment_max_chars_hint);
                setMaxCharsHint(max_chars_hint.replace("{MAX_COUNT}", "" + stillCanInputCount));
            }
        });

        // 设置评论按钮响应函数
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查数据
                // 评论字数不少于16
                if (commentInput.length() < MIN_COMMENT_COUNT) {
                    String lack_word_string = getString(R.string.trade_comment_lack_words);
                    showToast(lack_word_string);
                    return;
                }
                // 评分不为0
                int star_count = getStarCount();
                if (star_count == 0) {
                    String validate = getString(R.string.star_validate), message = getString(R.string.please_select_star);
                    showAlert(validate, message);
                    return;
                }

                // The callback is wrapped in a WeakReference so the pending request does not
                // strongly hold the activity.
                commentManager.addComment(entityId, tradeId, getStarCount(), commentInput.getText().toString(), new WeakReference<HttpDataManager.HttpCallback>(TradeCommentActivity.this));
            }
        });

        // init state view
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container_view);
        // Overlay on the container that onStart2 and the completion handlers switch between
        // loading and none.
        stateLayout = new StateView(this, container);
    }

    /**
     * Colors the text between the first and second space, expecting the resource string to put the
     * number there; for "left 280 chars", startPos is 4 and endPos 8, so "280" (positions 5 to 8)
     * is colored.
     */
    private void setMaxCharsHint(String content) {
        Spannable spanText = new SpannableString(content);
        int startPos, endPos;

        startPos = content.indexOf(" ");
        endPos = content.indexOf(" ", startPos + 1);

        spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#1188BA")), startPos + 1, endPos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        maxCharsHint.setText(spanText);
    }

    // override lifecycle

    @Override
    public void onStop() {
        super.onStop();
    }

    //Http Data Manager Callback

    @Override
    public void onStart2(String action) {
        // Shows loading while the request is in flight.
        stateLayout.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String action, Boolean aBoolean, String message, Object object) {
        // Loading is cleared first, whatever the action or outcome.
        stateLayout.setState(StateView.State.STATE_NULL);

        // code indicate is http request is success or not

        String code = "";

        TradeManager commentManager = this.commentManager;

        // Only add_comment is handled; other actions just clear the loading state.
        if (action.equalsIgnoreCase("add_comment")) {
            boolean result = aBoolean;
            // false means the request itself failed; otherwise the server's code must equal
            // "success", ignoring case, and any other code appends the server's error message to
            // the toast.
            if (!result) {
                String alertInfo= getString(R.string.send_trade_comment_failure);
                showToastWithDuration(alertInfo, 1);
            } else {
                StatusResponse rsp = (StatusResponse) object;
                code = rsp.getCode();
                if (code.equalsIgnoreCase("success")) {
                    showSuccessDialog();
                } else {
                    String alertInfo= getString(R.string.send_trade_comment_failure);
                    showToastWithDuration(alertInfo + rsp.getError_message(), 1);
                }
            }
        }
    }

    /**
     * Reuses a confirm layout: the first button is hidden and the second acts as OK.
     */
    public void showSuccessDialog() {
        final Dialog dialog = new Dialog(this);
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);

        dialog.setTitle("");
        dialog.show();

        TextView textTitle = (TextView)dialog.findViewById(R.id.text_title);
        textTitle.setText("成功");

        TextView textView = (TextView)dialog.findViewById(R.id.text);
        textView.setText("你的评论已成功提交");

        TextView button1 = (TextView)dialog.findViewById(R.id.button1);
        button1.setVisibility(View.GONE);

        TextView button2 = (TextView)dialog.findViewById(R.id.button2);
        button2.setText("确定");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The result is set before finish so the caller receives result=true with
                // RESULT_OK.
                Intent data = new Intent();
                data.putExtra("result", true);
                setResult(RESULT_OK, data);


                // Announces the change on the application bus so its subscribers can react.
                WNBaseApplication.getBus().post(new DataChange(6, 2));

                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onError(String action, int code) {
        // Logs the failed action and code, clears loading, and shows the code in a toast.
        Log.d("WNTradeCommentActivity", "didFailRequest " + action + " code = " + code);

        stateLayout.setState(StateView.State.STATE_NULL);

        String alertInfo= getString(R.string.server_error);
        showToast(alertInfo + ", code:" + code);
    }
}
