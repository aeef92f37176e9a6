/*
 * Lays out a horizontal row of an optional fixed-size icon and a text label, both centered
 * vertically. Instances come only from create, which sets 16sp text and a default color list. The
 * text setters and the click listener all act on the label, so clicks on the icon or padding do
 * not reach the listener.
 */
package customer.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import customer.config.Spacing;
import customer.config.Dimens;
import customer.util.ThemeDrawables;

/**
 * 带有icon的String
 */
public final class IconTextView extends LinearLayout {
    
    private Context context = null;
    private TextView label = null;

    private IconTextView(Context context, Drawable icon) {
        super(context);
        this.context = context;
        setOrientation(HORIZONTAL);
        if (icon != null) {
            ImageView iconView = new ImageView(this.context);
            // The icon is set as the background, so it is drawn to fill the square iconSize box.
            iconView.setBackgroundDrawable(icon);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Dimens.iconSize,
                    Dimens.iconSize);
            params.gravity = Gravity.CENTER_VERTICAL;
            addView(iconView, params);
        }
        
        label = new TextView(this.context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        if (icon != null) {
            // The margin spaces the label from the icon; without an icon the text starts at the
            // left edge.
            params.leftMargin = Spacing.iconMargin;
        }
        addView(label, params);
    }
    
    public static IconTextView create(Context context, Drawable icon) {
        IconTextView t = new IconTextView(context, icon);
        if (t.label != null) {
            t.label.setTextSize(16);
        }
        // Sets the default normal and pressed colors; LinkRowView replaces them through
        // setLabelColor.
        t.setLabelColor(ThemeDrawables.createColorStateList(0xFF004989, 0xFFFF0000));

        return t;

    }
    
    public final void setLabelColor(ColorStateList color) {
        if (label != null) {
            label.setTextColor(color);
        }
    }
    
    public final void setLabelText(CharSequence text) {
        if (label != null) {
            label.setText(text);
        }
    }

    @Override
    public final void setOnClickListener(View.OnClickListener l) {
        // Attaches the listener to the label only, not to the whole row.
        if (label != null) {
            label.setOnClickListener(l);
        }
    }
}
