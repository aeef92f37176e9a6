/*
 * Runnable that reports error code -2 with an empty message to the reader's callback, when one is
 * set.
 */
package customer.cardreader;

final class ErrorTask implements Runnable {
    private CardSwipeReader reader;

    ErrorTask(CardSwipeReader reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {
        if (this.reader.callback != null) {
            this.reader.callback.onError(-2, "");
        }
    }
}
