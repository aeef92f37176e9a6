package customer.bt;

/** Display-options name used by the code: an alias of {@link customer.imageloader.DisplayOptions} (Universal Image Loader); it extends customer.bt.c, the type its callers pass it as. */
public class DisplayImageOptions extends customer.bt.c {
    public DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        super(options);
    }

    public static class Builder extends customer.imageloader.OptionsBuilder<Builder, DisplayImageOptions> {
        @Override
        protected DisplayImageOptions create(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
            return new DisplayImageOptions(options);
        }
    }

    public static class DisplayOptionsBuilder extends customer.imageloader.OptionsBuilder<DisplayOptionsBuilder, DisplayImageOptions> {
        @Override
        protected DisplayImageOptions create(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
            return new DisplayImageOptions(options);
        }
    }
}
