/*
 * Holds process-wide SDK settings as public static fields, assigned by the static initializer when
 * the class is first used; they are not final, so any code can later overwrite them.
 */
package customer.common;

public class SdkConfig {

    public static String noneValue;

    public static String updateVersion;
    public static String sdkVersion;
    public static String extraInfo;
    public static String sdkPackageName;
    public static boolean logEnabled;
    public static boolean reportEnabled;

    static {
        noneValue = "None";

        updateVersion = "1.0.20141209_update";
        sdkVersion = "5.3.20140702";
        extraInfo = null;
        sdkPackageName = "com.alimama.mobile.csdk";
        logEnabled = true;
        reportEnabled = true;
    }
}
