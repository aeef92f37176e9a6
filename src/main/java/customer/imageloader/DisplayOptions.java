package customer.imageloader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Image display options: a thin alias over Universal Image Loader's DisplayImageOptions (whose
 * constructor is private). The other option names in the code extend this class.
 */
public class DisplayOptions {
    private final DisplayImageOptions options;

    public DisplayOptions(DisplayImageOptions options) {
        this.options = options;
    }

    static DisplayImageOptions unwrap(DisplayOptions options) {
        return options == null ? null : options.options;
    }

    public static class Builder extends OptionsBuilder<Builder, DisplayOptions> {
        @Override
        protected DisplayOptions create(DisplayImageOptions options) {
            return new DisplayOptions(options);
        }
    }

    public static class DisplayOptionsBuilder extends OptionsBuilder<DisplayOptionsBuilder, DisplayOptions> {
        @Override
        protected DisplayOptions create(DisplayImageOptions options) {
            return new DisplayOptions(options);
        }
    }
}
