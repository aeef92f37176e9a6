/*
 * Sends the right-hand label's text and link to the owner's link listener when that label is
 * clicked.
 */
package customer.db;

import android.view.View;

final class RightLabelLinkClickListener implements View.OnClickListener
{

    RightLabelLinkClickListener(UserNamePayView userNamePayView)
    {
        owner = userNamePayView;
    }

    @Override
    public final void onClick(View view)
    {
        // Does nothing when no link listener is set. The "label" and "href" values come from
        // rightJson.
        if(owner.linkListener != null)
            owner.linkListener.onLink(UserNamePayView.getJsonString(owner.rightJson, "label"), UserNamePayView.getJsonString(owner.rightJson, "href"));
    }

    private final UserNamePayView owner;
}
