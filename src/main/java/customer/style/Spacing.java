package customer.style;

/**
 * Vertical gaps between the parts of a payment panel, in pixels.
 */
public final class Spacing {
    public static final int topMargin = 20;

    private Spacing() {
    }
}
