/*
 * Parses a JSON category tree into an array of Category objects, each holding its own SubCategory
 * array, in the order the JSON lists them. parse reads code and then the categories without
 * checking code first, so even a non-success reply must carry a categories array or parse throws
 * AppDataException. isSuccess compares code to "success" ignoring case, and a null code counts as
 * failure. getErrorMsg always returns an empty string.
 */
package customer.entity;

import java.io.Serializable;

import customer.exception.AppDataException;
import customer.exception.AppException;
import customer.parse.DataParser.StringResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CategoryResponse implements StringResult, Serializable {
	private static final long serialVersionUID = 4456982134645290806L;
	public String code;
	public Category[] mCategories;
	
	@Override
	public void parse(String response) throws AppException, AppDataException {
		JSONTokener tokener = new JSONTokener(response);
		try {
			JSONObject jsonObject = (JSONObject) tokener.nextValue();
			code = jsonObject.getString("code");
			JSONArray categories = jsonObject.getJSONArray("categories");
			// Arrays take the JSON length, so an empty list gives a zero-length array. Any
			// JSONException makes parse throw.
			mCategories = new Category[categories.length()];
			for (int i = 0; i < categories.length(); i++) {
				JSONObject object = categories.getJSONObject(i);
				Category category = new Category();
				category.code = object.getInt("code");
				category.name = object.getString("name");
				JSONArray subCategories = object.getJSONArray("subcategories");
				category.subCategories = new SubCategory[subCategories.length()];
				for (int j = 0; j < subCategories.length(); j++) {
					// The variable object is reused for the subcategory. This works only because
					// the category's own code and name were read before this loop.
					object = subCategories.getJSONObject(j);
					SubCategory subCategory = new SubCategory();
					subCategory.code = object.getInt("code");
					subCategory.name = object.getString("name");
					category.subCategories[j] = subCategory;
				}
				mCategories[i] = category;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new AppDataException(e);
		}
	}

	
	/**
	 * Category and SubCategory are inner (non-static) classes, so each instance keeps a reference
	 * to the enclosing CategoryResponse.
	 */
	public class Category implements Serializable {
		public int code;
		public String name;
		public SubCategory[] subCategories;
	}
	
	public class SubCategory implements Serializable {
		public int code;
		public String name;
	}


	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}


	@Override
	public String getErrorMsg() {
		return "";
	}
	
}
