/*
 * Builds a vertical panel with an input view above an option list header, and mode decides the
 * input view: FORM gives a FormView fed by rows, items, subtitle and form data, LINK gives a
 * UserNamePayView fed by link and extra data, and any other mode gives none. Factories and setters
 * store values in fields that build reads when it recreates both views. setListener and setIcon
 * store nothing and act only on views already built, so they must follow build and be repeated
 * after any later build. The form, link and extra data setters both store their value and update
 * the current view.
 */
package customer.db;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import customer.cx.DrawableCache;
import customer.payment.LocalizedStringsBase;
import customer.ui.Dimens;
import org.json.JSONArray;
import org.json.JSONObject;

public final class OptionLayout extends LinearLayout
{
    /**
     * Gathers the submit, link, option and form callbacks in one type, so setListener can hand the
     * same object to both the content view and the header.
     */
    public static interface Listener
        extends BasePayView.SubmitListener, BasePayView.LinkListener, OptionListView.OptionListener, FormView.FormListener
    {
    }


    /**
     * Mode and flags start at 0 (DEFAULT), so until a factory or setMode changes mode, build adds
     * only the header.
     */
    private OptionLayout(Context context1)
    {
        super(context1);
        mode = ModeConstants.DEFAULT.intValue();
        flags = ModeConstants.DEFAULT.intValue();
        context = context1;
        // Stacks the content above the header.
        setOrientation(VERTICAL);
    }

    /**
     * Unlike the other factories this one does not call build, so the layout stays empty and mode
     * stays DEFAULT until the caller sets a mode and calls build. defaultIcon also stays null
     * here.
     */
    public static OptionLayout create(Context context1, Drawable drawable)
    {
        OptionLayout optionlayout = new OptionLayout(context1);
        optionlayout.icon = drawable;
        return optionlayout;
    }

    /**
     * Sets mode and flags to LINK (2) and builds at once. Build then clears bit 2, so the header
     * receives flags 0.
     */
    public static OptionLayout create(Context context1, Drawable drawable, Drawable drawable1)
    {
        OptionLayout optionlayout = new OptionLayout(context1);
        optionlayout.defaultIcon = drawable1;
        optionlayout.mode = ModeConstants.LINK.intValue();
        optionlayout.flags = ModeConstants.LINK.intValue();
        optionlayout.icon = drawable;
        optionlayout.build();
        return optionlayout;
    }

    /**
     * Stores everything the FORM build reads before calling build, because build passes rows and
     * subtitle straight into the FormView constructor. After build clears bit 1, the header
     * receives flags 0.
     */
    public static OptionLayout create(Context context1, JSONArray jsonarray, List<Map<String, Object>> list, Drawable drawable, Drawable drawable1, String s)
    {
        OptionLayout optionlayout = new OptionLayout(context1);
        optionlayout.defaultIcon = drawable1;
        optionlayout.mode = ModeConstants.FORM.intValue();
        optionlayout.flags = ModeConstants.FORM.intValue();
        optionlayout.icon = drawable;
        optionlayout.items = jsonarray;
        optionlayout.rows = list;
        optionlayout.subtitle = s;
        optionlayout.build();
        return optionlayout;
    }

    public final int getMode()
    {
        return mode;
    }

    /**
     * Flags are a bit set over FORM (1), LINK (2) and TEXT_KEY (4). For example, setFlags(7)
     * followed by a build in FORM mode gives the header 7 & ~1 = 6.
     */
    public final OptionLayout setFlags(int i)
    {
        flags = i;
        return this;
    }

    public final OptionLayout setDefaultIcon(Drawable drawable)
    {
        defaultIcon = drawable;
        return this;
    }

    /**
     * Reaches only views that exist now and keeps no reference to the listener, so a later build
     * creates new views without it. On a FormView the same object is also registered as the form
     * listener.
     */
    public final OptionLayout setListener(Listener listener)
    {
        if(content != null)
        {
            content.setLinkListener(listener);
            content.setCallback(listener);
            if(content instanceof FormView)
                ((FormView)content).setFormListener(listener);
        }
        if(header != null)
            header.setListener(listener);
        return this;
    }

    public final OptionLayout setTitle(String s)
    {
        title = s;
        return this;
    }

    public final OptionLayout setRows(List<Map<String, Object>> list)
    {
        rows = list;
        return this;
    }

    public final OptionLayout setItems(JSONArray jsonarray)
    {
        items = jsonarray;
        return this;
    }

    /**
     * Kept for the next build and, when the current content is a FormView, applied to it right
     * away.
     */
    public final OptionLayout setFormData(JSONObject jsonobject)
    {
        formData = jsonobject;
        if(content != null && (content instanceof FormView))
            ((FormView)content).setFormData(formData);
        return this;
    }

    public final OptionLayout setCompact(boolean flag)
    {
        compact = flag;
        return this;
    }

    public final OptionLayout setMode(int i)
    {
        mode = i;
        return this;
    }

    /**
     * Changes only the current content's button background and stores nothing. The header's item
     * background comes from the icon passed to a factory.
     */
    public final OptionLayout setIcon(Drawable drawable)
    {
        if(content != null)
            content.setButtonBackground(drawable);
        return this;
    }

