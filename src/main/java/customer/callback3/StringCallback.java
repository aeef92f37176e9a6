/*
 * Single-method callback that is handed one string result.
 */
package customer.callback3;

public interface StringCallback {
    void onResult(String content);
}
