package customer.page;

import java.io.Serializable;

/**
 * One tile of a home page module: its picture, where it sits, and the link it opens.
 */
public class NavigationItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String title;
	public String action_image;
	public String action_image_size;
	public String action_path;
	// Place in a module laid out by position, e.g. "left", "top-right".
	public String position;
}
