package customer.style;

/**
 * Text, button and row metrics of the payment panels (pixels and sp).
 */
public final class Style {
    public static final int padding = 10;
    public static final float textSize = 16.0f;
    public static final int itemHeight = 88;
    public static final int buttonTextColor = 0xffffffff;
    public static final int buttonTextPressedColor = 0xffe0e0e0;
    public static final int buttonTextDisabledColor = 0xffa0a0a0;
    public static final float buttonTextSize = 18.0f;

    private Style() {
    }
}
