package customer.cv;

/**
 * Callback handed to a PageSource; it declares no methods of its own.
 */
public interface ReaderCallback {
}
