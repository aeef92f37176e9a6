// Stand-in for the Umeng update checker (the update service cannot be had): it finds no new
// version, so nothing is shown.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void update(Context context) {
    }
}
