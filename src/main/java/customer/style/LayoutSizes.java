package customer.style;

/**
 * Layout sizes in pixels of the card-reader payment pages.
 */
public final class LayoutSizes {
    public static final int buttonHeight = 88;
    public static final int contentHeight = 800;
    public static final int itemPadding = 20;
    public static final int margin = 20;
    public static final int padding = 10;
    public static final int smallMargin = 10;

    private LayoutSizes() {
    }
}
