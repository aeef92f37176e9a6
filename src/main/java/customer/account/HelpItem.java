/*
 * Describes one help topic with a name, a link and an array of image strings, all read and written
 * through bean accessors; help_images stays null until it is set.
 */
package customer.account;

import java.io.Serializable;

public class HelpItem implements Serializable {
	
	private String name;
	private String helpLink;
	private String[] help_images;
	
	public String getHelpLink() {
		return helpLink;
	}
	public void setHelpLink(String helpLink) {
		this.helpLink = helpLink;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String[] getHelp_images() {
		return help_images;
	}
	public void setHelp_images(String[] help_images) {
		this.help_images = help_images;
	}
	

}
