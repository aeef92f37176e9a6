package customer.imageloader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * The image loader under the names the code uses: every call goes to Universal Image Loader's
 * singleton. The obfuscated a(...) forms are displayImage/loadImage; the listener names the code
 * implements are adapted to UIL's ImageLoadingListener.
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    protected ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    protected com.nostra13.universalimageloader.core.ImageLoader loader() {
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    public void init(ImageLoaderConfig config) {
        loader().init(config.getConfiguration());
    }

    public void displayImage(String uri, ImageView imageView) {
        loader().displayImage(uri, imageView);
    }

    public void displayImage(String uri, ImageView imageView, DisplayOptions options) {
        loader().displayImage(uri, imageView, DisplayOptions.unwrap(options));
    }

    public void displayImage(String uri, ImageView imageView, DisplayOptions options,
                             customer.imagelistener.ImageLoadingListener listener) {
        loader().displayImage(uri, imageView, DisplayOptions.unwrap(options), adapt(listener));
    }

    public void display(String uri, ImageView imageView, DisplayOptions options) {
        displayImage(uri, imageView, options);
    }

    public void a(String uri, ImageView imageView) {
        displayImage(uri, imageView);
    }

    public void a(String uri, ImageView imageView, DisplayOptions options) {
        displayImage(uri, imageView, options);
    }

    public void a(String uri, ImageView imageView, DisplayOptions options, customer.ca.a listener) {
        loader().displayImage(uri, imageView, DisplayOptions.unwrap(options), adapt(listener));
    }

    public void a(String uri, DisplayOptions options, customer.ca.a listener) {
        loader().loadImage(uri, DisplayOptions.unwrap(options), adapt(listener));
    }

    private static ImageLoadingListener adapt(final customer.imagelistener.ImageLoadingListener listener) {
        if (listener == null) {
            return null;
        }
        return new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.a(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.onLoadingFailed(imageUri, view, new customer.imageassist.FailReason(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.b(imageUri, view);
            }
        };
    }

    private static ImageLoadingListener adapt(final customer.ca.a listener) {
        if (listener == null) {
            return null;
        }
        return new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.a(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.a(imageUri, view, new customer.bu.b(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.a(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.b(imageUri, view);
            }
        };
    }
}
