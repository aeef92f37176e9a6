package customer.moments2;

import customer.autofill.FieldBinding;

/**
 * Serializable because MomentListResponse, itself Serializable, holds an array of these.
 */
public class Moment implements java.io.Serializable {

	/**
	 * No alias. MomentListResponse sets this to the full URL of the first entity image, and leaves
	 * it null when there are none.
	 */
	private String momentThumbnailImage;

	public String getMomentThumbnailImage() {
		return momentThumbnailImage;
	}

	public void setMomentThumbnailImage(String momentThumbnailImage) {
		this.momentThumbnailImage = momentThumbnailImage;
	}

	/**
	 * Each alias equals the JSON key MomentListResponse reads for the field.
	 */
	@FieldBinding(alias = "moments_id")
	private String momentID;

	public void setMomentID(String momentID) {
		this.momentID = momentID;
	}

	public String getMomentID() {
		return momentID;
	}

	@FieldBinding(alias = "moments_name")
	private String momentName;

	public void setMomentName(String momentName) {
		this.momentName = momentName;
	}

	public String getMomentName() {
		return momentName;
	}

	/**
	 * No alias, and MomentListResponse never sets it, so parsed moments keep 0.
	 */
	private int momentMsgCount;

	public void setMomentMsgCount(int momentMsgCount) {
		this.momentMsgCount = momentMsgCount;
	}

	public int getMomentMsgCount() {
		return momentMsgCount;
	}

	@FieldBinding(alias = "moments_desc")
	private String momentDesc;

	public void setMomentDesc(String momentDesc) {
		this.momentDesc = momentDesc;
	}

	public String getMomentDesc() {
		return momentDesc;
	}

	@FieldBinding(alias = "moments_category")
	private String momentCategory;

	public String getMomentCategory() {
		return momentCategory;
	}

	public void setMomentCategory(String momentCategory) {
		this.momentCategory = momentCategory;
	}

}
