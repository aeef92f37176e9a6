/*
 * Serializable bean for one home-screen category entry: type, title, integer tag, image URLs,
 * link, note type, subtitle, description and a list of child entries. Because the children are the
 * same type, entries can nest into a tree of any depth. Getters and setters store and return the
 * array and list references themselves, so changes made by a caller show through.
 */
package customer.homedata;

import java.io.Serializable;
import java.util.List;

public class CategoryItem implements Serializable {

	private String category_type;
	private String category_title;
	private int    category_tag;
	/**
	 * Null until set; a caller must check for null before reading its length.
	 */
	private String[] category_imageUrls;
	private String category_h5Link;
	private String note_Type;
	/**
	 * Child entries of this same type; null until set, so walking the tree needs a null check at
	 * each level.
	 */
	private List<CategoryItem> category_list;
	private String category_subTitle;
	private String category_desc;

	public String getCategory_h5Link() {
		return category_h5Link;
	}

	public void setCategory_h5Link(String category_h5Link) {
		this.category_h5Link = category_h5Link;
	}

	public String getCategory_type() {
		return category_type;
	}

	public void setCategory_type(String category_type) {
		this.category_type = category_type;
	}

	public String getCategory_title() {
		return category_title;
	}

	public void setCategory_title(String category_title) {
		this.category_title = category_title;
	}

	public int getCategory_tag() {
		return category_tag;
	}

	public void setCategory_tag(int category_tag) {
		this.category_tag = category_tag;
	}

	public String[] getCategory_imageUrls() {
		return category_imageUrls;
	}

	public void setCategory_imageUrls(String[] category_imageUrls) {
		this.category_imageUrls = category_imageUrls;
	}

	public String getNote_Type() {
		return note_Type;
	}

	public void setNote_Type(String note_Type) {
		this.note_Type = note_Type;
	}

	public String getCategory_subTitle() {
		return category_subTitle;
	}

	public void setCategory_subTitle(String category_subTitle) {
		this.category_subTitle = category_subTitle;
	}

	public String getCategory_desc() {
		return category_desc;
	}

	public void setCategory_desc(String category_desc) {
		this.category_desc = category_desc;
	}

	public List<CategoryItem> getCategory_list() {
		return category_list;
	}

	public void setCategory_list(List<CategoryItem> category_list) {
		this.category_list = category_list;
	}
}
