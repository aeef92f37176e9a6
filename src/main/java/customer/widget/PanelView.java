/*
 * Builds a three-part title bar in a RelativeLayout: a centered title sized by Style.textSize, a
 * back button pinned left and a forward button pinned right. The forward button's visibility
 * depends on forwardListener, so setForwardVisibility can show it only after setForwardListener
 * has stored a non-null listener.
 */
package customer.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import customer.style.Style;

/**
 * Title bar with a back button on the left and an optional forward button on the right. Back
 * leaves the hosting activity; forward runs the listener given to setForwardListener and stays
 * hidden until one is given.
 */
public class PanelView extends RelativeLayout {
    private final TextView titleView;
    private final Button forwardButton;
    /**
     * Null means no forward action, and it then keeps the forward button gone and makes
     * onForwardClick do nothing.
     */
    private View.OnClickListener forwardListener;

    public PanelView(Context context, String title) {
        super(context);
        titleView = new TextView(context);
        titleView.setTextSize(Style.textSize);
        titleView.setText(title);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT, TRUE);
        addView(titleView, titleParams);

        Button backButton = new Button(context);
        backButton.setText("<");
        backButton.setOnClickListener(new BackClickListener(this));
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backParams.addRule(ALIGN_PARENT_LEFT, TRUE);
        backParams.addRule(CENTER_VERTICAL, TRUE);
        addView(backButton, backParams);

        forwardButton = new Button(context);
        forwardButton.setText(">");
        // Starts hidden because no forward listener exists yet.
        forwardButton.setVisibility(GONE);
        forwardButton.setOnClickListener(new ForwardClickListener(this));
        RelativeLayout.LayoutParams forwardParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        forwardParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
        forwardParams.addRule(CENTER_VERTICAL, TRUE);
        addView(forwardButton, forwardParams);
    }

    public final void setTitle(String title) {
        titleView.setText(title);
    }

    public final void setForwardListener(View.OnClickListener listener) {
        forwardListener = listener;
        // Passing null hides the button again: a button made VISIBLE by a listener becomes GONE
        // when the listener is cleared.
        forwardButton.setVisibility(listener == null ? GONE : VISIBLE);
    }

    public final void setForwardVisibility(int visibility) {
        // While no listener is set, any request becomes GONE, so calling
        // setForwardVisibility(VISIBLE) before setForwardListener leaves the button hidden.
        forwardButton.setVisibility(forwardListener == null ? GONE : visibility);
    }

    final void onBackClick() {
        // Only an Activity context can take the back press; with any other context the back button
        // does nothing.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).onBackPressed();
        }
    }

    final void onForwardClick() {
        // Guards against a click that arrives after the listener was cleared; the forward button
        // itself is passed as the clicked view.
        if (forwardListener != null) {
            forwardListener.onClick(forwardButton);
        }
    }
}
