/*
 * Checked exception with no state of its own; its constructors pass a message, a cause or both to
 * Exception, and the no-argument constructor leaves both null.
 */
package customer.error;

public class DataException extends Exception {
    private static final long serialVersionUID = 5739965394421526311L;

    public DataException() {

    }

    public DataException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DataException(String detailMessage) {
        super(detailMessage);
    }

    public DataException(Throwable throwable) {
        super(throwable);
    }
}
