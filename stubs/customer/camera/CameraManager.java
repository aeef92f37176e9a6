// Stand-in for the QR scanner's camera driver. There is no camera device, so the "camera" shows
// one still frame: the image file that the Java system property "wn.scan.image" names (no
// default). Without that file openDriver fails like a camera that cannot be opened.
package customer.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CameraManager {
    private static CameraManager instance;

    private File frameFile;

    private CameraManager() {
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new CameraManager();
        }
    }

    public static CameraManager get() {
        return instance;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        String path = System.getProperty("wn.scan.image");
        if (path == null || !new File(path).isFile()) {
            throw new IOException("no camera frame: set wn.scan.image to an image file");
        }
        frameFile = new File(path);
    }

    public void closeDriver() {
        frameFile = null;
    }

    /** The current frame, or null when the driver is closed or the image cannot be read. */
    public Bitmap takeFrame() {
        File file = frameFile;
        if (file == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
