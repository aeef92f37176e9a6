/*
 * Writes a byte array as a fixed-name APK file inside a fixed directory on external storage, and
 * reports success as a boolean.
 */
package customer.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ApkWriter {
    
    public static boolean saveApk(byte[] data) {
        boolean success = false;
        File upPayDir = new File(Environment.getExternalStorageDirectory(), "UPPay");
        // The result of mkdir is ignored, whether the directory already existed or could not be
        // made; opening the file below decides the outcome.
        upPayDir.mkdir();
        
        File upPayPlugin = new File(upPayDir, "UPPayPluginEx.apk");
        try {
            upPayPlugin.createNewFile();
            OutputStream outputStream = new FileOutputStream(upPayPlugin);
            try {
                outputStream.write(data);
            } finally {
                outputStream.close();
            }
            // Reached only when the write and the close both finish without an IOException; any
            // IOException leaves false and is logged.
            success = true;
        } catch (IOException e) {
            UpLog.debug("uppay", "write2file error!!!!");
            e.printStackTrace();
        }
        
        return success;
    }
}
