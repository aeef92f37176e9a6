/*
 * Serializable category tree node holding an int code, a display name and an optional array of
 * child categories; toString gives the bare name, and isSuccess always reports true with an empty
 * error message.
 */
package customer.catalog;

import customer.parse.DataParser;

import java.io.Serializable;

/**
 * 标签分组
 *
 */
public class Category implements DataParser.JsonResult,Serializable{
	private static final long serialVersionUID = -6704733826039163473L;
	
	private int code;
	
	private String name;
	
	private Category[] subcategories;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Category[] getSubcategories() {
		return subcategories;
	}

	public void setSubcategories(Category[] subcategories) {
		this.subcategories = subcategories;
	}

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getErrorMsg() {
		return "";
	}
	
	public String toString(){
		return name;
	}
	
	/**
	 * Checks only for null, so an empty child array still counts as having children.
	 */
	public boolean hasChild(){
		return subcategories != null;
	}
}
