/*
 * A LinearLayout that inflates comp_reply_post into itself and exposes its time and user-name
 * TextViews for the caller to fill. Every constructor chains to the three-argument one, which
 * calls init, so the fields are set however the view is created.
 */
package customer.moment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.customer.R;

public class ReplyView extends LinearLayout {

    public View rootView;

    public TextView timeText;

    public TextView userNameText;

    public ReplyView(Context context) {
        this(context, null);
    }

    public ReplyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReplyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attributeSet, int style) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so lookups on rootView search
        // the inflated children.
        rootView = inflater.inflate(R.layout.comp_reply_post, this, true);
        timeText = (TextView) rootView.findViewById(R.id.reply_time);
        userNameText = (TextView) rootView.findViewById(R.id.reply_user_name);
    }
}
