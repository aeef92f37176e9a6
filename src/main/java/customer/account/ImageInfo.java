/*
 * Groups the local paths, remote URLs, description and base64 thumbnail of one image; every field
 * is public, and only imagePath can be set through a constructor.
 */
package customer.account;

import java.io.Serializable;

/**
 * 照片信息，包括其本地路径和文本描述等属性。
 */
public class ImageInfo implements Serializable {
	
	/** 照片的本地存放路径 */
	public String imagePath;
	/** 照片的文本描述 */
	public String imageDescription;
	/** 缩略图在本地的路径 */
	public String thumbImagePath;
	/** 服务器缩略图的URL */
	public String thumbnailURL;
	/** 原图的URL */
	public String originalImageURL;
	/** 缩略图的base64编码字符串 */
	public String thumbnailBase64String;
	
	public ImageInfo(String imagePath) {
		this.imagePath = imagePath;
	}
	
	public ImageInfo() {}
}
