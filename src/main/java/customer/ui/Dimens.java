package customer.ui;

/**
 * Vertical gap in pixels between the content and the option list of an OptionLayout.
 */
public final class Dimens {
    public static final int verticalSpacing = 20;

    private Dimens() {
    }
}
