/*
 * DownloadTask variant that gets its pay callback by passing the PayCallback class's toString() to
 * the hosting PayActivity's a method. A null result gives null. The context must be a PayActivity,
 * or the cast throws ClassCastException.
 */
package customer.vipos;

import android.content.Context;

import com.unionpay.uppay.PayActivity;

public final class FallbackPayView extends DownloadTask {

	public FallbackPayView(Context context, customer.message.Marker request) {
		super(context, request);
	}

	@Override
	public final customer.terminal.PayCallback getPayCallback() {
		Object obj = ((PayActivity) context).a(customer.terminal.PayCallback.class.toString());
		return (obj != null ? (customer.terminal.PayCallback) obj : null);
	}
}
