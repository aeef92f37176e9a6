/*
 * Serializable shop record that mirrors EntityDetail but keeps its images as EntityImage2 elements
 * and its fields private. Images come in through the entityImages array, bound under the
 * entity_images alias, and are folded into entityImageList on the first getEntityImageList call,
 * which then nulls the array. clone runs that fold before copying, so the images usually travel in
 * the list rather than the array; deepClone makes an independent copy through serialization.
 * isSuccess is always true.
 */
package customer.catalog;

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

	private int entity_category_code;
	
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
	private String entity_country;
	private String entity_account_id;
	
	public String getEntity_account_id() {
		return entity_account_id;
	}

	public void setEntity_account_id(String entity_account_id) {
		this.entity_account_id = entity_account_id;
	}

	@FieldBinding(alias = "entity_images" )
	public EntityImage2[] entityImages;
	
	public EntityImage2[] getEntityImages() {
		return entityImages;
	}

	public void setEntityImages(EntityImage2[] entityImages) {
		this.entityImages = entityImages;
	}

	/**
	 * Starts empty; if setEntityImageList replaces it with null, parseImageUrls declines to copy
	 * and any array set later through setEntityImages stays in place.
	 */
	public ArrayList<EntityImage2> entityImageList = new ArrayList<EntityImage2>();
	
	/**
	 * True only when both arguments are non-null, in which case every array element is appended;
	 * an empty array counts as success.
	 */
	private boolean parseImageUrls(ArrayList<EntityImage2> destList, EntityImage2[] shopImages) {
		if (destList != null && shopImages != null) {
			Collections.addAll(destList, shopImages);
			return true;
		}
		return false;
	}
	
	/**
	 * Repeat calls add no duplicates because the array is nulled after its one copy into the list.
	 */
	public ArrayList<EntityImage2> getEntityImageList() {
		if (parseImageUrls(entityImageList, entityImages)) {
			entityImages = null;
		}
		return entityImageList;
	}

	public void setEntityImageList(ArrayList<EntityImage2> entityImageList) {
		this.entityImages = null;
		this.entityImageList = entityImageList;
	}

	private String entity_id;
	private String entity_name;
	private String entity_desc;
	private String entity_address;
	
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

	private String entity_cellphone;
	private String entity_avg_stars;
	
	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getErrorMsg() {
		return "";
	}

	@Override
	public EntityInfo clone() {
		EntityInfo copy = null;
		// Folding first puts the images in the list; super.clone then copies the list reference,
		// so copy and original share one ArrayList and an image added through either shows in
		// both.
		getEntityImageList();
		try {
			copy = (EntityInfo)super.clone();
		} catch (CloneNotSupportedException e) {
		}
		
		return copy;
	}
	
	/**
	 * Round-trips this object through Java serialization in memory, giving a copy with its own
	 * list, array and EntityImage2 objects; if any of them cannot be serialized, writeObject
	 * throws, the error is swallowed and null comes back.
	 */
	public EntityInfo deepClone(){
		EntityInfo copy = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		ObjectInputStream objectInputStream = null;
		ObjectOutputStream objectOutputStream = null;
		
		
		try {
			// Write the object out to a byte array
			byteArrayOutputStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(this);
			
			// Make an input stream from the byte array and read a copy of object back in.
			objectInputStream = new ObjectInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
			copy = (EntityInfo)objectInputStream.readObject();
			
		} catch (IOException e) {
			
		} catch (ClassNotFoundException e) {
			
		} 
		
		return copy;
	}
}
