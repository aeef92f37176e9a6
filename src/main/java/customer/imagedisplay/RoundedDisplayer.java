package customer.imagedisplay;

/** Shows images with rounded corners (radius in pixels): an alias of Universal Image Loader's RoundedBitmapDisplayer. */
public class RoundedDisplayer extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {
    public RoundedDisplayer(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
    }
}
