package customer.image;

/** Display-options name used by the code: an alias of {@link customer.imageloader.DisplayOptions} (Universal Image Loader). */
public class DisplayOptions extends customer.imageloader.DisplayOptions {
    public DisplayOptions(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        super(options);
    }

    public static class Builder extends customer.imageloader.OptionsBuilder<Builder, DisplayOptions> {
        @Override
        protected DisplayOptions create(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
            return new DisplayOptions(options);
        }
    }

    public static class DisplayOptionsBuilder extends customer.imageloader.OptionsBuilder<DisplayOptionsBuilder, DisplayOptions> {
        @Override
        protected DisplayOptions create(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
            return new DisplayOptions(options);
        }
    }
}
