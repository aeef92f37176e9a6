/*
 * Serializable shop detail record whose images arrive as an ImageInfo array under the
 * entity_images alias and are moved into entityImageList the first time getEntityImageList runs,
 * after which the array is null. The array and the list are the two pieces of shared state, and
 * setEntityImageList clears the array so only the list remains. clone gives a copy with its own
 * list, deepClone a full copy through Java serialization. No status is kept, so isSuccess is
 * always true.
 */
package customer.catalog;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 某商家详细信息
 *
 */
public class EntityDetail implements DataParser.JsonResult,Serializable,Cloneable{
	
    //商家ID
	public String entity_id;
	
	//商家名称
	public String entity_name;
	
	//商家描述
	public String entity_desc;
	
	//商家地址
	public String entity_address;
	
	//商家手机号
	public String entity_cellphone;
	
	//商家所属账户Id
	public String entity_account_id;
	
	//商家图片
	@FieldBinding(alias="entity_images")
	public  ImageInfo[] entityImages;
	
	//商家图片
	public  ArrayList<ImageInfo> entityImageList = new ArrayList<ImageInfo>();
	
	//商家平均星级
	public String entity_avg_stars;
	
	//商家所属类目
	private int entity_category_code;
	
	//国家
	public String entity_country;
	
	
	
	public String getEntity_country() {
		return entity_country;
	}

	public void setEntity_country(String entity_country) {
		this.entity_country = entity_country;
	}

	public int getEntity_category_code() {
		return entity_category_code;
	}

	public void setEntity_category_code(int entity_category_code) {
		this.entity_category_code = entity_category_code;
	}

	public String getEntity_account_id() {
		return entity_account_id;
	}

	public void setEntity_account_id(String entity_account_id) {
		this.entity_account_id = entity_account_id;
	}

	public ImageInfo[] getEntityImages() {
		return entityImages;
	}

	public void setEntityImages(ImageInfo[] entityImages) {
		this.entityImages = entityImages;
	}

	/**
	 * Appends the elements of values to urls in order; returns false and changes nothing when
	 * either is null, while an empty array still returns true.
	 */
	private boolean parseImageUrls(ArrayList<ImageInfo> urls, ImageInfo[] values) {
		boolean isSuccess = false;
		if (urls != null && values != null) {
			Collections.addAll(urls, values);
			isSuccess = true;
		}
		return isSuccess;
	}
	
	/**
	 * The array is emptied into the list once and then nulled, so repeated calls don't append
	 * duplicates. Example: with three images in the array and an empty list, the first call yields
	 * a list of three and a null array; the second call finds no array and returns the same three.
	 */
	public ArrayList<ImageInfo> getEntityImageList() {
		if (parseImageUrls(entityImageList,entityImages)) {
			entityImages = null;
		}
		return entityImageList;
	}

	public void setEntityImageList(ArrayList<ImageInfo> entityImageList) {
		// Without clearing the array, the next getEntityImageList would append the old images to
		// the new list.
		entityImages = null;
		this.entityImageList = entityImageList;
	}

	public String getEntity_id() {
		return entity_id;
	}

	public void setEntity_id(String entity_id) {
		this.entity_id = entity_id;
	}

	public String getEntity_name() {
		return entity_name;
	}

	public void setEntity_name(String entity_name) {
		this.entity_name = entity_name;
	}

	public String getEntity_desc() {
		return entity_desc;
	}

	public void setEntity_desc(String entity_desc) {
		this.entity_desc = entity_desc;
	}

	public String getEntity_address() {
		return entity_address;
	}

	public void setEntity_address(String entity_address) {
		this.entity_address = entity_address;
	}

	public String getEntity_cellphone() {
		return entity_cellphone;
	}

	public void setEntity_cellphone(String entity_cellphone) {
		this.entity_cellphone = entity_cellphone;
	}

	public String getEntity_avg_stars() {
		return entity_avg_stars;
	}

	public void setEntity_avg_stars(String entity_avg_stars) {
		this.entity_avg_stars = entity_avg_stars;
	}
	
	/**
	 * Shallow copy: the clone shares entityImages and the ImageInfo objects with the original, but
	 * gets its own copy of entityImageList. Calling getEntityImageList on one does not change the
	 * list the other sees.
	 */
	public EntityDetail clone() {
		EntityDetail stu = null;
		try {
			stu = (EntityDetail) super.clone();
			if (entityImageList != null) {
				stu.entityImageList = new ArrayList<ImageInfo>(entityImageList);
			}
		} catch (CloneNotSupportedException e) {

		}
		return stu;
	}
	
    /**
     * Writes this object to an in-memory byte stream and reads it back, so the images, the list
     * and the strings all become new objects; an IO or class-not-found error is swallowed and null
     * is returned.
     */
    public EntityDetail deepClone() {
	    	EntityDetail stu = null;
		try {

			// 将对象写到流里
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(this);

			// 从流里读出来
			ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
			ObjectInputStream oi = new ObjectInputStream(bi);
			stu = (EntityDetail) (oi.readObject());

		} catch (IOException e) {

		} catch (ClassNotFoundException e) {

		}
		return stu;
	}

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getErrorMsg() {
		return "";
	}
}
