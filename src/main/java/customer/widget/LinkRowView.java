/*
 * Builds an underlined link row from a JSON object's label and href fields by wrapping an
 * IconTextView. The href is only stored for getHref. A click does nothing until
 * setLinkClickListener is called, and that listener goes on the inner label.
 */
package customer.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;

import customer.util.JsonUtils;
import customer.util.ThemeDrawables;

import org.json.JSONObject;

public final class LinkRowView extends LinearLayout {
    
    /**
     * 链接
     */
    private String href = null;
    
    /**
     * 链接UI
     */
    private IconTextView content = null;
    
    private LinkRowView(Context context, String label, String href, Drawable icon) {
        super(context);
        
        setOrientation(HORIZONTAL);
        
        this.href = href;
        
        content = IconTextView.create(context, icon);
        // The label is wrapped in <u> tags, and Html.fromHtml turns the markup into an underline
        // span.
        content.setLabelText(Html.fromHtml(String.format("<u>%s</u>", label)));
        // Replaces the default colors that IconTextView.create set.
        content.setLabelColor(ThemeDrawables.createColorStateList(0xFF3074AB, 0xFF0D3D71));
        addView(content);
    }
    
    public static final LinkRowView create(Context context, JSONObject data, Drawable icon) {
        LinkRowView rowView = null;
        // Null data returns null. A missing label or href becomes an empty string through
        // JsonUtils.getString, so a row is still built.
        if (data != null) {
            String label = JsonUtils.getString(data, "label");
            String href = JsonUtils.getString(data, "href");
            rowView = new LinkRowView(context, label, href, icon);
        }
        
        return rowView;
    }
    
    public final String getHref() {
        return href;
    }
    
    public final void setLinkClickListener(View.OnClickListener listener) {
        if (content != null) {
            content.setOnClickListener(listener);
        }
    }
    
}
