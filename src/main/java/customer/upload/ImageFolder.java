/*
 * Holds an image file's path and derived name, its upload URL, progress and checked flag.
 */
package customer.upload;

public class ImageFolder {
	private String filePath;
	private String uploadUrl;
	private String fileName;
	private int progress;
	private boolean checked = false;
	
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
		// The name keeps the leading slash, so "/sdcard/a.jpg" gives "/a.jpg". A path without "/"
		// makes substring(-1) throw.
		int pos = this.filePath.lastIndexOf("/");
		this.fileName = filePath.substring(pos);
	}
	public String getUploadUrl() {
		return uploadUrl;
	}
	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}
	public String getFileName() {
		return fileName;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
