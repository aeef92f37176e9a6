package customer.cardreader.model;

/**
 * How the reader takes the PIN; its ordinal is sent to the device.
 */
public enum PinEntryMode {
    PIN_REQUIRED,
    PIN_OPTIONAL
}
