/*
 * Display item holding a title, text, detail, a numeric mode and level, plus a highlight string
 * that can be set after construction. getDisplayText uses the mode to choose between the plain
 * text and the highlight wrapped in a red HTML font tag.
 */
package customer.message;

public final class BasicItem implements Item {
    /**
     * Defaults are mode 0, meaning plain text display, and level 2; the no-argument constructor
     * keeps both.
     */
    private int mode = 0;
    private int level = 2;

    private String title = null;
    private String highlight;
    private String text = null;
    private String detail = null;

    public BasicItem() {
        super();
        this.title = null;
        this.text = null;
        this.detail = null;
    }

    public BasicItem(int mode, String title, String text, String detail, int level) {
        super();
        this.mode = mode;
        this.level = level;
        this.title = title;
        this.text = text;
        this.detail = detail;
    }

    private BasicItem(String title, String text, String detail) {
        this(0, title, text, detail, 2);
    }

    /**
     * The tag argument is accepted but not stored; the item gets mode 0 and level 2 through the
     * private constructor.
     */
    public BasicItem(String title, String text, String detail, byte tag) {
        this(title, text, detail);
    }

    @Override
    public final String getTitle()
    {
        return title;
    }

    @Override
    public final void setHighlight(String s) {
        this.highlight = s;
    }

    @Override
    public final String getDetail()
    {
        return detail;
    }

    @Override
    public final int getMode() {
        return mode;
    }

    @Override
    public final int getLevel() {
        return this.level;
    }

    @Override
    public final String getDisplayText()
    {
        // Mode 0 returns text; any other mode formats highlight, so without a setHighlight call
        // the result is <font color="#FF0000">null</font>.
        return this.mode == 0 ? this.text : String.format("<font color=\"#FF0000\">%s</font>", this.highlight);
    }

    @Override
    public final String toString()
    {
        // Joins title, text and detail with commas, printing null fields as "null" and leaving out
        // the highlight.
        return this.title + "," + this.text + "," + this.detail;
    }
}
