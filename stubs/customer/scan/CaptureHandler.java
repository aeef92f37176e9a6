// Stand-in for the QR scanner's capture handler. It decodes the frames of the stand-in camera
// (customer.camera.CameraManager) with the real ZXing core on a worker thread, and hands the
// first code found to the host on the main thread, as the real handler does: a URL to openUrl,
// any other code to handleDecode.
// A frame without a code is retried every half second until quitSynchronously.
package customer.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.view.ViewfinderView;

import customer.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

public final class CaptureHandler extends Handler {
    private static final long RETRY_DELAY_MS = 500;

    /** The scanning screen. */
    public interface CaptureHost {
        Handler getHandler();

        ViewfinderView getViewfinderView();

        void drawViewfinder();

        void handleDecode(Result result, Bitmap barcode);

        void finishWithResult(Intent intent);

        void openUrl(String url);
    }

    private final CaptureHost host;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Thread decodeThread;
    private volatile boolean running = true;

    public CaptureHandler(CaptureHost host, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.host = host;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeLoop();
            }
        }, "CaptureHandler");
        host.drawViewfinder();
        decodeThread.start();
    }

    private void decodeLoop() {
        while (running) {
            final Bitmap frame = CameraManager.get().takeFrame();
            final Result result = frame == null ? null : decode(frame);
            if (result != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (running) {
                            running = false;
                            ParsedResult parsed = ResultParser.parseResult(result);
                            if (parsed.getType() == ParsedResultType.URI) {
                                host.openUrl(((URIParsedResult) parsed).getURI());
                            } else {
                                host.handleDecode(result, frame);
                            }
                        }
                    }
                });
                return;
            }
            try {
                // A frame without a code waits half a second before the same image is read again,
                // whereas the ZXing scanner's handler asks the camera for the next preview frame
                // at once.
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Result decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // The whole still image is decoded from its RGB pixels, whereas the ZXing scanner
            // decodes the camera's YUV preview data cropped to the viewfinder rectangle.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public void quitSynchronously() {
        running = false;
        decodeThread.interrupt();
        try {
            decodeThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeCallbacksAndMessages(null);
    }
}
