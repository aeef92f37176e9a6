/*
 * Adds jumping to a page index and setting zoom to next/previous scrolling.
 */
package customer.cw;

public interface PageNavigator extends Scrollable {
	
	void jumpToPage(int pageIndex);
	
	void setZoom(int Zoom);
}
