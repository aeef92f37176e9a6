/*
 * Lets the user create a new delivery address or edit an existing one; the "edit_type" intent
 * extra picks the mode ("new_address" or "edit_address"). onCreate stores the mode and address
 * count in the persisted EditState, keeps the original address for edits, fills the inputs and
 * wires the create and contact buttons. The create button validates the fields and then sends a
 * create or an update request through CommonAccountManager, with this activity as the
 * HttpCallback. onStart2, onComplete and onError drive the StateView loading state. On success,
 * buildResultIntent packs the entered fields and the returned id into a DeliveryAddress, and the
 * activity finishes with result code 100 for a new address or 101 for an edit.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.widgets.SoftKBListener;

import com.wn.customer.R;
import customer.order2.DeliveryAddress;
import customer.order2.DeliveryAddressList;
import customer.state.StateView;

import java.lang.ref.WeakReference;

/**
 * 编辑联系地址，分为“新建地址”和“修改地址”两种
 *
 */
public class AccountDeliveryAddressEditActivity extends BaseActivity implements HttpDataManager.HttpCallback, SoftKBListener.KeyboardStateListener {

    private EditText nameInput;
    private EditText phoneInput;
    private EditText addressInput;
    private ImageView chooseContactButton;
    private Button createButton;

    private CommonAccountManager addressManager;

    private StateView stateView;
    private DeliveryAddress originalAddress = null;
    private View spaceView;

    /**
     * Holds the values that must survive recreation; createPersistence supplies it, and onCreate
     * relies on editType already being set whenever savedInstanceState is not null.
     */
    public static class EditState extends ActivityPersistence {

        protected String editType;  /**< 此Activity的editType有两种：“新建地址”、“修改地址”。此变量标识是哪种Activity*/
        protected int existAddressCount;  /**< 当前已有联系地址的个数，如果原有联系地址个数为0，则新建的联系地址为默认地址*/
    }

    /**
     * 输入法显示或者消失时的回调函数
     * @param state   输入法状态，SoftKBListener.KeyboardState.SHOW和SoftKBListener.KeyboardState.HIDE两种
     * @param keyboardHeight  输入法高度
     */
    @Override
    public void onSoftKeyboardStateChanged(SoftKBListener.KeyboardState state, int keyboardHeight) {
        // Only SHOW and HIDE are handled; any other state leaves spaceView as it is.
        if (state == SoftKBListener.KeyboardState.SHOW) {
            if (this.spaceView != null) {
                this.spaceView.setVisibility(View.GONE);  // 输入法显示时，隐藏spaceView
            }
        } else if (state == SoftKBListener.KeyboardState.HIDE) {
            this.spaceView.setVisibility(View.VISIBLE);  // 输入法隐藏时，显示spaceView
        }
    }

    /**
     * The cast works because createPersistence below always returns an EditState.
     */
    public EditState getEditState() {
        return (EditState) getPersistence();
    }

    @Override
    protected ActivityPersistence createPersistence() {
        return new EditState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The intent extras are parsed on first launch only; a missing edit_type finishes at once,
        // and the return skips setContentView and the listener setup.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // 初始化editType变量
            if (intent == null || !intent.hasExtra("edit_type")) {
                finish();
                return;
            } 
            getEditState().editType = intent.getStringExtra("edit_type");

            // 如果是“修改地址”Activity，获取原始地址，用来比较。如果有所改动，提交修改
            if (getEditState().editType.equals("edit_address")) {
                if (!intent.hasExtra("original_address")) {
                    finish();
                    return;
                }
                originalAddress = (DeliveryAddress)intent.getSerializableExtra("original_address");
            }
            // 如果是“新建地址”，获取已有的地址个数
            else if (getEditState().editType.equals("new_address")) {
                // address_count arrives as a string and is parsed here; a missing extra gives null
                // and Integer.valueOf throws NumberFormatException. In edit mode existAddressCount
                // keeps its default of 0.
                getEditState().existAddressCount = Integer.valueOf(intent.getStringExtra("address_count"));
            }
        } else if (getEditState().editType.equals("edit_address")) {
            originalAddress = (DeliveryAddress) getIntent().getSerializableExtra("original_address");
        }

