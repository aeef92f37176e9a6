/*
 * Fetches the shop category tree in one of two ways. It asks the server and keeps the parsed reply
 * in a static cache shared by every instance, or it reads a JSON list chosen by the account's
 * country. loadShopCategories answers from that cache when it holds a successful reply. Otherwise
 * it sends a GET whose success path goes through onCategoriesResponse, which fills or clears the
 * cache. Listeners are held weakly and looked up again at each event, so a collected listener
 * simply receives nothing.
 */
package com.wn.wnbase.managers;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import customer.http.Request.CachePolicy;
import customer.entity.CategoryResponse;
import customer.account.AppSession;
import customer.catalog.Category;
import customer.parse.DataParser;
import customer.task.TaskState;

public class CategoryManager extends HttpDataManager {
	/**
	 * Static, so every CategoryManager instance shares it. It is reused only while it is non-null
	 * and isSuccess() returns true, and it is set back to null when a reply fails to parse.
	 */
	public static CategoryResponse cachedCategories;

	public CategoryManager(TaskState state) {
		super(state);
	}


	public void loadShopCategories(WeakReference<HttpCallback> callbackRef) {
		// The cached branch calls onComplete directly without onStart2; only the network branch
		// announces a start.
		if (cachedCategories == null || !cachedCategories.isSuccess()) {
			HttpCallback callback = callbackRef.get();
			if (callback != null) {
				callback.onStart2("HTTP_REQUEST_SHOP_CATEGORY");
			}
			sendRequest("apiv1/entity/category", null, HttpMethod.GET,
					CachePolicy.READ_CACHE_IF_NEEDED,
					new HttpUtil.HttpCallback() {

						@Override
						public void onFailure(int statusCode, Exception e) {
							HttpCallback callback = callbackRef.get();
							if (callback != null) {
								callback.onError(
										"HTTP_REQUEST_SHOP_CATEGORY",
										statusCode);
							}
							removeRequest(this);
						}

						@Override
						public void onSuccess(int statusCode,
								String responseString) {
							HttpCallback callback = callbackRef
									.get();
							// If the listener is gone when the reply arrives, the reply is neither
							// parsed nor cached, so the next call asks the server again.
							if (callback != null) {
								onCategoriesResponse(
										"HTTP_REQUEST_SHOP_CATEGORY",
										callback, responseString);
							}
							removeRequest(this);
						}
					});
		} else {
			HttpCallback callback = callbackRef.get();
			if (callback != null) {
				callback.onComplete("HTTP_REQUEST_SHOP_CATEGORY",
						Boolean.valueOf(true), null, cachedCategories);
			}
		}
	}

	private void onCategoriesResponse(String action,
			HttpCallback callback, String responseString) {
		if (callback != null
				&& action.equalsIgnoreCase("HTTP_REQUEST_SHOP_CATEGORY")) {
			CategoryResponse categoryResponse = new CategoryResponse();
			// The cache is assigned before parsing and reset in the catch block, so a parse
			// failure leaves nothing cached and the caller gets onComplete with false.
			cachedCategories = categoryResponse;
			try {
				DataParser.parseData(responseString, categoryResponse);
			} catch (Exception e) {
				cachedCategories = null;
				callback.onComplete(action, Boolean.valueOf(false), "Parse error", null);
				return;
			}
			callback.onComplete(action, Boolean.valueOf(true), null,
					categoryResponse);
		}
	}

	public ArrayList<Category> loadCategoriesFromFile() {
		String filePath = "entity_category_";
		// The country comes from the session's account info, lowercased, with "cn" when no account
		// info exists. For example, country "US" gives the name "entity_category_us.json".
		String countryCode = AppSession.getInstance().getAccountInfo() != null ? AppSession.getInstance().getAccountInfo().getCountry().toLowerCase() : "cn";
		filePath += countryCode;
		filePath += ".json";
		InputStream is = null;
		try {
			File f = new File(WNBaseApplication.getInstance().getFilesDir(),
					filePath);
			// A file of that name in the app's private files directory takes precedence over the
			// bundled asset.
			if (f != null && f.isFile()) {
				is = new FileInputStream(f);
			} else {
				is = WNBaseApplication.getInstance().getAssets().open(filePath);
			}
			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Convert the buffer into a string.
			String text = new String(buffer, "UTF-8");

			// Expects a top-level array of objects, each with "code", "name" and a "subcategories"
			// array of code/name objects. Second-level entries get no subcategories of their own,
			// and a missing key throws.
			JSONArray jsonArray = new JSONArray(text);
			ArrayList<Category> categories = new ArrayList<Category>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				Category category = new Category();
				category.setCode(json.getInt("code"));
				category.setName(json.getString("name"));

				JSONArray secondLev = json.getJSONArray("subcategories");
				Category[] catArray = new Category[secondLev.length()];
				for (int j = 0; j < secondLev.length(); j++) {
					JSONObject sub = secondLev.getJSONObject(j);
					Category subCategory = new Category();
					subCategory.setCode(sub.getInt("code"));
					subCategory.setName(sub.getString("name"));
					catArray[j] = subCategory;
				}
				category.setSubcategories(catArray);
				categories.add(category);
			}
			return categories;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
