/*
 * Vertical list that shows a title, separators and up to three tappable rows, chosen by bit flags
 * in mode: FORM, LINK and TEXT_KEY. The chainable setters only store state; populate discards all
 * child views and rebuilds them from that state, so changes show only after the next populate.
 * Each row's click goes through OptionClickListener, which passes the row's flag value to the
 * OptionListener. The label and icon maps are keyed by that same flag value. In DEFAULT mode
 * populate builds nothing and hides the whole view.
 */
package customer.db;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import customer.style.Style;
import customer.util.DensityUtils;

public class OptionListView extends LinearLayout
{
	/**
	 * Android's MATCH_PARENT and WRAP_CONTENT layout values.
	 */
	private final static Integer MATCH_PARENT = -1;
	private final static Integer WRAP_CONTENT = -2;
	private static final int gap = Style.padding;
	private Drawable itemBackground;
	private int mode;
	private Context context;
	private HashMap<Integer, String> labels;
	private HashMap<Integer, Drawable> icons;
	private TextView titleView;
	private String title;
	
	/**
	 * Package-visible so that OptionClickListener can read it when a row is tapped.
	 */
	OptionListener listener;
	
	public interface OptionListener
	{
		/**
		 * 
		 * @param option
		 *            option index
		 */
		public void onSelect(int option);
	}
	
	public OptionListView(Context context)
	{
		this(context, null);
	}
	
	public OptionListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public OptionListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context);
		this.context = context;
		mode = ModeConstants.DEFAULT;
		this.setOrientation(VERTICAL);
	}
	
	/**
	 * Values of zero or less are ignored, and the previous mode is kept.
	 */
	public final OptionListView setMode(int mode)
	{
		if (mode > 0)
		{
			this.mode = mode;
		}
		return this;
	}
	
	public final OptionListView setItemBackground(Drawable background)
	{
		itemBackground = background;
		return this;
	}
	
	public final OptionListView setListener(OptionListener listener)
	{
		this.listener = listener;
		return this;
	}
	
	public final OptionListView setTitle(String title)
	{
		this.title = title;
		return this;
	}
	
	/**
	 * 
	 * @param texts
	 *            labels shown for items
	 */
	public final OptionListView setLabels(HashMap<Integer, String> texts)
	{
		labels = texts;
		return this;
	}
	
	/**
	 * Call this after the setters. removeAllViews makes repeated calls rebuild the list instead of
	 * appending to it.
	 */
	public final void populate()
	{
		removeAllViews();
		
		if (mode == ModeConstants.DEFAULT)
		{
			this.setVisibility(View.GONE);
		}
		else
		{
			titleView = new TextView(context);
			titleView.setTextColor(0xff333333);
			titleView.setTextSize(Style.textSize);
			if (null != title)
			{
				if (null != titleView)
				{
					titleView.setText(title);
				}
			}
			titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			LayoutParams lp = null;
			
			lp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
			lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			lp.topMargin = gap;
			lp.leftMargin = DensityUtils.dipToPx(context, 10);
			addView(titleView, lp);
			
			LinearLayout titleSep = new LinearLayout(context);
			titleSep.setBackgroundColor(0xffcbd0d9);
			lp = new LayoutParams(LayoutParams.FILL_PARENT, 1);
			lp.topMargin = gap;
			this.addView(titleSep, lp);
			
			lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout options = new LinearLayout(context);
			options.setOrientation(LinearLayout.VERTICAL);
			options.setBackgroundColor(0xffffffff);
			this.addView(options, lp);
			
			// Mode is read as a bit mask, and a row is added only when all bits of its flag are
			// set. Rows appear in the order FORM, LINK, TEXT_KEY; for example, mode FORM|TEXT_KEY
			// gives a FORM row, an inner separator, then a TEXT_KEY row.
			if (ModeConstants.FORM == (mode & ModeConstants.FORM))
			{
				addOption(options, ModeConstants.FORM);
			}
			
			if (ModeConstants.LINK == (mode & ModeConstants.LINK))
			{
				addOption(options, ModeConstants.LINK);
			}
			
			if (ModeConstants.TEXT_KEY == (mode & ModeConstants.TEXT_KEY))
			{
				// The inner separator, indented 10dp, is added only before the TEXT_KEY row.
				LinearLayout sep = new LinearLayout(context);
				sep.setBackgroundColor(0xffcbd0d9);
				lp = new LayoutParams(LayoutParams.FILL_PARENT, 1);
				lp.leftMargin = DensityUtils.dipToPx(context, 10);
				options.addView(sep, lp);
				addOption(options, ModeConstants.TEXT_KEY);
			}
			
			LinearLayout endSep = new LinearLayout(context);
			endSep.setBackgroundColor(0xffcbd0d9);
			lp = new LayoutParams(LayoutParams.FILL_PARENT, 1);
			this.addView(endSep, lp);
		}
	}
	
	/**
	 * Builds one clickable row of height itemHeight, with a 15dp icon at the right and the label
	 * filling the space to its left.
	 */
	private void addOption(LinearLayout parent, int option)
	{
		TextView optionText;
		ImageView optionIcon;
		float fontSize = Style.textSize;
		RelativeLayout optionLayout = new RelativeLayout(context);
		optionLayout.setClickable(true);
		if (null != itemBackground)
		{
			// Each row gets a new drawable from the shared constant state, so rows do not share
			// one Drawable instance and its state.
			optionLayout.setBackgroundDrawable(itemBackground.getConstantState().newDrawable());
		}
		optionLayout.setOnClickListener(new OptionClickListener(this, option));
		parent.addView(optionLayout, new LayoutParams(MATCH_PARENT, Style.itemHeight));
		
		optionIcon = new ImageView(context);
		// The id lets the LEFT_OF rule below place the label against this icon.
		optionIcon.setId(optionIcon.hashCode());
		if (null != icons)
		{
			Drawable d = icons.get(option);
			if (null != d)
			{
				optionIcon.setBackgroundDrawable(d);
			}
		}
		int iconWidth = DensityUtils.dipToPx(context, 15);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(iconWidth, iconWidth);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rlp.rightMargin = gap;
		optionLayout.addView(optionIcon, rlp);
		
		optionText = new TextView(context);
		// The label is not clickable, so taps on it reach the row's click listener.
		optionText.setClickable(false);
		optionText.setTextSize(fontSize);
		optionText.setTextColor(0xff333333);
		if (null != labels)
		{
			String label = labels.get(option);
			if (null != label)
			{
				optionText.setText(label);
			}
		}
		rlp = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rlp.addRule(RelativeLayout.LEFT_OF, optionIcon.getId());
		rlp.leftMargin = gap;
		optionLayout.addView(optionText, rlp);
	}
	
	/**
	 * Keyed by option flag value; a missing entry leaves that row's icon without a background.
	 */
	public final OptionListView setIcons(HashMap<Integer, Drawable> icons)
	{
		this.icons = icons;
		return this;
	}
}
