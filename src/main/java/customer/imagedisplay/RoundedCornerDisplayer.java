package customer.imagedisplay;

/** Shows images with rounded corners (radius in pixels): an alias of Universal Image Loader's RoundedBitmapDisplayer. */
public class RoundedCornerDisplayer extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {
    public RoundedCornerDisplayer(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
    }
}
