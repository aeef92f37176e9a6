/*
 * Map from string keys to arbitrary values, with a typed read for JSON objects.
 */
package customer.message;

import java.util.HashMap;

import org.json.JSONObject;

public final class JsonCache implements Marker {
    private HashMap<String, Object> values = new HashMap<>();

    public JsonCache() {
        super();
    }

    /**
     * Returns the stored value only when it is a JSONObject; a missing key, a null value or a
     * value of another type all give null.
     */
    public JSONObject getJsonObject(String key) {
        Object value = this.values.get(key);
        JSONObject result = null;
        if(value != null) {
            if(value instanceof JSONObject) {
                result = (JSONObject)value;
            }
            else {
                result = null;
            }
        }

        return result;
    }

    public void putValue(String key, Object value) {
        this.values.put(key, value);
    }
}
