/*
 * Runs a card-reader payment screen as a numeric state machine over the shared CardManager.
 * Attaching sets the manager's callback and starts loading (state 1). Later callbacks branch on
 * state: setZoom handles the device check (2) and the payment dialog (4). parseParams handles
 * three kinds of server response: it builds a rules form (3), takes a dynamic key (5), or polls
 * the payment status (6). Status 00 leads to PAGE_RESULT, 03 shows the failure message, and
 * exhausted polling shows the timeout message. switchContent swaps the title area with the form.
 */
package customer.vipos;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.mobile.android.widgets.y;

import customer.callback.BasePayView;
import customer.card.CardManager;
import customer.lang.Strings;
import customer.message.Marker;
import customer.util.JsonUtils;
import customer.util.SpanUtils;
import customer.util.UpLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NoCardPayView extends BasePayView implements customer.cw.PageNavigator, customer.timeout.RulesView.RulesListener {
	/**
	 * Static table from short keys such as tm to request field names such as submit_time, filled
	 * once in the static block.
	 */
	private static HashMap<String, String> FIELD_KEY_MAP;
	/**
	 * Read by SubmitClickListener for the tm value passed to startPay.
	 */
	HashMap<String, String> fieldValues;
	private y keyboardView;
	/**
	 * Taken from the rules response and shown by showTimeout when polling runs out of retries.
	 */
	String timeoutMsg;
	customer.card.CardManager cardManager;
	/**
	 * While false, parseParams and handleError only log and return.
	 */
	private boolean ready;
	customer.widget.CheckboxView checkboxView;
	String cardNumber;
	JSONArray rules;
	JSONObject rulesButton;
	JSONObject f55;
	customer.timeout.RulesView rulesView;
	/**
	 * Step of the payment flow: 1 loading, 2 device check, 4 payment started, 6 polling. Values 3
	 * and 5 select how the rules and dynamic-key responses are read. With 0, parseParams and
	 * setZoom fall to their default cases and do nothing.
	 */
	int state;
	/**
	 * Query sends still allowed while polling; parseParams sets it to 20 in state 5 and each
	 * startQuery lowers it by one.
	 */
	private int retryCount;
	/**
	 * Step passed to the first startQuery, carried unchanged through each repoll.
	 */
	private int pendingStep;
	private final String tipText;
	private final String hintText;
	private final String hintTextAlt;
	private final String hintTextError;
	private final String pendingText;
	private TitleLayout titleView;
	private LinearLayout contentLayout;
	private TextView confirmButton;
	private final View.OnClickListener submitListener;
	private final View.OnClickListener hideKeyboardListener;
	String title;
	JSONObject serviceCheckbox;
	
	/**
	 * Centered title text with 30dp top and bottom margins, visible while the form is hidden.
	 */
	private final class TitleLayout extends RelativeLayout {
		private Context context;
		private TextView titleText;
		
		public TitleLayout(Context context) {
			super(context);
			this.context = null;
			titleText = null;
			this.context = context;
			titleText = new TextView(this.context);
			titleText.setTextSize(customer.style.Dimens.textSizeLarge);
			titleText.setTextColor(-10705958);
			titleText.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			layoutParams.topMargin = customer.util.DensityUtils.dpToPx(this.context, 30.0F);
			layoutParams.bottomMargin = layoutParams.topMargin;
			addView(titleText, layoutParams);
		}
		
		/**
		 * Parses the title as HTML and returns this so calls can chain.
		 */
		public final TitleLayout setTitle(String title) {
			if(titleText != null)
				titleText.setText(Html.fromHtml(title));
			return this;
		}
	}
	
	static {
		FIELD_KEY_MAP = new HashMap();
		FIELD_KEY_MAP.put("tm", "submit_time");
		FIELD_KEY_MAP.put("randomNumber", "dynamic_key_data");
		FIELD_KEY_MAP.put("expiryDate", "expiryDate");
		FIELD_KEY_MAP.put("encTrack3", "track3_data");
		FIELD_KEY_MAP.put("encTrack2", "track2_data");
		FIELD_KEY_MAP.put("maskedPAN", "pan");
	}

	public NoCardPayView(Context context, Marker request) {
		super(context, request);
		ready = false;
		cardManager = null;
		state = 0;
		retryCount = 0;
		pendingStep = 0;
		tipText = Strings.current.tipText;
		hintText = String.format(Strings.current.hintFormat, JsonUtils.getString(payState.payConfig, "label"));
		hintTextAlt = String.format(Strings.current.hintAltFormat, JsonUtils.getString(payState.payConfig, "label"));
		hintTextError = String.format(Strings.current.hintFormat, JsonUtils.getString(payState.payConfig, "label"));
		pendingText = Strings.current.pendingText;
		titleView = null;
		contentLayout = null;
		confirmButton = null;
		submitListener = new SubmitClickListener(this);
		hideKeyboardListener = new HideKeyboardClickListener(this);
		viewType = 15;
		setBackgroundColor(-1052684);
		// initViews must leave titleView and keyboardView set, since the next lines use them. The
		// view then starts in busy mode with the tip text as its title.
		initViews();
		titleView.setTitle(tipText);
		keyboardView.a(View.GONE);
		switchContent(true);
		cardManager = CardManager.getInstance();
		UpLog.debug("uppay", " UPViewColorful0 :" + toString());
	}
	
	/**
	 * Called by RetryClickListener; it only sets the page state to PAGE_EXIT.
	 */
	static void showIntentError(NoCardPayView view) {
		view.setPageState(PAGE_EXIT);
	}
	
	/**
	 * busy true shows only the title and false shows only the form. Each visibility changes only
	 * when it is currently in the opposite state.
	 */
	private void switchContent(boolean busy) {
		if(busy) {
			if(titleView != null && titleView.getVisibility() == View.GONE)
				titleView.setVisibility(View.VISIBLE);
			if(contentLayout != null && contentLayout.getVisibility() == View.VISIBLE)
				contentLayout.setVisibility(View.GONE);
		} else {
			if(titleView != null && titleView.getVisibility() == View.VISIBLE)
				titleView.setVisibility(View.GONE);
			if(contentLayout != null && contentLayout.getVisibility() == View.GONE)
				contentLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Enters polling by sending the query with the dynamic key through sendWithRetry, with 3 as
	 * its last argument, and spends one retry per send. Example: from retryCount 20, the first
	 * call leaves 19 and the twentieth leaves 0; after that a 01 status no longer repolls.
	 */
	private void startQuery(int step) {
		state = 6;
		pendingStep = step;
		int previousCount = retryCount;
		requester.sendWithRetry("query", payState.dynamicKey, 3);
		retryCount--;
	}
	
	/**
	 * Sets state 1 and registers this view as the CardManager navigator. It runs on attach and
	 * from scrollPrevious.
	 */
	private void startLoading() {
		state = 1;
		cardManager.setNavigator(this);
	}
	
	/**
	 * Also called from CancelClickListener and from setZoom in state 2.
	 */
	final void startDeviceCheck() {
		state = 2;
		cardManager.checkDevice();
	}

	@Override
	protected final void initHeader() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		String label = (payState.payConfig != null ? JsonUtils.getString(payState.payConfig, "label") : "");
		// The y widget gets the config label (empty when payConfig is null) and the page title,
		// and its a method then receives a RetryClickListener.
		keyboardView = new y(getContext(), label, payState.pageTitle, this);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		headerView.addView(keyboardView, layoutParams);
		keyboardView.a(new RetryClickListener(this));
	}

	@Override
	public final void handleError(int result) {
		UpLog.error("uppay", "doErrHappended +++");
		// Errors are only logged until ready is true. In state 3, a code that isHandled rejects
		// shows a dialog whose button dismisses it and restarts the device check. Every other case
		// goes to the base class.
		if(!ready)
			UpLog.debug("uppay", "doErrHappended---dev not ready!!!");
		else if(3 == state && !isHandled(result)) {
			dialog.setListeners(new CancelClickListener(this), null);
			dialog.show(Strings.current.dialogTitle, getErrorMessage(result), Strings.current.dialogButton);
			UpLog.error("uppay", "doErrHappended ---");
		} else
			super.handleError(result);
	}

	@Override
	public final void onRuleChanged(customer.timeout.RulesView.RuleItem rule) {
		
	}

	@Override
	public final void onTextChanged(String text) {
		
	}

	@Override
	public final void onValueChanged(String key, String value) {
		
	}

	@Override
	public final void parseParams(JSONObject result) {
		boolean valide = true;
		if(!ready)
			UpLog.debug("uppay", "parserParamJsonObj --- dev not ready!!!");
		else {
			switch(state) {
			case 3:
				dialog.dismiss();
				rules = JsonUtils.getJsonArray(result, "rules");
				f55 = JsonUtils.getJsonObject(result, "f55");
				rulesButton = JsonUtils.getJsonObject(result, "rules_button");
				title = JsonUtils.getString(result, "title");
				timeoutMsg = JsonUtils.getString(result, "timeout_msg");
				serviceCheckbox = JsonUtils.getJsonObject(result, "service_checkbox");
				// Both rules and rules_button are required. If either is missing, the device is
				// checked again and ERROR_SYSTEM is shown.
				valide = (rulesButton != null && rules != null);
				if(!valide) {
					cardManager.checkDevice();
					showError(getErrorMessage(ERROR_SYSTEM));
					break;
				}
				// Swaps to the form and clears old views, so a repeated rules response does not
				// stack a second form.
				switchContent(false);
				contentLayout.removeAllViews();
				rulesView = new customer.timeout.RulesView(context, rules, requester.getLanguage(), this, cardNumber, false);
				contentLayout.addView(rulesView);
				if(serviceCheckbox != null) {
					checkboxView = new customer.widget.CheckboxView(context, serviceCheckbox, hideKeyboardListener);
					contentLayout.addView(checkboxView);
				}
				confirmButton = new TextView(context);
				confirmButton.setText(JsonUtils.getString(rulesButton, "label"));
				confirmButton.setTextSize(customer.style.Dimens.textSizeLarge);
				confirmButton.setOnClickListener(submitListener);
				confirmButton.setTextColor(getTextColor());
				confirmButton.setGravity(Gravity.CENTER);
				// valide is already true and rulesView was just built, so the button starts
				// enabled only when rulesView.isAccepted() is true.
				confirmButton.setEnabled((rulesView == null || rulesView.isAccepted() ? valide : false));
				int height = customer.style.LayoutSizes.buttonHeight;
				Drawable drawable = imageLoader.getDrawable(2008);
				confirmButton.setBackgroundDrawable(drawable);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				layoutParams.topMargin = customer.style.LayoutSizes.margin;
				layoutParams.leftMargin = (layoutParams.rightMargin = customer.util.DensityUtils.dpToPx(context, 10.0F));
				contentLayout.addView(confirmButton, layoutParams);
				// With state 0, any further response falls to the default case and is ignored.
				state = 0;
				break;
			case 5:
				// The whole response text, with surrounding quotes trimmed, is taken as the
				// dynamic key.
				payState.dynamicKey = SpanUtils.trimQuotes(result.toString());
				// An empty or missing key ends the flow with ERROR_SYSTEM before any polling.
				if(payState.dynamicKey == null || payState.dynamicKey.length() <= 0) {
					handleError(ERROR_SYSTEM);
					break;
				}
				// 20 allows up to 20 query sends. The current state, 5, is kept as pendingStep for
				// every repoll.
				retryCount = 20;
				startQuery(state);
				break;
			case 6:
				String status = JsonUtils.getString(result, "status");
				// poll again on status "01" while retries remain
				boolean retry = (retryCount > 0 && status.equalsIgnoreCase("01"));
				if(retry) {
					startQuery(pendingStep);
					break;
				}
				// Polling stops here. Status 00 succeeds and 03 fails with fail_msg. Any other
				// status shows the timeout only once retries are spent, so an unknown status with
				// retries left just ends quietly.
				state = 0;
				if(status.equalsIgnoreCase("00")) {
					int step = pendingStep;
					resetResult();
					payState.result = JsonUtils.getJsonArray(result, "result");
					payState.openUpgradeFlag = JsonUtils.getString(result, "openupgrade_flag");
					payState.temporaryPayFlag = JsonUtils.getString(result, "temporary_pay_flag");
					payState.temporaryPayInfo = JsonUtils.getString(result, "temporary_pay_info");
					payState.frontUrl = JsonUtils.getString(result, "front_url");
					payState.frontRequest = JsonUtils.getString(result, "front_request");
					payState.title = JsonUtils.getString(result, "title");
					payState.succInfo = JsonUtils.getString(result, "succ_info");
					com.unionpay.mobile.android.nocard.utils.b.b(result, payState);
					com.unionpay.mobile.android.nocard.utils.b.a(result, payState);
					// rulesView is null when no rules form was built, so the reset is skipped in
					// that case.
					if(rulesView != null)
						rulesView.reset();
					setPageState(PAGE_RESULT);
					break;
				}
				if(status.equalsIgnoreCase("03")) {
					showError("" + JsonUtils.getString(result, "fail_msg"));
					break;
				}
				if(retryCount <= 0)
					showTimeout(timeoutMsg, true);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public final void setConfirmEnabled(boolean flag) {
		// flag true disables the button and false enables it. Nothing happens before a rules
		// response has built confirmButton.
		if(confirmButton != null)
			confirmButton.setEnabled(!flag);
	}

	@Override
	public final void setZoom(int zoom) {
		// State alone decides the action, and zoom matters only in state 1. State 2 shows
		// pendingText and rechecks the device. State 1 shows the status text, or hintTextError
		// when zoom is -10. State 4 shows a dialog that DismissClickListener just closes. Other
		// states ignore the call.
		switch(state) {
		case 2:
			titleView.setTitle(pendingText);
			startDeviceCheck();
			break;
		case 1:
			String title = String.format(Strings.current.statusFormat, JsonUtils.getString(payState.payConfig, "label"));
			title = (zoom == -10 ? hintTextError : title);
			titleView.setTitle(title);
			break;
		case 4:
			dialog.setListeners(new DismissClickListener(this), null);
			dialog.show(Strings.current.dialogTitle, String.format(Strings.current.payFormat, JsonUtils.getString(payState.payConfig, "label")), Strings.current.dialogButton);
			break;
		default:
			break;
		}
	}

	@Override
	protected final void initLayout() {
		titleView = new TitleLayout(context);
		// The hashCode-based id lets contentLayout be placed below the title with a BELOW rule.
		titleView.setId(titleView.hashCode());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (layoutParams.rightMargin = customer.style.LayoutSizes.margin);
		contentView.addView(titleView, layoutParams);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the content under the title view.
		contentParams.addRule(RelativeLayout.BELOW, titleView.getId());
		contentView.addView(contentLayout, contentParams);
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The callback is set before startLoading registers the navigator; a null cardManager
		// skips both.
		if(cardManager != null) {
			cardManager.setCallback(new com.unionpay.mobile.android.pro.vipos.colorful.a(context, this));
			startLoading();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		cardManager.release();
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(cardManager != null)
			cardManager.release();
	}

	@Override
	public final void jumpToPage(int page) {
		// Only page 1 has an effect: it shows hintTextAlt as the title.
		switch(page) {
		case 1:
			titleView.setTitle(hintTextAlt);
			break;
		default:
			break;
		}
	}

	@Override
	public final void scrollNext() {
		UpLog.debug("uppay", " UPViewColorful1 :" + toString());
		// From here on, responses and errors are only logged until ready is set again.
		ready = false;
		keyboardView.a(View.GONE);
		// In state 3 or 5 the flow ends: the dialog closes, ERROR_SYSTEM is shown, the card
		// manager is released and state returns to 0. Otherwise only the title returns to hintText
		// and the view goes back to busy mode.
		if(state == 5 || state == 3) {
			if(dialog.isShowing())
				dialog.dismiss();
			showErrorCode(ERROR_SYSTEM);
			cardManager.release();
			state = 0;
		} else {
			titleView.setTitle(hintText);
			switchContent(true);
			if(dialog.isShowing())
				dialog.dismiss();
		}
	}

	@Override
	public final void scrollPrevious() {
		// Restarts from loading with the tip title, and closes any open dialog.
		ready = false;
		keyboardView.a(View.GONE);
		titleView.setTitle(tipText);
		startLoading();
		if(dialog.isShowing())
			dialog.dismiss();
	}
}
