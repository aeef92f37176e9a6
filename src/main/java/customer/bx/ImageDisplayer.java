package customer.bx;

/** Draws a loaded bitmap into its target: an alias of Universal Image Loader's BitmapDisplayer. */
public interface ImageDisplayer extends com.nostra13.universalimageloader.core.display.BitmapDisplayer {
}
