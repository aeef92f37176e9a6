/*
 * Lets the user rate a trade with one to five stars and write a comment, then sends both through
 * TradeManager.addSeckillComment with this activity as the callback. Tapping a star toggle checks
 * every star up to it, and a text watcher rewrites the remaining-characters hint as the user
 * types. The request's start, completion and error callbacks drive the StateView loading overlay
 * and report the outcome. On server success a dialog confirms it; closing the dialog sets
 * RESULT_OK, posts a DataChange event on the application bus and finishes. The trade is identified
 * by the "trade_no" intent extra.
 */
package com.wn.wnbase.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TradeManager;

import customer.account.StatusResponse;
import com.wn.customer.R;
import customer.state.StateView;
import customer.tagged.DataChange;

import java.lang.ref.WeakReference;

public class SeckillCommentCreateActivity extends BaseActivity implements
        HttpDataManager.HttpCallback {

    /**
     * Five toggles, where array index i is star i+1. initViews fills the array, and the count and
     * rating helpers read it.
     */
    private ToggleButton[] starButtons;
    private EditText contentInput;
    private Button publishButton;
    private TextView maxCharsHintView;
    private StateView stateView;

    /**
     * Read from the "trade_no" extra and passed unchanged to addSeckillComment. It is null if the
     * extra is absent.
     */
    private String tradeNo;

    private TradeManager commentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_trade_comment_form);
        initActionBar();
        setTitle(getString(R.string.write_trade_comment));

        Intent intent = getIntent();
        // Without an intent there is no trade to comment on, so the activity returns
        // RESULT_CANCELED with result=false before any view is set up.
        if (intent == null) {
            Intent i = new Intent();
            i.putExtra("result", false);
            setResult(RESULT_CANCELED, i);
            finish();
            return;
        }
        tradeNo = intent.getStringExtra("trade_no");

        commentManager = new TradeManager(this
                .getLifecycleTracker());
        initViews();
    }

    /**
     * setStarRating always leaves a checked prefix, so after any tap this equals the tapped index
     * plus one. For example, tapping the third star (index 2) gives 3.
     */
    private int getCheckedStarCount() {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            ToggleButton button = starButtons[i];
            if (button.isChecked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets every button's state explicitly: indices 0..no are checked and the rest unchecked. A
     * toggle's own click flip is overwritten, so tapping an already lit star keeps it lit rather
     * than clearing it.
     */
    private void setStarRating(int no) {
        for (int i = 0; i < 5; i++) {
            ToggleButton button = starButtons[i];
            if (i <= no)
                button.setChecked(true);
            else
                button.setChecked(false);
        }
    }


    private void initViews() {
        starButtons = new ToggleButton[5];
        starButtons[0] = (ToggleButton) findViewById(R.id.start_button_1);
        starButtons[1] = (ToggleButton) findViewById(R.id.start_button_2);
        starButtons[2] = (ToggleButton) findViewById(R.id.start_button_3);
        starButtons[3] = (ToggleButton) findViewById(R.id.start_button_4);
        starButtons[4] = (ToggleButton) findViewById(R.id.start_button_5);

        for (int i = 0; i < 5; i++) {
            final ToggleButton button = starButtons[i];
            // The index is stored as the tag so the shared click logic knows which star was
            // tapped.
            button.setTag(new Integer(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = (Integer) (button.getTag());
                    setStarRating(position.intValue());
                }
            });
        }

        contentInput = (EditText) findViewById(R.id.comment_content);
        maxCharsHintView = (TextView) findViewById(R.id.trade_Comment_max_chars_hint);
        String tip = getString(R.string.trade_comment_max_chars_hint);

        // The 300 limit only feeds the hint text. This class does not cap the input's length
        // itself.
        int max_count = 300;
        tip = tip.replace("{MAX_COUNT}", "" + max_count);
        setMaxCharsHint(tip);

        publishButton = (Button) findViewById(R.id.publish_comment_button);

        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int max_count = 300;
                // The remaining count is 300 minus the current length. For example, 120 typed
                // characters give 180.
                int remain = max_count - s.length();

                String tip = getString(R.string.trade_comment_max_chars_hint);
                // The same {MAX_COUNT} placeholder is reused here, but it is filled with the
                // remaining count rather than the maximum.
                tip = tip.replace("{MAX_COUNT}", "" + remain);
                setMaxCharsHint(tip);
            }
        });
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = contentInput.length();


                int star_count = getCheckedStarCount();
                // A rating is required before sending. The text may be empty.
                if (star_count == 0) {
                    String title = getString(R.string.star_validate);
                    String err = getString(R.string.please_select_star);
                    showAlert(title, err);
                } else {

                    // The star count is read again at send time. The callback is held weakly, so
                    // the pending request does not keep the activity reachable.
                    commentManager.addSeckillComment(tradeNo,getCheckedStarCount(),contentInput.getText().toString(),
                            new WeakReference<HttpDataManager.HttpCallback>(SeckillCommentCreateActivity.this));
                }
            }
        });

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.container_view);
        // The StateView is attached to the root container and shows the loading overlay between
        // onStart2 and the completion callbacks.
        stateView = new StateView(this, rootLayout);
    }

    // Highlights the text between the first two spaces of the hint (the remaining count).
    private void setMaxCharsHint(String hint) {
        Spannable spannable = new SpannableString(hint);
        int start = hint.indexOf(" ");
        // The span runs from just after the first space up to, but not including, the second
        // space. For the hint "a 180 b", start is 1 and end is 5, so characters 2..4 ("180") are
        // colored.
        int end = hint.indexOf(" ", start + 1);

        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#1188BA")),
                start + 1, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        maxCharsHintView.setText(spannable);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart2(String tag) {
        // Called when the request starts. The overlay stays until onComplete or onError clears it.
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String requestName, Boolean result, String error, Object data) {
        // The overlay is cleared before any branching, so every outcome removes it.
        stateView.setState(StateView.State.STATE_NULL);
        TradeManager manager = commentManager;
        if (requestName.equalsIgnoreCase("add_seckill_comment")) {

            // A transport-level failure shows the server's error text when there is one, otherwise
            // the generic failure message for a longer duration.
            if (!result) {
                if (error != null)
                    showToast(error);
                else {
                    String message = getString(R.string.send_seckill_comment_failure);
                    showToastWithDuration(message, Toast.LENGTH_LONG);
                }
            } else {
                StatusResponse res = (StatusResponse) data;
                // Even with result true, the response code must be "success". Any other code shows
                // the failure message with the server's error_message appended.
                if (res.getCode().equalsIgnoreCase("success")) {
                    showSuccessDialog();
                } else {
                    String message = getString(R.string.send_seckill_comment_failure) + res.getError_message();
                    showToastWithDuration(message, Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Builds a titleless dialog from a confirmation layout, hides its negative button and relabels
     * the positive one. That positive button is the only path in this class that sets RESULT_OK
     * and finishes after a successful send.
     */
    public void showSuccessDialog() {
        final Dialog mDialog = new Dialog(this);
        mDialog.getWindow();
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.register_coupon_confirm_layout);
        mDialog.setTitle("");
        mDialog.show();
        TextView titleView = (TextView) mDialog.findViewById(R.id.text_title);
        titleView.setText("成功");
        TextView text = (TextView) mDialog.findViewById(R.id.text);
        text.setText("你的评论已成功提交");
        TextView negativeButton = (TextView) mDialog.findViewById(R.id.button1);
        negativeButton.setVisibility(View.GONE);
        TextView positiveButton = (TextView) mDialog.findViewById(R.id.button2);
        positiveButton.setText("确定");
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("result", true);
                setResult(RESULT_OK, intent);

                // SeckillCommentListActivity subscribes for DataChange events of type 12 and marks
                // its list for a reload on its next resume.
                WNBaseApplication.getBus().post(new DataChange(12,2));

                finish();
            }
        });
        mDialog.show();
    }

    @Override
    public void onError(String requestName, int errorCode) {
        // Network errors only log, clear the overlay and show server_error with the numeric code.
        // The form stays open so the user can retry.
        Log.d("SeckillCommentCreateActivity", "didFailRequest " + requestName + " code = " + errorCode);
        stateView.setState(StateView.State.STATE_NULL);
        String err = getString(R.string.server_error);
        String error = err + ", code:" + errorCode;
        showToast(error);
    }

}