        // 根据Activity类型，设置Activity标题
        if (getEditState().editType.equalsIgnoreCase("new_address")) {
            setTitle(R.string.common_new_delivery_address);
        }
        else if (getEditState().editType.equalsIgnoreCase("edit_address")) {
            setTitle(R.string.common_edit_delivery_address);
        }
        setContentView(R.layout.activity_create_receive_address);
        nameInput = (EditText) findViewById(R.id.et_receive_person_name);
        phoneInput = (EditText) findViewById(R.id.et_receive_person_phone);
        addressInput = (EditText) findViewById(R.id.et_receive_person_address);
        chooseContactButton = (ImageView) findViewById(R.id.receive_address_choose_contact);
        spaceView = findViewById(R.id.space_view);
        // Keyboard changes from here on arrive at onSoftKeyboardStateChanged.
        SoftKBListener.attach(this, this);
        createButton = (Button) findViewById(R.id.btn_create_new_address);
        chooseContactButton = (ImageView) findViewById(R.id.receive_address_choose_contact);

        // Pre-fills the form only in edit mode; a new address starts with empty fields.
        if (getEditState().editType.equals("edit_address") && originalAddress != null) {
            nameInput.setText(originalAddress.getConsignee());
            phoneInput.setText(originalAddress.getPhone());
            addressInput.setText(originalAddress.getAddress());
        }
        addressManager = new CommonAccountManager(getLifecycleTracker());
        stateView = new StateView(this, (RelativeLayout) findViewById(R.id.content_view));
        createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // isInputValid rejects any field that is empty after trimming, so nothing is sent
                // until all three are filled.
                if (!isInputValid()) {
                    showToast(getString(R.string.invalid_create_address_info));
                    return;
                }

                // 判断联系地址是否是默认地址，第一个联系地址为默认地址，isDefault为1
                String isDefault = "0";  //非默认地址
                // In edit mode existAddressCount stays 0, so isDefault becomes "1" there too, but
                // the edit branch sends originalAddress.getIsDefault() and never uses it.
                if (getEditState().existAddressCount == 0)
                    isDefault = "1";  //默认地址

