package customer.json;

import com.alibaba.fastjson.JSON;

/**
 * Writes lists, arrays and maps as JSON text for the request bodies built by hand.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static String toJSONString(Object value) {
        return JSON.toJSONString(value);
    }

    public static String toJSON(Object value) {
        return JSON.toJSONString(value);
    }
}
