package customer.widget;

import android.content.Context;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import customer.style.Style;
import customer.util.JsonUtils;
import customer.util.ThemeDrawables;

import org.json.JSONObject;

/**
 * Check box with a label, built from JSON: label (HTML), checked ("1" or "true" starts it ticked),
 * message (the text behind the label) and error_msg (shown when the box must be ticked). A tap on
 * the row toggles the box; a tap on the label goes to the given listener.
 */
public final class CheckboxView extends LinearLayout {
    private final CheckBox checkBox;
    private final String label;
    private final String message;
    private final String errorMessage;

    public CheckboxView(Context context, JSONObject data, OnClickListener labelListener) {
        super(context);
        setOrientation(HORIZONTAL);
        label = JsonUtils.getString(data, "label");
        message = JsonUtils.getString(data, "message");
        errorMessage = JsonUtils.getString(data, "error_msg");
        String checked = JsonUtils.getString(data, "checked");

        checkBox = new CheckBox(context);
        checkBox.setChecked("1".equals(checked) || "true".equalsIgnoreCase(checked));
        checkBox.setClickable(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER_VERTICAL;
        addView(checkBox, params);

        TextView labelView = new TextView(context);
        labelView.setText(Html.fromHtml(label));
        labelView.setTextSize(Style.textSize);
        labelView.setTextColor(ThemeDrawables.createColorStateList(0xFF3074AB, 0xFF0D3D71));
        labelView.setOnClickListener(labelListener);
        addView(labelView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setOnClickListener(new ClickDelegate(this));
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void toggle() {
        checkBox.toggle();
    }

    public String getLabel() {
        return label;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
