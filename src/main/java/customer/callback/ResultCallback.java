package customer.callback;

/**
 * Told once when a piece of work is over, with its result.
 */
public interface ResultCallback {

	void onResult(Object result);
}
