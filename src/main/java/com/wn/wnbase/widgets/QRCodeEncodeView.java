/*
 * Shows a QR code for a text string in an ImageView inflated from a layout. encodeText sizes the
 * code to the shorter side of the default display, packs the text and format as Intent extras for
 * QRCodeEncoder, and shows the resulting bitmap. On failure it only logs and clears the encoder.
 * init runs in the constructor and supplies the image view that encodeText draws into.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import customer.encode.QRCodeEncoder;
import com.wn.customer.R;

public class QRCodeEncodeView extends LinearLayout {

    private static final String TAG = "QRCodeEncodeView";

    private ImageView imageView;
    private QRCodeEncoder barcodeEncoder;

    public QRCodeEncodeView(Context context) {
        // Every constructor leads to the three-argument one, so init runs exactly once whichever
        // path inflation takes.
        this(context, null);
    }

    public QRCodeEncodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeEncodeView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    public void encodeText(Context context, String text) {

        // Compute the dimensions for the barcode bitmap.
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int width = displaySize.x;
        int height = displaySize.y;
        // Side of the square code; for example, a 1080x1920 display gives 1080.
        int smallerDimension = width < height ? width : height;

        // The Intent only carries encode parameters as extras for the encoder; it is not started.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        intent.putExtra("ENCODE_DATA", text);
        intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
        try {
            barcodeEncoder = new QRCodeEncoder(context, intent, smallerDimension, false);
            Bitmap bitmap = barcodeEncoder.encodeAsBitmap();
            // A null bitmap and a WriterException are handled the same way: the encoder is dropped
            // and the image view keeps whatever it showed before.
            if (bitmap == null) {
                Log.w(TAG, "Could not encode barcode");
                barcodeEncoder = null;
                return;
            }
            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.w(TAG, "Could not encode barcode", e);
            barcodeEncoder = null;
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the returned root this view itself, so image_view is found
        // among its new children.
        View viewRoot = inflater.inflate(R.layout.zxing_page_encode, this, true);

        imageView = (ImageView) viewRoot.findViewById(R.id.image_view);
        // FIT_XY stretches the bitmap to the view's bounds, so the code stays square only in a
        // square view.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

    }
}
