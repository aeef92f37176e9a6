/*
 * Read-only view of a display item, plus a setter for its highlight.
 */
package customer.message;

public interface Item {
    String getTitle();

    void setHighlight(String s);

    String getDetail();

    int getMode();

    int getLevel();

    String getDisplayText();
}
