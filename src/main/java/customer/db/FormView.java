package customer.db;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import customer.lang.Strings;
import customer.style.Style;
import customer.timeout.RulesView;
import customer.timeout.RulesView.RuleItem;
import customer.util.DensityUtils;
import customer.util.JsonUtils;
import customer.widget.HeaderFooterAdapter;
import customer.widget.SelectionPanel;

/**
 * Pay panel for a saved card: the chosen card's row (text1 and text2 of its map), the inputs that
 * the items' rules ask for, and a link from the form data. A tap on the card row opens the list of
 * cards; a card whose "available" is false cannot be chosen.
 */
public final class FormView extends BasePayView
{
	/**
	 * Told which card was chosen, by its index in the rows.
	 */
	public interface FormListener
	{
		public void onFormItemSelected(int index);
	}
	
	private final List<Map<String, Object>> rows;
	private final String subtitle;
	private int selectedIndex;
	private boolean compact;
	private JSONArray items;
	private Drawable indicator;
	private Drawable selectedIcon;
	private Drawable resetIcon;
	private Drawable unavailableIcon;
	private FormListener formListener;
	private RulesView rulesView;
	private TextView cardText;
	private ImageView cardIcon;
	private HeaderFooterAdapter adapter;
	Dialog dialog;
	JSONObject linkJson;
	
	public FormView(Context context, List<Map<String, Object>> rows, String subtitle)
	{
		super(context);
		this.rows = rows;
		this.subtitle = subtitle;
	}
	
	public final void setFormListener(FormListener listener)
	{
		formListener = listener;
	}
	
	/**
	 * Form data keys: "button" the button text and "link" the link (title, href) under the button.
	 */
	public final void setFormData(JSONObject formData)
	{
		buttonText = JsonUtils.getString(formData, "button");
		linkJson = JsonUtils.getJsonObject(formData, "link");
	}
	
	public final void setItems(JSONArray rules)
	{
		items = rules;
	}
	
	/**
	 * A compact form leaves out the description.
	 */
	public final void setCompact(boolean flag)
	{
		compact = flag;
	}
	
	public final void setIndicator(Drawable drawable)
	{
		indicator = drawable;
	}
	
	/**
	 * Icons at the card row: chosen card, the reset action, and a card that cannot be used.
	 */
	public final void setStateIcons(Drawable selected, Drawable reset, Drawable unavailable)
	{
		selectedIcon = selected;
		resetIcon = reset;
		unavailableIcon = unavailable;
	}
	
	/**
	 * Chooses the card at this index of the rows.
	 */
	public final void setSelection(int index)
	{
		if (rows != null && index >= 0 && index < rows.size())
		{
			selectedIndex = index;
			showSelectedCard();
		}
	}
	
	/**
	 * A tap in the card list at this list position, the header row counted.
	 */
	final void selectItem(int position)
	{
		int index = position - (adapter != null ? adapter.getHeaderCount() : 0);
		if (rows == null || index < 0 || index >= rows.size() || Boolean.FALSE.equals(rows.get(index).get("available")))
		{
			return;
		}
		setSelection(index);
		if (dialog != null)
		{
			dialog.dismiss();
		}
		if (formListener != null)
		{
			formListener.onFormItemSelected(index);
		}
	}
	
	/**
	 * The card row opens the card list.
	 */
	final void handleClick(View view)
	{
		if (rows == null || rows.isEmpty())
		{
			return;
		}
		adapter = new HeaderFooterAdapter(context, rows, subtitle, null, null, 0, 0);
		adapter.setSelectedIndex(selectedIndex + adapter.getHeaderCount());
		SelectionPanel panel = new SelectionPanel(context, adapter);
		panel.addItemClickListener(new ItemSelectListener(this));
		panel.addClickListener(new DismissClickListener(this));
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(panel);
		dialog.show();
	}
	
	/**
	 * Empties the inputs back to what the rules give.
	 */
	final void reset()
	{
		if (rulesView != null)
		{
			rulesView.reset();
		}
	}
	
	private void showSelectedCard()
	{
		if (cardText == null || rows == null || selectedIndex >= rows.size())
		{
			return;
		}
		Map<String, Object> row = rows.get(selectedIndex);
		cardText.setText(Html.fromHtml(row.get("text1") + " " + row.get("text2")));
		cardIcon.setImageDrawable(Boolean.FALSE.equals(row.get("available")) ? unavailableIcon : selectedIcon);
	}
	
	@Override
	public int getType()
	{
		return ModeConstants.FORM;
	}
	
	@Override
	public RuleItem getResult()
	{
		return null != rulesView ? rulesView.getRuleItem() : null;
	}
	
	@Override
	public String getButtonText()
	{
		return isEmpty(buttonText) ? Strings.current.confirmPayButton : buttonText;
	}
	
	@Override
	public boolean isButtonEnabled()
	{
		return null == rulesView || rulesView.isValid();
	}
	
	@Override
	public void addContent(RelativeLayout parent)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(VERTICAL);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(Style.textSize);
		layout.addView(titleView);
		if (!compact && !isEmpty(description))
		{
			TextView descriptionView = new TextView(context);
			descriptionView.setText(description);
			layout.addView(descriptionView);
		}
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.leftMargin = DensityUtils.dipToPx(context, 10);
		parent.addView(layout, rlp);
	}
	
	@Override
	public void addBody(RelativeLayout parent)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(VERTICAL);
		
		LinearLayout cardRow = new LinearLayout(context);
		cardRow.setOrientation(HORIZONTAL);
		cardRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
		cardRow.setOnClickListener(new ViewClickListener(this));
		int iconSize = DensityUtils.dipToPx(context, 20);
		cardIcon = new ImageView(context);
		cardRow.addView(cardIcon, new LinearLayout.LayoutParams(iconSize, iconSize));
		cardText = new TextView(context);
		cardText.setTextSize(Style.textSize);
		cardRow.addView(cardText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		ImageView arrow = new ImageView(context);
		arrow.setImageDrawable(indicator);
		cardRow.addView(arrow, new LinearLayout.LayoutParams(iconSize, iconSize));
		layout.addView(cardRow, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, Style.itemHeight));
		showSelectedCard();
		
		rulesView = new RulesView(context, items, this);
		layout.addView(rulesView);
		
		ImageView resetButton = new ImageView(context);
		resetButton.setImageDrawable(resetIcon);
		resetButton.setOnClickListener(new ResetClickListener(this));
		layout.addView(resetButton, new LinearLayout.LayoutParams(iconSize, iconSize));
		parent.addView(layout, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	public void addLinks(RelativeLayout parent)
	{
		String label = getJsonString(linkJson, "title");
		if (TextUtils.isEmpty(label))
		{
			parent.setVisibility(View.GONE);
			return;
		}
		TextView link = new TextView(context);
		link.setText(Html.fromHtml(label));
		styleLabel(link);
		link.setOnClickListener(new LinkClickListener(this));
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rlp.leftMargin = DensityUtils.dipToPx(context, 10);
		parent.addView(link, rlp);
	}
}
