package customer.catalog;

import java.io.Serializable;

/**
 * An ad of a shop or brand page: its title, pictures and the link it opens (action_content).
 */
public class EntityAd implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String[] action_image;
	private String action_content;

	public String getTitle() {
		return title;
	}

	public String[] getAction_image() {
		return action_image;
	}

	public String getAction_content() {
		return action_content;
	}

}
