/*
 * Holds an image URI, a selected flag and an ImageItemStatus; it has no methods, so callers make
 * every status change.
 */
package customer.upload;

import java.io.Serializable;

public class ImageItem implements Serializable {
	
	public enum ImageItemStatus { 
		
        /**
         * 从未挑选过,需要从SD卡挑选图片
         */
        NOT_PICKED, 

        /**
         * 已经挑选,但未上传至服务器
         */
		NOT_UPLOADED,  

        /**
         * 已经上传至服务器
         */
         UPLOADED
    } ; 
	
	public  String fileUri;
	
	 public ImageItemStatus imageItemStatus ;
	 
	 public boolean selected;
}
