package customer.bt;

/** Display-options name used by the code: an alias of {@link customer.imageloader.DisplayOptions} (Universal Image Loader); it extends customer.image.DisplayOptions, the type its callers pass it as. */
public class c extends customer.image.DisplayOptions {
    public c(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        super(options);
    }

    public static class a extends customer.imageloader.OptionsBuilder<a, c> {
        @Override
        protected c create(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
            return new c(options);
        }
    }
}
