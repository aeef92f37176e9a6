package customer.bx;

/** Shows images with rounded corners (radius in pixels): an alias of Universal Image Loader's RoundedBitmapDisplayer. */
public class b extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {
    public b(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
    }
}
