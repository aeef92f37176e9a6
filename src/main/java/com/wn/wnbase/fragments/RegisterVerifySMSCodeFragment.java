/*
 * Shows the phone number a verification SMS was sent to, collects the code, and passes it to the
 * host activity through VerificationCodeListener when the Done menu item is tapped. A 60-second
 * CountDownTimer shows the remaining seconds; when it ends, it swaps the countdown label for the
 * resend button and sets canResend. Resending calls UserAccountManager.registerByPhone with this
 * fragment as a weakly referenced HttpCallback. A successful response clears canResend again,
 * while failures dismiss progress and show a message, but only while the fragment is active.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;

import com.wn.customer.R;

import java.lang.ref.WeakReference;

/**
 * Use the {@link RegisterVerifySMSCodeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RegisterVerifySMSCodeFragment extends BaseFragment implements HttpDataManager.HttpCallback {
    // the fragment initialization parameters
    private static final String ARG_PHONE_NUMBER = "phoneNumber";

    private String phoneNumber;

    private TextView phoneLabel;
    private EditText codeInput;
    private TextView countDownLabel;
    private Button resendButton;
    private VerificationCodeListener listener;
    private boolean canResend = false;
    private CountDownTimer countDownTimer;

    private UserAccountManager verifyCodeManager;

    public interface VerificationCodeListener {
        public void onCodeSubmitted(String code);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param phoneNumber the phone number to verify.
     * @return A new instance of fragment RegisterVerifySMSCodeFragment.
     */
    public static RegisterVerifySMSCodeFragment newInstance(String phoneNumber) {
        RegisterVerifySMSCodeFragment fragment = new RegisterVerifySMSCodeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also writes into the arguments so that a recreated fragment reads the new number; this needs
     * the fragment to have been created with arguments, as newInstance does, or getArguments() is
     * null. The label is updated only once the view exists; otherwise setupViews shows the field
     * later.
     */
    public void setPhoneNumber(String phoneNum) {
        phoneNumber = phoneNum;
        getArguments().putString(ARG_PHONE_NUMBER, phoneNumber);
        if (phoneLabel != null) {
            phoneLabel.setText(phoneNumber);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            phoneNumber = getArguments().getString(ARG_PHONE_NUMBER);
        }

        verifyCodeManager = new UserAccountManager(getManagerContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register_verify_smscode, container, false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        phoneLabel = (TextView)view.findViewById(R.id.phone_number);
        phoneLabel.setText(phoneNumber);

        codeInput = (EditText)view.findViewById(R.id.verify_code_input);
        countDownLabel = (TextView)view.findViewById(R.id.count_down_label);
        // The countdown starts as soon as the view is built, so countDownLabel must be assigned
        // first because startCountDown writes to it.
        startCountDown();

        resendButton = (Button)view.findViewById(R.id.resend_verify_code_btn);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is sent only once canResend is true, but the label, button swap and
                // countdown restart happen on every click.
                if (canResend) {
                    verifyCodeManager.registerByPhone(phoneNumber, new WeakReference<HttpDataManager.HttpCallback>(RegisterVerifySMSCodeFragment.this));
                }
                countDownLabel.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.INVISIBLE);
                startCountDown();
            }
        });
    }

    private void startCountDown() {
        // The label shows 60 before the first tick, and any earlier timer is cancelled so that
        // only one timer updates the label.
        countDownLabel.setText(Html.fromHtml(getString(R.string.verification_count_down, 60)));
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 58999 ms left shows as 58.
                countDownLabel.setText(Html.fromHtml(getString(R.string.verification_count_down, millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                canResend = true;
                countDownLabel.setVisibility(View.GONE);
                resendButton.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (VerificationCodeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement VerificationCodeFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Cancelling stops the timer from touching views after the fragment is detached.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs 100 ms after start so that focusing and showing the keyboard happen once the view
        // is laid out; codeInput exists because onCreateView precedes onStart.
        codeInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusAndShowKeyboard(codeInput);
            }
        }, 100);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // Only a non-empty code is forwarded to the listener; returning false leaves the menu
            // event unconsumed.
            if (codeInput.getText().toString() != null && codeInput.getText().toString().length() > 0) {
                listener.onCodeSubmitted(codeInput.getText().toString());
            }
        }
        return false;
    }

    public static void focusAndShowKeyboard(EditText editText) {
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    @Override
    public void onError(String url, int errorCode) {
        Log.d("WNRegisterVerifySMSCodeFragment", "didFailRequest " + url + " code = " + errorCode);
        // UI work such as dismissing progress and showing the message happens only when isActive()
        // returns true; the log line is always written.
        if (isActive()) {
            baseActivity.dismissProgress();
            showMessage(getString(R.string.server_error) + ", code:" + errorCode);
        }
    }

    @Override
    public void onStart2(String url) {
        Log.d("WNRegisterVerifySMSCodeFragment", "didStartRequest " + url);
    }

    @Override
    public void onComplete(String url, Boolean isSuccess, String message, Object respObj) {
        Log.d("WNRegisterVerifySMSCodeFragment", "didFinish " + url + respObj);
        if (isActive()) {
            if (!isSuccess) {
                baseActivity.dismissProgress();
                showMessage(message);
            } else {
                // A successful resend clears canResend, so further clicks restart the countdown
                // without sending until the timer finishes again.
                canResend = false;
            }
        }
    }
}
