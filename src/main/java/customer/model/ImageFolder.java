package customer.model;

/**
 * A folder of the photo picker: its path, its name (the last part of the path, with its
 * leading "/"), the first picture shown as its cover, and how many pictures it holds.
 */
public class ImageFolder {

	private String dir;
	private String name;
	private String firstImagePath;
	private int count;
	private boolean selected;

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
		int slash = dir.lastIndexOf('/');
		this.name = slash >= 0 ? dir.substring(slash) : dir;
	}

	public String getName() {
		return name;
	}

	public String getImagePath() {
		return firstImagePath;
	}

	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
