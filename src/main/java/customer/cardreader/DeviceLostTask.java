/*
 * Runnable that tells the card reader's callback that the device was unplugged.
 */
package customer.cardreader;

final class DeviceLostTask implements Runnable {
    private CardSwipeReader reader;

    DeviceLostTask(CardSwipeReader reader) {
        this.reader = reader;
    }

    @Override
    public final void run() {
        // With no callback set, the event is dropped.
        if (this.reader.callback != null) {
            this.reader.callback.onDeviceUnplugged();
        }
    }
}
