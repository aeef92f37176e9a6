/*
 * Encodes the data carried by the launching Intent as a QR code and shows it as a bitmap. onCreate
 * only checks for an Intent and sets the layout. The encoding happens in onResume, sized to the
 * screen, and a failure is only logged, leaving the image view unchanged.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import customer.encode.QRCodeEncoder;
import com.wn.customer.R;
import com.google.zxing.WriterException;

import java.util.regex.Pattern;

/**
 * This class encodes data from an Intent into a QRCode using the ZXing core library.
 */
public class QRCodeEncodeActivity extends BaseActivity {

  private static final String TAG = QRCodeEncodeActivity.class.getSimpleName();

  private static final Pattern NON_ALPHANUMERIC = Pattern.compile("[^A-Za-z0-9]");

  private QRCodeEncoder encoder;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initActionBar();

    Intent intent = getIntent();
    if (intent == null) {
      finish();
    } else {
      setContentView(R.layout.zxing_page_encode);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // This assumes the view is full screen

    WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    Point displaySize = new Point();
    display.getSize(displaySize);
    int width = displaySize.x;
    int height = displaySize.y;
    // Example: a 1080 by 1920 display gives 1080, then 1080 * 7 / 8 = 945 pixels. Multiplying
    // before dividing keeps the integer math from losing more than a fraction.
    int smallerDimension = width < height ? width : height;
    smallerDimension = smallerDimension * 7 / 8;

    Intent intent = getIntent();

    if (intent != null) {
      try {
        // Defaults to false when the extra is absent.
        boolean useVCard = intent.getBooleanExtra("USE_VCARD", false);
        encoder = new QRCodeEncoder(this, intent, smallerDimension, useVCard);
        Bitmap bitmap = encoder.encodeAsBitmap();

        // A null bitmap and a WriterException are handled the same way: a warning is logged and
        // encoder is cleared.
        if (bitmap == null) {
          Log.w(TAG, "Could not encode barcode");
          encoder = null;
        } else {
          ImageView view = (ImageView) findViewById(R.id.image_view);
          view.setImageBitmap(bitmap);
          setTitle(getString(R.string.set_qr_code));
          
          encoder.getContents();
        }

      } catch (WriterException e) {
        Log.w(TAG, "Could not encode barcode", e);
        encoder = null;
      }
    }
  }
}