                // 新建地址 Activity
                if (getEditState().editType.equalsIgnoreCase("new_address")) {
                    // Example: address_count "0" sends isDefault "1", so the first address becomes
                    // the default; address_count "3" sends "0".
                    addressManager.createDeliveryAddress(nameInput.getText().toString(), phoneInput.getText().toString(), addressInput.getText().toString(), isDefault, new WeakReference<HttpDataManager.HttpCallback>(AccountDeliveryAddressEditActivity.this));
                } 
                // 修改地址 Activity
                else if (getEditState().editType.equalsIgnoreCase("edit_address")) {

                    //判断地址信息是否修改过 
                    boolean isNameChanged = nameInput.getText().toString().trim().equals(originalAddress.getConsignee().trim())?true:false;
                    // These flags, like the one just above, are true when the trimmed input equals
                    // the trimmed original, so " Li " against "Li" counts as equal.
                    boolean isPhoneChanged = phoneInput.getText().toString().trim().equals(originalAddress.getPhone().trim())?true:false;
                    boolean isAddressChanged = addressInput.getText().toString().trim().equals(originalAddress.getAddress().trim())?true:false;

                    // 地址信息都未修改
                    if (isNameChanged && isPhoneChanged && isAddressChanged) {
                        //都没有改，不需要提交服务器，即可返回
                        setResult(101, null);
                        // When all three fields match, no request is made and the caller gets
                        // result code 101 with no data.
                        finish();
                    } else {  
                        // A field whose flag is true is sent as null, and an edited field is sent
                        // as trimmed text; the id and default flag come from originalAddress.
                        // Example: editing only the phone sends null, the new phone, null.
                        addressManager.updateDeliveryAddress(originalAddress.getId(), isNameChanged?null:nameInput.getText().toString().trim(), isPhoneChanged?null:phoneInput.getText().toString().trim(), isAddressChanged?null:addressInput.getText().toString().trim(), originalAddress.getIsDefault(), new WeakReference<HttpDataManager.HttpCallback>(AccountDeliveryAddressEditActivity.this));
                    }
                }
			}
		});
		chooseContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountDeliveryAddressEditActivity.this, ChooseContactNameAndPhoneActivity.class);
				// The picker is started with request code 10, but onActivityResult only checks the
				// result code.
				startActivityForResult(intent, 10);
			}
		});

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 130 fills name and phone from the picker's extras; the address field is left
		// as it is.
		if (resultCode==130) {
			if (data!=null) {
				nameInput.setText(data.getStringExtra("key_name"));
				phoneInput.setText(data.getStringExtra("key_phone"));
			}
		}
	}

    @Override
    public void onStart2(String action) {
        // The loading overlay stays until onComplete or onError resets the state to STATE_NULL.
        stateView.setState(StateView.State.STATE_LOADING);
    }

    @Override
    public void onComplete(String action, Boolean isSuccess, String errinfo, Object info) {
        stateView.setState(StateView.State.STATE_NULL);

        // Both actions are handled the same way; editType, not the action name, decides which
        // failure text and result code apply.
        if (action.equalsIgnoreCase("create_delivery_address") || action.equalsIgnoreCase("update_delivery_address")) {
            // 如果是新建地址
            if (getEditState().editType.equalsIgnoreCase("new_address")) {
                if (!isSuccess) {
                    if (errinfo != null)
                        showToast(errinfo);
                    else
                        showToast(getString(R.string.create_delivery_address_failure));
                }
                else {
                    // Result code 100 tells the caller that a new address was created; the address
                    // travels in the intent.
                    setResult(100, buildResultIntent(info));
                    finish();
                }
            }
            // 如果是修改地址
            else if (getEditState().editType.equalsIgnoreCase("edit_address")) {
                if (!isSuccess) {
                    if (errinfo != null)
                        showToast(errinfo);
                    else
                        showToast(getString(R.string.edit_delivery_address_failure));
                }
                else {
                    setResult(101, buildResultIntent(info));
                    finish();
                }
            }
        }
    }

    private Intent buildResultIntent(Object info) {

        // Only the id is taken from the server reply; every other field is copied untrimmed from
        // the current inputs.
        String id = ((DeliveryAddressList) info).getId();

        // 新建一份模拟的DeliveryAddress对象
        DeliveryAddress address = new DeliveryAddress();
        address.setConsignee(nameInput.getText().toString());
        address.setAddress(addressInput.getText().toString());
        address.setPhone(phoneInput.getText().toString());
        address.setId(id);
        // An edited address keeps its original default flag. A new address uses the same rule as
        // the click handler: a count of 0 marks the returned address as default "1".
        if (getEditState().editType.equalsIgnoreCase("edit_address"))
            address.setIsDefault(originalAddress.getIsDefault());
        else if (getEditState().existAddressCount == 0)
            address.setIsDefault("1");
        else
            address.setIsDefault("0");

        // The same extra key, "new_address_data", is used for both new and edited addresses.
        Intent intent=new Intent();
        Bundle b = new Bundle();
        b.putSerializable("new_address_data", address);
        intent.putExtras(b);
        return intent;
    }

    @Override
    public void onError(String action, int error) {
        stateView.setState(StateView.State.STATE_NULL);
        // Failures here are only logged; the user sees the loading state end with no message.
        Log.e("AccountDeliveryAddressEditActivity", getString(R.string.server_error) + ", " + action + "  code:" + error);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes with result code 100 and no data, the same result as the home button
            // below.
            setResult(100, null);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(100, null);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * 验证联系地址信息是否有效
     * @return true如果都有效，否则false
     */
    private boolean isInputValid(){

        // Each field must be non-null and contain more than whitespace.
        if (nameInput.getText() == null || nameInput.getText().toString().trim().equals(""))
            return false;
        if (phoneInput.getText() == null || phoneInput.getText().toString().trim().equals(""))
            return false;
        if (addressInput.getText() == null || addressInput.getText().toString().trim().equals(""))
            return false;

        return true;
    }
}
