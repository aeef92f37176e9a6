/*
 * Empty class; DrawableCache uses its class loader to open data.bin.
 */
package customer.cx;

public final class DrawableUtils {

}
