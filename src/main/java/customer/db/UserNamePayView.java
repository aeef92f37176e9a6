/*
 * Login panel built on BasePayView. Its header shows the title, its body is a RulesView with
 * user-name and password fields, and its link row holds left and right labels taken from JSON. The
 * user-name field starts with the last user name stored in the app's private preferences. The
 * label setters store the JSON and, once the link row exists, also update the text and show the
 * row. The RulesView reports input state back through this view as its listener and is released
 * when the view is detached.
 */
package customer.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import customer.timeout.RulesView;
import customer.timeout.RulesView.RuleItem;
import customer.lang.Strings;
import customer.style.Style;
import customer.util.DensityUtils;

public final class UserNamePayView extends BasePayView
{
	private TextView leftLabel;
	private TextView rightLabel;
	private RulesView userNameInput;
	private RelativeLayout rootLayout;
	/**
	 * Package-visible so LabelLinkClickListener can read the label and href when the left label is
	 * clicked.
	 */
	JSONObject leftJson;
	JSONObject rightJson;
	
	public UserNamePayView(Context context)
	{
		super(context);
	}
	
	/**
	 * Before initViews the JSON is only stored for addLinks to use. Afterwards, a non-empty label
	 * also replaces the text, read as HTML, and shows the link row. An empty or missing label
	 * leaves the current text and visibility as they are.
	 */
	public UserNamePayView setLeftLabel(final JSONObject left)
	{
		leftJson = left;
		if (null != leftLabel)
		{
			String lText = getJsonString(leftJson, "label");
			if (!TextUtils.isEmpty(lText))
			{
				leftLabel.setText(Html.fromHtml(lText));
				if (null != rootLayout)
				{
					rootLayout.setVisibility(View.VISIBLE);
				}
			}
		}
		
		return this;
	}
	
	/**
	 * Must run before initViews, because addContent reads the title only once.
	 */
	public UserNamePayView setTitle(final String t)
	{
		title = t;
		return this;
	}
	
	public UserNamePayView setRightLabel(final JSONObject right)
	{
		rightJson = right;
		if (null != rightLabel)
		{
			String rText = getJsonString(rightJson, "label");
			if (!TextUtils.isEmpty(rText))
			{
				rightLabel.setText(Html.fromHtml(rText));
				if (null != rootLayout)
				{
					rootLayout.setVisibility(View.VISIBLE);
				}
			}
		}
		return this;
	}
	
	/**
	 * Read by getButtonText during initViews only, so a later call does not change the button.
	 */
	public UserNamePayView setButtonText(final String t)
	{
		buttonText = t;
		return this;
	}
	
	/**
	 * Builds two field descriptors: a user name limited to 1 to 64 of the characters . @ _ letters
	 * and digits, and a password without a pattern. The user name's value is added only when
	 * non-empty. Any exception is swallowed, so the array can be partial.
	 */
	private static JSONArray buildLoginFields(String userName)
	{
		JSONArray jsonArray = new JSONArray();
		try
		{
			JSONObject item = new JSONObject();
			item.put("label", "");
			item.put("name", "user_name");
			if (!isEmpty(userName))
			{
				item.put("value", userName);
			}
			item.put("regexp", "[.@_A-Za-z0-9]{1,64}");
			item.put("type", "user_name");
			item.put("tip", "");
			item.put("placeholder", Strings.current.userNameHint);
			jsonArray.put(item);
			
			item = new JSONObject();
			item.put("label", "");
			item.put("name", "password");
			item.put("type", "password");
			item.put("placeholder", Strings.current.passwordHint);
			jsonArray.put(item);
		}
		catch (Exception e)
		{
		}
		
		return jsonArray;
	}
	
	@Override
	public void addContent(RelativeLayout parent)
	{
		TextView title = new TextView(context);
		title.setText(this.title);
		title.setTextSize(Style.textSize);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		rlp.leftMargin = DensityUtils.dipToPx(context, 10);
		parent.addView(title, rlp);
	}
	
	@Override
	public int getType()
	{
		return ModeConstants.LINK;
	}
	
	@Override
	public void addBody(RelativeLayout parent)
	{
		// A missing "last_user" entry gives "", and then buildLoginFields adds no value to the
		// field.
		SharedPreferences preferences = context.getSharedPreferences(
						"UnionPayPluginEx.pref",
						Context.MODE_PRIVATE);
		final String userName = preferences.getString("last_user", "");
		// Passing this as the listener lets the input state reach onInputStateChanged and toggle
		// the button.
		userNameInput = new RulesView(context,
						buildLoginFields(userName), this);
		parent.addView(userNameInput);
	}
	
	@Override
	public RuleItem getResult()
	{
		// Null until addBody has run.
		return null != userNameInput ? userNameInput.getRuleItem() : null;
	}
	
	@Override
	public void addLinks(RelativeLayout parent)
	{
		// Both labels are created even with empty text, so setLeftLabel and setRightLabel can fill
		// them later.
		String leftLabelS = getJsonString(leftJson, "label");
		leftLabel = new TextView(context);
		styleLabel(leftLabel);
		if (!TextUtils.isEmpty(leftLabelS))
		{
			leftLabel.setText(Html.fromHtml(leftLabelS));
		}
		leftLabel.setOnClickListener(new LabelLinkClickListener(this));
		
		RelativeLayout.LayoutParams sLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		sLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		sLP.leftMargin = DensityUtils.dipToPx(context, 10);
		parent.addView(leftLabel, sLP);
		
		String rightLabelS = getJsonString(rightJson, "label");
		rightLabel = new TextView(context);
		styleLabel(rightLabel);
		if (!TextUtils.isEmpty(rightLabelS))
		{
			rightLabel.setText(Html.fromHtml(rightLabelS));
		}
		rightLabel.setOnClickListener(new RightLabelLinkClickListener(this));
		
		sLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		sLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		sLP.rightMargin = DensityUtils.dipToPx(context, 10);
		parent.addView(rightLabel, sLP);
		
		// A row hidden here is made visible again through rootLayout when setLeftLabel or
		// setRightLabel gets a non-empty label.
		if (TextUtils.isEmpty(rightLabelS) && TextUtils.isEmpty(leftLabelS))
		{
			parent.setVisibility(View.GONE);
		}
		rootLayout = parent;
	}
	
	@Override
	public String getButtonText()
	{
		return buttonText;
	}
	
	@Override
	public boolean isButtonEnabled()
	{
		// True before the body exists. Inside initViews it is called after addBody, so there it
		// reflects the RulesView's validity.
		return null == userNameInput || userNameInput.isValid();
	}
	
	public String getUserName()
	{
		// Returns "" until the body is built.
		return null != userNameInput ? userNameInput.getValue("user_name") : "";
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		if (TextUtils.isEmpty(getUserName()))
		{
			
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (null != userNameInput)
		{
			userNameInput.release();
		}
	}
}
