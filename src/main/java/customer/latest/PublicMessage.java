/*
 * Holds the parts of a shop message as plain fields behind getters and setters; it parses nothing
 * itself, so each value is whatever a caller last set, and null until then.
 */
package customer.latest;

import java.io.Serializable;
import java.util.List;

/**
 * The shop message of a "latest" entry: the parts of its message_content.
 */
public class PublicMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String summary;
	private String content;
	private String link;
	/**
	 * The setter keeps the list it is given and the getter hands back that same list.
	 */
	private List<String> publicImages;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public List<String> getPublicImages() {
		return publicImages;
	}

	public void setPublicImages(List<String> publicImages) {
		this.publicImages = publicImages;
	}

}
