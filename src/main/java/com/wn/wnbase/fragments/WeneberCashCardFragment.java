/*
 * Collects bank card details (holder name, city, card number and bank) as one step of a flow
 * driven by WeneberCashActivity. onCreate requests the bank list, and onComplete appends the
 * result to the state's bankList, which the dialog's adapter reads directly. Tapping the bank
 * field opens that list, and a choice sets bankCode and bankName; the city field hands off to the
 * activity's city picker, and setCityText fills it. Next validates the four fields, copies them
 * into state and, if an activity has been set, forwards them and moves to step 3.
 */
package com.wn.wnbase.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.wnbase.activities.WeneberCashActivity;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;

import customer.account.BankInfo;
import customer.account.BankListResponse;
import com.wn.customer.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeneberCashCardFragment extends BaseFragment implements HttpDataManager.HttpCallback {

    private EditText userNameEdit;
    private EditText cityEdit;
    private EditText cardNoEdit;
    private EditText bankDetailEdit;
    private Button nextButton;
    /**
     * The city listeners call this without a null check, so setActivity must run before the city
     * field can receive focus or clicks.
     */
    private WeneberCashActivity activity;
    private BaseAdapter bankAdapter;

    public void setActivity(WeneberCashActivity activity) {
        this.activity = activity;
    }

    public WeneberCashState getState() {
        return (WeneberCashState)getFragmentState();
    }

    @Override
    protected FragmentState createState() {
        WeneberCashState state = new WeneberCashState();
        // The list starts empty so onComplete can append to it and the adapter never meets a null
        // list.
        state.bankList = new ArrayList<BankInfo>();
        return state;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonAccountManager commonAccountManager = new CommonAccountManager(getHostContext());
        // The callback is passed wrapped in a WeakReference, so the request holds this fragment
        // only weakly.
        commonAccountManager.queryBankList(new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wenebor_cash_card, container, false);
        userNameEdit = (EditText) view.findViewById(R.id.ed_cash_user_name);
        cityEdit = (EditText) view.findViewById(R.id.ed_cash_card_city);
        cardNoEdit = (EditText) view.findViewById(R.id.ed_cash_card_no);
        bankDetailEdit = (EditText) view.findViewById(R.id.ed_cash_bank_detail);
        nextButton = (Button) view.findViewById(R.id.btn_cash_next);

        userNameEdit.requestFocus();
        showSoftInput(userNameEdit);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    saveCardInfo();
                }
            }
        });

        // Both focus and click open the picker: focus covers reaching the field, and click covers
        // tapping it again while it already has focus, when no focus change fires.
        cityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    activity.openCitySelection();
                }
            }
        });

        cityEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openCitySelection();
            }
        });

        bankDetailEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBankListDialog();
            }
        });

        return view;
    }

    private boolean validateInput() {
        boolean isOk = true;
        // -1 means no error was found.
        int errorMessageResId = -1;
        // Fields are checked in the order name, bank, card number, city, and only the first
        // failure is reported. A blank or whitespace-only value counts as missing, so a name of "
        // " with an empty bank reports only invalid_card_user.
        if (userNameEdit.getText() == null || userNameEdit.getText().toString().trim().equals("")) {
            isOk = false;
            errorMessageResId = R.string.invalid_card_user;
        } else if (bankDetailEdit.getText() == null || bankDetailEdit.getText().toString().trim().equals("")) {
            isOk = false;
            errorMessageResId = R.string.invalid_bank_name;

        } else if (cardNoEdit.getText() == null || cardNoEdit.getText().toString().trim().equals("")) {
            isOk = false;
            errorMessageResId = R.string.invalid_rule_card;
        } else if (cityEdit.getText() == null || cityEdit.getText().toString().trim().equals("")){
            isOk = false;
            errorMessageResId = R.string.invalid_city_name;
        }

        if (errorMessageResId != -1) {
            showToast(getString(errorMessageResId), 0);
        }

        return isOk;
    }

    private void saveCardInfo() {
        getState().userName  = getTrimmedText(userNameEdit);
        getState().city  = getTrimmedText(cityEdit);
        getState().cardNo  = getTrimmedText(cardNoEdit);
        // bankName is taken from the edit text, but bankCode is set only by a dialog selection, so
        // it stays null if the user never picks from the list.
        getState().bankName  = getTrimmedText(bankDetailEdit);

        if (activity != null) {
            activity.putCompletedArg("key_card_user", getState().userName);
            activity.putCompletedArg("key_card_city", getState().city);
            activity.putCompletedArg("key_card_no", getState().cardNo);
            activity.putCompletedArg("key_card_bank_name", getState().bankName);
            activity.putCompletedArg("key_card_bank_code", getState().bankCode);
            // All five values go to the activity before it switches to step 3.
            activity.showStep(3);
        }
    }

    /**
     * Fills the chosen city, then moves focus and the keyboard on to the card-number field.
     */
    public void setCityText(String cityText) {
        cityEdit.setText(cityText);
        cardNoEdit.requestFocus();
        showSoftInput(cardNoEdit);
    }

    private String getTrimmedText(EditText edtText) {
        return edtText.getText().toString().trim();
    }

    @Override
    public void onStart2(String reqName) {

    }

    @Override
    public void onComplete(String reqName, Boolean success, String errorMsg, Object data) {
        // Only the bank-list request is handled, and its name is matched without regard to case.
        if (reqName.equalsIgnoreCase("query_bank_list")) {
            if (!success) {
                // A failed request shows the server message, or a default text when that message
                // is empty.
                showMessage(TextUtils.isEmpty(errorMsg) ? "获取银行列表失败" : errorMsg);
            } else {
                BankListResponse response = (BankListResponse)data;
                if (response.banks != null && response.banks.length > 0) {
                    // Banks are appended to any already held. The adapter is notified only if the
                    // dialog has been opened; otherwise it reads the full list when it is first
                    // built.
                    Collections.addAll(getState().bankList, response.banks);
                    if (bankAdapter != null) {
                        bankAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onError(String reqName, int errorCode) {

    }

    private void showBankListDialog() {
        final Dialog dialog = new Dialog(getActivity(),
                R.style.createCommentDialog);

        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.window_bank_list, null);

        ListView listView = (ListView)contentView.findViewById(R.id.bank_list);
        // A new adapter is built each time the dialog opens, and it reads the state list live, so
        // entries that arrive later appear after notifyDataSetChanged.
        bankAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return getState().bankList == null ? 0 : getState().bankList.size();
            }

            @Override
            public BankInfo getItem(int position) {
                return getState().bankList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // A recycled row is reused, and only its bank name is rebound.
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_bank, null);
                }
                TextView bankName = (TextView)convertView.findViewById(R.id.bankName);
                bankName.setText(getItem(position).getName());
                return convertView;
            }
        };
        listView.setAdapter(bankAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the same state list the adapter displays, so the chosen row
                // and the bank always match.
                BankInfo bank = getState().bankList.get(position);
                getState().bankCode = bank.getCode();
                getState().bankName = bank.getName();

                bankDetailEdit.setText(bank.getName());
                dialog.dismiss();
            }
        });

        dialog.setContentView(contentView);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(d); // 获取屏幕宽、高用
        // The dialog takes 4/5 of the screen width and 3/4 of its height; on a 1080 x 1920 display
        // that is 864 x 1440.
        lp.width = d.widthPixels * 4 / 5; // 宽度
        lp.height = d.heightPixels * 3 / 4; // 高度

        dialogWindow.setAttributes(lp);
        dialog.show();

    }

    /**
     * Holds the entered card fields, the selected bank code and the fetched bank list between
     * callbacks.
     */
    protected static class WeneberCashState extends FragmentState {
        protected String userName;
        protected String city;
        protected String cardNo;
        protected String bankCode;
        protected String bankName;
        protected List<BankInfo> bankList;
    }
}
