/*
 * Builds a tel: dial intent from the trimmed number; call and callPhone also go through dial, so
 * none of them places the call itself.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens the dialer with a number filled in; the user starts the call.
 */
public class PhoneUtil {

    public static void dial(Context context, String number) {
        if (context == null || TextUtils.isEmpty(number)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim()));
        // Starting an activity from a context that is not an Activity needs a new task, or
        // startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void call(Context context, String number) {
        dial(context, number);
    }

    public static void callPhone(Context context, String number) {
        dial(context, number);
    }
}
