/*
 * Runnable that tells the card reader's callback it is now waiting for a device.
 */
package customer.cardreader;

final class WaitingForDeviceTask implements Runnable {
    private CardSwipeReader reader;

    WaitingForDeviceTask(CardSwipeReader reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {
        // With no callback set, the event is dropped.
        if (this.reader.callback != null) {
            this.reader.callback.onWaitingForDevice();
        }
    }
}
