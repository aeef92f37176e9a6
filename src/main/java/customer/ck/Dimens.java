package customer.ck;

/**
 * Sizes of the selection list rows: margins and paddings in pixels, text in sp.
 */
public final class Dimens {
    public static final int itemMargin = 20;
    public static final int itemPadding = 20;
    public static final float textSize = 16.0f;
    public static final int verticalMargin = 10;

    private Dimens() {
    }
}
