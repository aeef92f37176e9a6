// Stand-in for the audio-jack card reader's I/O (the device cannot be had). A real task plays the
// command through the headset jack and decodes the reader's answer from the microphone; this one
// builds the command's audio and then finds no reader answering: it reports NO_DEVICES_DETECTED
// (or INTERRUPTED after stop) to the reader's handler, and the direct reads give null.
package customer.cardreader;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

final class ReaderTask implements Runnable {

    /**
     * Events sent to the handler as message 2 with the ordinal in arg1.
     */
    enum Event {
        FAIL_TO_START, ERROR, INTERRUPTED, TIMEOUT, NO_DEVICES_DETECTED, NO_KSN_DETECTED, DECODE_KSN_FAIL,
        NO_ACK_DETECTED, DECODE_ACK_FAIL, NO_EXCHANGE_DATA_RESPONSE_DETECTED, NO_APDU_RESPONSE_DETECTED,
        NO_ENCRYPTED_DATA_DETECTED, RECORDING_CARD, RECORDING_PIN, INVALID_INPUT_DATA, FAIL_TO_START_CARD_SWIPE,
        INVALID_WORKING_KEYS, WORKING_KEYS_RECEIVE_FAILED, FAIL_TO_ENTER_PIN_ENTRY, SET_MASTER_KEY_SUCC,
        SET_MASTER_KEY_FAIL, CARD_SWIPE_DETECTED, PIN_ENTER_WITHOUT_PIN, DECODE_EPB_SUCCESS, PIN_ENTRY_CANCEL,
        EPB_DETECTED, DECODE_DEVICE_INFO_SUCCESS, DECODE_BATTERY_VOLTAGE_SUCCESS, DECODE_KSN_SUCCESS,
        DECODE_CARD_SUCCESS, DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED, DECODE_PIN_SUCCESS, DECODE_CARD_FAIL,
        DECODE_PIN_FAIL, DECODE_EPB_FAIL, DECODE_EXCHANGE_DATA_RESPONSE_SUCC, DECODE_EXCHANGE_DATA_RESPONSE_FAIL,
        DECODE_APDU_RESPONSE_FAIL, DECODE_APDU_RESPONSE_SUCC, BATCH_EXCHANGE_APDU, DECODE_ENCRYPTED_DATA_SUCCESS,
        DECODE_ENCRYPTED_DATA_FAIL
    }

    private final Handler handler;
    private final CommandBuilder.CommandCode code;
    private final String data;
    private final int length;
    private volatile boolean stopped;
    private byte[] audio;

    ReaderTask(Handler handler, Context context, CommandBuilder.CommandCode code, double timeout, int keyIndex, String data, int length) {
        this.handler = handler;
        this.code = code;
        this.data = data;
        this.length = length;
    }

    ReaderTask(Handler handler, Context context, CommandBuilder.CommandCode code, double timeout, HashMap<Integer, String[]> commands) {
        this(handler, context, code, timeout, -1, null, 0);
    }

    /** Builds the audio of the command. */
    void prepare() {
        audio = data != null ? CommandBuilder.buildDataCommand(code, false, data, length) : CommandBuilder.buildSimpleCommand(code, false);
    }

    Object readKsn() {
        report(Event.NO_DEVICES_DETECTED);
        return null;
    }

    Object readDeviceInfo() {
        report(Event.NO_DEVICES_DETECTED);
        return null;
    }

    Object readBatteryVoltage() {
        report(Event.NO_DEVICES_DETECTED);
        return null;
    }

    void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        prepare();
        report(stopped ? Event.INTERRUPTED : Event.NO_DEVICES_DETECTED);
    }

    private void report(Event event) {
        handler.sendMessage(handler.obtainMessage(2, event.ordinal(), 0));
    }
}
