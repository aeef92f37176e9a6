package customer.style;

/**
 * Icon size in pixels and text sizes in sp of the card-reader payment pages.
 */
public final class Dimens {
    public static final int iconSize = 20;
    public static final float textSizeLarge = 18.0f;
    public static final float textSizeSmall = 14.0f;

    private Dimens() {
    }
}
