package com.wn.customer.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.wn.customer.R;

import customer.account.AppSession;
import customer.account.UserPropertyStore;

/**
 * The tip shown the first time a signed-in user opens the grab-job tab. Confirming it records
 * that the account has seen it, so the tab opens directly from then on.
 */
public class DirverTip extends Dialog {

    public DirverTip(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_dirver_tip);
        findViewById(R.id.dirver_tip_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markSeen();
                dismiss();
            }
        });
    }

    private void markSeen() {
        AppSession session = AppSession.getInstance();
        if (session.getAccountInfo() == null) {
            return;
        }
        if (session.getmAccountProperties() == null) {
            session.setmAccountProperties(new UserPropertyStore());
        }
        session.getmAccountProperties().updateProperty(session.getAccountInfo().getAccountId(),
                UserPropertyStore.PROPERTY_TYPE_ISFIRSTUSEAPPS, String.valueOf(UserPropertyStore.PROPERTY_VALUE_NOFIRSTUSE));
    }
}
