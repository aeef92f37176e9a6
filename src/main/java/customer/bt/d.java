package customer.bt;

/** Image loader name used by the code: an alias of {@link customer.imageloader.ImageLoader} (Universal Image Loader); it extends customer.image.ImageLoader, the type its callers pass it as. */
public class d extends customer.image.ImageLoader {
    private static final d INSTANCE = new d();

    protected d() {
    }

    public static d getInstance() {
        return INSTANCE;
    }

    public static d a() {
        return INSTANCE;
    }
}
