package customer.imageloader;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/** Image loader configuration: a thin alias over Universal Image Loader's ImageLoaderConfiguration. */
public class ImageLoaderConfig {
    private final ImageLoaderConfiguration configuration;

    public ImageLoaderConfig(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    public ImageLoaderConfiguration getConfiguration() {
        return configuration;
    }

    public static class Builder {
        private final ImageLoaderConfiguration.Builder builder;

        public Builder(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        public Builder memoryCacheExtraOptions(int maxImageWidth, int maxImageHeight) {
            builder.memoryCacheExtraOptions(maxImageWidth, maxImageHeight);
            return this;
        }

        /** The third argument (a bitmap processor in UIL's other extra-options call) is not used by the memory cache. */
        public Builder memoryCacheExtraOptions(int maxImageWidth, int maxImageHeight, Object unused) {
            return memoryCacheExtraOptions(maxImageWidth, maxImageHeight);
        }

        public Builder threadPoolSize(int size) {
            builder.threadPoolSize(size);
            return this;
        }

        public Builder threadPriority(int priority) {
            builder.threadPriority(priority);
            return this;
        }

        public Builder denyCacheImageMultipleSizesInMemory() {
            builder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        public Builder memoryCache(MemoryCache cache) {
            builder.memoryCache(cache);
            return this;
        }

        public Builder diskCache(DiskCache cache) {
            builder.diskCache(cache);
            return this;
        }

        public Builder diskCacheSize(int size) {
            builder.diskCacheSize(size);
            return this;
        }

        public Builder diskCacheFileCount(int count) {
            builder.diskCacheFileCount(count);
            return this;
        }

        public Builder diskCacheFileNameGenerator(FileNameGenerator generator) {
            builder.diskCacheFileNameGenerator(generator);
            return this;
        }

        public Builder tasksProcessingOrder(QueueProcessingType type) {
            builder.tasksProcessingOrder(type);
            return this;
        }

        public Builder defaultDisplayImageOptions(DisplayOptions options) {
            builder.defaultDisplayImageOptions(DisplayOptions.unwrap(options));
            return this;
        }

        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(builder.build());
        }
    }
}
