package customer.config;

/**
 * Icon size in pixels of IconTextView.
 */
public final class Dimens {
    public static final int iconSize = 32;

    private Dimens() {
    }
}
