/*
 * Runnable that tells the reader's callback, if one is set, that the operation was cancelled.
 */
package customer.cardreader;

final class CancelTask implements Runnable {
    private CardSwipeReader reader;

    CancelTask(CardSwipeReader reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {
        if (this.reader.callback != null) {
            this.reader.callback.onCancel();
        }
    }
}
