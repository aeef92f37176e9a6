/*
 * Builds the category tree for the session account's country from entity_category_<country>.json.
 * It reads the copy in the app's files directory when one exists and the bundled asset otherwise.
 */
package customer.state;

import com.wn.wnbase.application.WNBaseApplication;

import customer.account.AppSession;
import customer.catalog.Category;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityCategoryLoader {
	
	/**
	 * With load_specific_code false, every top-level category is returned; with true, only those
	 * whose code equals parent_code, each with its full subcategory array. Returns null on any
	 * failure, such as a missing file, malformed JSON or a missing code, name or subcategories
	 * key. Returns an empty list when nothing matches.
	 */
	public static ArrayList<Category> loadEntityCategories(int parent_code, boolean load_specific_code){
		InputStream is = null;
		ArrayList<Category> categories = null;
		String country = AppSession.getInstance().getAccountInfo().getCountry().toLowerCase();
		
		String fileName = "entity_category_" + country + ".json";
		try{
			File file = new File(WNBaseApplication.getInstance().getFilesDir(), fileName);
			if(file != null && file.isFile()){
				is = new FileInputStream(file);
			}
			else{
				is = WNBaseApplication.getInstance().getAssets().open(fileName);
			}
			
			// The buffer is sized from available() and filled by a single read call before the
			// stream is closed.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String json = null;
			json = new String(buffer, "UTF-8");
			JSONArray entities = new JSONArray(json);
			categories = new ArrayList<Category>();
			for(int i=0; i< entities.length(); i++){
			    JSONObject entity = entities.getJSONObject(i);
			    Category catgory = new Category();
			    if(!load_specific_code || (entity.getInt("code") == parent_code)){
					catgory.setCode(entity.getInt("code"));
					catgory.setName(entity.getString("name"));
					JSONArray subcategories = entity.getJSONArray("subcategories");
					Category [] subs = new Category[subcategories.length()];
					for(int j=0; j< subcategories.length(); j++){
						JSONObject subcategory = subcategories.getJSONObject(j);
						Category sub = new Category();
						sub.setCode(subcategory.getInt("code"));
						sub.setName(subcategory.getString("name"));
						subs[j] = sub;
					}
					catgory.setSubcategories(subs);
					categories.add(catgory);
			    }
			}
			
			return categories;
		}
		catch(Exception exception){
			exception.printStackTrace();
		}
		finally{
			if(is != null){
				try{
					is.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
