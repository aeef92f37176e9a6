/*
 * Reads two stored strings from one private preferences file. A value that was never written comes
 * back as the empty string.
 */
package customer.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {
    
    public static String getUid(Context context) {
        // Both getters open the file by the same name, so they see the same stored values.
        SharedPreferences prefs = context.getSharedPreferences("UnionPayPluginEx.pref",
                Context.MODE_PRIVATE);
        return prefs.getString("uid", "");
    }
    
    public static String getLastPayMethod(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("UnionPayPluginEx.pref",
                Context.MODE_PRIVATE);
        return prefs.getString("last_pay_method", "");
    }
    
}
