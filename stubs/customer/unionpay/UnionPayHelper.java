// Stand-in for the UnionPay payment plugin's starter (the UnionPay plugin and service cannot be
// had). A payment starts com.unionpay.uppay.PayActivity for a result, and that answers unpaid,
// as cancelled by the user: extra "pay_result" = "cancel" to the caller's onActivityResult.
package customer.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UnionPayHelper {
    /** Request code of the payment activity. */
    public static final int REQUEST_CODE = 10;

    /** Starts the payment of the trade number tn; 0 means started (the plugin is present). */
    public static int startPay(Activity activity, String spId, String sysProvide, String tn, String mode) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
        return 0;
    }

    /** Checks the plugin and, as it is present, starts the payment like startPay. */
    public static int checkPluginStatus(Activity activity, String spId, String sysProvide, String tn, String mode) {
        return startPay(activity, spId, sysProvide, tn, mode);
    }

    /** The stand-in plugin is always present, so there is nothing to install. */
    public static boolean installPlugin(Context context) {
        return false;
    }
}
