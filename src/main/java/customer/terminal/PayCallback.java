package customer.terminal;

/**
 * Type under whose name the hosting pay activity keeps the payment callback; pay views look it up
 * there.
 */
public interface PayCallback {
}
