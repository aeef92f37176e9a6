package customer.ck;

/**
 * Alpha shades (0 to 1) of the gradient backgrounds in DrawableConfig.
 */
public final class ColorPalette {
    public static final float backgroundShade = 0.05f;
    public static final float barShade = 0.2f;
    public static final float borderShade = 0.3f;
    public static final float dialogShade = 0.5f;

    private ColorPalette() {
    }
}
