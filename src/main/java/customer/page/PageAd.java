package customer.page;

import java.io.Serializable;

/**
 * One banner of the ad carousel: its picture and the link it opens.
 */
public class PageAd implements Serializable {

	private static final long serialVersionUID = 1L;

	public String title;
	public String action_image;
	public String action_path;
}
