/*
 * Checked exception with no state of its own; its constructors pass a message, a cause or both to
 * Exception, and the no-argument constructor leaves both null.
 */
package customer.error;

public class ApiException extends Exception {
    private static final long serialVersionUID = 2636291435389998013L;

    public ApiException() {

    }

    public ApiException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ApiException(String detailMessage) {
        super(detailMessage);
    }

    public ApiException(Throwable throwable) {
        super(throwable);
    }
}
