package customer.cardreader;

/**
 * Timing quirks of phone models that DeviceQuirks applies to the audio signal. No model is known
 * to need them, so all are off.
 */
class BaseDeviceInfo {
    static boolean needsLargeOffset = false;
    static boolean needsMediumOffset = false;
    static boolean needsMinorOffset = false;
    static boolean needsOffsetAndDelay = false;
    static boolean needsSlightOffset = false;
    static boolean needsSmallOffset = false;
}
