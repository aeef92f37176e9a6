package customer.imageloader;

/** Display-options name used by the code: an alias of {@link customer.imageloader.DisplayOptions} (Universal Image Loader). */
public class DisplayImageOptions extends customer.imageloader.DisplayOptions {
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
