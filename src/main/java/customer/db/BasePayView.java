/*
 * Abstract vertical panel whose initViews stacks four rows in a fixed order: a header filled by
 * addContent, a body filled by addBody, a full-width action button, and a link row filled by
 * addLinks. Subclasses supply the rows, the button text, its enabled state, the type and the
 * result. A click on the button goes through PayClickListener to the SubmitListener given to
 * setCallback. Setters that the hooks or getButtonText read must run before initViews. hideHeader
 * and onInputStateChanged use views that initViews creates, so calling them earlier throws a
 * NullPointerException.
 */
package customer.db;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import customer.timeout.RulesView;
import customer.timeout.RulesView.RuleItem;
import customer.style.Spacing;
import customer.style.Style;
import customer.util.DensityUtils;
import customer.util.ThemeDrawables;

public abstract class BasePayView extends LinearLayout implements RulesView.RulesListener
{
	/**
	 * Read by PayClickListener at click time, so it may be set before or after initViews; while it
	 * is null, clicks do nothing.
	 */
	protected SubmitListener callback;
	/**
	 * Created only in initViews and null before it.
	 */
	private Button actionButton;
	private RelativeLayout headerLayout;
	protected Context context;
	/**
	 * Read by the link click listeners in this package when a click happens; while it is null,
	 * link clicks are ignored.
	 */
	protected LinkListener linkListener;
	protected String title;
	protected String buttonText;
	protected String description;
	protected static final int textPadding = Style.padding;
	
	public BasePayView(Context context)
	{
		this(context, null);
	}
	
	public BasePayView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	/**
	 * Only the context reaches the superclass; attrs and defStyle are not passed on, so layout
	 * attributes given here are not applied.
	 */
	public BasePayView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context);
		this.context = context;
		this.setOrientation(VERTICAL);
	}
	
	public final void setCallback(SubmitListener listener)
	{
		callback = listener;
	}
	
	public final void setLinkListener(LinkListener listener)
	{
		linkListener = listener;
	}
	
	/**
	 * The label is the panel's title; both are read when initViews builds the panel.
	 */
	public final void setLabel(String label)
	{
		title = label;
	}
	
	public final void setDescription(String text)
	{
		description = text;
	}
	
	/*
	 * UI related methods
	 */
	
	protected final void hideHeader()
	{
		headerLayout.setVisibility(View.GONE);
	}
	
	public abstract int getType();
	
	/**
	 * PayClickListener passes this value to onSubmit as the mode; the base value is 0 unless a
	 * subclass overrides it.
	 */
	public int getMode()
	{
		return 0;
	}
	
	public interface SubmitListener
	{
		/**
		 * PayClickListener fills these arguments from getType, whether getResult is null, getMode
		 * and getResult.
		 */
		public void onSubmit(int type, boolean modified, int mode, RuleItem item);
	};
	
	public interface LinkListener
	{
		public void onLink(String label, String href);
	};
	
	public abstract RuleItem getResult();
	
	public abstract String getButtonText();
	
	public abstract boolean isButtonEnabled();
	
	/**
	 * Returns null when json is null or the key cannot be read; the JSONException is printed and
	 * swallowed. For example, getJsonString(null, "label") gives null, so callers must allow for
	 * null.
	 */
	protected static String getJsonString(JSONObject json, String key)
	{
		String str = null;
		if (null != json)
		{
			try
			{
				str = json.getString(key);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return str;
	}
	
	/**
	 * Does nothing on null. Otherwise it applies the shared text size and a colour state list
	 * built from four fixed colour values.
	 */
	protected static void styleLabel(TextView label)
	{
		if (null != label)
		{
			label.setTextSize(Style.textSize);
			label.setTextColor(ThemeDrawables.createColorStateListWithStates(-10705958, -5846275, -5846275, -6710887));
		}
	}
	
	/**
	 * True for null and for ""; a string of spaces such as " " counts as not empty.
	 */
	protected static boolean isEmpty(String s)
	{
		return null == s || 0 == s.length();
	}
	
	/**
	 * Calls the subclass hooks in the order header, body, button, links. Nothing is removed first,
	 * so a second call appends another full set of rows.
	 */
	public final void initViews()
	{
		// header part
		headerLayout = new RelativeLayout(context);
		LayoutParams lp = null;
		lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		addView(headerLayout, lp);
		addContent(headerLayout);
		
		// creates sub layouts
		RelativeLayout actionLayout = new RelativeLayout(context);
		LayoutParams topLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		addView(actionLayout, topLayoutParams);
		
		addBody(actionLayout);
		
		topLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		topLayoutParams.topMargin = Spacing.topMargin;
		RelativeLayout buttonLayout = new RelativeLayout(context);
		addView(buttonLayout, topLayoutParams);
		
		actionButton = new Button(context);
		actionButton.setText(getButtonText());
		actionButton.setTextColor(ThemeDrawables.createColorStateListWithStates(Style.buttonTextColor, Style.buttonTextPressedColor, Style.buttonTextPressedColor, Style.buttonTextDisabledColor));
		actionButton.setTextSize(Style.buttonTextSize);
		actionButton.setOnClickListener(new PayClickListener(this));
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, Style.itemHeight);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		rlp.topMargin = Spacing.topMargin;
		// The 10dp side margins are converted to pixels for the screen density.
		rlp.leftMargin = rlp.rightMargin = DensityUtils.dipToPx(context, 10);
		buttonLayout.addView(actionButton, rlp);
		
		RelativeLayout linkLayout = new RelativeLayout(context);
		// This reuses the LayoutParams object of the button row, so both rows get the same top
		// margin, and a change to one changes the other.
		addView(linkLayout, topLayoutParams);
		
		addLinks(linkLayout);
		
		// The enabled state is set last so that it reflects the body that addBody has already
		// built.
		actionButton.setEnabled(isButtonEnabled());
	}
	
	public abstract void addLinks(RelativeLayout parent);
	
	public abstract void addBody(RelativeLayout parent);
	
	public abstract void addContent(RelativeLayout parent);
	
	/**
	 * This method, onRuleChanged and onValueChanged are final and empty, so those RulesView events
	 * are ignored here and subclasses cannot handle them.
	 */
	@Override
	public final void onRuleItemChanged(RuleItem item)
	{
	}
	
	/**
	 * Disables the button while modified is true and enables it when modified turns false.
	 */
	@Override
	public final void onInputStateChanged(boolean modified)
	{
		actionButton.setEnabled(!modified);
	}
	
	@Override
	public final void onRuleChanged(String rule)
	{
	}
	
	@Override
	public final void onValueChanged(String key, String value)
	{
	}
	
	/**
	 * Does nothing if either the button or the background is null. Before initViews the background
	 * is dropped, not stored.
	 */
	public final void setButtonBackground(Drawable background)
	{
		if (null != actionButton && null != background)
		{
			actionButton.setBackgroundDrawable(background);
		}
	}
}
