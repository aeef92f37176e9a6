/*
 * Serializable entity record whose public fields are filled from JSON as a DataParser.JsonResult.
 * Images arrive as an array from the entity_images key. The first getEntityImageList call moves
 * them into entityImageList and clears the array. clone makes a shallow copy and deepClone a full
 * copy via serialization. isSuccess and getErrorMsg are fixed, so this type never reports a parse
 * failure of its own.
 */
package customer.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

public class EntityInfo implements DataParser.JsonResult, Serializable, Cloneable {
	public int entity_id; // 记录id
	public String entity_name; // 名称
	public int entity_category_code; // 所属type
	public String entity_desc; // 描述
	public String entity_address; // 地址
	public String entity_country;
	public String entity_cellphone; // 联系手机
	public String entity_avg_stars;
	public String entity_account_id;

	/**
	 * Holds images from the JSON entity_images key until getEntityImageList moves them into the
	 * list.
	 */
	@FieldBinding(alias = "entity_images")
	public EntityImage[] entityImages;
	/**
	 * Starts empty, so getEntityImageList returns a non-null list unless setEntityImageList stored
	 * null.
	 */
	public ArrayList<EntityImage> entityImageList = new ArrayList<EntityImage>();

	public int getEntity_category_code() {
		return entity_category_code;
	}

	public void setEntity_category_code(int entity_category_code) {
		this.entity_category_code = entity_category_code;
	}

	public String getEntity_country() {
		return entity_country;
	}

	public void setEntity_country(String entity_country) {
		this.entity_country = entity_country;
	}

	public String getEntity_account_id() {
		return entity_account_id;
	}

	public void setEntity_account_id(String entity_account_id) {
		this.entity_account_id = entity_account_id;
	}

	public EntityImage[] getEntityImages() {
		return entityImages;
	}

	public void setEntityImages(EntityImage[] entityImages) {
		this.entityImages = entityImages;
	}

	/**
	 * Appends every element of obj to lst in array order and returns true; if either is null it
	 * changes nothing and returns false, while an empty array still returns true.
	 */
	private boolean parseImageUrls(ArrayList<EntityImage> lst, EntityImage[] obj)
	{
		if (lst == null || obj == null)
			return false;
		Collections.addAll(lst, obj);
		return true;
	}

	public ArrayList<EntityImage> getEntityImageList() {
		// Nulling the array after a merge makes the move happen once: with 2 array images and 1
		// listed, the first call gives 3 and the array becomes null, so later calls add nothing.
		if (parseImageUrls(entityImageList, entityImages))
			entityImages = null;
		return this.entityImageList;
	}

	public void setEntityImageList(ArrayList<EntityImage> entityImageList) {
		// Clearing the array keeps a later getEntityImageList from appending old array entries
		// onto the new list.
		entityImages = null;
		this.entityImageList = entityImageList;
	}

	public int getEntity_id() {
		return entity_id;
	}

	public void setEntity_id(int entity_id) {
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

	@Override
	public EntityInfo clone() {
		EntityInfo o = null;
		try {
			// Object.clone copies references, so the copy shares entityImageList and entityImages
			// with this object.
			o = (EntityInfo) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return o;
	}

	/**
	 * Round-trips through in-memory serialization so the list and each EntityImage are new
	 * objects; transient fields such as EntityImage.parseError are not carried over, and null
	 * comes back if the stream fails.
	 */
	public EntityInfo deepClone() {
		EntityInfo o = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(this);

			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bis);
			o = (EntityInfo) ois.readObject();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
		return o;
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
