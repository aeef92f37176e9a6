package customer.ca;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Image loading callbacks under their short names (Universal Image Loader's ImageLoadingListener):
 * a(uri, view) started, a(uri, view, reason) failed, a(uri, view, bitmap) complete, b cancelled.
 * Adapted by customer.imageloader.ImageLoader.
 */
public interface a {
    void a(String imageUri, View view);

    void a(String imageUri, View view, customer.bu.b failReason);

    void a(String imageUri, View view, Bitmap loadedImage);

    void b(String imageUri, View view);
}
