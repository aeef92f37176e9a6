/*
 * Single-method callback that receives a parsed JSON response object.
 */
package customer.callback;

import org.json.JSONObject;

interface JsonCallback {
    void onResult(JSONObject responseJson);
}
