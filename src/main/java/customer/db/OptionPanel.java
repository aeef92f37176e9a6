package customer.db;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import customer.style.Style;

/**
 * A button over a content view, such as an OptionLayout, that the button shows and hides. The
 * content starts hidden.
 */
public final class OptionPanel extends LinearLayout
{
	private final View content;
	
	public OptionPanel(Context context, String label, View content)
	{
		super(context);
		setOrientation(VERTICAL);
		this.content = content;
		Button button = new Button(context);
		button.setText(label);
		button.setTextSize(Style.textSize);
		button.setOnClickListener(new ButtonClickListener(this));
		addView(button, new LayoutParams(LayoutParams.FILL_PARENT, Style.itemHeight));
		content.setVisibility(View.GONE);
		addView(content, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	static void onButtonClick(OptionPanel panel)
	{
		panel.content.setVisibility(panel.content.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
