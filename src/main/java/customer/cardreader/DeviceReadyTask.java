/*
 * Runnable that tells the card reader's callback that the device was plugged in.
 */
package customer.cardreader;

final class DeviceReadyTask implements Runnable {
    private CardSwipeReader reader;

    DeviceReadyTask(CardSwipeReader reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {
        // With no callback set, the event is dropped.
        if (this.reader.callback != null) {
            this.reader.callback.onDevicePlugged();
        }
    }
}
