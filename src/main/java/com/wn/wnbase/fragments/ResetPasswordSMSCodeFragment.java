/*
 * Shows the screen where a user types the four-character SMS code sent to their phone during
 * password reset, and sends it to the server for checking. onCreateView builds a styled prompt
 * from string resources and the caller-set phoneNumber, and a text watcher turns on the Done menu
 * item once four characters are typed. Choosing Done checks the input and calls
 * checkVerificationCode, and the reply arrives in onComplete. On success the account response is
 * applied and the host activity moves on to the new-password step. A ResendTimer counts down 60
 * seconds after the view is ready, then makes the receive-SMS line a tap target that requests a
 * new code and restarts the countdown.
 */
package com.wn.wnbase.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.activities.ResetPasswordActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;

import customer.account2.AccountResponse;
import com.wn.customer.R;

import java.lang.ref.WeakReference;

/**
 * Acts as its own HttpCallback for both code requests; each request gets a WeakReference to it, so
 * a pending request does not keep the fragment reachable.
 */
public class ResetPasswordSMSCodeFragment extends BaseFragment implements HttpDataManager.HttpCallback {
    private static final String LOG_TAG = "WNResetPasswordSMSCodeFragment";
    private TextView verificationTitle;
    private EditText smsCodeInput;
    private TextView receiveSmsView;
    private UserAccountManager resetManager;
    private ResendTimer resendTimer;
    private String smsCode;
    private String retrieveText;
    private String promptText;
    private String verificationCodeText;
    private int verificationStart;
    private int verificationEnd;
    private String receiveSmsPrefix;
    private int countdownStart;
    private int countdownEnd;
    private String secondsSuffix;
    /**
     * Must be set by the host before onCreateView runs, since its length is read there; it is also
     * sent with every code request.
     */
    public String phoneNumber;
    private int phoneStart;
    private int phoneLength;
    /**
     * Set once the input reaches four characters; onPrepareOptionsMenu reads it to decide whether
     * Done is shown.
     */
    private boolean codeComplete;

    public ResetPasswordSMSCodeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        resetManager = new UserAccountManager(getManagerContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.page_reset_password_code_input, container, false);
        verificationTitle = (TextView) view.findViewById(R.id.verification_title);
        smsCodeInput = (EditText) view.findViewById(R.id.sms_code_input);
        receiveSmsView = (TextView) view.findViewById(R.id.receive_sms_code);
        smsCodeInput.requestFocus();
        promptText = getString(R.string.phone_verification_prompt);
        verificationCodeText = getString(R.string.search_verification_code);
        receiveSmsPrefix = getString(R.string.receive_sms);
        secondsSuffix = getString(R.string.second);

