package customer.imageloader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/**
 * Builder behind every display-options name the code uses. It fills Universal Image Loader's
 * DisplayImageOptions.Builder and answers to the real names and to the other forms the callers
 * write (short a/b names, set*, with* and bare forms).
 */
public abstract class OptionsBuilder<B extends OptionsBuilder<B, O>, O extends DisplayOptions> {
    protected final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

    protected abstract O create(DisplayImageOptions options);

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public O build() {
        return create(builder.build());
    }

    public B showImageOnLoading(int resId) {
        builder.showImageOnLoading(resId);
        return self();
    }

    public B showImageForEmptyUri(int resId) {
        builder.showImageForEmptyUri(resId);
        return self();
    }

    public B showImageOnFail(int resId) {
        builder.showImageOnFail(resId);
        return self();
    }

    public B cacheInMemory(boolean cache) {
        builder.cacheInMemory(cache);
        return self();
    }

    public B cacheOnDisk(boolean cache) {
        builder.cacheOnDisk(cache);
        return self();
    }

    public B displayer(BitmapDisplayer displayer) {
        builder.displayer(displayer);
        return self();
    }

    public B imageScaleType(ImageScaleType type) {
        builder.imageScaleType(type);
        return self();
    }

    // Short forms: a() builds, a/b(int) set the loading and empty-uri images, a/b(boolean) the
    // memory and disk caches.
    public O a() {
        return build();
    }

    public B a(int resId) {
        return showImageOnLoading(resId);
    }

    public B b(int resId) {
        return showImageForEmptyUri(resId);
    }

    public B a(boolean cache) {
        return cacheInMemory(cache);
    }

    public B b(boolean cache) {
        return cacheOnDisk(cache);
    }

    public B a(BitmapDisplayer displayer) {
        return displayer(displayer);
    }

    public B a(ImageScaleType type) {
        return imageScaleType(type);
    }

    // set* forms
    public B setLoadingImage(int resId) {
        return showImageOnLoading(resId);
    }

    public B setEmptyImage(int resId) {
        return showImageForEmptyUri(resId);
    }

    public B setErrorImage(int resId) {
        return showImageOnFail(resId);
    }

    public B setFailureImage(int resId) {
        return showImageOnFail(resId);
    }

    public B setCacheInMemory(boolean cache) {
        return cacheInMemory(cache);
    }

    public B setCacheOnDisk(boolean cache) {
        return cacheOnDisk(cache);
    }

    public B setDisplayer(BitmapDisplayer displayer) {
        return displayer(displayer);
    }

    // bare forms
    public B loadingImage(int resId) {
        return showImageOnLoading(resId);
    }

    public B imageOnLoading(int resId) {
        return showImageOnLoading(resId);
    }

    public B placeholderImage(int resId) {
        return showImageOnLoading(resId);
    }

    public B emptyUriImage(int resId) {
        return showImageForEmptyUri(resId);
    }

    public B fallbackImage(int resId) {
        return showImageForEmptyUri(resId);
    }

    public B failureImage(int resId) {
        return showImageOnFail(resId);
    }

    public B errorImage(int resId) {
        return showImageOnFail(resId);
    }

    public B imageOnFail(int resId) {
        return showImageOnFail(resId);
    }

    public B memoryCache(boolean cache) {
        return cacheInMemory(cache);
    }

    public B diskCache(boolean cache) {
        return cacheOnDisk(cache);
    }

    // with* forms
    public B withPlaceholder(int resId) {
        return showImageOnLoading(resId);
    }

    public B withErrorImage(int resId) {
        return showImageOnFail(resId);
    }

    public B withMemoryCache(boolean cache) {
        return cacheInMemory(cache);
    }

    public B withDiskCache(boolean cache) {
        return cacheOnDisk(cache);
    }

    public B withDisplayer(BitmapDisplayer displayer) {
        return displayer(displayer);
    }
}
