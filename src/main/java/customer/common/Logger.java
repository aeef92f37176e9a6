/*
 * Static wrappers around android.util.Log that check SdkConfig.logEnabled on every call, so
 * switching that flag takes effect at once; the tag is SdkConfig.sdkPackageName except in
 * errorWithTag.
 */
package customer.common;

import android.util.Log;

/**
 * Log of the ad code under the SDK's package name; silent unless SdkConfig.logEnabled.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String message) {
        if (SdkConfig.logEnabled) {
            Log.d(SdkConfig.sdkPackageName, message);
        }
    }

    public static void warn(String message) {
        if (SdkConfig.logEnabled) {
            Log.w(SdkConfig.sdkPackageName, message);
        }
    }

    /**
     * Routes through errorWithTag so the enabled check for plain errors lives in one place.
     */
    public static void error(String message) {
        errorWithTag(SdkConfig.sdkPackageName, message);
    }

    public static void errorWithTag(String tag, String message) {
        if (SdkConfig.logEnabled) {
            Log.e(tag, message);
        }
    }

    public static void errorWithCause(String message, Exception cause) {
        if (SdkConfig.logEnabled) {
            Log.e(SdkConfig.sdkPackageName, message, cause);
        }
    }

    /**
     * Takes the exception first, the reverse of errorWithCause, and simply forwards to it.
     */
    public static void logException(Exception exception, String message) {
        errorWithCause(message, exception);
    }
}
