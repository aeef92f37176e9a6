package customer.model;

/**
 * One face of the emoji panel: the code typed into the text (e.g. "[smile]") and its drawable.
 * A blank filler has neither; the delete key has only its drawable.
 */
public class Emoji {

	private String code;
	private int resourceId;
	private String resourceName;

	public void setCode(String code) {
		this.code = code;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public int getResourceId() {
		return resourceId;
	}

	public int getResId() {
		return resourceId;
	}

	public int getDrawableId() {
		return resourceId;
	}

	/** The drawable's name; null for a blank filler and for the delete key. */
	public String getFaceName() {
		return resourceName;
	}

	/** The code the face stands for in a message. */
	public String getText() {
		return code;
	}

	public String getCharacter() {
		return code;
	}
}
