/*
 * Null-tolerant helpers for reading org.json objects and arrays. Each getter first checks for a
 * null container, a missing key or an out-of-range index, and returns a default instead of
 * throwing: an empty string for strings and null for objects and arrays. JSONException is caught
 * inside. Key lookups all go through hasKey, and removeAt and getJsonArrayList reuse getItemAt to
 * reach each element.
 */
package customer.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    
    public static String getStringAt(JSONArray array, int index) {
        String str = "";
        if (array != null && index >= 0 && index < array.length()) {
            try {
                // If getString throws, the exception is printed and the empty default is returned.
                str = array.getString(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return str;
    }
    
    public static String getString(JSONObject json, String key) {
        String res = "";
        if (hasKey(json, key)) {
            try {
                res = json.getString(key);
            } catch (JSONException e) {
                UpLog.error("uppay", JsonUtils.class.toString() + " get " + key + " failed!!");
            }
        }
        
        return res;
    }
    
    public static Object getItemAt(JSONArray array, int index) {
        Object obj = null;
        if (array != null && (index < array.length() && index >= 0)) {
            try {
                obj = array.get(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return obj;
    }
    
    /**
     * Builds a new array without the element at index, so [a,b,c] with index 1 gives [a,c]. A null
     * array or an invalid index returns null rather than the input, and the input is left
     * unchanged.
     */
    public static JSONArray removeAt(JSONArray array, int index) {
        JSONArray newF = null;
        if (array != null && (index >= 0 && index < array.length())) {
            
            newF = new JSONArray();
            
            // Walking the indices in order keeps the remaining elements in their original order.
            for (int i = 0; i < array.length(); i++) {
                if (i != index) {
                    newF.put(getItemAt(array, i));
                }
            }
        }
        
        return newF;
    }
    
    public static JSONObject getJsonObject(JSONObject json, String key) {
        JSONObject obj = null;
        if (hasKey(json, key)) {
            try {
                obj = json.getJSONObject(key);
            } catch (JSONException e) {
                UpLog.error("uppay", JsonUtils.class.toString() + " get " + key + " failed!!");
            }
        }
        
        return obj;
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        JSONArray jsonArr = null;
        if (hasKey(json, key)) {
            try {
                jsonArr = json.getJSONArray(key);
            } catch (JSONException e) {
                UpLog.error("uppay", JsonUtils.class.toString() + " get " + key + " failed!!");
            }
        }

        return jsonArr;
    }
    
    /**
     * Collects the nested arrays stored under key. A missing key or a value that is not an array
     * gives an empty list, never null.
     */
    public static List<JSONArray> getJsonArrayList(JSONObject json, String key) {
        List<JSONArray> jsonArrayList = new ArrayList<JSONArray>(1);
        JSONArray jsonArray = getJsonArray(json, key);
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            // An element that is not a JSONArray makes this cast throw ClassCastException.
            jsonArrayList.add((JSONArray) getItemAt(jsonArray, i));
        }
        
        return jsonArrayList;
    }
    
    /**
     * Shared guard for the key-based getters: false for a null object or an absent key.
     */
    private static boolean hasKey(JSONObject json, String key) {
        return json != null && json.has(key);
    }
}