    public final OptionLayout setSubtitle(String s)
    {
        subtitle = s;
        return this;
    }

    /**
     * Kept for build, which passes it as the left label, and pushed to the current view only while
     * the content is a UserNamePayView.
     */
    public final OptionLayout setLinkData(JSONObject jsonobject)
    {
        linkData = jsonobject;
        if(content != null && (content instanceof UserNamePayView))
            ((UserNamePayView)content).setLeftLabel(linkData);
        return this;
    }

    /**
     * Returns the entered user name in LINK mode, and null in any other mode or before the first
     * build.
     */
    public final String getResult()
    {
        if(content != null && (content instanceof UserNamePayView))
            return ((UserNamePayView)content).getUserName();
        else
            return null;
    }

    /**
     * Right-label counterpart of setLinkData: kept for build and pushed to a current
     * UserNamePayView.
     */
    public final OptionLayout setExtraData(JSONObject jsonobject)
    {
        extraData = jsonobject;
        if(content != null && (content instanceof UserNamePayView))
            ((UserNamePayView)content).setRightLabel(extraData);
        return this;
    }

    public final void build()
    {
        // Reset first, the views of an earlier build included, so that any mode other than FORM
        // or LINK leaves no content. getResult and setSelection then do nothing.
        content = null;
        removeAllViews();
        LinearLayout.LayoutParams layoutparams;
        FormView formview;
        DrawableCache drawablecache;
        UserNamePayView usernamepayview;
        if(mode == ModeConstants.FORM.intValue())
        {
            // clear the current mode's bit from the header flags
            flags &= ~ModeConstants.FORM.intValue();
            formview = new FormView(context, rows, subtitle);
            formview.setLabel(LocalizedStringsBase.StringKeys.formLabel);
            formview.setDescription(LocalizedStringsBase.StringKeys.formDescription);
            formview.setFormData(formData);
            formview.setItems(items);
            formview.setCompact(compact);
            formview.setIndicator(DrawableCache.getInstance(context).getDrawable(2014));
            drawablecache = DrawableCache.getInstance(context);
            formview.setStateIcons(drawablecache.getDrawable(1015), drawablecache.getDrawable(1016), drawablecache.getDrawable(1002));
            content = formview;
        } else
        if(mode == ModeConstants.LINK.intValue())
        {
            // clear the current mode's bit from the header flags
            flags &= ~ModeConstants.LINK.intValue();
            usernamepayview = new UserNamePayView(context);
            usernamepayview.setLabel(LocalizedStringsBase.StringKeys.linkLabel);
            usernamepayview.setDescription(LocalizedStringsBase.StringKeys.linkDescription);
            usernamepayview.setLeftLabel(linkData);
            usernamepayview.setRightLabel(extraData);
            content = usernamepayview;
        }
        if(content != null)
        {
            // initViews runs only after the mode-specific setup above is complete, and before the
            // view is added.
            content.initViews();
            layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutparams.topMargin = Dimens.verticalSpacing;
            addView(content, layoutparams);
        }
        // The header is recreated on every build and takes the flags that remain after the current
        // mode's bit is cleared.
        header = new OptionListView(context);
        header.setItemBackground(icon);
        header.setMode(flags);
        // Labels are keyed by the mode constants. TEXT_KEY takes the title from setTitle, which is
        // null if setTitle was never called.
        HashMap<Integer, String> hashmap = new HashMap<>();
        hashmap.put(ModeConstants.FORM, LocalizedStringsBase.StringKeys.formLabel);
        hashmap.put(ModeConstants.TEXT_KEY, title);
        hashmap.put(ModeConstants.LINK, LocalizedStringsBase.StringKeys.linkLabel);
        header.setLabels(hashmap);
        // All three keys share defaultIcon, which is null when the one-drawable factory was used
        // and setDefaultIcon was not called.
        HashMap<Integer, Drawable> hashmap1 = new HashMap<>();
        hashmap1.put(ModeConstants.FORM, defaultIcon);
        hashmap1.put(ModeConstants.TEXT_KEY, defaultIcon);
        hashmap1.put(ModeConstants.LINK, defaultIcon);
        header.setIcons(hashmap1);
        // populate is called last, after mode, labels, icons and title are set on the header.
        header.setTitle(LocalizedStringsBase.StringKeys.optionsTitle).populate();
        layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Added after the content, so with vertical orientation the header sits below it.
        addView(header, layoutparams);
    }

    /**
     * Forwards the index to the FormView. It is ignored in LINK mode or when there is no content.
     */
    public final void setSelection(int i)
    {
        if(content != null && (content instanceof FormView))
            ((FormView)content).setSelection(i);
    }

    private JSONObject extraData;
    private boolean compact;
    private JSONArray items;
    private String subtitle;
    private String title;
    private Drawable icon;
    /**
     * Null after a build in any mode but FORM or LINK. Every use in this class checks for null
     * first.
     */
    private BasePayView content;
    /**
     * The bit clearing in build writes back to this field, so a second build sees the already
     * cleared value.
     */
    private int flags;
    private int mode;
    private OptionListView header;
    private JSONObject linkData;
    private JSONObject formData;
    private List<Map<String, Object>> rows;
    private Drawable defaultIcon;
    private Context context;
}