        // Bounds of the code word inside the prompt, used for colouring it; the prompt resource is
        // expected to contain that word, because indexOf gives -1 otherwise.
        verificationStart = promptText.indexOf(verificationCodeText);
        verificationEnd = verificationStart + verificationCodeText.length();
        // The phone number follows the prompt and one joining space, so its span starts one past
        // the prompt's end; e.g. a 10-character prompt and an 11-digit number give a span from 11
        // to 22.
        phoneStart = promptText.length() + 1;
        phoneLength = phoneNumber.length();
        SpannableStringBuilder verificationBuilder = new SpannableStringBuilder(promptText + " " + phoneNumber);
        verificationBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(
                        R.color.verification_code_color)), verificationStart, verificationEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The number gets three spans over the same range: bold, its own colour and 1.3 times the
        // text size.
        verificationBuilder.setSpan(new StyleSpan(Typeface.BOLD), phoneStart, phoneStart + phoneLength,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        verificationBuilder.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.cellphone_number_color)),
                phoneStart, phoneStart + phoneLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        verificationBuilder.setSpan(new RelativeSizeSpan(1.3f), phoneStart, phoneStart + phoneLength,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        verificationTitle.setText(verificationBuilder);
        smsCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reaching exactly four characters sets the flag; invalidating the menu makes the
                // framework call onPrepareOptionsMenu again, so the Done item appears.
                if (s.length() == 4) {
                    codeComplete = true;
                    baseActivity.supportInvalidateOptionsMenu();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A 60 000 ms countdown ticking each 1 000 ms; it starts here, after the view exists,
        // because each tick writes into receiveSmsView.
        resendTimer = new ResendTimer(60000, 1000);
        resendTimer.start();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on each prepare, so the visibility of Done always
        // follows the current codeComplete value.
        menu.clear();
        getActivity().getMenuInflater().inflate(
                R.menu.menu_done, menu);
        if (codeComplete)
            menu.findItem(R.id.action_done).setVisible(true);
        else
            menu.findItem(R.id.action_done).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            smsCode = smsCodeInput.getText().toString().trim();
            // Input that does not trim to four characters shows an alert and leaves the event
            // unconsumed.
            if (!isCodeValid()) {
                baseActivity.showAlert(getString(R.string.sms_code_check), getString(R.string.sms_code_must_be_6));
                return false;
            } else {
                // The reply is handled in onComplete, which acts on the check_verification_code
                // command.
                resetManager.checkVerificationCode(phoneNumber, smsCodeInput.getText().toString().trim(),
                        new WeakReference<HttpDataManager.HttpCallback>(this));
                return true;

            }
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server to send a new code to the same number and restarts the 60-second countdown
     * on the same timer object.
     */
    private void resendCode() {
        resetManager.fetchSmsCode(phoneNumber, new WeakReference<HttpDataManager.HttpCallback>(this));
        resendTimer.start();
    }

    //check if verification code is valid
    private boolean isCodeValid() {
        // Valid means four characters after trimming; e.g. " 1234 " passes and "123" fails.
        return smsCodeInput.getText() != null && smsCodeInput.getText().toString().trim().length() == 4;
    }

    @Override
    public void onStart2(String command) {
        Log.d(LOG_TAG, "didStartRequest " + command);
    }

    @Override
    public void onComplete(String command, Boolean ok, String message, Object data) {
        Log.d(LOG_TAG, "didFinish " + command + data);
        // Replies that arrive while the fragment is not active are only logged.
        if (isFragmentActive()) {
            if (command.equalsIgnoreCase("check_verification_code")) {
                // A failed request shows the generic failure toast; a completed request whose code
                // is not success appends the server's error message to that toast.
                if (!ok) {
                    baseActivity.showToastWithDuration(getString(R.string.reset_password_failure), Toast.LENGTH_LONG);
                } else {
                    AccountResponse json = (AccountResponse) data;
                    if (json.getCode().equalsIgnoreCase("success")) {
                        // Applies the account data from the reply, then asks the host, which must
                        // be a ResetPasswordActivity for the cast, to show the new-password step.
                        UserAccountManager.applyAccountResponse(json);
                        ((ResetPasswordActivity) baseActivity).showResetPasswordFragment();
                    } else
                        baseActivity.showToastWithDuration(
                                getString(R.string.reset_password_failure) + json.getError_message(),
                                Toast.LENGTH_LONG);
                }
            }
        }
    }

    @Override
    public void onError(String command, int code) {
        Log.d(LOG_TAG, "didFailRequest " + command + " code = " + code);
        // Only while active, dismisses any progress indicator and shows the server error with its
        // numeric code.
        if (isFragmentActive()) {
            baseActivity.dismissProgress();
            showMessage(getString(R.string.server_error) + ", code:" + code);
        }
    }

    /**
     * Inner, non-static class, so its callbacks can reach the fragment's views, strings and
     * resendCode.
     */
    public class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the line switches to the coloured retrieve text and becomes
            // clickable.
            retrieveText = getString(R.string.retrieve_verification_code);
            SpannableStringBuilder textBuilder = new SpannableStringBuilder(retrieveText);
            textBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(
                    R.color.verification_code_color)), 0, retrieveText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            receiveSmsView.setText(textBuilder);
            receiveSmsView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener is removed first, so further taps do nothing until the next
                    // countdown ends and sets it again.
                    v.setOnClickListener(null);
                    resendCode();
                }
            });
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Remaining seconds use integer division, so 59 500 ms shows as 59.
            SpannableStringBuilder textBuilder = new SpannableStringBuilder(receiveSmsPrefix + " "
                    + millisUntilFinished / 1000 + " " + secondsSuffix);
            // The coloured span starts at the space after the prefix and covers three characters;
            // with a 4-character prefix and 59 seconds it colours indices 4 to 6, the space and
            // both digits.
            countdownStart = receiveSmsPrefix.length();
            countdownEnd = countdownStart + 3;
            textBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(
                            R.color.verification_code_color)), countdownStart, countdownEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            receiveSmsView.setText(textBuilder);
        }

    }

    @Override
    public void onDestroyView() {
        // Cancelling stops ticks from writing into views that are being destroyed;
        // onActivityCreated creates a fresh timer if the view is built again.
        if (resendTimer != null) {
            resendTimer.cancel();
            resendTimer = null;
        }
        super.onDestroyView();
    }
}
