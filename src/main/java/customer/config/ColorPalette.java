package customer.config;

/**
 * Gap in pixels between an IconTextView icon and its label.
 */
public final class ColorPalette {
    public static final int iconMargin = 10;

    private ColorPalette() {
    }
}
