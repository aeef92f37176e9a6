/*
 * Builds a pay page with a header panel titled from payState and a body that shows the label of
 * payState.payConfig. When the configuration has a url, a button passes that url to any app that
 * handles ACTION_VIEW. Subclasses supply the pay callback.
 */
package customer.vipos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import customer.callback.BasePayView;
import customer.style.Style;
import customer.util.JsonUtils;
import customer.widget.PanelView;

import org.json.JSONObject;

/**
 * Page shown when this way of paying cannot run here: it shows the label of the pay configuration
 * and a button that opens the configuration's url, where the payment can be made instead.
 */
public abstract class DownloadTask extends BasePayView {

    public DownloadTask(Context context, customer.message.Marker request) {
        super(context, request);
        // The views are built inside the constructor, so the page is complete as soon as it is
        // created.
        initViews();
    }

    public abstract customer.terminal.PayCallback getPayCallback();

    @Override
    protected void initHeader() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The header panel spans the full width and takes its height from its own content.
        headerView.addView(new PanelView(context, payState.pageTitle), params);
    }

    @Override
    protected void initLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(VERTICAL);
        TextView message = new TextView(context);
        // A configuration without a label leaves the text to whatever JsonUtils.getString returns
        // for a missing key.
        message.setText(JsonUtils.getString(payState.payConfig, "label"));
        message.setTextSize(Style.textSize);
        layout.addView(message);
        // Declared final so that the click listener below can capture it.
        final String url = JsonUtils.getString(payState.payConfig, "url");
        // With no url, no button is added, and the page shows only the label.
        if (!TextUtils.isEmpty(url)) {
            Button open = new Button(context);
            open.setText(customer.lang.Strings.current.downloadButton);
            open.setTextColor(getTextColor());
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Uri.parse does not check the url. When no installed app can open it,
                        // ActivityNotFoundException is caught below and shown through showError
                        // instead of ending the app.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        showError(e.toString());
                    }
                }
            });
            // The button fills the width and takes the shared row height, Style.itemHeight, which
            // is 88 pixels.
            layout.addView(open, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Style.itemHeight));
        }
        // The whole column goes into contentView at full width and at the height of its own
        // content.
        contentView.addView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * This page sends no request.
     */
    @Override
    public void parseParams(JSONObject result) {
    }
}
