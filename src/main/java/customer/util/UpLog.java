/*
 * Wraps Logcat with a level gate and can also copy each line to a text file on external storage.
 * debug, info and error each check logLevel before calling printLog. printLog dispatches to the
 * matching android.util.Log method and, when isSaveLog is set, appends the line to the file.
 */
package customer.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class UpLog {
    
    private static boolean isSaveLog = false;
    /**
     * With this value, no level passes the <= checks below, so nothing is logged; a value of
     * Log.DEBUG would let debug, info and error through.
     */
    private static int logLevel = Integer.MAX_VALUE;

    private static int printLog(int priority, String tag, String msg) {
        int ret = 0;
        // A null tag or message is dropped and 0 returned before any output.
        if (tag == null || msg == null) {
            return ret;
        }

        // An unknown priority writes nothing to Logcat and leaves ret at 0, but still reaches the
        // file step.
        switch (priority) {
            case Log.VERBOSE:
                ret = Log.v(tag, msg);
                break;
            case Log.DEBUG:
                ret = Log.d(tag, msg);
                break;
            case Log.INFO:
                ret = Log.i(tag, msg);
                break;
            case Log.WARN:
                ret = Log.w(tag, msg);
                break;
            case Log.ERROR:
                ret = Log.e(tag, msg);
                break;
        }

        if (isSaveLog) {
            // Every file entry gets the same ERROR prefix, whatever its priority.
            msg = "[ ERROR ] " + tag + ":" + msg;
            try {
                File logFile;
                File sdDir = Environment.getExternalStorageDirectory();
                logFile = new File(sdDir.getAbsolutePath() + File.separator + "upmp_log" + ".txt");
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }

                msg += "\n";
                // Opened in append mode so earlier entries are kept; the finally block closes the
                // stream even if the write fails.
                FileOutputStream outStr = new FileOutputStream(logFile, true);
                try {
                    outStr.write(msg.getBytes());
                } finally {
                    outStr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Always returns 0; only error passes back the value from printLog.
     */
    public static int debug(String tag, String msg) {
        if (logLevel <= Log.DEBUG) {
            UpLog.printLog(Log.DEBUG, tag, msg);
        }

        return 0;
    }

    public static int info(String tag, String msg) {
        if (logLevel <= Log.INFO) {
            UpLog.printLog(Log.INFO, tag, msg);
        }

        return 0;
    }

    public static int error(String tag, String msg) {
        if (logLevel <= Log.ERROR) {
            return UpLog.printLog(Log.ERROR, tag, msg);
        }

        return 0;
    }
}
