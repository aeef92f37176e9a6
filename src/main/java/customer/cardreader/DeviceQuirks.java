/*
 * Identifies the running handset once, when the class loads, from the upper-cased build
 * manufacturer and model. It exposes the per-device flags and timing numbers that command building
 * reads. The static fields are written only in the static initializer, so their values stay fixed
 * for the process.
 */
package customer.cardreader;

import android.os.Build;

import java.util.Locale;

final class DeviceQuirks extends BaseDeviceInfo {
    private static final String manufacturer;
    private static final String model;
    /**
     * When true, the command builder sends commands without the leading wake-up tone.
     */
    static boolean zteN881E;
    /**
     * When true, data and APDU exchange commands keep the 0.2-second wake tone instead of the
     * shorter 0.05 seconds.
     */
    static boolean needsDelayFix;
    /**
     * Also blocks the shorter exchange tone and multiplies the wake tone by 1.5, so 0.2 seconds
     * becomes 0.3.
     */
    static boolean needsSlowWrite;
    /**
     * When true, the wake tone is made 2.5 times longer after any other scaling.
     */
    static boolean isHtcS720t;
    static boolean isHtcOneFamily;
    static boolean isHtcWildfireFamily;

    /**
     * Always 1; the command builder passes it as the protocol id to every frame it encodes.
     */
    static int getProtocolId() {
        return 1;
    }

    /**
     * Returns the offset reduced by 0 to 6 for the running device, and devices matching no branch
     * get it back unchanged. For example, an offset of 10 on the model that takes the 6-step
     * branch returns 4.
     */
    static int adjustTimingOffset(int offset) {
        // Three spellings of one manufacturer all lead to the final else branch.
        if (!manufacturer.equalsIgnoreCase("motorola") && !manufacturer.equalsIgnoreCase("moto") && !manufacturer.equalsIgnoreCase("mot")) {
            if (manufacturer.equalsIgnoreCase("samsung")) {
                if (needsOffsetAndDelay || needsSmallOffset || needsMinorOffset || needsSlightOffset || model.equalsIgnoreCase("GT-S7568") || model.equalsIgnoreCase("SCH-R930") || model.equalsIgnoreCase("GT-I9082i")) {
                    --offset;
                } else if (needsMediumOffset || model.equalsIgnoreCase("GT-I9103") || model.equalsIgnoreCase("SGH-T759")) {
                    offset -= 2;
                } else if (model.equalsIgnoreCase("GT-S5570I") || needsLargeOffset) {
                    offset -= 3;
                } else if (model.equalsIgnoreCase("Galaxy Nexus")) {
                    offset -= 3;
                }
            } else if (manufacturer.equalsIgnoreCase("HTC")) {
                if (model.equalsIgnoreCase("HTC One")) {
                    offset -= 2;
                } else if (model.equalsIgnoreCase("HTC 603e")) {
                    offset -= 3;
                }
            } else if (manufacturer.equalsIgnoreCase("Sony")) {
                if (model.equalsIgnoreCase("S36H")) {
                    --offset;
                }
            } else if (!model.equalsIgnoreCase("T9200") && !model.equalsIgnoreCase("U9200") && !model.equalsIgnoreCase("U9500")) {
                if (model.equalsIgnoreCase("7260A")) {
                    offset -= 6;
                } else if (model.equalsIgnoreCase("Lenovo A288t")) {
                    --offset;
                }
            } else {
                offset -= 2;
            }
        } else if (!model.equalsIgnoreCase("MT620") && !model.equalsIgnoreCase("MT680")) {
            if (!model.equalsIgnoreCase("milestone") && !model.equalsIgnoreCase("XT702")) {
                if (!model.equalsIgnoreCase("MB525") && !model.equalsIgnoreCase("DROIDX")) {
                    if (model.equalsIgnoreCase("MT870")) {
                        offset -= 2;
                    } else {
                        offset -= 3;
                    }
                } else {
                    offset -= 2;
                }
            } else {
                offset -= 4;
            }
        }

        return offset;
    }

    /**
     * Returns 2 for two models, 0 for two others and 1 for every other device; the command builder
     * reads it once into a constant used for every frame.
     */
    static int getTimingClass() {
        if (!model.equalsIgnoreCase("HTC Wildfire") && !model.equalsIgnoreCase("GT-I9082i")) {
            return !model.equalsIgnoreCase("Lenovo A789") && !model.equalsIgnoreCase("Lenovo P700I") ? 1 : 0;
        } else {
            return 2;
        }
    }

    /**
     * True for the listed models or when either inherited offset flag is set.
     */
    static boolean needsExtraDelay() {
        return model.equalsIgnoreCase("MB860") || model.equalsIgnoreCase("MB855") || model.equalsIgnoreCase("MT870") || model.equalsIgnoreCase("DROID2") || model.equalsIgnoreCase("ME722") || model.equalsIgnoreCase("DROIDX") || model.equalsIgnoreCase("DROID X2") || model.equalsIgnoreCase("XT882") || model.equalsIgnoreCase("U9200") || model.equalsIgnoreCase("ST25i") || model.equalsIgnoreCase("LT22i") || model.equalsIgnoreCase("LG-LS970") || needsLargeOffset || needsOffsetAndDelay;
    }

    static {
        // Upper-casing with the US locale keeps the result independent of the device's language
        // setting.
        manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
        model = Build.MODEL.toUpperCase(Locale.US);
        zteN881E = model.equalsIgnoreCase("ZTE N881E");
        // True for every model of one manufacturer and for five further models.
        needsDelayFix = manufacturer.equalsIgnoreCase("HTC") || model.equalsIgnoreCase("ZTE-U V880") || model.equalsIgnoreCase("GT-I9100G") || model.equalsIgnoreCase("GT-I8268") || model.equalsIgnoreCase("Lenovo A60") || model.equalsIgnoreCase("Lenovo A288t");
        needsSlowWrite = model.equalsIgnoreCase("HTC T528w") || model.equalsIgnoreCase("ST25i");
        isHtcS720t = model.equalsIgnoreCase("HTC S720t");
        isHtcOneFamily = model.equalsIgnoreCase("HTC One") || model.equalsIgnoreCase("HTC One S") || model.equalsIgnoreCase("HTC One X") || model.equalsIgnoreCase("HTC Wildfire") || model.equalsIgnoreCase("HTC T328w") || model.equalsIgnoreCase("HTC T528w") || model.equalsIgnoreCase("HTC S720t") || model.equalsIgnoreCase("HTC Z560e") || model.equalsIgnoreCase("HTC 603e") || model.equalsIgnoreCase("HTC 802t") || model.equalsIgnoreCase("HTC6435LVW") || model.equalsIgnoreCase("GT-I9082i");
        isHtcWildfireFamily = model.equalsIgnoreCase("HTC Wildfire") || model.equalsIgnoreCase("TOOKY T85") || model.equalsIgnoreCase("TOOKY T1982") || model.equalsIgnoreCase("HYUNDAI H6") || model.equalsIgnoreCase("Lenovo A360") || model.equalsIgnoreCase("Lenovo A690") || model.equalsIgnoreCase("Lenovo S880") || model.equalsIgnoreCase("HUAWEI C8800") || model.equalsIgnoreCase("HUAWEI C8812");
    }
}
