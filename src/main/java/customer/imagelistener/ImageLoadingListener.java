package customer.imagelistener;

import android.graphics.Bitmap;
import android.view.View;

import customer.imageassist.FailReason;

/**
 * Image loading callbacks in the form the code implements them (Universal Image Loader's
 * ImageLoadingListener: a = started, b = cancelled); adapted by customer.imageloader.ImageLoader.
 */
public interface ImageLoadingListener {
    void a(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void b(String imageUri, View view);
}
