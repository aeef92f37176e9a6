package customer.image;

/** Image loader name used by the code: an alias of {@link customer.imageloader.ImageLoader} (Universal Image Loader). */
public class ImageLoader extends customer.imageloader.ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    protected ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public static ImageLoader a() {
        return INSTANCE;
    }
}
