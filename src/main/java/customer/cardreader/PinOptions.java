package customer.cardreader;

import java.util.HashMap;

/**
 * Types of the card reader's interface: the state of a CardSwipeReader, the keys and decode
 * errors it reports, and the callback that hears of them. CardSwipeReader finds most callback
 * methods by name and exact parameter types, so these signatures must stay as they are.
 */
final class PinOptions {

    private PinOptions() {
    }

    enum State {
        STATE_IDLE,
        STATE_WAITING_FOR_DEVICE,
        STATE_RECORDING
    }

    enum PinKey {
        KEY_UNKNOWN,
        KEY_PIN,
        KEY_BACK,
        KEY_CANCEL,
        KEY_ENTER,
        KEY_CLEAR,
        KEY_ENTER_WITHOUT_PIN
    }

    enum DecodeError {
        DECODE_SWIPE_FAIL,
        DECODE_CRC_ERROR,
        DECODE_COMM_ERROR,
        DECODE_UNKNOWN_ERROR
    }

    public interface Callback {
        void onWaitingForDevice();

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onCancel();

        void onError(int code, String message);

        void onInterrupted();

        void onTimeout();

        void onWaitingForCardSwipe();

        void onWaitingForPinEntry();

        void onCardSwipeDetected();

        void onEPBDetected();

        void onSetMasterKeyCompleted(boolean success);

        void onDecodeCompleted(HashMap<String, String> decodeData);

        void onDecodeError(DecodeError error);

        void onGetKsnCompleted(String ksn);

        void onPinEntryDetected(PinKey key);

        void onExchangeDataReceived(byte[] data);

        void onReturnEPBFromViPOS(String epb);

        void onReturnPinPadMappingFromViPOS(String mapping);

        void onApduResponseReceived(String response);

        void onBatchApduResponseReceived(HashMap<Integer, String> responses);

        void onEncryptDataCompleted(String ksn, String encWorkingKey, String encData);
    }
}
