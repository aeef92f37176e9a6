/*
 * PayView variant that reports support for both card reading and PIN entry. It gets its pay
 * callback by passing the PayCallback class's toString() to the hosting PayActivity's a method,
 * and returns null when that gives null.
 */
package customer.vipos;

import android.content.Context;

import com.unionpay.uppay.PayActivity;

public final class ResultPayView extends PayView {
	public ResultPayView(Context context) {
		super(context);
	}
	
	@Override
	public final boolean supportsCardReading() {
		return true;
	}
	
	@Override
	public final boolean supportsPinEntry() {
		return true;
	}
	
	@Override
	public final customer.terminal.PayCallback getPayCallback() {
		Object obj = ((PayActivity) context).a(customer.terminal.PayCallback.class.toString());
		return (obj != null ? (customer.terminal.PayCallback) obj : null);
	}
}
