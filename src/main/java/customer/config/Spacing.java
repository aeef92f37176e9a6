package customer.config;

/**
 * Gap in pixels between an IconTextView icon and its label.
 */
public final class Spacing {
    public static final int iconMargin = 10;

    private Spacing() {
    }
}
