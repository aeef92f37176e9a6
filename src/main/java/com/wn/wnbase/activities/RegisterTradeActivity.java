/*
 * Collects a trade's amount, count and commodity for the account passed in the launching intent,
 * and submits it as a trade registration request. onCreate reads the account id and user name from
 * the intent and builds the views. The done action validates amount and count as numerical, then
 * sends the request with this activity as a weakly held callback. The HttpCallback methods switch
 * the StateView between loading and idle. A successful result closes the screen with RESULT_OK,
 * and any other outcome shows a toast.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;

import customer.account.StatusResponse;
import customer.account.AppSession;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;
import customer.state.InputValidator;
import customer.state.StateView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RegisterTradeActivity extends BaseActivity implements HttpCallback {

    /** Controller */
	private TradeManager registerManager;
	
	/** View */
	private TextView userNameView;//用户
	private EditText tradeAmountEdit;//交易额
	private EditText tradeCountEdit;//交易量
	private EditText tradeCommodityEdit;//商品
	private StateView stateLayout;
	private InputValidator formValidator;
	
	private int accountId;//用户ID
	private String userName;//用户昵称
	
	/** App resources */
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_register_trade_form);
        Intent intent = getIntent();
        // A missing "account_id" extra leaves accountId at 0, which is then sent unchanged as the
        // target account of the trade.
        accountId = intent.getIntExtra("account_id", 0);
        userName = intent.getStringExtra("user_name");
        // Get resources
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
		initActionBar();
		setTitle(getString(R.string.register_trade));
		registerManager = new TradeManager(getLifecycleTracker());
		initViews();
	}

	private void initViews()
	{
		userNameView = (TextView) findViewById(R.id.user_name);
		userNameView.setText(userName);
		tradeAmountEdit = (EditText) findViewById(R.id.trade_amount);
		tradeCountEdit =(EditText) findViewById(R.id.trade_count);
		tradeCommodityEdit =(EditText) findViewById(R.id.trade_commodity);	
		formValidator = new InputValidator(this);
		LinearLayout rootView = (LinearLayout) findViewById(R.id.root);
		// The StateView wraps the root layout and is driven only by the request callbacks, so it
		// must exist before any request can start.
		stateLayout = new StateView(this, rootView);	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		
		if (item.getItemId() == R.id.action_done) {
			// Each rule row holds the field, the label used in error text and the rule name; only
			// amount and count are checked, so the commodity text is sent as typed, even when
			// empty.
			Object[][] rules = {
					{ tradeAmountEdit, getString(R.string.trade_price),
							"numerical" },
					{ tradeCountEdit, getString(R.string.trade_count),
							"numerical" } };
			// validateRules fills this list with the failed rows, and buildErrorMessage turns them
			// into a single toast text.
			ArrayList<String[]> errorFields = new ArrayList<String[]>();
				// Validate form
				if (!formValidator.validateRules(rules, errorFields)) {
					showToastWithDuration(
							formValidator.buildErrorMessage(errorFields),
							Toast.LENGTH_LONG);
				} else {
			// Argument order is session entity id, target account id, amount, commodity, then
			// count; the count comes after the commodity, unlike the rule order above.
			registerManager.registerTrade(
					AppSession.getInstance().getEntity().getEntity_id(),
					accountId,
					tradeAmountEdit.getText().toString(),
					tradeCommodityEdit.getText().toString(),
					tradeCountEdit.getText().toString(),
					new WeakReference<HttpCallback>(this));
			// true is returned only when the request was sent; a validation failure falls through
			// and returns false.
			done = true;
				}
		} else {
			done=super.onOptionsItemSelected(item);
		}
		
		return done;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_done, menu);
		return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	public void onStart2(String tag) {
		stateLayout.setState(StateView.State.STATE_LOADING);
	}

	@Override
	public void onComplete(String tag, Boolean succ, String msg, Object response) {
		// The loading state is cleared for every tag before the tag is checked, so the spinner
		// stops even for responses this screen ignores.
		stateLayout.setState(StateView.State.STATE_NULL);
		TradeManager s = this.registerManager;		
		if (tag.equalsIgnoreCase("register_trade")) {
			if (!succ) {
				showToastWithDuration(getString(R.string.register_trade_failure),
						Toast.LENGTH_LONG);
			} else {
				StatusResponse res = (StatusResponse) response;
				// Only a code equal to "success", ignoring case, counts as success. For example,
				// "SUCCESS" finishes the screen, while "fail" shows the failure text followed by
				// the server's error message.
				if (res.getCode().equalsIgnoreCase(
						"success")) {
					Intent data = new Intent();
					data.putExtra("result",
							getString(R.string.register_trade_success));
					// The caller receives RESULT_OK and a "result" extra that holds the localized
					// success text.
					setResult(RESULT_OK, data);
					finish();
				} else {				
					showToastWithDuration(
							getString(R.string.register_trade_failure) + res.getError_message(),
							Toast.LENGTH_LONG);		
				}
			}
		}
	}

    @Override
	public void onError(String tag, int error) {
		Log.d("WNTradeRegisterActivity", "didFailRequest " + tag + " code = " + error);
        stateLayout.setState(StateView.State.STATE_NULL);
        // Shows the numeric error code to the user; the screen stays open so the form can be
        // resubmitted.
        showToast(getString(R.string.server_error) + ", code:" + error);
	}
	
}
