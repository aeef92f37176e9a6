/*
 * Collects the cash password as one step of the flow run by WeneberCashActivity. The view opens
 * with focus and the soft keyboard on the password field, and the submit button only proceeds when
 * the trimmed text is non-empty. On submit, the trimmed password is Base64-encoded, kept in this
 * fragment's PasswordData state, passed to the activity under "key_password", and the activity is
 * told to show step 4. setActivity must be called before the user submits, or the submission does
 * nothing.
 */
package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.wn.wnbase.activities.WeneberCashActivity;
import com.wn.wnbase.util.Base64Util;

import com.wn.customer.R;

public class WeneberCashPasswordFragment extends BaseFragment {

    /**
     * Fragment state holding the encoded password; createData returns this type, which
     * getPasswordData casts getData() back to.
     */
    protected static class PasswordData extends FragmentState {
        protected String password;
    }

    // 密码输入框
    private EditText passwordInput;
    // 确认按钮
    private Button submitButton;
    /**
     * Set through setActivity; while it is null, submitPassword returns without storing anything
     * or changing step.
     */
    private WeneberCashActivity activity;

    public void setActivity(WeneberCashActivity activity) {
        this.activity = activity;
    }

    public PasswordData getPasswordData() {
        return (PasswordData) getData();
    }

    @Override
    protected FragmentState createData() {
        return new PasswordData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wenebor_cash_password, container, false);

        passwordInput = (EditText) rootView.findViewById(R.id.ed_cash_password);
        // Focus is requested before showing the keyboard so the keyboard attaches to this field.
        passwordInput.requestFocus();
        showSoftKeyboard(passwordInput);

        submitButton = (Button) rootView.findViewById(R.id.btn_cash_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkPasswordInput()) {
                    submitPassword();
                }
            }
        });

        return rootView;
    }

    /**
     * 检查密码输入
     */
    private boolean checkPasswordInput() {
        // Whitespace-only input such as "   " trims to "" and is rejected with a toast, just like
        // empty input.
        if (passwordInput.getText() == null || passwordInput.getText().toString().trim().equals("")) {
            showToast(getString(R.string.invalid_null_password), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * 提交密码
     */
    private void submitPassword() {
        if (activity != null) {
            // The trimmed text is encoded, so "  abc " and "abc" produce the same stored value.
            getPasswordData().password = Base64Util.encode(passwordInput.getText().toString().trim());
            activity.putCompletedArg("key_password", getPasswordData().password);
            activity.showStep(4);
        }
    }
}
