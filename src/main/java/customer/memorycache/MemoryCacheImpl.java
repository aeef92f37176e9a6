package customer.memorycache;

/** Memory cache limited to a size in bytes: an alias of Universal Image Loader's LruMemoryCache. */
public class MemoryCacheImpl extends com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache {
    public MemoryCacheImpl(int maxSize) {
        super(maxSize);
    }
}
